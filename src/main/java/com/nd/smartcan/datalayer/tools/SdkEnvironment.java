/*
 * Static device checks: the network and foreground checks read system services through the
 * Application held by SdkManager, so setApp must have run first; the storage check needs no app.
 */
package com.nd.smartcan.datalayer.tools;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.nd.smartcan.datalayer.manager.SdkManager;

import java.util.List;

/**
 * 运行环境检测: 网络, sd卡, 前台
 */
public class SdkEnvironment {

	public static boolean isNetworkAvailable() {
		Application app = SdkManager.sharedManager().getApp();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network counts as offline, and so does a network that is
		// still connecting.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isSdcardExist() {
		// Only MEDIA_MOUNTED counts; a read-only mount does not.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isAppOnForeground() {
		Application app = SdkManager.sharedManager().getApp();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		// No process list counts as not in the foreground.
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Only the process named exactly as the app's package matches, so other processes of
			// the app, such as pkg:remote ones, are not considered.
			if (process.processName.equals(app.getPackageName())
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
