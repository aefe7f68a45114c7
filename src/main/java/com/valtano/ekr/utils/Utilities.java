/*
 * Static helpers used by the sync code: cache-directory selection, blank checks, a connectivity
 * test that gates DropboxApi's retries, and date conversions. stringToDate parses Dropbox client
 * mtimes to minute precision so they can be compared with local file times.
 */
package com.valtano.ekr.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class Utilities {

	/**
	 * Uses the external app cache path when external storage is mounted or built in, and the
	 * internal cache otherwise. The returned File is only a path; no directory is created here.
	 */
	public static File getDiskCacheDir(Context context) {
		String cachePath;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())
				|| !isExternalStorageRemovable()) {
			cachePath = getExternalCacheDir(context).getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		File file = new File(cachePath+File.separator);
		return file;
	}

	@SuppressLint("NewApi")
	public static boolean isExternalStorageRemovable() {
		if (hasGingerbread()) {
			return Environment.isExternalStorageRemovable();
		}
		// Before Gingerbread, storage is treated as removable, so getDiskCacheDir then relies on
		// the mount state alone.
		return true;
	}

	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static File getExternalCacheDir(Context context) {

		// Builds the path by hand, giving the external storage root followed by
		// /Android/data/<package>/cache/.
		final String cacheDir = "/Android/data/" + context.getPackageName()
				+ "/cache/";
		String cache = Environment.getExternalStorageDirectory().getPath()
				+ cacheDir;
		File file = new File(cache);
		return file;
	}

	/**
	 * This function checks the string is not null and empty
	 */
	public static boolean isStringPopulated(String str) {
		if (str != null && !str.trim().equalsIgnoreCase("")) {
			return true;
		}
		return false;
	}

	/**
	 * This function checks the string is not null and empty of type Object
	 */
	public static boolean isStringPopulated(Object str) {
		if (str != null && !str.toString().trim().equalsIgnoreCase("")) {
			return true;
		}
		return false;
	}

	public static boolean isConnected(Context context) {
		boolean isTrue = false;
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// a device without wifi or without a mobile radio has no info for it
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// The device counts as connected if either wifi or mobile reports connected. No other
		// network type is checked.
		isTrue = wifi != null && wifi.isConnected();
		if (mobile != null && mobile.isConnected()) {
			isTrue = true;
		}
		if (!isTrue) {
			System.out.println("Network connection not available...");
		}		
		return isTrue;
	}
	
	public static Date stringToDate(String dateString) {
		Date date = null;
		try
		{
			// Parses a day name, day, month, year, time and numeric offset using US names. The
			// offset in the text fixes the instant. A parse failure is printed and null is
			// returned.
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			sdf.setTimeZone(TimeZone.getDefault());
			date = sdf.parse(dateString);
			// Zeroing the seconds truncates to the minute, so a local file stamped with this value
			// compares equal to the same remote time on later checks.
			date.setSeconds(0);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return date;
	}
	
	public static Date longToDate(long millis)
	{
		Date date = null;
		try
		{
			GregorianCalendar c1 = new GregorianCalendar(TimeZone.getDefault());			
			// Adds the default zone's offset to the instant, so the Date's UTC fields show local
			// wall-clock time. For example, with a +2h offset, 10:00 UTC becomes a Date for 12:00
			// UTC. The seconds are then zeroed.
			c1.setTimeInMillis(millis+TimeZone.getDefault().getOffset(millis));
			c1.set(Calendar.SECOND, 0);
			date = c1.getTime();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Convert the time in milliseconds to date
	 */
	public static Date convertMillisecondsToDate(long time) {
		// Returns the Date for the given instant, using the default zone and locale.
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTimeInMillis(time);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return cal.getTime();
	}



}
