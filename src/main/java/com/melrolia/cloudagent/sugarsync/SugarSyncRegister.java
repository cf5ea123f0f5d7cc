/*
 * Runs the sign-up screen for a new SugarSync account. A click on register checks the four fields,
 * then shows a blocking progress dialog, registers a receiver for the RegisterStatus broadcast,
 * binds ICloudService and adds the account to AccountManager. Once the service connects, the
 * credentials are written to the database and authentication starts under the CLOUD_CREATENEW
 * name. The status broadcast that comes back dismisses the dialog and finishes the activity.
 * Unless the status is success or user cancel, that path first removes the account it just added.
 */
package com.melrolia.cloudagent.sugarsync;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrolia.cloudagent.account.NetworkUtilities;
import com.melrolia.cloudagent.service.CloudDataResult;
import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudagent.service.util.QueryDBInfo;

public class SugarSyncRegister extends AccountAuthenticatorActivity {
	protected static final String TAG = "Cloud_CreateNew";
	private ProgressDialog pd = null;
	private Context mContext;
	private EditText edt_reg_email, edt_reg_email_confirm, edt_reg_password,
			edt_reg_password_confirm;
	private Button btn_register;
	private ICloudService icloudService = null;
	/**
	 * Set when the receiver is registered, so onDestroy unregisters only a registered receiver;
	 * unregistering one that was never registered throws IllegalArgumentException.
	 */
	private boolean misRegisterBroadcast = false;
	/**
	 * Set once bindService has been called, so onDestroy knows whether to unbind.
	 */
	private boolean misBindService = false;
	/**
	 * Guards against finishing twice: the receiver sets it after finishing, and FinishIntent sends
	 * and finishes only while it is false.
	 */
	private boolean isFinish = false;
	/**
	 * Starts empty and is reloaded from AccountManager each time a failure status arrives.
	 */
	private Account[] sugarsync_accounts = new Account[0];


	/**
	 * Handles the result of the registration started by the register button; any status other than
	 * SUCCESS or USERCANCEL counts as failure.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("com.melrolia.cloudagent.RegisterStatus")) {
				int status = intent.getIntExtra("STATUS", -1);
				Log.d(TAG, " New User Status=" + status);
				if (status != CloudDataResult.SUCCESS
						&& status != CloudDataResult.USERCANCEL) {
					// On failure, removes the account that addAccount created at click time,
					// matched by the email currently in the field.
					sugarsync_accounts = AccountManager.get(mContext).getAccountsByType(
							"com.melrolia.cloud.sugarsync");
					for (Account account : sugarsync_accounts) {
						if (account.name.equals(edt_reg_email.getText().toString())) {
							AccountManager.get(mContext).removeAccount(account, null, null);
						}
					}
					Toast.makeText(mContext, getText(R.string.toast_message_register_fail),
							Toast.LENGTH_SHORT).show();
				}
				
				// The dialog was shown before the receiver was registered, so it is showing
				// whenever this runs.
				pd.dismiss();
				finish();
				isFinish = true;
			}
		}
	};

	/**
	 * Runs the remote part of sign-up once the bind requested by the register button completes.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public synchronized void onServiceConnected(ComponentName name,
				IBinder service) {
			icloudService = ICloudService.Stub.asInterface(service);

			try {
				if (icloudService != null) {				
					String str_email = edt_reg_email.getText().toString();
					String str_password = edt_reg_password.getText().toString();
					// The credentials are stored before setCloudServer and doAuth are called.
					QueryDBInfo.writeAccoundInfointoDB(mContext, "SugarSync",
							str_email, str_password, "", "");
					icloudService.setCloudServer("CLOUD_CREATENEW", 1);
					icloudService.doAuth("CLOUD_CREATENEW", 1);
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			icloudService = null;
		}
	};

	/**
	 * Creates the local account of the SugarSync type. addAccountExplicitly returns false if the
	 * account already exists or cannot be added, and then no result is set. Otherwise the account
	 * is made syncable for the cloudagent provider, with automatic sync off.
	 */
	public void addAccount(Context context, String username, String password) {

		AccountManager accountManager = AccountManager.get(context);
		Account account = new Account(username,
				"com.melrolia.cloud.sugarsync");
		if (accountManager.addAccountExplicitly(account, password,
				null)) {
			ContentResolver.setIsSyncable(account,
					"com.melrolia.cloudagent.provider.cloudagent", 1);
			ContentResolver.setSyncAutomatically(account,
					"com.melrolia.cloudagent.provider.cloudagent", false);
			Intent intent = new Intent();
			intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
			intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE,
					"com.melrolia.cloud.sugarsync");
			// Hands the account name and type back to the AccountManager caller when this activity
			// finishes.
			setAccountAuthenticatorResult(intent.getExtras());
			setResult(RESULT_OK, intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		setView();
		findViewsById();
		setListener();
		// Must run before any click, because the register handler calls pd.show() and the receiver
		// calls pd.dismiss().
		initpd();
	}

	@Override
	public void onBackPressed() {
		// The default back action finishes this screen, and the main SugarSync screen is then
		// opened in its place.
		super.onBackPressed();
		Intent intent = new Intent();
		intent.setClass(mContext, SugarSyncMainActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (misRegisterBroadcast) {
			unregisterReceiver(mReceiver);
			misRegisterBroadcast = false;
		}
		isFinish = false;
		if (misBindService) {
			unbindService(conn);
			icloudService = null;
		}

	}

	private void initpd() {
		pd = new ProgressDialog(this);
		pd.setTitle(getText(R.string.btn_register));
		pd.setMessage(getText(R.string.btn_register_now));
		pd.setIndeterminate(true);
		// Not cancelable, so the dialog stays up until the status broadcast dismisses it.
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
	}

	private void findViewsById() {
		edt_reg_email = (EditText) findViewById(R.id.edt_reg_email);
		edt_reg_email_confirm = (EditText) findViewById(R.id.edt_reg_email_confirm);
		edt_reg_password = (EditText) findViewById(R.id.edt_reg_password);
		edt_reg_password_confirm = (EditText) findViewById(R.id.edt_reg_password_confirm);
		btn_register = (Button) findViewById(R.id.btn_register);
	}

	private void setListener() {
		btn_register.setOnClickListener(mListener);
	}

	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_register:
				// Since && binds tighter than ||, this passes when both email fields are filled or
				// both password fields are filled. The nested checks below then reject whichever
				// pair is still empty.
				if (!edt_reg_email.getText().toString().isEmpty()
						&& !edt_reg_email_confirm.getText().toString().isEmpty()
						|| !edt_reg_password.getText().toString().isEmpty()
						&& !edt_reg_password_confirm.getText().toString()
								.isEmpty()) {
					// Both email entries must match the pattern; return leaves the handler without
					// the other checks.
					if (!CloudSettings.isValidEmail(edt_reg_email.getText()
							.toString())
							|| !CloudSettings.isValidEmail(edt_reg_email_confirm
									.getText().toString())) {
						Toast.makeText(mContext, R.string.toast_message_emailPattern, Toast.LENGTH_SHORT).show();
						return;
					}
					if (!edt_reg_email.getText().toString().isEmpty()
							&& !edt_reg_email_confirm.getText().toString()
									.isEmpty()) {
						if (!edt_reg_password.getText().toString().isEmpty()
								&& !edt_reg_password_confirm.getText()
										.toString().isEmpty()) {
							// The length is counted on the raw text, so "abc12" (5 characters) is
							// rejected and "abc123" passes.
							if (edt_reg_password.getText().length() < 6) {
								Toast.makeText(mContext, getText(R.string.toast_message_6_chars), Toast.LENGTH_SHORT).show();
								break;
							}
							if (!edt_reg_email.getText().toString()
									.equals(edt_reg_email_confirm.getText().toString())) {
								Toast.makeText(mContext, getText(R.string.toast_message_email_difference), Toast.LENGTH_SHORT).show();
								break;
							}
							if (!edt_reg_password.getText().toString()
									.equals(edt_reg_password_confirm.getText().toString())) {
								Toast.makeText(mContext, getText(R.string.toast_message_password_difference), Toast.LENGTH_SHORT).show();
								break;
							}
							// The whole flow runs only while no service is connected.
							if (icloudService == null) {
								pd.show();
								IntentFilter filter = new IntentFilter();
								filter
										.addAction("com.melrolia.cloudagent.RegisterStatus");
								// On API 33 and up the receiver is registered as not exported, so
								// only broadcasts from this app's own process and uid reach it.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
									registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
								} else {
									registerReceiver(mReceiver, filter);
								}
								misRegisterBroadcast = true;
								Intent intent = new Intent();
								Log.i(TAG, " Name=" + ICloudService.class.getName());											
									intent.setAction(ICloudService.class
											.getName());
									// Restricting the intent to this package makes it explicit,
									// which bindService requires from API 21 on.
									intent.setPackage(getPackageName());
									bindService(intent,
											conn, Context.BIND_AUTO_CREATE);
									misBindService = true;
								String str_email = edt_reg_email.getText()
										.toString();
								String str_password = edt_reg_password.getText()
										.toString();
								// The account is added at once, before authentication; the
								// receiver removes it again if registration fails.
								addAccount(mContext,
										str_email, str_password);
								
							}
							break;
						} else {

							Toast.makeText(mContext, getText(R.string.toast_message_notempty_password),
									Toast.LENGTH_SHORT).show();

							break;
						}
					} else {
						Toast.makeText(mContext, getText(R.string.toast_message_notempty_account),
								Toast.LENGTH_SHORT).show();
						break;
					}

				} else {
					Toast.makeText(mContext, getText(R.string.toast_message_notempty_all),
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}

	};

	private void setView() {
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.sugarsync_register);
		setTitle(R.string.title_activity_sugar_sync_main);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.ic_launcher);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume; without a network the dialog offers Wi-Fi settings or
		// cancelling.
		if (NetworkUtilities.isNetworkAvailable(mContext)) {
			Log.i(TAG, "Network is connecting");
		} else {
			showNetworkDialog(this);
		}
	}

	/**
	 * Reports a status through the same RegisterStatus broadcast the receiver listens for, then
	 * finishes. The isFinish check makes a second call a no-op.
	 */
	protected void FinishIntent(final int status, String strAcctoken) {
		Log.d(TAG, "FinishIntent status =" + status + " isFinish =" + isFinish);
		if (!isFinish) {
			Intent i = new Intent("com.melrolia.cloudagent.RegisterStatus");
			i.putExtra("STATUS", status);
			i.putExtra("ServerName", "SygarSync");
			sendBroadcast(i);
			finish();
			isFinish = true;
		}

	}

	private void showNetworkDialog(Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.toast_sugarsync_tips)
				.setMessage(R.string.toast_message_network)
				.setPositiveButton(R.string.toast_message_goto,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Settings.ACTION_WIFI_SETTINGS);
								startActivity(intent);
							}
						})
				.setNegativeButton(R.string.toast_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// USERCANCEL is one of the two statuses the receiver does not
								// treat as failure, so cancelling here triggers no account removal
								// and no failure toast.
								FinishIntent(CloudDataResult.USERCANCEL, "");
							}
						}).create().show();
	}
}
