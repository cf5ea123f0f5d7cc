/*
 * Shows a screen after a failed sign-in that offers retry or skip, taking the user name and
 * password from the launching intent's extras. Skip opens SugarSyncMainActivity and closes this
 * screen. Retry, when a network is available, registers mFailReceiver, binds the cloud service and
 * adds the account; mFailService then stores the credentials and starts authentication, and
 * mFailReceiver acts on the reported status. Two flags record what retry() set up so that
 * onDestroy releases only that.
 */
package com.melrolia.cloudagent.sugarsync;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.melrolia.cloudagent.account.NetworkUtilities;
import com.melrolia.cloudagent.service.CloudDataResult;
import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudagent.service.util.QueryDBInfo;

/**
 * This Activity shall popup when login failed at 1st time,
 * Prompt user if want to retry
 * 
 */
public class LoginFail extends AccountAuthenticatorActivity {
	/**
	 * Application context, used for the network check, explicit intents, the account manager and
	 * the database write.
	 */
	private Context mContext;
	private String TAG = "LoginFail";
	/**
	 * Set in onServiceConnected and cleared on disconnect or onDestroy; a retry tap while it is
	 * set does nothing.
	 */
	private ICloudService icloudService = null;
	private Button btn_retry;
	private Button btn_skip;
	private String username;
	private String password;
	/**
	 * Created by showProgress() at the start of retry(), before the receiver that dismisses it is
	 * registered.
	 */
	private ProgressDialog pd = null;
	private Account[] sugarsync_accounts = new Account[0];
	/**
	 * Set once retry() registers mFailReceiver, so onDestroy unregisters only a receiver that was
	 * registered.
	 */
	private boolean misRegisterBroadcast = false;
	private boolean misBindService = false;
	private Intent intent;
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();

		intent = getIntent();
		bundle = intent.getExtras();
		// getExtras() is used without a null check, so the launching intent must carry extras; a
		// missing key leaves the field null.
		username = bundle.getString("username");
		password = bundle.getString("password");

		setContentView(R.layout.sugarsync_login_fail);
		
		findViewsById();
		setListener();
	}
	
	/*
	 * show progress
	 */
	private void showProgress() {
		// It cannot be cancelled by back or an outside touch, so it stays until the receiver
		// dismisses it.
		pd = new ProgressDialog(this);
		pd.setTitle(getText(R.string.btn_login));
		pd.setMessage(getText(R.string.btn_login_now));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.show();
	}
	
	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_retry:
				// Without a network only a toast is shown, and neither the dialog nor the service
				// is started.
				if (NetworkUtilities.isNetworkAvailable(mContext)) {
					retry();
				} else {
					CloudSettings.toast(LoginFail.this);
				}
				break;
			case R.id.btn_skip:
				Intent intent1 = new Intent();
				intent1.setClass(mContext, SugarSyncMainActivity.class);
				startActivity(intent1);
				LoginFail.this.finish();
				break;
			default:
				break;
			}
		}

	};
	
	private void findViewsById() {
		btn_retry = (Button) findViewById(R.id.btn_retry);
		btn_skip = (Button) findViewById(R.id.btn_skip);
	}

	private void setListener() {
		btn_retry.setOnClickListener(mListener);
		btn_skip.setOnClickListener(mListener);
	}
	
	private void retry() {
		if (icloudService == null) {
			showProgress();

			// register login result
			IntentFilter loginfilter = new IntentFilter();
			loginfilter.addAction("com.melrolia.cloudagent.RegisterStatus");
			registerReceiver(mFailReceiver, loginfilter);
			misRegisterBroadcast = true;

			Intent intents = new Intent();
			Log.i(TAG, " Name=" + ICloudService.class.getName());
			intents.setAction(ICloudService.class.getName());
			intents.setPackage(getPackageName());
			bindService(intents, mFailService, Context.BIND_AUTO_CREATE);
			misBindService = true;
			// bindService returns before onServiceConnected is delivered on the main thread, so
			// the account is added before the credentials are written.
			addAccount(mContext, username, password);
		}
	}
	
	public void addAccount(Context context, String username, String password) {
		AccountManager accountManager = AccountManager.get(context);
		final Account account = new Account(username, "com.melrolia.cloud.sugarsync");
		// addAccountExplicitly returns false when the account exists or cannot be added; sync
		// settings and the result are then left unchanged.
		if (accountManager.addAccountExplicitly(account, password, null)) {
			ContentResolver.setIsSyncable(account, "com.melrolia.cloudagent.provider.cloudagent", 1);
			ContentResolver.setSyncAutomatically(account,	"com.melrolia.cloudagent.provider.cloudagent", false);
			// intent that be returned from AccountAuthenticator
			final Intent intent = new Intent();
			intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
			intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.melrolia.cloud.sugarsync");
			// AccountAuthenticatorActivity hands this bundle to the waiting account request when
			// the activity finishes.
			setAccountAuthenticatorResult(intent.getExtras());
			setResult(RESULT_OK, intent);
		}
	}
	
	/**
	 * stores the account info and starts the login once the cloud service is bound
	 */
	private ServiceConnection mFailService = new ServiceConnection() {
		public synchronized void onServiceConnected(ComponentName name, IBinder service) {
			icloudService = ICloudService.Stub.asInterface(service);
			try {
				if (null != icloudService) {
					// The account row is written first, then the server is chosen, then
					// authentication starts.
					QueryDBInfo.writeAccoundInfointoDB(mContext,
							"SugarSync", username,
							password, "", "");
					icloudService.setCloudServer("CLOUD_LOGIN", 1);
					icloudService.doAuth("CLOUD_LOGIN", 1);
					
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			icloudService = null;
		}
	};
	
	/**
	 * receive login result
	 */
	private BroadcastReceiver mFailReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("com.melrolia.cloudagent.RegisterStatus")) {
				// A missing STATUS extra reads as -1 and takes the failure branch unless -1 equals
				// SUCCESS or USERCANCEL.
				int status = intent.getIntExtra("STATUS", -1);
				Log.d(TAG, " New User Status = " + status);
				// A user cancel is treated the same as success and opens LoginSuccess.
				if(status == CloudDataResult.SUCCESS || status == CloudDataResult.USERCANCEL){
					Intent intent1 = new Intent();
					intent1.setClass(mContext, LoginSuccess.class);
					startActivity(intent1);
					
					Log.i(TAG, "Login Success!");
				}else{
					// delete the previous account that you just created
					sugarsync_accounts = AccountManager.get(mContext).getAccountsByType("com.melrolia.cloud.sugarsync");
					for (Account account : sugarsync_accounts) {
						if (account.name.equals(username)) {
							AccountManager.get(mContext).removeAccount(account, null, null);
						}
					}
					// retry
					retry();
				}
				// Runs after either branch, so the dialog closes and the screen finishes in both
				// cases.
				pd.dismiss();
				// close this screen
				LoginFail.this.finish();
			}
		}
	};
	
	/*
	 * when onDestroy is called,  make sure to unbind service.
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each flag guards its release, because unregistering or unbinding something never set up
		// throws IllegalArgumentException.
		if(misRegisterBroadcast){
			unregisterReceiver(mFailReceiver);
			misRegisterBroadcast = false;
		}
		if (misBindService) {
			unbindService(mFailService);
			icloudService = null;
		}
	}
}
