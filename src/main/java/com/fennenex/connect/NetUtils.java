/*
 * Blocking HTTP helpers that return a response body as bytes or a stream, or null on failure.
 * doConnect resolves relative paths against Config.gameURL and sends an optional form body. On
 * HTTP 200 it reads the whole body and returns the gunzipped bytes when the data decodes as gzip,
 * and the raw bytes otherwise. Codes -1 and 449 trigger a recursive retry with a higher attempt
 * counter. sendFile posts a file with optional headers through Apache HttpClient.
 * readUncompressAll fills a fixed-size array from a stream, and OpenHttpConnection returns the
 * body stream of a successful GET.
 */
package com.fennenex.connect;

import android.annotation.SuppressLint;

import com.fennenex.compat.Compatibility;
import com.fennenex.data.Config;
import com.fennenex.tools.Functions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class NetUtils {
	private static final String TAG = "#NETUTILS#";
	/**
	 * Attempt counter ceiling: starting from 1, only counters 1 and 2 connect, so at most two
	 * requests are made.
	 */
	private static final int MAX_INTENTOS = 3;
	
	public static byte[] doConnect(String aurl, String post) {
		return doConnect(aurl, post, 1);
	}
	
	public static byte[] doConnect(String aurl, String post, int intentos) {
		return doConnect(aurl, post, intentos, true);
	}
	
	public static byte[] doConnect(String aurl, String post, int intentos, boolean mandarReportes) {
		// A counter of 3 or more returns null without connecting.
		if(intentos>=MAX_INTENTOS) return null;
		Functions.myLog("zzz", "Intentos: "+intentos+" de "+MAX_INTENTOS);
		// Sets a process-wide system property, so it affects other URL connections as well.
		System.setProperty("http.keepAlive", "false");
		URL url;
		URLConnection urlConn = null;
		OutputStreamWriter printout;
		DataInputStream dis = null;
		byte[] fileBin = null;
		byte[] buff = new byte[16*1024];
		int count = 0;
		InputStream es;
		int ret;
		
		try {	
			// A path such as "api/x" is prefixed with Config.gameURL; anything starting with
			// "http", including "https", is used as it is.
			if(!aurl.startsWith("http"))aurl = Config.gameURL+aurl;
			
			url = new URL(aurl);
			urlConn = url.openConnection();
			urlConn.setRequestProperty("User-Agent", "FromTheBench Client"); 
			urlConn.setRequestProperty("Connection", "close"); 
			// A timeout throws into the catch below, which returns null; only response codes -1
			// and 449 are retried, never exceptions.
			urlConn.setConnectTimeout(30000); //set the connection timeout value to 30 seconds (30000 milliseconds)
			urlConn.setReadTimeout(30000);

		    if(post != null && post.length() > 0)
		    {
		    	// setDoOutput(true) is what makes HttpURLConnection send a POST; the body is
		    	// written and closed before connect().
		    	urlConn.setDoOutput(true);
		    	urlConn.setRequestProperty("METHOD", "POST");
		    	urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	    		printout = new OutputStreamWriter(urlConn.getOutputStream());
		        printout.write(post);
		        printout.flush ();
		        printout.close ();
			}
			
		    urlConn.connect();
		    urlConn.getContentLength();
		    Functions.myLog(TAG, "responseCode: "+((HttpURLConnection)urlConn).getResponseCode());
		    // The cast needs an http or https URL; any other scheme throws into the catch.
		    int responseCode = ((HttpURLConnection)urlConn).getResponseCode();
		    //-1 and 449 are retried; any other code than 200 gives null
		    if(responseCode != -1 && responseCode != 449){
		    	// Any code other than 200, -1 or 449 skips this block and returns fileBin, which
		    	// is still null.
		    	if(responseCode == 200){
		    		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		    		dis = new DataInputStream(urlConn.getInputStream());
		    		while(true)
		    		{
		    			// Reads in 16 KiB chunks until read reports end of stream.
		    			count = dis.read(buff,0,buff.length); 
		    			if(count<=0) break;
		    			baos.write(buff, 0, count);
		    		}
	
		    		// Raw bytes are kept as the result in case the gzip decoding below fails.
		    		fileBin = baos.toByteArray();
		    		dis.close();
		    		baos.close();
		    		
	    			try {
	    				// Closing a ByteArrayOutputStream has no effect, so its bytes can still be
	    				// read here.
	    				dis = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(baos.toByteArray())));
	    				baos = new ByteArrayOutputStream(0);
	    			
	    				while(true)
	    				{
	    					count = dis.read(buff,0,buff.length); 
	    					if(count<=0) break;
	    					baos.write(buff, 0, count);
	    				}
	    				
	    				fileBin = baos.toByteArray();
	    			
	    			} catch(Exception e) {
	    				//Not gzip-compressed: the raw bytes are kept
	    			}
	    			dis.close();
	    			baos.close();
	    			
	    			Functions.myLog(TAG, fileBin.toString());
	    			return fileBin;
		    	}
		    }else{
		    	// The retry uses counter+1, so 449, then 449 again, ends with the counter at 3 and
		    	// a null result.
		    	fileBin = doConnect(aurl, post, intentos+1);
		    }
		}
		catch (Exception e)
		{
			// Returns whatever fileBin holds at this point, which is null unless the failure came
			// after the body was read.
			if(Compatibility.debuggable) e.printStackTrace();
			
			try {
				// The error stream is drained only to log chunk sizes; a null connection or stream
				// throws into the empty catch.
				es = ((HttpURLConnection)urlConn).getErrorStream();
				ret = 0;
				while( (ret = es.read(buff)) > 0 ) {
					Functions.myLog(ret+"");
				}
				es.close();
				
				Functions.myLog(TAG, "Error: "+buff.toString());
			} catch(Exception e2) {
			}
			try {
				if(dis!=null) dis.close();
			} catch(IOException e3) {
			}
			if(urlConn instanceof HttpURLConnection) ((HttpURLConnection)urlConn).disconnect();
		}
		return fileBin;
	}
	
	public static byte[] sendFile(String aurl, File file, String mime, HashMap<String, String> headers) {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpPost httppost = null;
		HttpEntity resEntity = null;
		InputStream is = null;
		byte[] ret = null;
		
		try {
			httppost = new HttpPost(aurl);
			
			// With a null file the POST is sent without a body.
			if(file!=null) {
				if(mime==null) mime = "application/octet-stream";
				FileEntity fentity = new FileEntity(file, mime);
				httppost.setEntity(fentity);
			}
			
			if(headers!=null) {
				Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
				while(iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					httppost.addHeader(entry.getKey(), entry.getValue());
				}
			}
			
			// The status code is not checked, so the body of an error response is returned like
			// any other.
			HttpResponse response = httpclient.execute(httppost);
			resEntity = response.getEntity();
			if (resEntity != null) {
				is = resEntity.getContent();
				// The body is read in chunks until the end of the stream, whatever the
				// Content-Length says.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buff = new byte[16*1024];
				int read = 0;
				while( (read = is.read(buff)) > 0 ) {
					baos.write(buff, 0, read);
				}
				// ret is assigned only after the full read, so an exception during reading yields
				// null.
				ret = baos.toByteArray();
				is.close();
				resEntity.consumeContent();
			}
		} catch(Exception e) {
			
		}
		
		// Runs after every call because all exceptions are caught above, so each client is shut
		// down.
		if(httpclient!=null)
			httpclient.getConnectionManager().shutdown();
		
		return ret;
	}

	@SuppressLint("NewApi") 
	public byte[] readUncompressAll(InputStream is, int length) {
		byte[] fileBin = null;
		int ret = 0;
		int totalread = 0;
		try {
			// The array is exactly length bytes; a negative length throws and gives null.
			fileBin = new byte[length];
			
			// Stops at end of stream or once the array is full; if the stream ends early, the tail
			// stays zero and the count read is not returned.
			while( (ret = is.read(fileBin, totalread, fileBin.length-totalread)) > 0 ) {
				totalread = totalread + ret;
			}
		} catch(Exception e) {
			fileBin = null;
		}
		
		return fileBin;
	}
	
	 public static InputStream OpenHttpConnection(String strURL) throws IOException{
         InputStream inputStream = null;
         URL url = new URL(strURL);

         // A malformed URL or openConnection failure throws to the caller, since it is outside the
         // try.
         URLConnection conn = url.openConnection();

         try{
              HttpURLConnection httpConn = (HttpURLConnection)conn;
              httpConn.setRequestMethod("GET");
              httpConn.connect();

              // Any status other than 200, or any exception including a non-HTTP URL, returns
              // null; the caller must close the returned stream.
              if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                   inputStream = httpConn.getInputStream();
              }
         }
         catch (Exception ex)
         {
         }
         return inputStream;
    }
}
