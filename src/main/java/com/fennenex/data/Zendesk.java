/*
 * Sends a support request as a form POST from a background thread and reports the outcome to a
 * caller's Handler. sendTicket copies the Ticket fields into static fields and appends a labeled
 * block of platform, device, app, manager and language details to the description. It then starts
 * a thread running the shared runnable, which reads those static fields, posts them and sends a
 * Message whose "submit" entry is "successfully" or "failed". Because the fields are static, a
 * second sendTicket can overwrite values that an earlier thread has not read yet.
 */
package com.fennenex.data;

import android.os.Handler;
import android.os.Message;

import com.fennenex.tools.Functions;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Zendesk {
	private static final String TAG = "Zendesk";
	private static Handler toastHandler = null;

	// Endpoint where tickets are submitted
	private static String url = Config.config_zendesk_url;

	private static String description = "";
	private static String subject = "";
	private static String email = "";
	private static String tag = "android";

	private static String tipoIncidencia = "";
	private static String nombreDelJuego = Config.config_zendesk_team;
	private static String deviceModel = "";
	private static String deviceuid = "";
	private static String deviceVersion = "";
	private static String appVersion = "";
	private static String managerName = "";
	private static String managerId = "";
	private static String idioma = "";

	/**
	 * The handler is stored statically and used by whichever thread runs next.
	 */
	public static void sendTicket(Ticket t, Handler h) {
		toastHandler = h;

		description = t.getDescription();
		subject = t.getSubject();
		email = t.getEmail();
		tipoIncidencia = t.getTipoIncidencia();
		deviceModel = t.getDeviceModel();
		deviceuid = t.getDeviceuid();
		deviceVersion = t.getDeviceVersion();
		appVersion = t.getAppVersion();
		managerName = t.getManagerName();
		managerId = t.getManagerId();
		idioma = t.getIdioma();

		// The blank lines separate the user's text from the appended details in the submitted
		// description.
		description += "\n\n\n\n\n\n";
		description += "PLATAFORMA: "+tag+"\n";
		description += "TIPO DE INCIDENCIA: "+tipoIncidencia+"\n";
		description += "NOMBRE DEL JUEGO: "+nombreDelJuego+"\n";
		description += "DEVICE MODEL: "+deviceModel+"\n";
		description += "DEVICE UID: "+deviceuid+"\n";
		description += "DEVICE VERSION: "+deviceVersion+"\n";
		description += "APP VERSION: "+appVersion+"\n";
		description += "MANAGER NAME: "+managerName+"\n";
		description += "MANAGER ID: "+managerId+"\n";
		description += "IDIOMA: "+idioma+"\n\n";

		new Thread(runnable).start();
	}

	// Invoked within a thread in order to keep the UI thread responsive
	static Runnable runnable = new Runnable() {
		public void run() {
			Message message = new Message();
			try {
				String server = url;
				// Each value is URL-encoded as UTF-8, so the body is plain ASCII.
				String reqDesc = "description=" + URLEncoder.encode(description, "UTF-8");
				String reqEmail = "email=" + URLEncoder.encode(email, "UTF-8");
				String reqSubject = "subject=" + URLEncoder.encode(subject, "UTF-8");
				String reqTag = "set_tags=" + URLEncoder.encode(tag, "UTF-8");
				String reqContent = reqDesc + "&" + reqEmail + "&" + reqSubject + "&" + reqTag + "&via_id=17&commit=";

				String requestUrl = server;

				// Open a HTTP connection to the URL
				URL url = new URL(requestUrl);
				Functions.myLog(TAG, "Sending Request " + url.toExternalForm());
				Functions.myLog(TAG, "Sending Request Post " + reqContent);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Because the body is ASCII, getBytes().length equals the character count, and
				// that matches what writeBytes sends, one byte per character.
				conn.setRequestProperty("Content-Length", "" + Integer.toString(reqContent.getBytes().length));
				conn.addRequestProperty("X-Zendesk-Mobile-API", "2.0");

				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);

				try {
					DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
					dos.writeBytes(reqContent);
					dos.flush();
					dos.close();

					// HttpURLConnection throws here for HTTP error statuses, which sends the
					// request to the "failed" branch.
					InputStreamReader in = new InputStreamReader(conn.getInputStream());
					BufferedReader bufferReader = new BufferedReader(in, 8192);

					try {
						String line = null;
						for (; (line = bufferReader.readLine()) != null;) {
							Functions.myLog(TAG, line);
						}
					} finally {
						bufferReader.close();
					}
				} finally {
					conn.disconnect();
				}

				// Success is reported only after the whole response has been read, and each
				// response line is only logged.
				message.getData().putString("submit", "successfully");
				toastHandler.sendMessage(message);

			} catch (Exception e) {

				// Any exception, whether from encoding, connecting, writing or reading, ends up
				// here and reports "failed".
				message.getData().putString("submit", "failed");
				toastHandler.sendMessage(message);

				e.printStackTrace();
				Functions.myLog(TAG, "Error while, submit request");
			}
		}
	};

}
