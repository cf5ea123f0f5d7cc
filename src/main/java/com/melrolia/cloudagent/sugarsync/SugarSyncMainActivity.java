/*
 * Shows the SugarSync start screen in a portrait or landscape layout with three choices: log in to
 * an existing account, register a new one, or exit. The first two start SugarSyncLogin or
 * SugarSyncRegister and close this screen; exit and the back key broadcast a RegisterStatus with
 * CloudDataResult.USERCANCEL. A receiver for that same action is registered in onCreate and closes
 * the screen on any such broadcast, whatever its status. isFinish keeps the cancel broadcast from
 * being sent twice, and misRegisterBroadcast keeps the receiver from being unregistered twice.
 */
package com.melrolia.cloudagent.sugarsync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melrolia.cloudagent.service.CloudDataResult;

public class SugarSyncMainActivity extends Activity {
    protected static final String TAG = "Cloud_LoginMain";
    /**
     * Portrait and landscape layouts use different button ids, so each orientation has its own
     * fields and its own listener.
     */
    private Button btn_sugarsync_existing_account, btn_sugarsync_new_account, btn_exit;
    private Button btn_land_sugarsync_existing_account, btn_land_sugarsync_new_account, btn_land_exit;
    private boolean misRegisterBroadcast = false;
    /**
     * Set once this screen is closing, so FinishIntent sends no further broadcast.
     */
    private boolean isFinish = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must precede the setContentView called inside setView or setLandView.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandView();
            findlandViewsById();
            setLandListener();
        } else {
            setView();
            findViewsById();
            setListener();
        }
        
        // Registered for the whole life of the screen; the flag tells onDestroy or the receiver
        // itself that an unregister is still due.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melrolia.cloudagent.RegisterStatus");
        misRegisterBroadcast = true;
        registerReceiver(mReceiver,filter);
    }
    
    /**
     * The broadcast reaches every RegisterStatus listener, including this activity's own receiver
     * while it is registered.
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
    public void onConfigurationChanged(Configuration newConfig) {
        // Each setContentView creates new buttons, so the lookup and listener wiring for the new
        // orientation must follow it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.land_sugarsync_main);
            findlandViewsById();
            setLandListener();
        } else {
            setContentView(R.layout.sugarsync_main);
            findViewsById();
            setListener();
        }
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onBackPressed() {
        // super finishes the screen; the user-cancel status is then broadcast once.
        super.onBackPressed();
        FinishIntent(CloudDataResult.USERCANCEL, "");
    
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when the receiver has already unregistered itself, since a second unregister
        // throws.
        if(misRegisterBroadcast){
            unregisterReceiver(mReceiver);
            misRegisterBroadcast = false;
        }
        isFinish = false;
    }

    private void findlandViewsById() {
        btn_land_sugarsync_existing_account = (Button) findViewById(R.id.btn_land_sugarsync_existing_account);
        btn_land_sugarsync_new_account = (Button) findViewById(R.id.btn_land_sugarsync_new_account);
        btn_land_exit = (Button) findViewById(R.id.btn_land_exit);
    }

    private void findViewsById() {
        btn_sugarsync_existing_account = (Button) findViewById(R.id.btn_sugarsync_existing_account);
        btn_sugarsync_new_account = (Button) findViewById(R.id.btn_sugarsync_new_account);
        btn_exit = (Button) findViewById(R.id.btn_exit);
    }


    private void setLandListener() {
        btn_land_sugarsync_existing_account.setOnClickListener(mLandListener);
        btn_land_sugarsync_new_account.setOnClickListener(mLandListener);
        btn_land_exit.setOnClickListener(mLandListener);
    }
    private void setListener() {
        btn_sugarsync_existing_account.setOnClickListener(mListener);
        btn_sugarsync_new_account.setOnClickListener(mListener);
        btn_exit.setOnClickListener(mListener);
    }

    private void setView(){
        setTitle(R.string.title_activity_sugar_sync_main);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);
        setContentView(R.layout.sugarsync_main);
    }

    private void setLandView(){
        setTitle(R.string.title_activity_sugar_sync_main);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);
        setContentView(R.layout.land_sugarsync_main);
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_sugarsync_existing_account:
                // Opening the login or register screen closes this one and sets isFinish, so no
                // cancel broadcast follows.
                Intent sugarsync_existing_account_intent = new Intent(SugarSyncMainActivity.this ,SugarSyncLogin.class);
                startActivity(sugarsync_existing_account_intent);
                SugarSyncMainActivity.this.finish();
                isFinish = true;
                break;
            case R.id.btn_sugarsync_new_account:
                Intent sugarsync_new_account_intent = new Intent(SugarSyncMainActivity.this ,SugarSyncRegister.class);
                startActivity(sugarsync_new_account_intent);
                SugarSyncMainActivity.this.finish();
                isFinish = true;
                break;
            case R.id.btn_exit:
                // Exit reports a user cancel, just as the back key does.
                FinishIntent(CloudDataResult.USERCANCEL, "");
                break;
            default:
                break;
            };
        }
    };
    
    /**
     * Same three actions as mListener, matched on the landscape button ids.
     */
    private View.OnClickListener mLandListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_land_sugarsync_existing_account:
                Intent sugarsync_existing_account_intent = new Intent(SugarSyncMainActivity.this ,SugarSyncLogin.class);
                startActivity(sugarsync_existing_account_intent);
                SugarSyncMainActivity.this.finish();
                isFinish = true;
                break;
            case R.id.btn_land_sugarsync_new_account:
                Intent sugarsync_new_account_intent = new Intent(SugarSyncMainActivity.this ,SugarSyncRegister.class);
                startActivity(sugarsync_new_account_intent);
                SugarSyncMainActivity.this.finish();
                isFinish = true;
                break;
            case R.id.btn_land_exit:
                FinishIntent(CloudDataResult.USERCANCEL, "");
                break;
            default:
                break;
            }
        }
    };
        
    private BroadcastReceiver mReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context,Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.melrolia.cloudagent.RegisterStatus")) {
                // STATUS is only logged; every RegisterStatus broadcast, whether success, failure
                // or cancel, closes this screen.
                int status = intent.getIntExtra("STATUS", -1);
                Log.d(TAG, " New User Status="+status);
                // Unregistered here and the flag cleared so onDestroy does not unregister again.
                if(misRegisterBroadcast){
                    unregisterReceiver(mReceiver);
                    misRegisterBroadcast = false;
                }
                SugarSyncMainActivity.this.finish();
                isFinish = true;

          }

        }
    };

}
