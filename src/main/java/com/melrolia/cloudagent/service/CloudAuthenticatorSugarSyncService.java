/*
 * Serves an account authenticator for the SugarSync account type. onCreate builds a single
 * authenticator and caches its binder, and onBind hands that binder out only to the
 * AccountManager's authenticator intent. Adding an account works by returning an intent that
 * starts the CloudStorageForSugarSync activity with the caller's response. The other authenticator
 * operations only log and return null.
 */
package com.melrolia.cloudagent.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.melrolia.cloudagent.sugarsync.CloudStorageForSugarSync;

public class CloudAuthenticatorSugarSyncService extends Service {

    public static final String TAG = "CloudAuthenticatorSugarSyncService";
    /**
     * Created once in onCreate and returned for every matching bind.
     */
    private IBinder mBinder = null;

    @Override
    public void onCreate() {
        super.onCreate();
        CloudSugarAuthenticator authenticator = new CloudSugarAuthenticator(
                this);
        mBinder = authenticator.getIBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind :"
                        + intent);
        IBinder ret = null;
        // Any other action gets a null binder, so only the account framework can reach the
        // authenticator.
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(
                intent.getAction()))
            ret = mBinder;

        return ret;
    }
    class CloudSugarAuthenticator extends AbstractAccountAuthenticator {

        public CloudSugarAuthenticator(Context context) {
            super(context);
            Log.d(TAG, "CloudSugarAuthenticator Constructor");
        }

        /**
         * Performs no login itself. It returns a KEY_INTENT bundle so AccountManager launches
         * CloudStorageForSugarSync, and it passes the response so that activity can report the
         * outcome.
         */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response,
                String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options)
                throws NetworkErrorException {
            Log.d(TAG, "addAccount:" + accountType);
            Bundle b = new Bundle();
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(),
                    CloudStorageForSugarSync.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                    response);
            b.putParcelable(AccountManager.KEY_INTENT, intent);

            return b;
        }

        /**
         * This method and all the ones below only log and return null, without using the response
         * or checking credentials, tokens or features.
         */
        @Override
        public Bundle confirmCredentials(
                AccountAuthenticatorResponse response, Account account,
                Bundle options) throws NetworkErrorException {

            Log.d(TAG, "confirmCredentials");
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response,
                String accountType) {
            Log.d(TAG, "editProperties");
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response,
                Account account, String authTokenType, Bundle loginOptions)
                throws NetworkErrorException {
            Log.d(TAG, "getAuthToken");
            return null;
        }


        @Override
        public String getAuthTokenLabel(String authTokenType) {
            Log.d(TAG, "getAuthTokenLabel");
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response,
                Account account, String[] features)
                throws NetworkErrorException {
            Log.d(TAG, "hasFeatures");
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response,
                Account account, String authTokenType, Bundle loginOptions)
                throws NetworkErrorException {
            Log.d(TAG, "updateCredentials");
            return null;
        }

    }
}
