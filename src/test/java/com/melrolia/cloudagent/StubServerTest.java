/*
 * Base for the Robolectric tests that talk to a local server: before each test it marks the device
 * provisioned, starts the server and points CloudService's address property at it, and after each
 * test it stops the server and clears the property. Subclasses use the helpers to drive the main
 * looper, check started activities and toasts, switch the network off, add accounts and read the
 * stored token.
 */
package com.melrolia.cloudagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.melrolia.cloudagent.account.AccountManagerTypes;
import com.melrolia.cloudagent.service.CloudService;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sugarsync.SugarSyncServer;

/** Starts the SugarSync stand-in on this machine, points the cloud service at it, and drives the screens. */
public abstract class StubServerTest {

    protected SugarSyncServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        server = new SugarSyncServer(0);
        // The property is set right after the server starts, so every auth call made in the test
        // posts to this server.
        System.setProperty(CloudService.SERVER_URL_PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property sends any later CloudService request back to the default address.
        System.clearProperty(CloudService.SERVER_URL_PROPERTY);
    }

    /** Runs the main looper until the condition holds, as the device would while the service works. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idling plus a 10 ms sleep, about ten seconds, give background
        // threads time to finish; the final assert fails if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The next activity that the screens start, once one is started, checked against the expected class. */
    protected Intent assertStarted(Class<?> expected) throws InterruptedException {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // checked only once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected void assertNothingStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    protected void assertToast(int text) {
        // String.valueOf turns a missing toast's null into the text null, so the assert fails with
        // a message instead of throwing.
        assertEquals(app.getString(text), String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void networkDown() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Both the network list and the active network are cleared, since AccountTest shows one
        // check reads the active network and the other reads the list.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** A SugarSync account that was on the device before the job started. */
    protected void otherSugarSyncAccount() {
        AccountManager.get(app).addAccountExplicitly(
                new Account("other@b.com", AccountManagerTypes.TYPE_CLOUD_SUGARSYNC), "secret1", null);
    }

    protected Account[] sugarSyncAccounts() {
        return AccountManager.get(app).getAccountsByType(AccountManagerTypes.TYPE_CLOUD_SUGARSYNC);
    }

    protected String storedToken() {
        // Opens cloudagent.db read-only straight from disk, bypassing QueryDBInfo, which offers no
        // getter for the access token.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("cloudagent.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT access_token FROM account_info", null);
        String token = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        db.close();
        return token;
    }
}
