/*
 * Singleton that records local notifications in a JSONObject keyed by type string, schedules them
 * through a ScheduleClient, and stores the record per user in SharedPreferences. loadSharedPref
 * must run first, since saving, loading and the preference checks for types "1" to "4" read prefs.
 * setAllPendingAlarms re-arms, disables or drops the saved entries of one type prefix.
 */
package com.fennenex.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennenex.services.ScheduleClient;
import com.fennenex.tools.Functions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GestorAlarmas {
	private static GestorAlarmas instance = null;
	private SharedPreferences prefs = null;
	private JSONObject jNotifs = null;

	private GestorAlarmas() {
		jNotifs = new JSONObject();
	}

	public static GestorAlarmas getInstance() {
		if (instance == null)
			instance = new GestorAlarmas();

		return instance;
	}

	public void setAlarm(ScheduleClient scheduleClient, String tipo, Calendar c, String msg) {
		// The part before the first "#" picks the preference, e.g. "2#abc" is checked as type "2"
		// while the full string stays the record key.
		String tipo_global = tipo.split("#")[0];
		boolean active = isTipoActive(prefs, tipo_global);

		try {
			JSONObject notif = new JSONObject();
			notif.put("tipo", tipo);
			notif.put("mensaje", msg);
			notif.put("created", System.currentTimeMillis());
			notif.put("deadline", c.getTimeInMillis());
			notif.put("enabled", active);

			jNotifs.put(tipo, notif);
		} catch (JSONException e) {
			Functions.myLog(e.toString());
		}

		if (active)
			scheduleClient.setAlarmForNotification(tipo, c, msg);
	}

	public void cancelAlarm(ScheduleClient scheduleClient, String tipo) {
		jNotifs.remove(tipo);
		if (scheduleClient != null)
			scheduleClient.cancelAlarm(tipo);
	}

	public void cancelAllAlarms(Context context, ScheduleClient scheduleClient) {
	}

	public void setAllPendingAlarms(ScheduleClient scheduleClient, String tipoGlobal) {
		boolean active = isTipoActive(prefs, tipoGlobal);
		List<String> toCancel = new ArrayList<String>();

		Iterator<String> it = jNotifs.keys();
		Functions.myLog("zzz", "count: " + jNotifs.length());
		while (it.hasNext()) {
			Functions.myLog("zzz", "count: " + jNotifs.length());
			String tipo = it.next();

			String tipo_global = tipo.split("#")[0];
			if (tipo_global.equals(tipoGlobal)) {
				JSONObject notif = Data.getInstance(jNotifs).getJSONObject(tipo).toJSONObject();
				if (notif != null) {
					long deadLine = Data.getInstance(notif).getLong("deadline").toLong();
					// A missing deadline reads as 0, so such entries and expired ones are
					// collected and dropped after the loop, not while the key iterator of jNotifs
					// is in use.
					if (System.currentTimeMillis() >= deadLine || deadLine == 0)
						toCancel.add(tipo);
					else {
						if (active) {
							Calendar c = Calendar.getInstance();
							// Rebuilds the absolute time as now plus the remaining milliseconds,
							// e.g. a deadline 60000 ms away yields an alarm about one minute from
							// now.
							c.add(Calendar.MILLISECOND, (int) (deadLine - System.currentTimeMillis()));
							setAlarm(scheduleClient, tipo, c, Data.getInstance(notif).getString("mensaje").toString());
						} else {
							// A switched-off type keeps its entry, marked disabled, while its
							// scheduled alarm is cancelled.
							try {
								notif.put("enabled", false);
								scheduleClient.cancelAlarm(tipo);
							} catch (JSONException e) {
							}
						}
					}
				}
			}
		}

		for (String tipo : toCancel)
			cancelAlarm(scheduleClient, tipo);
	}

	/**
	 * Types "1" to "4" map to per-user push preferences that default to true when unset; any other
	 * type is always active and prefs is not read.
	 */
	public static boolean isTipoActive(SharedPreferences prefs, String tipoGlobal) {
		boolean active = true;
		if (tipoGlobal.equals("2"))
			active = prefs.getBoolean("push_entrenamiento_" + Usuario.getInstance().getUserId(), true);
		else if (tipoGlobal.equals("1"))
			active = prefs.getBoolean("push_mejora_" + Usuario.getInstance().getUserId(), true);
		else if (tipoGlobal.equals("3"))
			active = prefs.getBoolean("push_energia_" + Usuario.getInstance().getUserId(), true);
		else if (tipoGlobal.equals("4"))
			active = prefs.getBoolean("push_ligas_" + Usuario.getInstance().getUserId(), true);

		return active;
	}

	public void saveJson() {
		prefs.edit().putString("notificaciones_locales_" + Usuario.getInstance().getUserId(), jNotifs.toString())
				.commit();
	}

	public void loadJson() {
		try {
			// A missing entry reads as an empty string, which fails to parse, so first use starts
			// with an empty record.
			jNotifs = new JSONObject(prefs.getString("notificaciones_locales_" + Usuario.getInstance().getUserId(), ""));
		} catch (JSONException e) {
			jNotifs = new JSONObject();
		}
	}

	public void loadSharedPref(SharedPreferences prefs) {
		this.prefs = prefs;
	}
}
