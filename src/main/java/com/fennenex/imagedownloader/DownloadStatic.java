/*
 * Copies the body of one URL into a local file and reports success as a boolean. A malformed URL
 * or any I/O error is printed and returns false.
 */
package com.fennenex.imagedownloader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadStatic 
{
	public static boolean downloadImg(String urlString, String rutaInterna, String terminacion)
	{
		boolean res = true;
		InputStream input = null;
		try 
		{
			// If the URL already ends in .png, .jpg or .gif, the suffix is dropped from both the
			// URL and the file name. As a result, the caller's three attempts all request the same
			// URL.
			if(isExt(urlString)) terminacion = "";
			URL url = new URL(urlString + terminacion);
			input = url.openStream();
			OutputStream output = new FileOutputStream(rutaInterna + terminacion);
			try 
			{
				byte[] buffer = new byte[2048];
				int bytesRead = 0;
				// read returns -1 only at end of stream, which ends the copy.
				while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) 
				{
					output.write(buffer, 0, bytesRead);
				}
			}
			finally
			{
				// The file is closed even when the copy throws; the input stream is closed in the
				// outer finally.
				output.close();
			}
		} 
		catch (MalformedURLException mue) 
		{
			res = false;
			mue.printStackTrace();
		} 
		catch (IOException ioe) 
		{
			res = false;
			ioe.printStackTrace();
		}
		finally 
		{
			try 
			{
				if (input != null) 
				{
					input.close();
				}
			} 
			catch (IOException ioe) 
			{
				ioe.printStackTrace();
			}
		}
		return res;
	}
	
	private static boolean isExt(String url)
	{
		boolean res = false;
		if(url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".gif"))
		{
			res = true;
		}
		return res;
	}
}
