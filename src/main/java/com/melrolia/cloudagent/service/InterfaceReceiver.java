/*
 * Listens for a login broadcast action and responds by starting the SugarSync login activity.
 * Other actions are ignored.
 */
package com.melrolia.cloudagent.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InterfaceReceiver extends BroadcastReceiver {

	private String ACTION_LOGIN = "com.melrolia.cloudagent.login";
	@Override
	public void onReceive(Context context, Intent intent) {

		
		String action = intent.getAction();
		if (this.ACTION_LOGIN.equals(action)) {
			Log.v("InterfaceReceiver", "action" + action);
			 Intent newAct = new Intent("com.melrolia.cloudagent.SugarSyncLogin");
		     // A receiver's Context is not an Activity, so the activity can only be started with
		     // FLAG_ACTIVITY_NEW_TASK.
		     newAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		     context.startActivity(newAct); 

		}


	}

}
