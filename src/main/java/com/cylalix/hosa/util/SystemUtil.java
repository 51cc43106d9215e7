/*
 * Static device helpers. A static initializer runs the shell mount command once, when the class
 * loads, and caches a guessed extended SD card path. The other methods ask ActivityManager,
 * TelephonyManager, ConnectivityManager and Environment about services, the device id, network
 * state and storage; they also query the launcher's favorites provider before broadcasting a
 * shortcut install, and run external commands.
 */
package com.cylalix.hosa.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.cylalix.hosa.MainActivity;
import com.cylalix.hosa.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SystemUtil {

	/**
	 * Stays empty unless the static block finds at least two candidate mount points.
	 */
	private static String EXTENDED_STORAGE_PATH = "";

	static {
		try {
			// Any failure while running or reading the command is logged by the catch below and
			// leaves the path empty.
			Process process = Runtime.getRuntime().exec("mount");
			InputStream inputStream = process.getInputStream();
			InputStreamReader inputReader = new InputStreamReader(inputStream);
			String mount = "";
			BufferedReader reader = new BufferedReader(inputReader);
			String line = "";
			while ((line = reader.readLine()) != null) {
				// Secure and asec lines are skipped first, even when they also contain fat or
				// fuse.
				if (line.contains("secure")) {//跳过加密挂载
					continue;
				} else if (line.contains("asec")) {//跳过加密挂载
					continue;
				} else if (line.contains("fat")) {
					// Fields are split on single spaces and column 1 is taken as the mount point;
					// for "dev /mnt/sdcard vfat rw" that gives /mnt/sdcard.
					String[] columns = line.split(" ");
					if (columns != null && columns.length > 1) {
						if ((mount.equals(""))) {
							mount = mount.concat(columns[1]);
						} else {
							mount = mount.concat(" " + columns[1]);
						}
					}
				} else if (line.contains("fuse")) {
					String[] columns = line.split(" ");
					if ((mount.equals(""))) {
						mount = mount.concat(columns[1]);
					} else {
						mount = mount.concat(" " + columns[1]);
					}
				}
			}
			reader.close();
			// Waits for the command to exit only after all of its output has been read.
			process.waitFor();

			// 返回外接SD卡的路径
			if (!"".equals(mount) && mount.contains(" ")) {
				// Candidates are kept in the order found and the second is taken: "/mnt/sdcard
				// /mnt/sdcard2" gives /mnt/sdcard2, while a single candidate has no space and
				// leaves the path empty.
				String[] result = mount.split(" ");
				EXTENDED_STORAGE_PATH = result[1];
			}
		} catch (Exception e) {
			LogUtil.e(e.toString(), e);
		}
	}

	/**
	 * 检查指定服务是否已经启动
	 * 
	 * @param context
	 * @param serviceName
	 * @return
	 */
	public static boolean isServiceRunning(Context context, String serviceName) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		boolean running = false;
		// Integer.MAX_VALUE asks for every running service; the loop stops at the first full
		// class-name match.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceName.equals(service.service.getClassName())) {
				running = true;
				break;
			}
		}
		return running;
	}
	
	/**
	 * 获取设备id标识符
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceId(Context context) {

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// May return null when no id is available; getImei substitutes a default instead.
		return telephonyManager.getDeviceId();
	}

	/**
	 * 
	 * 执行命令行
	 * 
	 * @param commands
	 */
	public static void exec(String[] commands) {
		Process process = null;
		// The first element is the program and the rest are its arguments; no shell is involved,
		// so pipes and wildcards are not expanded. The call blocks until the process exits.
		ProcessBuilder processBuilder = new ProcessBuilder(commands);
		try {
			// The process is waited for, then destroyed in finally; its output is never read.
			process = processBuilder.start();
			process.waitFor();
		} catch (Exception e) {
			LogUtil.e(e.toString(), e);
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
	
	
	/**
	 * 判断移动网络是否可用
	 * @param context
	 * @return
	 */
	public static boolean isGPRSAvailable(Context context) {
		boolean mobileAvailable = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without a mobile radio has no mobile NetworkInfo.
		NetworkInfo gprs_info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State gprs_state = gprs_info == null ? null : gprs_info.getState();
		// CONNECTING counts as available as well as CONNECTED; a null state gives false.
		mobileAvailable = gprs_state == NetworkInfo.State.CONNECTED
				|| gprs_state == NetworkInfo.State.CONNECTING;
		return mobileAvailable;
	}
	
	/**
	 * 判断wifi是否可用
	 * @param context
	 * @return
	 */
	public static boolean isWifiAvailable(Context context) {
		boolean wifiAvailable = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi_state = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
		// A connection still being set up also counts as available.
		wifiAvailable = wifi_state == NetworkInfo.State.CONNECTED
				|| wifi_state == NetworkInfo.State.CONNECTING;
		return wifiAvailable;
	}
	

	/**
	 * 判断当前网络连接是否可用(3G/Wifi)
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Wifi is checked first, and the mobile check runs only when wifi is not available.
		return isWifiAvailable(context) || isGPRSAvailable(context);
	}

	/**
	 * 判断是否已经创建过快捷方式
	 * 
	 * @param context
	 * @return
	 */
	public static boolean hasCreatedShortcut(Context context) {
		boolean hasCreatedShortcut = false;
		ContentResolver contentResolver = context.getContentResolver();
		String authority = "com.android.launcher.settings";
		Uri CONTENT_URI = Uri.parse("content://" + authority
				+ "/favorites?notify=true");
		// Looks for any launcher favorite titled with the app name; a null cursor counts as no
		// shortcut.
		Cursor cursor = contentResolver.query(CONTENT_URI, new String[] {
				"title", "iconResource" }, "title=?",
				new String[] { context.getString(R.string.app_name) }, null);
		if (cursor != null && (cursor.getCount() > 0)) {
			hasCreatedShortcut = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return hasCreatedShortcut;
	}

	/**
	 * 创建快捷方式
	 * 
	 * @param context
	 */
	public static void addShortcut(Context context) {
		// Broadcasts only when no shortcut was found, and the duplicate extra set to false asks
		// the launcher not to add a second one.
		if (!hasCreatedShortcut(context)) {
			Intent shortcut = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");

			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
					context.getString(R.string.app_name));

			shortcut.putExtra("duplicate", false);

			// The shortcut opens the app's MainActivity.
			ComponentName componentName = new ComponentName(context,
					MainActivity.class);

			Intent previousIntent = new Intent(Intent.ACTION_MAIN)
					.setComponent(componentName);

			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, previousIntent);

			Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource
					.fromContext(
							context,
							com.cylalix.hosa.R.drawable.ic_launcher);

			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					iconResource);

			// Fire-and-forget: whether the launcher created the shortcut is not reported back.
			context.sendBroadcast(shortcut);
		}
	}
	
	/**
	 * 检测是否存在外接SD卡
	 * 
	 * @return
	 */
	public static boolean isSDCardAvailable() {
		boolean isMounted = false;
		String state = Environment.getExternalStorageState();
		// Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY and every other state return
		// false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			isMounted = true;
		}
		return isMounted;
	}
	
	/**
	 * 获取手机外部存储路径
	 * 
	 * @return
	 */
	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().toString();
	}

	/***
	 * 获取扩展SD卡路径
	 * 
	 * @return 如果没有插扩展SD卡的话，则返回空字符串，否则如/mnt/sdcard2这样的格式字符串
	 */
	public static String getExtendedStoragePath() {
		// Returns the value cached when the class loaded; mounts are not scanned again.
		return EXTENDED_STORAGE_PATH;
	}
	
	
	/**
	 * 获取手机imei
	 * @param context
	 * @return
	 */
	public static String getImei(Context context)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei=tm.getDeviceId();
		// The id is passed with the fallback "unKnown" to StringUtil.null2default.
		imei=StringUtil.null2default(imei, "unKnown");
		return imei;
	}
	
	/**
	 * 获取手机型号
	 * @return
	 */
	public static String getDevice(){
		// Build.DEVICE is the industrial design name, not the end-user model name held in
		// Build.MODEL.
		return Build.DEVICE;
	}
	/**
	 * 判断是否是3gwap或cmwap这样的2G或3G网络
	 * @param context
	 * @return
	 */
	public static boolean is2or3G(Context context) {
		boolean mobileAvailable = false;
		// 获取连接管理服务
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			// 获取NetworkInfo对象
			NetworkInfo gprsInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo currentNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			String extInfo = "";
			if (gprsInfo != null) {
				extInfo = gprsInfo.getExtraInfo();
			}
			// True only for a connected, non-wifi active network whose mobile extra info is
			// exactly "3gwap" or "cmwap" (case-sensitive); when there is no mobile info, extInfo
			// stays empty and the result is false.
			if (currentNetworkInfo != null && currentNetworkInfo.isAvailable()
					&& currentNetworkInfo.isConnected()
					&& (currentNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI)
					&& extInfo != null
					&& (extInfo.equals("3gwap") || extInfo.equals("cmwap"))) {
				mobileAvailable = true;
			} else {
				mobileAvailable = false;
			}
		}
		return mobileAvailable;
	}
	
}
