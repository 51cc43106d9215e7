/*
 * Sends debug, info and error messages to android Log under one shared tag.
 */
package com.cylalix.hosa.util;

import android.util.Log;

public class LogUtil {
	
	private static final String LOG_TAG="hosa";
	
	public static void d(String text){
		Log.d(LOG_TAG, text);
	}
	
	public static void i(String text){
		Log.i(LOG_TAG, text);
	}
	
	public static void e(String text,Throwable e){
		Log.e(LOG_TAG, text, e);
	}
	public static void e(String text){
		Log.e(LOG_TAG, text);
	}
	
}
