/*
 * Checks network connectivity through the system ConnectivityManager. There are two independent
 * checks: one looks only at the active network, and the other scans every network the manager
 * reports. Neither keeps any state between calls.
 */
package com.melrolia.cloudagent.account;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtilities {
	public static String TAG = "NetworkUtilities";
	/**
	 * Returns false when there is no ConnectivityManager, no active network, or the active network
	 * is not connected. Otherwise it returns the network's isAvailable flag, so a connected but
	 * unavailable network still gives false.
	 */
	public static boolean checkNetworkConnected(Context context) {
		boolean bRet = false;
		ConnectivityManager CM = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(CM == null){
			bRet = false;
		} else {
			NetworkInfo info = CM.getActiveNetworkInfo();
			if(info != null && info.isConnected()){
				// Only the connected branch logs, and it logs the active network's type, state and
				// flags under TAG.
				bRet = info.isAvailable();
				Log.d(TAG, "[\ufffd\u062be\ufffds\ufffdu\ufffd\u89a1]" + info.getTypeName());
				Log.d(TAG, "[\ufffd\u062be\ufffds\ufffdu\ufffd\ufffd\ufffdA]" + info.getState());
				Log.d(TAG, "[\ufffd\u062be\ufffd\ufffd\ufffd\ufffd\ufffdO\ufffd_\ufffdi\ufffd\u03e5\ufffd]" + info.isAvailable());
				Log.d(TAG, "[\ufffd\ufffd\ufffd\ufffd\ufffdO\ufffd_\ufffdw\ufffds\ufffd\ufffd]" + info.isConnected());
				Log.d(TAG, "[\ufffd\ufffd\ufffd\ufffd\ufffdO\ufffd_\ufffdw\ufffds\ufffd\ufffd \ufffd\ufffd \ufffds\ufffdu\ufffd\ufffd]" + info.isConnectedOrConnecting());
				Log.d(TAG, "[\ufffd\ufffd\ufffd\ufffd\ufffd\u062be\ufffdO\ufffd_\ufffd\ufffd\ufffd\ufffd\ufffdD ]" + info.isFailover());
				Log.d(TAG, "[\ufffd\ufffd\ufffd\ufffd\ufffd\u062be\ufffdO\ufffd_\ufffdb\ufffd\ufffd\ufffdC\ufffd\ufffd]" + info.isRoaming());
			}
		}
		return bRet;
	}
	/**
	 * Returns true as soon as any reported network is in the CONNECTED state. A CONNECTING network
	 * does not count, and a null or empty array gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager mgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = mgr.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}	
}
