/*
 * Collects an email and password for a SugarSync login, checks the input, and on submit registers
 * a receiver for RegisterStatus broadcasts, binds ICloudService and adds an Android account of
 * type com.melrolia.cloud.sugarsync. Once the service connects, the credentials are written to the
 * database and the service is asked to select the login server and authenticate. The receiver then
 * opens LoginSuccess or LoginFail according to the broadcast STATUS, dismisses the progress dialog
 * and closes this screen. The flags misRegisterBroadcast and misBindService record what onDestroy
 * must undo, and isFinish limits the closing path to one run.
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
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrolia.cloudagent.account.NetworkUtilities;
import com.melrolia.cloudagent.service.CloudDataResult;
import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudagent.service.util.QueryDBInfo;

public class SugarSyncLogin extends AccountAuthenticatorActivity{
    protected static final String TAG = "Cloud_LoginIN";
    private Button btn_login;
    private EditText edt_login_email, edt_login_password;
    /**
     * Built in initpd; it stays up from the login tap until the status receiver dismisses it.
     */
    private ProgressDialog pd = null;
    private MenuInflater mi;
    private Context mContext;
    /**
     * Null until onServiceConnected; the click handler registers, binds and adds the account only
     * while it is still null.
     */
    private ICloudService icloudService = null;

    /**
     * Preferences file and keys for a remembered login; initView reads only the username key.
     */
    private final String SHARE_LOGIN_TAG = "MAP_SHARE_LOGIN_TAG";
    private final String SHARE_LOGIN_USERNAME = "MAP_LOGIN_USERNAME";
    private final String SHARE_LOGIN_PASSWORD = "MAP_LOGIN_PASSWORD";
    /**
     * Set when the receiver is registered or the service bound, so onDestroy undoes only what
     * actually happened.
     */
    private boolean misRegisterBroadcast = false;
    private boolean misBindService = false;
    /**
     * Guards FinishIntent so its broadcast and finish() run at most once; the receiver also sets
     * it after closing the screen.
     */
    private boolean isFinish = false;
        
    private BroadcastReceiver mReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context,Intent intent) {
            // Any STATUS that is not CloudDataResult.SUCCESS goes to the failure screen; a missing
            // extra reads as -1.
            if (intent.getAction().equalsIgnoreCase("com.melrolia.cloudagent.RegisterStatus")) {
                int status = intent.getIntExtra("STATUS", -1);
                Log.d(TAG, " New User Status="+status);
                if (status == CloudDataResult.SUCCESS) {
                    Log.i(TAG, "Login Success!");
                    Intent intentSuccess = new Intent();
                    intentSuccess.setClass(mContext, LoginSuccess.class);
                    
                    startActivity(intentSuccess);
                    
                }
                else {
                    Log.i(TAG, "Login Fail!");
                    Intent intentFail = new Intent();
                    // The credentials currently typed in the two fields are handed to LoginFail as
                    // the username and password extras.
                    Bundle mBundle = new Bundle();
                    intentFail.setClass(mContext, LoginFail.class);
                    mBundle.putString("username", edt_login_email.getText().toString());
                    mBundle.putString("password", edt_login_password.getText().toString());
                    
                    intentFail.putExtras(mBundle);
                    startActivity(intentFail);
                }
                // Both branches end here: the dialog goes away and this activity closes, with
                // isFinish set so a later FinishIntent does nothing.
                pd.dismiss();
                SugarSyncLogin.this.finish();
                isFinish = true;
            }
        }
    };

    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public synchronized void onServiceConnected(ComponentName name, IBinder service) {
            // Runs after bindService from the click handler; the binder is wrapped through the
            // AIDL stub before any remote call.
            icloudService = ICloudService.Stub.asInterface(service);
            try {
                if(icloudService != null){
                   // The account row is written to the database before the service is told to use
                   // the CLOUD_LOGIN server and authenticate; the outcome is handled by the
                   // RegisterStatus receiver registered alongside the bind.
                   QueryDBInfo.writeAccoundInfointoDB(mContext, "SugarSync", edt_login_email.getText().toString(), edt_login_password.getText().toString(), "", "");
                   icloudService.setCloudServer("CLOUD_LOGIN", 1);
                   icloudService.doAuth("CLOUD_LOGIN", 1);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared on disconnect, so a later login tap passes the null check and binds again.
            icloudService = null;
        }
    };

    /**
     * Broadcasts RegisterStatus with the given STATUS and a fixed ServerName, then closes this
     * activity; ACCT_TOKEN is not put in the intent, and isFinish turns repeat calls into no-ops.
     */
    protected void FinishIntent(int value, String ACCT_TOKEN){
        Log.d(TAG, "FinishIntent status ="+value+" isFinish="+isFinish);
        if(!isFinish){
            Intent i= new Intent("com.melrolia.cloudagent.RegisterStatus");
            i.putExtra("STATUS", value);
            i.putExtra("ServerName", "SygarSync");
            sendBroadcast(i);
            finish();
            isFinish = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Registration and binding are undone only if they happened, since unregisterReceiver
        // throws for a receiver that is not registered.
        if(misRegisterBroadcast){
            unregisterReceiver(mReceiver);
            misRegisterBroadcast = false;
        }

        if(misBindService){
            unbindService(conn);
            icloudService = null;
        }
        isFinish = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Application context, used later for intents, toasts, the network check and the database
        // write.
        mContext = getApplicationContext();
        // Order matters: setView must request the window feature before setContentView, and the
        // views must exist before initView and setListener use them.
        setView();
        findViewsById();
        initView(false);
        setListener();
        initpd();

    }

    @Override
    protected void onResume(){
        super.onResume();
        // Checked on every resume; when offline only the CloudSettings toast appears and the login
        // button stays usable.
        if (NetworkUtilities.isNetworkAvailable(mContext)) {
            Log.i(TAG,"Network is connecting");
        }else {
            CloudSettings.toast(this);
        }
    }

    private void initpd(){
        pd = new ProgressDialog(this);
        pd.setTitle(this.getText(R.string.btn_login));
        pd.setMessage(this.getText(R.string.btn_login_now));
        pd.setIndeterminate(true);
        // Neither the back key nor an outside touch closes it; in this class it is dismissed only
        // in the status receiver.
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity; the account chooser is then started again so back returns
        // to that choice.
        super.onBackPressed();
        Intent intent = new Intent();
        intent.setClass(mContext, SugarSyncMainActivity.class);
        startActivity(intent);
    }

    /**
     * addAccountExplicitly returns false when the account cannot be added, for example when one
     * with that name and type already exists, and then no sync settings or result are set.
     */
    public void addAccount(Context context, String userName, String passWord) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(userName, "com.melrolia.cloud.sugarsync");
        boolean result = accountManager.addAccountExplicitly(account, passWord, null);
        if (result) {
            // The account is marked syncable for the cloudagent provider, but automatic sync is
            // turned off.
            ContentResolver.setIsSyncable(account, "com.melrolia.cloudagent.provider.cloudagent", 1);
            ContentResolver.setSyncAutomatically(account, "com.melrolia.cloudagent.provider.cloudagent", false);
            Intent intent = new Intent();
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, userName);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.melrolia.cloud.sugarsync");
            // The name and type go back to the account manager caller through the authenticator
            // result, and to a plain result caller as RESULT_OK.
            setAccountAuthenticatorResult(intent.getExtras());
            setResult(RESULT_OK, intent);
        }

    }
    private void findViewsById() {
        btn_login = (Button) findViewById(R.id.btn_login);
        edt_login_email = (EditText) findViewById(R.id.edt_login_email);
        edt_login_password = (EditText) findViewById(R.id.edt_login_password);
    }

    private void setListener() {
        btn_login.setOnClickListener(mListener);
    }

    public void setView() {
        // requestWindowFeature must come before setContentView or Android throws; the left icon is
        // set afterwards.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.sugarsync_login);
        setTitle(R.string.title_activity_sugar_sync_main);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);
        mi = new MenuInflater(this);
    }

    private void initView(boolean isRememberMe) {
        // Only the saved username prefills the email field; the empty-string default means nothing
        // was saved.
        SharedPreferences share = getSharedPreferences(SHARE_LOGIN_TAG,
                Context.MODE_PRIVATE);
        String userName = share.getString(SHARE_LOGIN_USERNAME, "");
        String password = share.getString(SHARE_LOGIN_PASSWORD, "");
        Log.d(this.toString(), "userName=" + userName);
        if (!"".equals(userName)) {
            edt_login_email.setText(userName);
        }

        // When the password field already has text, focus ends on it; the earlier focus request on
        // the email field is overridden.
        if (edt_login_password.getText().toString().length() > 0) {
            edt_login_email.requestFocus();
            edt_login_password.requestFocus();
        }
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_login:
                // Checks run in order and stop at the first failure: both fields empty, then email
                // format, then each field alone.
                if (edt_login_email.getText().toString().isEmpty() && edt_login_password.getText().toString().isEmpty()) 
                {
                    Toast.makeText(mContext,
                            SugarSyncLogin.this.getText(R.string.toast_message_notempty_all), Toast.LENGTH_SHORT).show();
                }
                else if(!CloudSettings.isValidEmail(edt_login_email.getText().toString())){
                    Toast.makeText(mContext, R.string.toast_message_emailPattern, Toast.LENGTH_SHORT).show();
                }
                else if(edt_login_email.getText().toString().isEmpty()){
                    Toast.makeText(mContext, SugarSyncLogin.this.getText(R.string.toast_message_notempty_account), Toast.LENGTH_SHORT).show();
                }
                else if(edt_login_password.getText().toString().isEmpty()){
                    Toast.makeText(mContext, SugarSyncLogin.this.getText(R.string.toast_message_notempty_password), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    pd.show();
					// The receiver is registered before bindService so it is already listening
					// when the connected service starts authentication.
					if(icloudService == null){
                        IntentFilter intentfilter = new IntentFilter();
                        intentfilter.addAction("com.melrolia.cloudagent.RegisterStatus");
                        registerReceiver(mReceiver,intentfilter);
                        misRegisterBroadcast = true;
                        Intent intentService = new Intent();
                        Log.i(TAG, " Name="+ICloudService.class.getName());
                        intentService.setAction(ICloudService.class.getName());
                        // setPackage makes the action intent explicit to this app, which Android
                        // requires for bindService.
                        intentService.setPackage(getPackageName());
                        bindService(intentService,conn,
                                Context.BIND_AUTO_CREATE);
                        misBindService = true;
                        // The Android account is added immediately, before any login status comes
                        // back.
                        addAccount(mContext, edt_login_email.getText().toString(), edt_login_password.getText().toString());
					}
                }
                break;
            default:
                break;

            };
        }
    };
}
