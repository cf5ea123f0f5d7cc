/*
 * Shows a screen with retry and cancel buttons for when login can't go ahead. Retry opens
 * SugarSyncMainActivity only if the network is up and otherwise just shows a toast, leaving this
 * page open. Cancel goes back to CloudStorageForSugarSync and closes this page.
 */
package com.melrolia.cloudagent.sugarsync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melrolia.cloudagent.account.NetworkUtilities;

public class CanNotLoginPage extends Activity {
	private final static String TAG = "Cloud_CanNotLoginPage";
	private Context mContext;
	private Button btn_retry;
	private Button btn_cancel;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is kept for building the intents and for the network check in
		// the click handler.
		mContext = getApplicationContext();
		setContentView(R.layout.can_not_login);
		findViewsById();
		setListener();
	}
	/**
	 * only relate to layout, can_not_login.xml
	 */
	private void findViewsById() {		
		btn_retry = (Button) findViewById(R.id.btn_retry);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);	
	}	
	private void setListener() {
		btn_retry.setOnClickListener(mListener);
		btn_cancel.setOnClickListener(mListener);
	}

	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_retry:
				// On retry this page is not finished, so pressing back from the main screen comes
				// back here.
				if (NetworkUtilities.isNetworkAvailable(mContext)) {
					Intent mintent = new Intent();
					mintent.setClass(mContext, SugarSyncMainActivity.class);
					startActivity(mintent);					
				} else {
					CloudSettings.toast(CanNotLoginPage.this);
				}
				break;
			// Cancel finishes this page after starting the storage screen, so back does not return
			// here.
			case R.id.btn_cancel:
				Intent intent = new Intent();
				intent.setClass(mContext, CloudStorageForSugarSync.class);
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}
		}
	};
}
