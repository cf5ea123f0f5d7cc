/*
 * Tests the authenticator service, the login broadcast receiver and CloudService. bind drives a
 * real bindService until the service answers, either with a binder or a null binding; auth runs
 * one setCloudServer and doAuth pair and returns the STATUS of the broadcast it produces. The
 * service test walks the stored-account and server states through every CloudDataResult code in
 * order, so each step depends on the one before it.
 */
package com.melrolia.cloudagent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.melrolia.cloudagent.StubServerTest;
import com.melrolia.cloudagent.account.AccountManagerTypes;
import com.melrolia.cloudagent.service.util.QueryDBInfo;
import com.melrolia.cloudagent.sugarsync.CloudStorageForSugarSync;
import com.melrolia.cloudagent.sugarsync.SugarSyncLogin;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 13 and 14: the authenticator, the sign-in request receiver and the cloud service. */
@RunWith(RobolectricTestRunner.class)
public class CloudServiceTest extends StubServerTest {

    /** Binds as Android does and answers the binder, or null when the service gives none. */
    private IBinder bind(Intent intent) throws Exception {
        IBinder[] binder = new IBinder[1];
        // answered is kept apart from binder so a null binding still ends the wait while binder[0]
        // stays null.
        boolean[] answered = new boolean[1];
        app.bindService(intent.setPackage(app.getPackageName()), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                answered[0] = true;
            }
            // Called when the service's onBind returns null, as the authenticator does for actions
            // other than the authenticator intent.
            public void onNullBinding(ComponentName name) {
                answered[0] = true;
            }
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        waitFor(() -> answered[0]);
        return binder[0];
    }

    private int auth(ICloudService service, String mode) throws Exception {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Counting broadcasts before the call lets the helper pick out the one this call sent,
        // even after earlier calls.
        int before = sent.size();
        service.setCloudServer(mode, 1);
        service.doAuth(mode, 1);
        waitFor(() -> sent.size() > before);
        assertEquals("SugarSync", sent.get(before).getStringExtra("ServerName"));
        return sent.get(before).getIntExtra("STATUS", -1);
    }

    @Test
    public void addAccountAnswersWithTheSetUpScreen() throws Exception {
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER"); // held by AccountManager, the caller
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                bind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        Bundle[] result = new Bundle[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) {
                result[0] = value;
            }
            public void onRequestContinued() {
            }
            public void onError(int code, String message) {
            }
        }, AccountManagerTypes.TYPE_CLOUD_SUGARSYNC, null, null, new Bundle());
        Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(CloudStorageForSugarSync.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void authenticatorGivesNoBinderToOtherActions() throws Exception {
        assertNull(bind(new Intent("other").setClassName(app, CloudAuthenticatorSugarSyncService.class.getName())));
    }

    @Test
    public void loginRequestOpensSignInInANewTask() throws Exception {
        app.sendBroadcast(new Intent("com.melrolia.cloudagent.login"));
        Intent started = assertStartedAction();
        // Activities started from a broadcast receiver's context need FLAG_ACTIVITY_NEW_TASK; the
        // intent is resolved by its action, which must map to SugarSyncLogin.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(SugarSyncLogin.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        // A direct call with any other action must start nothing.
        new InterfaceReceiver().onReceive(app, new Intent("other"));
        assertNothingStarted();
    }

    private Intent assertStartedAction() throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.melrolia.cloudagent.SugarSyncLogin", started.getAction());
        return started;
    }

    @Test
    public void serviceAnswersEachOutcomeWithItsCode() throws Exception {
        ICloudService service = ICloudService.Stub.asInterface(bind(new Intent(ICloudService.class.getName())));
        // No stored row yet, so the user name and password are null.
        assertEquals(CloudDataResult.NOLOGINININFO, auth(service, "CLOUD_LOGIN"));
        QueryDBInfo.writeAccoundInfointoDB(app, "SugarSync", "a@b.com", "secret1", "", "");
        assertEquals(CloudDataResult.LOGINFAIL, auth(service, "CLOUD_LOGIN"));
        // Create mode first posts the user and then signs in with it.
        assertEquals(CloudDataResult.SUCCESS, auth(service, "CLOUD_CREATENEW"));
        // Creating the same user again is not answered with 201, which gives FAIL before sign-in
        // is tried.
        assertEquals(CloudDataResult.FAIL, auth(service, "CLOUD_CREATENEW"));
        assertEquals(CloudDataResult.SUCCESS, auth(service, "CLOUD_LOGIN"));
        // Logout removes the row; it is written again so the next failure comes from the stopped
        // server, not from missing details.
        service.LogoutServer(1);
        assertNull(QueryDBInfo.getServerName(app));
        QueryDBInfo.writeAccoundInfointoDB(app, "SugarSync", "a@b.com", "secret1", "", "");
        server.stop();
        assertEquals(CloudDataResult.CONNECTFAIL, auth(service, "CLOUD_LOGIN"));
    }
}
