/*
 * Drives CloudStorageForSugarSync, the account set-up screen, and the pages it leads to. Tests set
 * up the device state they need, whether a device-type account exists, whether a SugarSync account
 * already exists, whether the network is up and whether the device is provisioned, then build a
 * screen and check the toast, the visible buttons and which activity is started next.
 */
package com.melrolia.cloudagent.sugarsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.melrolia.cloudagent.StubServerTest;
import com.melrolia.cloudagent.account.AccountManagerTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 2, 3, 4 and 10: the set-up screen, signing up with the device's account, and the pages after it. */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest extends StubServerTest {

    private void deviceAccount() {
        // An account of the device type, whose name and password the set-up screen uses for
        // sign-up.
        AccountManager.get(app).addAccountExplicitly(
                new Account("dev@b.com", AccountManagerTypes.TYPE_CLOUD_SHARP), "devpass1", null);
    }

    private void unprovisioned() {
        // Setting DEVICE_PROVISIONED to 0 makes the set-up screen try to sign in by itself as soon
        // as it opens.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
    }

    @Test
    public void secondSugarSyncAccountIsRefused() {
        // Only one SugarSync account is allowed, so the screen shows a toast and finishes at once.
        AccountManager.get(app).addAccountExplicitly(
                new Account("a@b.com", AccountManagerTypes.TYPE_CLOUD_SUGARSYNC), "secret1", null);
        CloudStorageForSugarSync setup = Robolectric.setupActivity(CloudStorageForSugarSync.class);
        assertToast(R.string.account_only_add_one);
        assertTrue(setup.isFinishing());
    }

    @Test
    public void loginOpensChooserWhenNetworkIsUp() throws Exception {
        CloudStorageForSugarSync setup = Robolectric.setupActivity(CloudStorageForSugarSync.class);
        // Without a device-type account the services button is INVISIBLE.
        assertEquals(View.INVISIBLE, setup.findViewById(R.id.btn_obtain_sharp_services).getVisibility());
        setup.findViewById(R.id.btn_login_sugarsync).performClick();
        assertStarted(SugarSyncMainActivity.class);
        assertTrue(setup.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeLoginOpensNoNetworkPage() throws Exception {
        // With a device account and no network, the landscape layout toasts on opening, shows its
        // own services button and sends login to the no-network page.
        deviceAccount();
        networkDown();
        CloudStorageForSugarSync setup = Robolectric.setupActivity(CloudStorageForSugarSync.class);
        assertToast(R.string.toast_message_check_network);
        assertEquals(View.VISIBLE, setup.findViewById(R.id.btn_land_obtain_sharp_services).getVisibility());
        setup.findViewById(R.id.btn_land_login_sugarsync).performClick();
        assertStarted(CanNotLoginPage.class);
    }

    @Test
    public void notNowCloses() {
        CloudStorageForSugarSync setup = Robolectric.setupActivity(CloudStorageForSugarSync.class);
        setup.findViewById(R.id.btn_not_now).performClick();
        assertTrue(setup.isFinishing());
    }

    @Test
    public void servicesButtonSignsUpWithTheDeviceAccount() throws Exception {
        deviceAccount();
        CloudStorageForSugarSync setup = Robolectric.setupActivity(CloudStorageForSugarSync.class);
        setup.findViewById(R.id.btn_obtain_sharp_services).performClick();
        assertStarted(InFocusLoginSuccess.class);
        // Sign-up adds a SugarSync account named after the device account.
        assertEquals("dev@b.com", sugarSyncAccounts()[0].name);
    }

    @Test
    public void unprovisionedDeviceSignsInAfterTheFirstRefusal() throws Exception {
        // The server knows this user with the device password, so the automatic sign-in stores a
        // token that begins with the server address.
        server.addUser("dev@b.com", "devpass1");
        deviceAccount();
        unprovisioned();
        Robolectric.setupActivity(CloudStorageForSugarSync.class);
        assertStarted(InFocusLoginSuccess.class);
        assertTrue(storedToken().startsWith(server.url()));
    }

    @Test
    public void unprovisionedDeviceWithoutDeviceAccountCloses() {
        unprovisioned();
        // Unprovisioned with nothing to sign in with, the screen finishes without adding an
        // account.
        assertTrue(Robolectric.setupActivity(CloudStorageForSugarSync.class).isFinishing());
        assertEquals(0, sugarSyncAccounts().length);
    }

    @Test
    public void secondRefusalOpensInFocusLoginFail() throws Exception {
        // With a different password on the server and another SugarSync account present, the
        // automatic attempt ends at InFocusLoginFail, which receives the device credentials.
        server.addUser("dev@b.com", "other12");
        deviceAccount();
        otherSugarSyncAccount();
        unprovisioned();
        Robolectric.setupActivity(CloudStorageForSugarSync.class);
        Intent fail = assertStarted(InFocusLoginFail.class);
        assertEquals("dev@b.com", fail.getStringExtra("infocus_username"));
        assertEquals("devpass1", fail.getStringExtra("infocus_password"));
        // The account that was already there is kept and nothing is added.
        assertEquals("other@b.com", sugarSyncAccounts()[0].name);
        assertEquals(1, sugarSyncAccounts().length);
    }

    @Test
    public void inFocusLoginFailRetryAndCancel() throws Exception {
        Intent intent = new Intent(app, InFocusLoginFail.class)
                .putExtra("infocus_username", "dev@b.com").putExtra("infocus_password", "devpass1");
        InFocusLoginFail fail = Robolectric.buildActivity(InFocusLoginFail.class, intent).setup().get();
        // Retry with the network up returns to the set-up screen.
        fail.findViewById(R.id.btn_infocus_retry).performClick();
        assertStarted(CloudStorageForSugarSync.class);
        networkDown();
        // With the network down, retry only toasts and leaves the page open; cancel closes it.
        fail = Robolectric.buildActivity(InFocusLoginFail.class, intent).setup().get();
        fail.findViewById(R.id.btn_infocus_retry).performClick();
        assertToast(R.string.toast_message_check_network);
        assertFalse(fail.isFinishing());
        fail.findViewById(R.id.btn_infocus_cancel).performClick();
        assertTrue(fail.isFinishing());
    }

    @Test
    public void noNetworkPageRetryAndCancel() throws Exception {
        CanNotLoginPage page = Robolectric.setupActivity(CanNotLoginPage.class);
        // Retry on the no-network page goes back to the login chooser when the network is up; with
        // it down retry only toasts, and cancel returns to the set-up screen.
        page.findViewById(R.id.btn_retry).performClick();
        assertStarted(SugarSyncMainActivity.class);
        networkDown();
        page.findViewById(R.id.btn_retry).performClick();
        assertToast(R.string.toast_message_check_network);
        page.findViewById(R.id.btn_cancel).performClick();
        assertStarted(CloudStorageForSugarSync.class);
        assertTrue(page.isFinishing());
    }
}
