/*
 * Static helpers shared across the app: Jugador comparators for sorting, debug logging, network
 * and process checks, time and number formatting, a Base64-wrapped character-shift encoding, POST
 * string building, and lookups from game values to drawable ids or localized text. Nothing here
 * keeps state of its own; the helpers read global settings from Config, Compatibility and Lang, so
 * those must be set up before they are called. cargarCartaJugador is the one place where several
 * lookups meet: it picks the level, position and range images and fills a player card view from a
 * Jugador.
 */
package com.fennenex.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennenex.compat.Compatibility;
import com.fennenex.core.MainActivity;
import com.fennenex.core.R;
import com.fennenex.data.Cdn;
import com.fennenex.data.Config;
import com.fennenex.data.Constant;
import com.fennenex.data.Data;
import com.fennenex.data.Jugador;
import com.fennenex.data.Lang;
import com.fennenex.imagedownloader.ImageDownloader;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Final holder of static methods; callers never need an instance.
 */
public final class Functions 
{
	/**
	 * Tag used by the one-argument myLog.
	 */
	private static final String TAG = "#FTB_DEBUG#";
	
	/**
	 * Orders players by getPosicion ascending, so lower position numbers come first.
	 */
	public static class CompararPorPosiciones implements Comparator<Jugador>
	{
		@Override
    	public int compare(Jugador j1, Jugador j2) 
		{
    		if(j1.getPosicion() < j2.getPosicion())
    			return -1;
    		else if(j1.getPosicion() > j2.getPosicion())
    			return 1;
    		else 
    			return 0;
    	}
	}
	/**
	 * Orders players by getPeso descending: for weights 3 and 7, j1=3 gives 1, so 7 sorts before
	 * 3.
	 */
	public static class ComparadorPeso implements Comparator<Jugador>
	{
		@Override
		public int compare(Jugador j1, Jugador j2) 
		{
			if(j1.getPeso() < j2.getPeso())
    			return 1;
    		else if(j1.getPeso() > j2.getPeso())
    			return -1;
    		else 
    			return 0;
		}
	}
	
	/**
	 * Orders players by getIdPosCampo ascending.
	 */
	public static class ComparadorIdPosCampo implements Comparator<Jugador>
	{
		@Override
    	public int compare(Jugador j1, Jugador j2) 
		{
			if(j1.getIdPosCampo() < j2.getIdPosCampo())
				return -1;
			else if(j1.getIdPosCampo() > j2.getIdPosCampo())
				return 1;
			else 
				return 0;
		}
	}
	
	/**
	 * Orders by getInicioEntrenamiento descending: the larger start value comes first, whatever
	 * the class name says.
	 */
	public static class CompararPorTiendoEntrenandoCreciente implements Comparator<Jugador>
	{
		@Override
		public int compare(Jugador j1, Jugador j2) 
		{
			if(j1.getInicioEntrenamiento() < j2.getInicioEntrenamiento())
				return 1;
			else if(j1.getInicioEntrenamiento() > j2.getInicioEntrenamiento())
				return -1;
			else 
				return 0;
		}
	}
	
	public static void myLog(String cad)
	{
		myLog(TAG, cad);
	}
	
	public static void myLog(String tag, String cad)
	{
		// Logging happens only when Compatibility.debuggable is set; otherwise both myLog
		// overloads do nothing.
		if(Compatibility.debuggable)
			Log.d(tag, cad);
	}
	
	public static boolean isWifiOn(Context cxt)
	{
		ConnectivityManager connManager = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi interface is checked, so a device online through mobile data returns
		// false here.
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    return mWifi.isConnected();
	}
	
	public static boolean isThereInet(Context cxt)
	{
		ConnectivityManager conMgr = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo can be null when no network is active, hence the null check before
		// isConnected.
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) 
		{
		    return true;
		} 
		else
		{
		    return false;
		}
	}
	
	public static boolean isServiceRunning(Context cxt, String nombreClase)
	{
		ActivityManager manager = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
	    // Asking for Integer.MAX_VALUE entries means the full list the system reports is scanned;
	    // the match is an exact, case-sensitive class name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	        if (nombreClase.equals(service.service.getClassName())) 
	        {
	            return true;
	        }
	    return false;
	}
	
	public static boolean isAppRunning(Context cxt)
	{
		return isAppRunning(cxt, true);
	}
	
	public static boolean isAppRunning(Context cxt, boolean justTest)
	{
		boolean encontrado = true;
		ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName componentInfo;
		List<ActivityManager.RunningTaskInfo> taskInfo;
		
		// With justTest, only the top activity of the single most recent task is compared with
		// this package; otherwise up to 100 tasks are scanned and any match counts.
		if(justTest)
		{
			taskInfo = am.getRunningTasks(1);
			componentInfo = taskInfo.get(0).topActivity;
			if(!componentInfo.getPackageName().equalsIgnoreCase(cxt.getPackageName()))
				encontrado = false;
		}
		else
		{
			taskInfo = am.getRunningTasks(100);
			encontrado = false;
			for(int i = 0; i < taskInfo.size() && !encontrado; i++)
			{
				componentInfo = taskInfo.get(i).topActivity;
				if(componentInfo.getPackageName().equalsIgnoreCase(cxt.getPackageName()))
					encontrado = true;
			}
		}
		
		return encontrado;
	}
	
	public static String getFormattedTextFromSecs(long totalOfSecs)
	{
		String cad = "";
		
		// The days part is written only when days is nonzero, because cad is still empty at this
		// point. Example: 90061 gives 1 day, remainder 3661 gives 1 hour, 61 gives 1 minute and 1
		// second; each part has a leading space and its localized suffix.
		int days = (int) (totalOfSecs/86400);
		totalOfSecs %= 86400;
		if(days != 0 || !cad.equals(""))
			cad += " "+days+Lang.get("comun", "p_dia");
			
		int hours = (int) (totalOfSecs/3600);
		totalOfSecs %= 3600;
		cad += " "+hours+Lang.get("comun", "p_hora");
			
		int minutes = (int) (totalOfSecs/60);
		totalOfSecs %= 60;
		cad += " "+minutes+Lang.get("comun", "p_min");
		
		int seconds = (int) totalOfSecs;
		cad += " "+seconds+Lang.get("comun", "p_seg");
		
		return cad;
	}
	
	public static String getFormattedTextFromSecsTorneos(long totalOfSecs)
	{
		String cad = "";
		
		int days = (int) (totalOfSecs/86400);
		totalOfSecs %= 86400;

		// Each field is zero-padded to two digits and separated by three spaces. Example: 3725
		// gives 0 days, 1 hour, 2 minutes, 5 seconds, so "00   01   02   05".
		cad += (days>9 ? "" : "0") + days;
			
		int hours = (int) (totalOfSecs/3600);
		totalOfSecs %= 3600;
		cad += "   "+(hours>9 ? "" : "0") + hours;
			
		int minutes = (int) (totalOfSecs/60);
		totalOfSecs %= 60;
		cad += "   "+(minutes>9 ? "" : "0") + minutes;
		
		int seconds = (int) totalOfSecs;
		cad += "   "+(seconds>9 ? "" : "0") + seconds;
		
		return cad;
	}
	
	public static String getFormattedTextFromSecsChrono(long totalOfSecs)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.ROOT);
		Calendar cal = Calendar.getInstance();
		// clear() resets the calendar to its zero point, so adding the seconds gives a date whose
		// minute and second fields hold totalOfSecs modulo one hour.
		cal.clear();
		cal.add(Calendar.SECOND, (int) totalOfSecs);
		long hours = totalOfSecs / 3600;
		// The "mm:ss" format covers minutes and seconds only, so hours are worked out separately
		// and padded. Example: 3725 gives "01" + ":" + "02:05".
		return (hours>9 ? "" : "0") + hours + ":" + sdf.format(cal.getTime());
	}
	
	public static Runnable getTouchDelegateRun(final View parent, final View delegate, final int paddingLeftDp, final int paddingTopDp, 
			final int paddingRightDp, final int paddingBottomDp)
	{
    	// Run this after layout, because getHitRect reads the delegate's laid-out bounds. Negative
    	// paddings are clamped to 0 so the touch area can only grow, and the values are applied to
    	// the rectangle unchanged. A parent holds one TouchDelegate, so a second call replaces the
    	// first.
    	return new Runnable() 
    	{
    	    public void run() 
    	    {
    	        Rect touchRect = new Rect();
    	        delegate.getHitRect(touchRect);
    	        touchRect.top -= Math.max(0, paddingTopDp);
    	        touchRect.bottom += Math.max(0, paddingBottomDp);
    	        touchRect.left -= Math.max(0, paddingLeftDp);
    	        touchRect.right += Math.max(0, paddingRightDp);
    	        TouchDelegate touchDelegate = new TouchDelegate(touchRect, delegate);
    	        parent.setTouchDelegate(touchDelegate);
    	    }
    	};
	}
	
	public static float convertDpToPixel(float dp)
	{
		// 160 dpi is the baseline density: at 480 dpi the factor is 3, so 10 dp becomes 30 px.
		// Config.displayMetrics must be set before this is called.
		float px = dp * (Config.displayMetrics.densityDpi / 160f);
		return px;
	}
	
	public static float convertPixelsToDp(float px)
	{
		// Inverse of convertDpToPixel: at 480 dpi, 30 px becomes 10 dp.
		float dp = px / (Config.displayMetrics.densityDpi / 160f);
		return dp;
	}
	
	public static void exit() 
	{	
		Functions.myLog("Salimos del todo");
		// The reset hook, if one is registered, gets a chance to close things down before
		// System.exit ends the process.
		if(MainActivity.ireset != null)
			MainActivity.ireset.salirDelTodo();
		System.exit(0);
	}
	
	public static String getPost(Activity act)
	{
		return getPost(act, null);
	}

	public static String getPost(Activity act, String dataExtra)
	{
		// Only maker and model pass through Uri.encode; the other values are appended as returned.
		String post = "";
		post += "lic="+Config.lic;
		post += "&deviceuid="+Compatibility.getUniqueUserID(act.getApplicationContext());
		post += "&devicemaker="+Uri.encode(Compatibility.getDeviceManufacturer());
		post += "&appversion=" +Compatibility.getAppVersionName(act.getApplicationContext());
		post += "&devicemodel="+Uri.encode(Compatibility.getDeviceModel());
		post += "&devicescreen="+Compatibility.getScreenSizeString(act);
		post += "&deviceversion="+Compatibility.versionName();
		post += "&idioma=" + Locale.getDefault();
		
		// A leading "&" is added only if dataExtra lacks one, so both "a=1" and "&a=1" end as
		// "...&a=1".
		if(dataExtra != null)
			post += (dataExtra.startsWith("&") ? "" : "&")+dataExtra;
		
		return post;
	}
	
	
    // chorizo
	
    public static String desencriptarChorizo(String encripted, String key)
    {
		String res = "";
		try 
		{
			// Decodes the Base64 text to bytes and reads them back one char per byte through
			// ISO-8859-1, which is the inverse of the byte step in encriptar_chorizo.
			String chorizo = new String(Base64.decode(encripted.getBytes("ISO-8859-1")), "ISO-8859-1");
			char[] resultado = new char[chorizo.length()];
			
			for(int i = 0; i < chorizo.length(); i++) 
			{
				char chartmp = substr(chorizo, i, 1).charAt(0); 
				// key must be non-empty, since i % key.length() divides by it. The -1 shifts the
				// key by one: with a key of length 3, i=0 gives -1, which substr maps to the last
				// char (index 2); i=1 gives index 0; i=2 gives index 1.
				char keychar = substr(key, i % key.length() - 1, 1).charAt(0);
				
				// Subtracting the key char undoes the addition done in encriptar_chorizo for the
				// same position.
				char fchar = (char) ((int)chartmp - (int)keychar);
				resultado[i] = fchar; 
			}
		
			// On a decode or encoding exception the stack trace is printed and res stays empty, so
			// callers get "" rather than an exception.
			res = new String(resultado);
		} 
		catch (Base64DecoderException e) 
		{
			e.printStackTrace();
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		Functions.myLog("chorizo", "Chorizo encriptado -> " + encripted);
		Functions.myLog("chorizo", "Chorizo desencriptado -> " + res);
		
		return res;
    }
    
    
    /**
     * Emulacion parcial de substr de PHP. 
     * Una posicion inicial negativa cuenta desde el final de la cadena;
       una longitud cero o negativa devuelve cadena vacia. 
     * @param str String de entrada
     * @param posIni Posicion inicial de quitar caracteres
     * @param longitud Longitud de caracteres de la subcadena
     * @return La subcadena resultante
    */
    private static CharSequence substr(CharSequence str, int posIni, int longitud) 
    {
    	// An empty input is returned as is.
    	if(str.length() > 0) //Solo si hay valor
    	{
    		//Si el inicio pasa del tamaño, devolvemos cadena vacia
	  		if(str.length() <= posIni)
	  		{
	  		    str = "";
	  		}
	  		else
	  		{
		  		//Establecemos el inicio
		  		if(posIni < 0)
		  			posIni += str.length();
		  		
		  		//Calculamos la longitud segun la logica
		  		if(longitud == 0)
		  			str = "";
		  		else if(longitud < 0)
		  			str = "";
		  		else
		  		{
		  			// Callers here always pass longitud 1 with an index inside the string, so this
		  			// yields exactly one char.
		  			str = str.subSequence(posIni, posIni+longitud);
		  		}
	  		}
    	}
  		
  		return str;
    }

	public static String encriptar_chorizo(String str, String key) 
	{
		// Each char of str is shifted up by the key char chosen with the same -1 offset as in
		// desencriptarChorizo, and the result is then Base64-encoded.
		char[] resultado = new char[str.length()];

		for(int i = 0; i < str.length(); i++) 
		{
			char chartmp = substr(str, i, 1).charAt(0); 
			char keychar = substr(key, i % key.length() - 1, 1).charAt(0);
			
			char fchar = (char) ((int)chartmp + (int)keychar);
			resultado[i] = fchar;
		}
		
		String res = new String(resultado);
		String chorizo = "";
		try
		{
			// The shifted chars become one byte each through ISO-8859-1 before encoding;
			// desencriptarChorizo reads them back the same way.
			chorizo = new String(Base64.encode(res.getBytes("ISO-8859-1")));
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		Functions.myLog("chorizo", "Desencriptado: " + str);
		Functions.myLog("chorizo", "Encriptado: " + chorizo);
		
		return chorizo;
	}
	
	public static String getDefaultLanguage()
	{
		// A non-empty configured language wins; otherwise the device locale's language code is
		// used.
		return (Config.config_idioma_por_defecto != null && Config.config_idioma_por_defecto.length() > 0) 
				? Config.config_idioma_por_defecto : 
				Locale.getDefault().getLanguage();
	}
	
	/*
	 * Se encarga de formatear numeros enteros de forma que entre cada "millar" 
	 * lo separa con una comma.
	 */
	public static String formatearNumero(int num)
	{
		// The grouping separator comes from the default locale: 1234567 prints as "1,234,567" in
		// an English locale and "1.234.567" in a Spanish one. Integers never show a fraction part.
		DecimalFormat myFormatter = new DecimalFormat("###,###.###");
		String stringformatoutput = myFormatter.format(num);
		return stringformatoutput;
	}
	
	public static int getRangeImg(int rango) 
	{
		int id = 0;
		// Ranges 1 to 6 have their own image; any other value falls back to the range 1 image.
		switch(rango)
		{
			case 1:
				id = R.drawable.lineup_range1;
				break;
			case 2:
				id = R.drawable.lineup_range2;
				break;
			case 3:
				id = R.drawable.lineup_range3;
				break;
			case 4:
				id = R.drawable.lineup_range4;
				break;
			case 5:
				id = R.drawable.lineup_range5;
				break;
			case 6:
				id = R.drawable.lineup_range6;
				break;
			default:
				id = R.drawable.lineup_range1;
				break;
		}
		return id;
	}
	
	public static int getBackgroundRangeImg(boolean isPeq, int rango) 
	{
		int id = 0;
		// Same 1 to 6 mapping as getRangeImg, but returns the card background, small or full size.
		switch(rango)
		{
			case 1:
				id = isPeq ? R.drawable.card_r1_mini : R.drawable.card_r1;
				break;
			case 2:
				id = isPeq ? R.drawable.card_r2_mini : R.drawable.card_r2;
				break;
			case 3:
				id = isPeq ? R.drawable.card_r3_mini : R.drawable.card_r3;
				break;
			case 4:
				id = isPeq ? R.drawable.card_r4_mini : R.drawable.card_r4;
				break;
			case 5:
				id = isPeq ? R.drawable.card_r5_mini : R.drawable.card_r5;
				break;
			case 6:
				id = isPeq ? R.drawable.card_r6_mini : R.drawable.card_r6;
				break;
			default:
				id = isPeq ? R.drawable.card_r1_mini : R.drawable.card_r1;
				break;
		}
		return id;
	}
	
	public static int getLevelImage(boolean cartaPeq, int level)
	{
		int id = 0;
		// Levels 1 to 50 each map to their own small or full-size image; any other level shows
		// level 1.
		switch(level)
		{
			case 1:
				id = cartaPeq ? R.drawable.card_lvl1_mini : R.drawable.card_lvl1;
				break;
			case 2:
				id = cartaPeq ? R.drawable.card_lvl2_mini : R.drawable.card_lvl2;
				break;
			case 3:
				id = cartaPeq ? R.drawable.card_lvl3_mini : R.drawable.card_lvl3;
				break;
			case 4:
				id = cartaPeq ? R.drawable.card_lvl4_mini : R.drawable.card_lvl4;
				break;
			case 5:
				id = cartaPeq ? R.drawable.card_lvl5_mini : R.drawable.card_lvl5;
				break;
			case 6:
				id = cartaPeq ? R.drawable.card_lvl6_mini : R.drawable.card_lvl6;
				break;
			case 7:
				id = cartaPeq ? R.drawable.card_lvl7_mini : R.drawable.card_lvl7;
				break;
			case 8:
				id = cartaPeq ? R.drawable.card_lvl8_mini : R.drawable.card_lvl8;
				break;
			case 9:
				id = cartaPeq ? R.drawable.card_lvl9_mini : R.drawable.card_lvl9;
				break;
			case 10:
				id = cartaPeq ? R.drawable.card_lvl10_mini : R.drawable.card_lvl10;
				break;
			case 11:
				id = cartaPeq ? R.drawable.card_lvl11_mini : R.drawable.card_lvl11;
				break;
			case 12:
				id = cartaPeq ? R.drawable.card_lvl12_mini : R.drawable.card_lvl12;
				break;
			case 13:
				id = cartaPeq ? R.drawable.card_lvl13_mini : R.drawable.card_lvl13;
				break;
			case 14:
				id = cartaPeq ? R.drawable.card_lvl14_mini : R.drawable.card_lvl14;
				break;
			case 15:
				id = cartaPeq ? R.drawable.card_lvl15_mini : R.drawable.card_lvl15;
				break;
			case 16:
				id = cartaPeq ? R.drawable.card_lvl16_mini : R.drawable.card_lvl16;
				break;
			case 17:
				id = cartaPeq ? R.drawable.card_lvl17_mini : R.drawable.card_lvl17;
				break;
			case 18:
				id = cartaPeq ? R.drawable.card_lvl18_mini : R.drawable.card_lvl18;
				break;
			case 19:
				id = cartaPeq ? R.drawable.card_lvl19_mini : R.drawable.card_lvl19;
				break;
			case 20:
				id = cartaPeq ? R.drawable.card_lvl20_mini : R.drawable.card_lvl20;
				break;
			case 21:
				id = cartaPeq ? R.drawable.card_lvl21_mini : R.drawable.card_lvl21;
				break;
			case 22:
				id = cartaPeq ? R.drawable.card_lvl22_mini : R.drawable.card_lvl22;
				break;
			case 23:
				id = cartaPeq ? R.drawable.card_lvl23_mini : R.drawable.card_lvl23;
				break;
			case 24:
				id = cartaPeq ? R.drawable.card_lvl24_mini : R.drawable.card_lvl24;
				break;
			case 25:
				id = cartaPeq ? R.drawable.card_lvl25_mini : R.drawable.card_lvl25;
				break;
			case 26:
				id = cartaPeq ? R.drawable.card_lvl26_mini : R.drawable.card_lvl26;
				break;
			case 27:
				id = cartaPeq ? R.drawable.card_lvl27_mini : R.drawable.card_lvl27;
				break;
			case 28:
				id = cartaPeq ? R.drawable.card_lvl28_mini : R.drawable.card_lvl28;
				break;
			case 29:
				id = cartaPeq ? R.drawable.card_lvl29_mini : R.drawable.card_lvl29;
				break;
			case 30:
				id = cartaPeq ? R.drawable.card_lvl30_mini : R.drawable.card_lvl30;
				break;
			case 31:
				id = cartaPeq ? R.drawable.card_lvl31_mini : R.drawable.card_lvl31;
				break;
			case 32:
				id = cartaPeq ? R.drawable.card_lvl32_mini : R.drawable.card_lvl32;
				break;
			case 33:
				id = cartaPeq ? R.drawable.card_lvl33_mini : R.drawable.card_lvl33;
				break;
			case 34:
				id = cartaPeq ? R.drawable.card_lvl34_mini : R.drawable.card_lvl34;
				break;
			case 35:
				id = cartaPeq ? R.drawable.card_lvl35_mini : R.drawable.card_lvl35;
				break;
			case 36:
				id = cartaPeq ? R.drawable.card_lvl36_mini : R.drawable.card_lvl36;
				break;
			case 37:
				id = cartaPeq ? R.drawable.card_lvl37_mini : R.drawable.card_lvl37;
				break;
			case 38:
				id = cartaPeq ? R.drawable.card_lvl38_mini : R.drawable.card_lvl38;
				break;
			case 39:
				id = cartaPeq ? R.drawable.card_lvl39_mini : R.drawable.card_lvl39;
				break;
			case 40:
				id = cartaPeq ? R.drawable.card_lvl40_mini : R.drawable.card_lvl40;
				break;
			case 41:
				id = cartaPeq ? R.drawable.card_lvl41_mini : R.drawable.card_lvl41;
				break;
			case 42:
				id = cartaPeq ? R.drawable.card_lvl42_mini : R.drawable.card_lvl42;
				break;
			case 43:
				id = cartaPeq ? R.drawable.card_lvl43_mini : R.drawable.card_lvl43;
				break;
			case 44:
				id = cartaPeq ? R.drawable.card_lvl44_mini : R.drawable.card_lvl44;
				break;
			case 45:
				id = cartaPeq ? R.drawable.card_lvl45_mini : R.drawable.card_lvl45;
				break;
			case 46:
				id = cartaPeq ? R.drawable.card_lvl46_mini : R.drawable.card_lvl46;
				break;
			case 47:
				id = cartaPeq ? R.drawable.card_lvl47_mini : R.drawable.card_lvl47;
				break;
			case 48:
				id = cartaPeq ? R.drawable.card_lvl48_mini : R.drawable.card_lvl48;
				break;
			case 49:
				id = cartaPeq ? R.drawable.card_lvl49_mini : R.drawable.card_lvl49;
				break;
			case 50:
				id = cartaPeq ? R.drawable.card_lvl50_mini : R.drawable.card_lvl50;
				break;
			default:
				id = cartaPeq ? R.drawable.card_lvl1_mini : R.drawable.card_lvl1;
				break;
		}
		return id;
	}
	
	private static int getImageBackgroundCardFromPos(boolean cartaPeq, int pos)
	{
		int id = 0;
		// Positions 1 to 4 choose the goalkeeper, defender, midfielder or forward background; any
		// other value uses the goalkeeper one.
		switch(pos)
		{
			case 1:
				id = cartaPeq ? R.drawable.card_gk_mini : R.drawable.card_gk;
				break;
			case 2:
				id = cartaPeq ? R.drawable.card_df_mini : R.drawable.card_df;
				break;
			case 3:
				id = cartaPeq ? R.drawable.card_md_mini : R.drawable.card_md;
				break;
			case 4:
				id = cartaPeq ? R.drawable.card_fw_mini : R.drawable.card_fw;
				break;
			default:
				id = cartaPeq ? R.drawable.card_gk_mini : R.drawable.card_gk;
				break;
		}
		return id;
	}
	
	public static void cargarCartaJugador(Cdn cdn, int id_equipo, View v, Jugador ob)
	{
		// Same as the five-argument overload with isVisitor false, so home shirts are used.
		cargarCartaJugador(cdn, id_equipo, v, ob, false);
	}
	
	public static void cargarCartaJugador(Cdn cdn, int id_equipo, View v, Jugador ob, boolean isVisitor)
	{
		// The card size is found from the layout itself: only the small card contains
		// carta_small_id_ll, and every image lookup below uses this flag.
		boolean cartaPeq = v.findViewById(R.id.carta_small_id_ll) != null;
		
		((TextView) v.findViewById(R.id.carta_tv_nombre)).setText(ob.getNombre());		
		((TextView) v.findViewById(R.id.carta_tv_equipo)).setText(ob.getEquipoReal());
		
		ImageView nivel = (ImageView) v.findViewById(R.id.carta_iv_nivel);
		nivel.setImageResource(getLevelImage(cartaPeq, ob.getNivel()));
		
		((TextView) v.findViewById(R.id.carta_tv_ataque)).setText(formatearNumero(ob.getAtaque()));
		
		((TextView) v.findViewById(R.id.carta_tv_defensa)).setText(formatearNumero(ob.getDefensa()));
		
		((ImageView) v.findViewById(R.id.carta_iv_background)).setImageResource(getImageBackgroundCardFromPos(cartaPeq, ob.getPosicion()));
		
		// The range background goes on whichever root container the layout has, small or full.
		v.findViewById(cartaPeq ? R.id.carta_small_id_ll : R.id.carta_ll_carta).setBackgroundResource(getBackgroundRangeImg(cartaPeq, ob.getRango()));

		ImageView cara = ((ImageView) v.findViewById(R.id.carta_iv_cara));
		ImageView camiseta = ((ImageView) v.findViewById(R.id.carta_iv_camiseta));
		
		String imgCara = cdn.getUrl("mobile.r_"+ob.getIdJugador()+".png");
		// Outfield players in a visitor card get the "2" shirt; goalkeepers always get the "pt_"
		// shirt and never the "2". Example with id_equipo 7: visitor defender gives
		// "mobile.oficial2_7.png", and a goalkeeper gives "mobile.oficial_pt_7.png".
		String imgCamiseta = cdn.getUrl("mobile.oficial"+(isVisitor && ob.getPosicion() != Jugador.PORTERO ? "2" : "")+"_"+(ob.getPosicion() == Jugador.PORTERO ? "pt_" : "")+id_equipo+".png");
		ImageDownloader.setCaraCamiseta(imgCara, imgCamiseta, ob, cara, camiseta, null);
		
		// Only MEJORANDO recolors the attack and defense texts; the other states change just the
		// state icon, LIBRE clears it, and any other value leaves the view as it was.
		if(ob.getConvocado() == Jugador.MEJORANDO)
		{
			((TextView) v.findViewById(R.id.carta_tv_ataque)).setTextColor(Color.parseColor("#65CC32"));
			((TextView) v.findViewById(R.id.carta_tv_defensa)).setTextColor(Color.parseColor("#65CC32"));
			((ImageView) v.findViewById(R.id.carta_iv_state)).setImageResource(cartaPeq ? R.drawable.card_leveling_mini : R.drawable.card_leveling);
		}
		else if(ob.getConvocado() == Jugador.LIBRE)
			((ImageView) v.findViewById(R.id.carta_iv_state)).setImageDrawable(null);
		else if(ob.getConvocado() == Jugador.ENTRENANDO)
			((ImageView) v.findViewById(R.id.carta_iv_state)).setImageResource(cartaPeq ? R.drawable.card_training_mini : R.drawable.card_training);
		else if(ob.getConvocado() == Jugador.TITULAR)
			((ImageView) v.findViewById(R.id.carta_iv_state)).setImageResource(cartaPeq ? R.drawable.card_aligned_mini : R.drawable.card_aligned);
	}

	public static int getImageBackgroundSelector(int pos)
	{
		int id = 0;
		// Same position mapping as the card backgrounds, with the goalkeeper popup as fallback.
		switch(pos)
		{
			case 1:
				id = R.drawable.substitute_gk_popup;
				break;
			case 2:
				id = R.drawable.substitute_df_popup;
				break;
			case 3:
				id = R.drawable.substitute_md_popup;
				break;
			case 4:
				id = R.drawable.substitute_fw_popup;
				break;
			default:
				id = R.drawable.substitute_gk_popup;
				break;
		}
		return id;
	}
	
	public static String getPosString(int pos)
	{
		String s = "";
		// Positions outside 1 to 4 return an empty string.
		switch(pos)
		{
			case 1:
				s = Lang.get("comun", "portero");
				break;
			case 2:
				s = Lang.get("comun", "defensa");
				break;
			case 3:
				s = Lang.get("comun", "medio");
				break;
			case 4:
				s = Lang.get("comun", "delantero");
				break;
		}
		return s;
	}
	
	public static int getPosInList(Jugador j, List<Jugador> l)
	{
		int i;
		// Linear search by getId rather than by reference, so an equal-id copy is found; returns
		// -1 when there is no match.
		for(i = 0; i < l.size(); i++)
			if(j.getId() == l.get(i).getId())
				return i;
		
		return -1;
	}
	
	public static List<Jugador> getListFromJSON(JSONObject js)
	{
		List<Jugador> list = new ArrayList<Jugador>();
		
		// A null object gives an empty list; otherwise each key's value is read through Data and
		// wrapped in a Jugador, in the order the keys iterator gives.
		if(js != null)
		{
			Iterator<?> keys = js.keys();
			
			while(keys.hasNext())
			{
				String k = (String) keys.next();
				Jugador j = new Jugador(Data.getInstance(js).getJSONObject(k).toJSONObject());
				list.add(j);
			}
		}
		
		return list;
	}
	
	public static int getImgResIdRepeatBar(int entrenableFactor)
	{
		// Buckets are up to 29, 30 to 59, 60 to 94, and everything from 95 up. Example: 75 picks
		// the 60 to 94 bar.
		return entrenableFactor <= 29 ? R.drawable.entrenamiento_repeat_0_29 : (entrenableFactor >= 30 && entrenableFactor <= 59 ? R.drawable.entrenamiento_repeat_30_59
				: (entrenableFactor >= 60 && entrenableFactor <= 94 ? R.drawable.entrenamiento_repeat_60_94 : R.drawable.entrenamiento_repeat_95_100));
	}
	
	public static int getImgResIdFromDivision(int nDivision)
	{
		// Defaults to the big image.
		return getImgResIdFromDivision(nDivision, true);
	}
	
	public static int getImgResIdFromDivision(int nDivision, boolean big)
	{
		 // Divisions 1 to 10 have their own image; any other number gets the "da" image, in big or
		 // mini form.
		 int resId = nDivision == 1 ? (big ? R.drawable.division_1a : R.drawable.divisionmini_1a) : (
				 	 nDivision == 2 ? (big ? R.drawable.division_2a : R.drawable.divisionmini_2a) : ( 
				 	 nDivision == 3 ? (big ? R.drawable.division_3a : R.drawable.divisionmini_3a) : ( 
				 	 nDivision == 4 ? (big ? R.drawable.division_4a : R.drawable.divisionmini_4a) : (
				 	 nDivision == 5 ? (big ? R.drawable.division_5a : R.drawable.divisionmini_5a) : (
				 	 nDivision == 6 ? (big ? R.drawable.division_6a : R.drawable.divisionmini_6a) : (
				 	 nDivision == 7 ? (big ? R.drawable.division_7a : R.drawable.divisionmini_7a) : (
				 	 nDivision == 8 ? (big ? R.drawable.division_8a : R.drawable.divisionmini_8a) : (
				 	 nDivision == 9 ? (big ? R.drawable.division_9a : R.drawable.divisionmini_9a) : (
				 	 nDivision == 10 ? (big ? R.drawable.division_10a : R.drawable.divisionmini_10a) : (big ? R.drawable.division_da : R.drawable.divisionmini_da))))))))));
		 
		 return resId;
	}
	
	public static void showKeyboard(Context cxt, View v)
	{
		InputMethodManager imm = (InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public static int getIdImgPosJugador(int opt) 
	{
		int id = 0;

		// Options 0 to 4 map to the all, goalkeeper, defender, midfielder and forward icons; any
		// other value returns 0.
		switch(opt)
		{
			case 0:
				id = R.drawable.ico_all;
				break;
			case 1:
				id = R.drawable.ico_gk;
				break;
			case 2:
				id = R.drawable.ico_df;
				break;
			case 3:
				id = R.drawable.ico_md;
				break;
			case 4:
				id = R.drawable.ico_fw;
				break;
		}

		return id;
	}
	
	public static String replaceText(String texto, String ... parametros)
	{
		String s = texto;
		
		// Null, empty text or no parameters return the text unchanged.
		if(s != null && s.length() != 0 && parametros.length != 0)
		{
			for(int i = 0; i < parametros.length; i++)
			{
				// Placeholders are numbered from 1: the first parameter replaces "&PARAM1&", the
				// second "&PARAM2&". The trailing "&" keeps "&PARAM1&" from matching inside
				// "&PARAM10&".
				String parametro = "&PARAM#&".replace("#", ""+(i+1));
				// replaceAll treats the replacement as a pattern, so quoteReplacement keeps any
				// "$" or "\" in a parameter literal. Example: "You have &PARAM1&" with "5" becomes
				// "You have 5".
				s = s.replaceAll(parametro, Matcher.quoteReplacement(parametros[i]));
			}
		}
		
		return s;
	}
	
	public static int getIdImgCupTorneo(boolean peq, int id)
	{
		int id_img = 0;
		
    	// Ids 0 to 3 have their own cup; anything else shows cup 0.
    	switch(id)
    	{
    		case 0:
    			id_img = peq ? R.drawable.cup_0mini : R.drawable.cup_0;
    			break;
    		case 1:
    			id_img = peq ? R.drawable.cup_1mini : R.drawable.cup_1;
    			break;
    		case 2:
    			id_img = peq ? R.drawable.cup_2mini : R.drawable.cup_2;
    			break;
    		case 3:
    			id_img = peq ? R.drawable.cup_3mini : R.drawable.cup_3;
    			break;
    		default:
    			id_img = peq ? R.drawable.cup_0mini : R.drawable.cup_0;
    	}
    	
    	return id_img;
	}

	public static String getTxtTorneoJornada(int tipo_torneo, int jornada_actual, int total_jornadas)
	{
		String cad = "";

		 // Knockout labels apply to every cup round and to champions rounds at -2 or lower. Values
		 // from -7 to -2 have labels; any other value here returns "".
		 if (tipo_torneo == Constant.TORNEO_COPA || (tipo_torneo == Constant.TORNEO_CHAMPIONS && jornada_actual <= -2)) 
		 {								        		
		    switch (jornada_actual) 
		    {
		        case -7: cad = Lang.get("torneos", "dieciseisavos_final"); break;
		        case -6: cad = Lang.get("torneos", "octavos_final"); break;
		        case -5: cad = Lang.get("torneos", "cuartos_final"); break;
		        case -4: cad = Lang.get("torneos", "semifinal"); break;
		        case -3: cad = Lang.get("torneos", "final"); break;
		        case -2: cad = Lang.get("torneos", "pasar_eliminatorias"); break;
		    }			   
		 }
		 else
		 {
			 // "$$$" in the localized pattern takes the current round and the total is appended
			 // after a space. Example: round 3 of 38 gives the pattern with 3, then " 38".
			 String aux = Lang.get("comun", "jornada_de").replace( "$$$", jornada_actual+"");
			 cad = aux + " " + total_jornadas;
		 }
		 
		 return cad;
	}
	
	public static boolean isValidEmail(String email) 
	{
	    // matches() requires the whole string to fit: 1 to 256 allowed chars, "@", a domain label
	    // starting with a letter or digit, then one or more dot-separated labels.
	    return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	/**
	 * Static init runs when the class loads, so the pattern is ready before isValidEmail is first
	 * called even though it is declared below it.
	 */
	private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+"); 
	
	/**
	 * @param categoria	La categoria para saber que foto ha de coger
	 * @return El id de la foto de la categoria de sprints
	 */
	public static int getIdImgSprintsCategoria(String categoria) 
	{
		int id_img = 0;

		// Matching is exact and case-sensitive; null, lowercase or unknown categories all get the
		// "x" image.
		if("A+".equals(categoria)) { id_img = R.drawable.button_ranking_a_plus; } else
		if("A".equals(categoria)) { id_img = R.drawable.button_ranking_a; } else
		if("B+".equals(categoria)) { id_img = R.drawable.button_ranking_b_plus; } else
		if("B".equals(categoria)) { id_img = R.drawable.button_ranking_b; } else
		if("C+".equals(categoria)) { id_img = R.drawable.button_ranking_c_plus; } else
		if("C".equals(categoria)) { id_img = R.drawable.button_ranking_c; } else
		if("D+".equals(categoria)) { id_img = R.drawable.button_ranking_d_plus; } else
		if("D".equals(categoria)) { id_img = R.drawable.button_ranking_d; } else
		if("E+".equals(categoria)) { id_img = R.drawable.button_ranking_e_plus; } else
		if("E".equals(categoria)) { id_img = R.drawable.button_ranking_e; } else
		if("F+".equals(categoria)) { id_img = R.drawable.button_ranking_f_plus; } else
		if("F".equals(categoria)) { id_img = R.drawable.button_ranking_f; } else 
		{id_img = R.drawable.button_ranking_x;}

		return id_img;
	}
	
	/**
	 * Abre la tienda para la descarga de un juego.
	 *
	 * @param act El activity donde abrir el enlace.
	 * @param packageGame a descargar.
	 */
	public static void descargarJuegoNuevo(Activity act, String packageGame) 
	{
		// A null or empty package name does nothing.
		if (packageGame == null || packageGame.length() == 0) 
			return;

		Intent intent;
		
		try 
		{
			// The store app's scheme is tried first; if no activity can handle it, the catch opens
			// the web store page for the same package.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageGame));
			act.startActivity(intent);
		} 
		catch (ActivityNotFoundException anfe) 
		{
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageGame));
			act.startActivity(intent);
		}
	}
}
