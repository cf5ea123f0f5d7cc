/*
 * Adds one cloud account to AccountManager. The user can pick one of three buttons, or, while the
 * device is not yet provisioned, it starts at once from the base account of type
 * com.melrolia.account. Registration binds ICloudService and listens for a RegisterStatus
 * broadcast. Once connected, the service gets the base account's credentials through QueryDBInfo
 * and is asked to create a new user. The broadcast then leads to a success screen, one login
 * retry, or a failure screen. The service binding, receiver registration, fail counter and
 * progress dialog are fields shared across these callbacks and released in onDestroy.
 */
package com.melrolia.cloudagent.sugarsync;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melrolia.cloudagent.account.NetworkUtilities;
import com.melrolia.cloudagent.service.CloudDataResult;
import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudagent.service.util.QueryDBInfo;

@SuppressLint("NewApi")
public class CloudStorageForSugarSync extends AccountAuthenticatorActivity {
	protected static final String TAG = "CloudStorageForSugarSync";
	private Context mContext;

	private Button btn_obtain_sharp_services;
	private Button btn_login_sugarsync;
	private Button btn_not_now;
	private Button btn_land_obtain_sharp_services;
	private Button btn_land_login_sugarsync;
	private Button btn_land_not_now;

	private ICloudService icloudService = null;
	ProgressDialog pd = null;

	/**
	 * These flags record what registeraccount set up, so onDestroy only undoes what was actually
	 * registered or bound.
	 */
	private boolean misRegisterBroadcast = false;
	private boolean misBindService = false;
	private Account[] sugarsync_accounts = new Account[0];
	/**
	 * Counts failed RegisterStatus results for this activity instance: 1 triggers a login retry, 2
	 * gives up, and any higher value is ignored.
	 */
	private int FailCount = 0;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (arg1.getAction().equalsIgnoreCase("com.melrolia.cloudagent.RegisterStatus")) {
				int status = arg1.getIntExtra("STATUS", -1);
				Log.d(TAG, " New User Status=" + status);
				// A user cancel is handled the same as success and leads to the success screen.
				if (status == CloudDataResult.SUCCESS || status == CloudDataResult.USERCANCEL) {
					Log.i(TAG, "InFocus Login Success!");
					Intent intent = new Intent();
					intent.setClass(mContext, InFocusLoginSuccess.class);
					startActivity(intent);
					CloudStorageForSugarSync.this.finish();
					return;
				}
				// Registration failed: drop the half-created account, retry once by login, then give up
				AccountManager mAccountManager = AccountManager.get(mContext);
				// Removes the cloud account whose name matches the base account, which addAccount
				// created earlier, so it can be re-added or left out.
				sugarsync_accounts = mAccountManager
						.getAccountsByType("com.melrolia.cloud.sugarsync");
				for (Account tmpAccount : sugarsync_accounts) {
					if (tmpAccount.name.equals(getSharpAccountDisplayName())) {
						mAccountManager.removeAccount(tmpAccount, null, null);
					}
				}
				FailCount++;
				Log.d(TAG, "FailCount1:" + FailCount);
				// Example: the first failure takes FailCount from 0 to 1, rewrites the
				// credentials, re-adds the account and asks the service for CLOUD_LOGIN. If that
				// login also fails, the next broadcast makes it 2 and opens InFocusLoginFail.
				if (FailCount == 1) {
					QueryDBInfo.writeAccoundInfointoDB(mContext, "SugarSync", getSharpAccountDisplayName(),
							getSharpPassword(), "", "");
					addAccount(mContext, getSharpAccountDisplayName(), getSharpPassword());
					try {
						icloudService.setCloudServer("CLOUD_LOGIN", 1);
						icloudService.doAuth("CLOUD_LOGIN", 1);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else if (FailCount == 2) {
					Log.d(TAG, "FailCount2:" + FailCount);
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					intent.setClass(mContext, InFocusLoginFail.class);
					// The credentials go to the failure screen as extras under these keys.
					bundle.putString("infocus_username", getSharpAccountDisplayName());
					bundle.putString("infocus_password", getSharpPassword());
					intent.putExtras(bundle);
					startActivity(intent);
					CloudStorageForSugarSync.this.finish();
				}

			}

		}

	};

	private ServiceConnection mService = new ServiceConnection() {

		@Override
		public synchronized void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is stored so registeraccount can tell, from icloudService being non-null,
			// that a connection already exists.
			icloudService = ICloudService.Stub.asInterface(service);
			Account[] sharp_account;
			try {
				AccountManager mAccountManager = AccountManager.get(mContext);
				sharp_account = mAccountManager
						.getAccountsByType("com.melrolia.account");
				// The create-new request is sent only when a base account exists, because its name
				// and password are what get written for the service.
				if (null != icloudService && sharp_account.length > 0) {
					QueryDBInfo.writeAccoundInfointoDB(mContext, "SugarSync",
							getSharpAccountDisplayName(), getSharpPassword(), "", "");
					icloudService.setCloudServer("CLOUD_CREATENEW", 1);
					icloudService.doAuth("CLOUD_CREATENEW", 1);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			icloudService = null;
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering a receiver or unbinding a service that was never registered throws
		// IllegalArgumentException, so these flags guard both calls.
		if (misRegisterBroadcast) {
			unregisterReceiver(mReceiver);
			misRegisterBroadcast = false;
		}
		if (misBindService) {
			unbindService(mService);
			icloudService = null;
		}
		if (pd != null) {
			pd.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean mDeviceProvisioned = true;
		ContentResolver cr = getContentResolver();
		mContext = getApplication();
		Account[] account = AccountManager.get(mContext).getAccountsByType(
				"com.melrolia.cloud.sugarsync");
		Account[] SharpAccount = AccountManager.get(mContext).getAccountsByType(
				"com.melrolia.account");
		Log.d("SetupWizard", "SDK Version: "+Build.VERSION.SDK_INT);
		if (!NetworkUtilities.isNetworkAvailable(mContext)) {
			CloudSettings.toast(this);
		}
		// DEVICE_PROVISIONED moved to Settings.Global in API 17. Older releases read it from
		// Settings.Secure, and both branches then apply the same rules.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			mDeviceProvisioned = Settings.Global.getInt(cr, Settings.Global.DEVICE_PROVISIONED, 0) != 0;
			if (mDeviceProvisioned) {
				// On a provisioned device only one cloud account is allowed, so an existing one
				// ends the activity with a toast.
				if (account.length > 0) {
					Toast.makeText(mContext, R.string.account_only_add_one, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					// The theme is set before initUI inflates the layout, because setTheme has no
					// effect on views that already exist.
					setTheme(R.style.AppTheme);
					initUI();
				}
				
			} else {
				// Before provisioning no choice screen is shown. Without a base account the
				// activity just closes; with one, registration and account creation start at once.
				if (SharpAccount.length == 0) {
					finish();
					Toast.makeText(mContext, "Sharp acoount has login.", Toast.LENGTH_SHORT).show();
				} else {
					initpd();
					registeraccount();
					addAccount(mContext, getSharpAccountDisplayName(), getSharpPassword());
				}
			}
		}
		else
		{
			mDeviceProvisioned = Settings.Secure.getInt(cr, Settings.Secure.DEVICE_PROVISIONED, 0) != 0;
			if (mDeviceProvisioned) {
				if (account.length > 0) {
					Toast.makeText(mContext, R.string.account_only_add_one, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					setTheme(R.style.AppTheme);
					initUI();
				}
				
			} else {
				if (SharpAccount.length == 0) {
					finish();
					Toast.makeText(mContext, "Sharp acoount has login.", Toast.LENGTH_SHORT).show();
				} else {
					initpd();
					registeraccount();
					addAccount(mContext, getSharpAccountDisplayName(), getSharpPassword());
				}
			}
		}
		Log.d("SetupWizard", "Check mDeviceProvisioned before writting: " + mDeviceProvisioned);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Android calls this only for configuration changes the activity declares it handles, so
		// the layout for the new orientation is loaded by hand here.
		initUI();
		super.onConfigurationChanged(newConfig);
	}

	private boolean isSharpAccount(String Type) {
		// Returns true when at least one account of the given type exists on the device.
		return AccountManager.get(mContext).getAccountsByType(Type).length > 0;
	}
	
	private void initpd() {
		// A new dialog is built on each call. It can't be cancelled by back or by touching
		// outside, so it stays up while registration is pending.
		pd = new ProgressDialog(this);
		pd.setTitle(getText(R.string.btn_register));
		pd.setMessage(getText(R.string.btn_register_now));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
	}

	private void initUI() {

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.land_cloud_storage_for_sugarsync);
			findlandViewsById();
			setLandListener();
		} else {
			setContentView(R.layout.cloud_storage_for_sugarsync);
			findViewsById();
			setListener();
		}
	}

	/**
	 * only relate to layout, cloud_storage_for_sugarsync.xml
	 */
	private void findViewsById() {
		btn_obtain_sharp_services = (Button) findViewById(R.id.btn_obtain_sharp_services);
		btn_login_sugarsync = (Button) findViewById(R.id.btn_login_sugarsync);
		btn_not_now = (Button) findViewById(R.id.btn_not_now);

		// The obtain button appears only when a base account exists. INVISIBLE keeps its space in
		// the layout.
		if (!isSharpAccount("com.melrolia.account")) {
			btn_obtain_sharp_services.setVisibility(View.INVISIBLE);
		} else {
			btn_obtain_sharp_services.setVisibility(View.VISIBLE);
		}

	}

	private void findlandViewsById() {
		btn_land_obtain_sharp_services = (Button) findViewById(R.id.btn_land_obtain_sharp_services);
		btn_land_login_sugarsync = (Button) findViewById(R.id.btn_land_login_sugarsync);
		btn_land_not_now = (Button) findViewById(R.id.btn_land_not_now);

		if (!isSharpAccount("com.melrolia.account")) {
			btn_land_obtain_sharp_services.setVisibility(View.INVISIBLE);
		} else {
			btn_land_obtain_sharp_services.setVisibility(View.VISIBLE);
		}
	}

	private void setListener() {
		btn_obtain_sharp_services.setOnClickListener(mListener);
		btn_login_sugarsync.setOnClickListener(mListener);
		btn_not_now.setOnClickListener(mListener);
	}

	private void setLandListener() {
		btn_land_obtain_sharp_services.setOnClickListener(mLandListener);
		btn_land_login_sugarsync.setOnClickListener(mLandListener);
		btn_land_not_now.setOnClickListener(mLandListener);
	}

	/**
	 * Handles the landscape buttons the same way mListener handles the portrait ones.
	 */
	private View.OnClickListener mLandListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_land_obtain_sharp_services:
				initpd();
				registeraccount();
				addAccount(mContext, getSharpAccountDisplayName(), getSharpPassword());
				break;

			case R.id.btn_land_login_sugarsync:
				if (NetworkUtilities.isNetworkAvailable(mContext)) {
					Intent mintent = new Intent();
					mintent.setClass(mContext, SugarSyncMainActivity.class);
					startActivity(mintent);
				} else {
					Intent nintent = new Intent();
					nintent.setClass(mContext, CanNotLoginPage.class);
					startActivity(nintent);
				}
				// The login button closes this activity whether it opened the main screen or the
				// can-not-login page.
				finish();
				break;

			case R.id.btn_land_not_now:
				finish();
				break;
			default:
				break;
			}
		}

	};

	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_not_now:
				finish();
				break;
			case R.id.btn_login_sugarsync:
				if (NetworkUtilities.isNetworkAvailable(mContext)) {
					Intent mintent = new Intent();
					mintent.setClass(mContext, SugarSyncMainActivity.class);
					startActivity(mintent);
				} else {
					Intent nintent = new Intent();
					nintent.setClass(mContext, CanNotLoginPage.class);
					startActivity(nintent);
				}
				finish();
				break;
			case R.id.btn_obtain_sharp_services:
				initpd();
				registeraccount();
				addAccount(mContext, getSharpAccountDisplayName(), getSharpPassword());
				break;
			default:
				break;
			}
		}
	};

	public void addAccount(Context context, String username, String password) {
		final AccountManager accountManager = AccountManager.get(context);
		final Account account = new Account(username, "com.melrolia.cloud.sugarsync");
		// addAccountExplicitly returns false when the account already exists or can't be added,
		// and in that case nothing is set up and no result is returned.
		if (accountManager.addAccountExplicitly(account, password, null)) {
			String syncAuthority = "com.melrolia.cloudagent.provider.cloudagent";
			// The account can sync with the cloudagent provider, but sync never starts
			// automatically.
			ContentResolver.setIsSyncable(account, syncAuthority, 1);
			ContentResolver.setSyncAutomatically(account, syncAuthority, false);

			final Intent intent = new Intent();
			intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
			intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE,
					"com.melrolia.cloud.sugarsync");
			// The account name and type are handed back to whoever started the add-account flow
			// once this activity finishes.
			setAccountAuthenticatorResult(intent.getExtras());
			setResult(RESULT_OK, intent);
		}
	}

	private void registeraccount() {
		// Runs only while no service is connected. Callers must call initpd first, because pd is
		// shown here.
		if (icloudService == null) {
			pd.show();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.melrolia.cloudagent.RegisterStatus");
			// The receiver is registered before binding, so a status broadcast sent soon after the
			// service connects is not missed.
			registerReceiver(mReceiver, filter);
			misRegisterBroadcast = true;
			Intent serviceintent = new Intent();
			Log.i(TAG, " Name=" + ICloudService.class.getName());
			serviceintent.setAction(ICloudService.class.getName());
			// Limiting the intent to this package makes it explicit, which bindService requires
			// from API 21 onward.
			serviceintent.setPackage(getPackageName());
			bindService(serviceintent, mService, Context.BIND_AUTO_CREATE);
			misBindService = true;
		}
	}

	public String getSharpAccountDisplayName() {

		String SharpAccountDisplayName = null;
		// get sharp name
		Account[] SharpAccount = AccountManager.get(mContext).getAccountsByType(
				"com.melrolia.account");
		// Returns the name of the first com.melrolia.account account, or null when there is none.
		if (SharpAccount != null && SharpAccount.length > 0) {
			if (SharpAccount[0].name != null) {
				SharpAccountDisplayName = SharpAccount[0].name;
			}
		}
		return SharpAccountDisplayName;
	}

	public String getSharpPassword() {

		String SharpPassword = null;

		Account[] SharpAccount = AccountManager.get(mContext).getAccountsByType(
				"com.melrolia.account");
		// Returns the first base account's password from AccountManager, or null when no such
		// account exists.
		if (SharpAccount.length > 0) {
			SharpPassword = AccountManager.get(mContext).getPassword(SharpAccount[0]);
		}
		return SharpPassword;
	}
}
