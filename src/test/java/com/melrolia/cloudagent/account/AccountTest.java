/*
 * Exercises the RemoveAccount screen, the logout on account changes and the two NetworkUtilities
 * checks. signedInRemoveScreen seeds a stored login and two SugarSync accounts and opens the
 * screen with a chosen action; tapRemove opens the confirmation dialog whose buttons the tests
 * then press. Removal and logout run in the background, so their results are awaited with waitFor.
 */
package com.melrolia.cloudagent.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;

import com.melrolia.cloudagent.StubServerTest;
import com.melrolia.cloudagent.service.util.QueryDBInfo;
import com.melrolia.cloudagent.sugarsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 11, 12 and 15: removing the account, logging out when accounts change, and the network checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends StubServerTest {

    /**
     * Only this action gives RemoveAccount a preference screen; any other action leaves it null.
     */
    private static final String ENTRY = "com.melrolia.cloud.account.SUGARSYNC_ACCOUNT_MANAGER_ENTRY";

    private ActivityController<RemoveAccount> signedInRemoveScreen(String action) {
        // The stored row is what logout clears and the two accounts are what removal clears, so
        // each test can tell the two effects apart.
        QueryDBInfo.writeAccoundInfointoDB(app, "SugarSync", "a@b.com", "secret1", "", "");
        for (String name : new String[] { "a@b.com", "c@b.com" }) {
            AccountManager.get(app).addAccountExplicitly(
                    new Account(name, AccountManagerTypes.TYPE_CLOUD_SUGARSYNC), "secret1", null);
        }
        return Robolectric.buildActivity(RemoveAccount.class, new Intent(action)).setup();
    }

    private AlertDialog tapRemove(RemoveAccount screen) {
        // Clicking the first list item opens the removal dialog; the title check makes sure the
        // right dialog came up.
        shadowOf(screen.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.account_delete_dlg_title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void okLogsOutAndRemovesEverySugarSyncAccount() throws Exception {
        RemoveAccount screen = signedInRemoveScreen(ENTRY).get();
        tapRemove(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal finishes asynchronously, so the test waits for the list to empty; every account
        // of the type goes, not just the one in the stored row.
        waitFor(() -> sugarSyncAccounts().length == 0);
        assertNull(QueryDBInfo.getServerName(app));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void okRemovesAndUnbindsWhenTheScreenIsGoneBeforeTheServiceConnects() throws Exception {
        ActivityController<RemoveAccount> controller = signedInRemoveScreen(ENTRY);
        controller.get().showRemoveAccount();
        // The screen is destroyed right after asking for removal, before the looper can connect
        // the service, yet the accounts must still be removed and no connection left bound.
        controller.pause().stop().destroy();
        waitFor(() -> sugarSyncAccounts().length == 0);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void cancelChangesNothing() {
        RemoveAccount screen = signedInRemoveScreen(ENTRY).get();
        tapRemove(screen).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(2, sugarSyncAccounts().length);
        assertEquals("SugarSync", QueryDBInfo.getServerName(app));
    }

    @Test
    public void otherActionLeavesTheScreenEmpty() {
        assertNull(signedInRemoveScreen("other").get().getPreferenceScreen());
    }

    @Test
    public void accountChangeLogsOutAndKeepsAccounts() throws Exception {
        signedInRemoveScreen("other");
        // The accounts-changed broadcast clears the stored row but leaves both accounts in place.
        app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        waitFor(() -> QueryDBInfo.getServerName(app) == null);
        assertEquals(2, sugarSyncAccounts().length);
    }

    @Test
    public void checkNetworkConnectedFollowsTheActiveNetwork() {
        assertTrue(NetworkUtilities.checkNetworkConnected(app));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // An active network that reports CONNECTED but is marked not available still counts as not
        // connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.CONNECTED));
        assertFalse(NetworkUtilities.checkNetworkConnected(app));
        // No active network at all also gives false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtilities.checkNetworkConnected(app));
    }

    @Test
    public void isNetworkAvailableNeedsAConnectedNetwork() {
        assertTrue(NetworkUtilities.isNetworkAvailable(app));
        networkDown();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // After networkDown, the only network is available but DISCONNECTED, which
        // isNetworkAvailable rejects.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        assertFalse(NetworkUtilities.isNetworkAvailable(app));
    }
}
