/*
 * Lets the user remove the SugarSync account from a preference screen. onCreate loads the
 * preferences only when the activity is started with the SugarSync action, and it hooks the delete
 * preference to a confirmation dialog. Confirming binds the cloud service through conn, which logs
 * out of SugarSync and removes the SugarSync accounts when the stored server name is sugarsync,
 * then unbinds. Separately, while the receiver is registered, a LOGIN_ACCOUNTS_CHANGED broadcast
 * binds the service through mService, which only logs out. Each connection sets and clears its own
 * service field.
 */
package com.melrolia.cloudagent.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudagent.service.util.QueryDBInfo;
import com.melrolia.cloudagent.sugarsync.R;

public class RemoveAccount extends PreferenceActivity {

    /**
     * Server id passed to both remote calls in the two connections.
     */
    private static final int SUGARSYNC = 1;

    /**
     * The action onCreate compares against; other actions get an empty screen with no dialog.
     */
    private String ACTION_SUGARSYNC = "com.melrolia.cloud.account.SUGARSYNC_ACCOUNT_MANAGER_ENTRY";

    /**
     * Key of the delete preference; it must match a key in the sugarsync_account_preferences
     * resource, or findPreference returns null.
     */
    private String PREFERENCE_DELETE_SUGARSYNC_ACCOUNT = "sugarsync_account_settings";

    private String TAG = "RemoveAccount";
    /**
     * Set and cleared only by conn.
     */
    private ICloudService icloudService = null;
    /**
     * Set and cleared only by mService, so the two bindings never overwrite each other's proxy.
     */
    private ICloudService logoutCloudService = null;
    /**
     * Records whether mReceiver is registered, so onDestroy unregisters it only when registered
     * and only once.
     */
    private boolean misRegisterBroadcast = false;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "action:" + action);
            // The comparison is against a string literal, so a broadcast without an action would
            // fail here.
            if (action.equals("android.accounts.LOGIN_ACCOUNTS_CHANGED")) {
                Log.i(TAG, "action1:" + action);

                Log.i(TAG, " Name=" + ICloudService.class.getName());
                // Reuses the received broadcast intent and replaces its action and package, so
                // that it addresses the service in this package.
                intent.setAction(ICloudService.class.getName());
                intent.setPackage(getPackageName());
                // The binding goes through the application context, and mService unbinds itself
                // after the logout.
                getApplicationContext().bindService(intent, mService, Context.BIND_AUTO_CREATE);

            }
        }

    };
    private ServiceConnection conn = new ServiceConnection() {
        // Runs once the service connects after showRemoveAccount has bound it. The activity has
        // usually finished by then, which is why RemoveAccount.this is used only as a Context.
        public synchronized void onServiceConnected(ComponentName name,
                IBinder service) {
            icloudService = ICloudService.Stub.asInterface(service);
            String ServerName = QueryDBInfo.getServerName(RemoveAccount.this);
            try {
                // Any other server name, or a null one, skips both the logout and the account
                // removal, but the service is still unbound below.
                if ((icloudService != null)
                        && ((ServerName != null) && (ServerName.equalsIgnoreCase("sugarsync")))) {
                    Log.d(TAG, "servername:" + ServerName);
                    icloudService.setCloudServer("CLOUD_LOGIN", SUGARSYNC);
                    // If either remote call throws RemoteException, the loop is skipped and no
                    // account is removed.
                    icloudService.LogoutServer(SUGARSYNC);

                    Account[] sugarsync_accounts = AccountManager.get(
                            RemoveAccount.this).getAccountsByType(
                                    AccountManagerTypes.TYPE_CLOUD_SUGARSYNC);
                    // removeAccount is given no callback or handler, so the result is not awaited.
                    // Every account of the SugarSync type is removed, not just one.
                    for (Account account : sugarsync_accounts) {
                        AccountManager.get(RemoveAccount.this).removeAccount(
                                account, null, null);
                    }
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
            // Unbinding from inside the callback limits each bind to one logout pass. It uses the
            // application context to match the bind call.
            getApplicationContext().unbindService(this);
            icloudService = null;
        }

        public void onServiceDisconnected(ComponentName name) {
            icloudService = null;

        }
    };
    private ServiceConnection mService = new ServiceConnection() {
        // Does the same logout as conn, but with no server-name check and no account removal.
        public synchronized void onServiceConnected(ComponentName name,
                IBinder service) {
            logoutCloudService = ICloudService.Stub.asInterface(service);
            try {
                if (logoutCloudService != null) {
                    logoutCloudService.setCloudServer("CLOUD_LOGIN", SUGARSYNC);
                    logoutCloudService.LogoutServer(SUGARSYNC);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Self-unbind, paired with the bind in mReceiver.
            getApplicationContext().unbindService(this);
            logoutCloudService = null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logoutCloudService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
        // The receiver is registered before the action check, so it runs for every launch of the
        // activity, not only for the SugarSync one.
        registerReceiver(mReceiver, intentfilter);
        misRegisterBroadcast = true;
        Log.d(TAG, "intent:" + intent);
        if (intent.getAction().equals(ACTION_SUGARSYNC)) {
            // The preferences must be loaded before showRemoveSugarsyncDialog, because that method
            // looks up the delete preference in them.
            addPreferencesFromResource(R.xml.sugarsync_account_preferences);
            showRemoveSugarsyncDialog();
        }
    }

    private void showRemoveSugarsyncDialog() {
        Preference prefDeleteAccount = findPreference(PREFERENCE_DELETE_SUGARSYNC_ACCOUNT);

        // The dialog opens only when the preference is clicked, not at launch.
        prefDeleteAccount
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // DialogFragment.show() adds the fragment within the
                        // transaction we build here.
                        DeleteAccountFragment dialogFragment = DeleteAccountFragment
                                .newInstance(R.string.account_delete_dlg_title);

                        FragmentTransaction ft = RemoveAccount.this
                                .getFragmentManager().beginTransaction();
                        // With the transaction on the back stack, pressing Back pops it and
                        // dismisses the dialog instead of leaving the activity.
                        ft.addToBackStack(null);

                        dialogFragment.show(ft,
                                DeleteAccountFragment.TAG);
                        return true;
                    }
                });

    }

    /**
     * Each connection is bound through the application context and unbinds itself once its work is
     * done, so the work still runs when the activity is destroyed before the service connects, and
     * nothing is left here to unbind.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipping this check would throw IllegalArgumentException if the receiver had already
        // been unregistered.
        if (misRegisterBroadcast) {
            unregisterReceiver(mReceiver);
            misRegisterBroadcast = false;
        }
    }

    /**
     * Called from the dialog's positive button. It calls finish right after bindService, so the
     * removal itself happens later in conn.
     */
    final void showRemoveAccount() {
        Intent intent = new Intent();
        intent.setAction(ICloudService.class.getName());
        intent.setPackage(getPackageName());
        getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
        finish();

    }

    /**
     * Cancels the dialog and closes the activity without touching any account.
     */
    final void cancelDialog(DialogInterface dialog) {
        dialog.cancel();
        finish();
    }

    /**
     * A static nested class with a no-argument constructor, so the framework can recreate it. The
     * title travels in the arguments bundle and survives that recreation.
     */
    public static class DeleteAccountFragment extends DialogFragment {
        private static String TAG = "DeleteAccountFragment";

        private static DeleteAccountFragment newInstance(int title) {
            DeleteAccountFragment f = new DeleteAccountFragment();

            Bundle b = new Bundle();
            b.putInt("title", title);
            f.setArguments(b);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the title id stored by newInstance. A fragment created any other way has no
            // arguments here.
            int title = getArguments().getInt("title");
            Context context = getActivity();

            return new AlertDialog.Builder(context)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(title)
                    .setMessage(R.string.account_delete_dlg_instructions_fmt)
                    .setPositiveButton(R.string.okay_action,
                            new DialogInterface.OnClickListener() {
                                // Both buttons cast the host to RemoveAccount, so this fragment
                                // can only be shown from that activity.
                                public void onClick(DialogInterface dialog, int which) {
                                    ((RemoveAccount) getActivity())
                                            .showRemoveAccount();
                                }
                            }
                            )
                    .setNegativeButton(R.string.cancel_action,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    ((RemoveAccount) getActivity())
                                            .cancelDialog(dialog);
                                }
                            }
                            ).create();

        }
    }
}
