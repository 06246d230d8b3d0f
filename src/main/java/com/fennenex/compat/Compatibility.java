/*
 * Wraps platform queries in static helpers that either choose an implementation by API level or
 * catch failures and return a fallback value. version() reads Build.VERSION.SDK_INT through a
 * reflective field looked up once at class load. The Display, Activity and ScrollView wrappers
 * compare that level against 5 or 8 to pick an Api3, Api5 or Api8 helper, or to do nothing. The
 * telephony getters feed getUniqueUserID, which joins their results with "#" and hashes them. The
 * screen helpers report sizes with the shorter side first. The debuggable flag is also read by the
 * connection classes and decides whether caught exceptions print stack traces.
 */
package com.fennenex.compat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ScrollView;

import com.fennenex.data.Config;
import com.fennenex.tools.FileUtils;

import java.lang.reflect.Field;

@SuppressLint("NewApi")
public class Compatibility {	
	private static final String TAG = "##Compat##";
	public static boolean debuggable = false;
	
	/**
	 * Cached handle to Build.VERSION.SDK_INT, looked up once when the class loads; it stays null
	 * if the field is absent.
	 */
	static Field mSDK_INT;
	public static int Intent_FLAG_ACTIVITY_NO_ANIMATION;
    
    static {
    	mSDK_INT = null;
    	try { mSDK_INT = Build.VERSION.class.getField("SDK_INT"); } catch (NoSuchFieldException nsfe) {}
    	
    	if(version()<5) { 
    		
    	}
    	
    	Intent_FLAG_ACTIVITY_NO_ANIMATION = 0x00010000;
    }
	
	@SuppressLint("NewApi")
	public static int version() {
		//Falls back to 1.5 (API 3) when SDK_INT can't be read
		int ver = 3;
		
		try{
			// SDK_INT is static, so getInt takes null; if the lookup failed, mSDK_INT is null, the
			// exception is caught and ver stays 3.
			ver = mSDK_INT.getInt(null);
		}catch(Exception e) {
			
		}
		
		return ver;
	}
	
	@SuppressLint("NewApi")
	public static String versionName() {
		int ver = version();
	    String return_ver;
		
	    switch(ver){
	    	// Any level not listed below, such as one above JELLY_BEAN, gets this text; the
	    	// fallback level 3 maps to "1.5".
	    	default: return_ver = "+4.1 not found"; break;
	    	case VERSION_CODES.BASE: return_ver = "1.0"; break;
	    	case VERSION_CODES.BASE_1_1: return_ver = "1.1"; break;
	    	case VERSION_CODES.CUPCAKE: return_ver = "1.5"; break;
	    	case VERSION_CODES.DONUT: return_ver = "1.6"; break;
	    	case VERSION_CODES.ECLAIR: return_ver = "2.0"; break;
	    	case VERSION_CODES.ECLAIR_0_1: return_ver = "2.0.1"; break;
	    	case VERSION_CODES.ECLAIR_MR1: return_ver = "2.1"; break;
	    	case VERSION_CODES.FROYO: return_ver = "2.2"; break;
	    	case VERSION_CODES.GINGERBREAD: return_ver = "2.3.1"; break;
	    	case VERSION_CODES.GINGERBREAD_MR1: return_ver = "2.3.3"; break;
	    	case VERSION_CODES.HONEYCOMB: return_ver = "3.0"; break;
	    	case VERSION_CODES.HONEYCOMB_MR1: return_ver = "3.1"; break;
	    	case VERSION_CODES.HONEYCOMB_MR2: return_ver = "3.2"; break;
	    	case VERSION_CODES.ICE_CREAM_SANDWICH: return_ver = "4.0"; break;
	    	case VERSION_CODES.ICE_CREAM_SANDWICH_MR1: return_ver = "4.0.3"; break;
	    	case VERSION_CODES.JELLY_BEAN: return_ver = "4.1"; break;
	    }
		
		return return_ver;
	}
	
	/* ### Activity ### */
	
	//Sólo existe rotaciones en 2.2+
	//Usar preferiblemente Display.getOrientation
	public static int Display_getRotation(Display me) {
    	// Levels below 8 use the Api3 helper, so level 7 goes there while 8 or higher goes to
    	// Api8.
    	if(version()<8) return Api3.Display_getRotation(me);
    	return Api8.Display_getRotation(me);
    }
	
	//Sólo existe animación en 2.0+
	public static void Activity_overridePendingTransition(Activity me, int enterAnim, int exitAnim) {
		// Below level 5 the call does nothing, so no transition is applied.
		if(version()<5) return;
		Api5.Activity_overridePendingTransition(me, enterAnim, exitAnim);
	}
	
	/* ### ScrollView ### */

	public static void ScrollView_setScrollbarFadingEnabled(ScrollView me, boolean fadeScrollbars) {
		if(version()<5) return;
		Api5.ScrollView_setScrollbarFadingEnabled(me, fadeScrollbars);
	}
	
	
	/* ### Telephony ### */
	public static String getUserIMSI(Context c){
		String imsi = null;
		try{
			TelephonyManager tMgr =(TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = tMgr.getSubscriberId();
		}catch(Exception e){
			if(debuggable) e.printStackTrace();
		}
		
		// A missing or short identifier, for example one of 10 characters, is replaced by the
		// Android ID.
		if(imsi==null || imsi.length()<14) imsi = getDeviceAndroID(c);
		if(imsi==null) imsi = "";
		return imsi;
	}
	
	public static String getDeviceIMEI(Context c){
		String imei = null;
		try{
			TelephonyManager tMgr =(TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tMgr.getDeviceId();
		}catch(Exception e){
			if(debuggable) e.printStackTrace();
		}

		if(imei==null) imei = "";
		return imei;
	}
	
	public static String getDeviceAndroID(Context c){
		// Concatenating "" turns a null setting into the text "null", so this never returns null.
		return android.provider.Settings.Secure.getString(c.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID)+"";
	}
	
	public static String getUniqueUserID(Context c) {
		// When the IMSI fell back to the Android ID, that ID appears twice in the hashed string.
		String cad = getUserIMSI(c)+"#"+getDeviceAndroID(c)+"#"+getDeviceIMEI(c);
		return FileUtils.md5(cad);
	}
	
	/* ### Device ### */
	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}
	
	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	
	/* ### App ### */
	public static int getAppVersionCode(Context c) {
		// Stays 0 if the package lookup throws.
		int version = 0;
		try{
			PackageInfo pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			version = pinfo.versionCode;
		}catch(Exception e) { 
			
		}
		return version;
	}
	
	public static String getAppVersionName(Context c) {
		String name = "";
		
		try{
			PackageInfo pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			// Also caches the name in the shared Config.version_name, but only when the lookup
			// succeeds.
			Config.version_name = pinfo.versionName;
			name = pinfo.versionName;
		}catch(Exception e){
			
		}
		
		return name;
	}
	
	/* ### Screen ### */
	public static int[] getScreenSize(Activity activity) {
		// Layout is [shorter side, longer side, densityDpi].
		int res[] = new int[3];
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics); 
		// Pixel counts are already physical pixels, so 480x800 at density 1.5 gives 480x800.
		res[0] = metrics.widthPixels;
		res[1] = metrics.heightPixels;
		res[2] = metrics.densityDpi;
		
		//Swap
		if(res[0] > res[1]) {
			// Puts the shorter side first whatever the rotation, so an 800x480 landscape reading
			// becomes 480x800; the density is left as it is.
			int aux = res[0]; 
			res[0] = res[1];
			res[1] = aux;
		}
		
		return res;
	}
	
	public static float getScreenScale(Activity activity) {
		int res[] = getScreenSize(activity);
		// Divides the shorter side by 320, so 480 gives 1.5 and 320 gives 1.0.
		return res[0]/320.0f;
	}
	
	public static String getScreenSizeString(Activity activity) { 
		int res[] = getScreenSize(activity);
		// Produces text such as "480x800@240".
		return res[0]+"x"+res[1]+"@"+res[2];
	}
	
}
