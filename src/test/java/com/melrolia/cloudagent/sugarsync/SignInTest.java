/*
 * Covers the chooser, sign-in, failed-sign-in and success screens with Robolectric, starting each
 * activity fresh and checking toasts, started intents, broadcasts and stored accounts. signIn
 * fills the email and password fields of a new sign-in screen and taps the button, while loginFail
 * builds the failure screen from the same username and password extras that a refused sign-in
 * passes on. Whether credentials succeed depends on what each test first registers on the test
 * server with server.addUser.
 */
package com.melrolia.cloudagent.sugarsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.melrolia.cloudagent.StubServerTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 5, 6, 7 and 9: the chooser, signing in, retrying a failed sign-in, and the success screens. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends StubServerTest {

    private SugarSyncLogin signIn(String email, String password) {
        SugarSyncLogin login = Robolectric.setupActivity(SugarSyncLogin.class);
        type(login, R.id.edt_login_email, email);
        type(login, R.id.edt_login_password, password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    private LoginFail loginFail(String email, String password) {
        // These extra names match the ones a refused sign-in is expected to set, so retry sees the
        // same data as in real use.
        Intent intent = new Intent(app, LoginFail.class).putExtra("username", email).putExtra("password", password);
        // buildActivity is needed here because setupActivity cannot pass a custom intent.
        return Robolectric.buildActivity(LoginFail.class, intent).setup().get();
    }

    @Test
    public void chooserOpensSignInOrCreate() throws Exception {
        Robolectric.setupActivity(SugarSyncMainActivity.class).findViewById(R.id.btn_sugarsync_existing_account).performClick();
        assertStarted(SugarSyncLogin.class);
        // A second, fresh chooser is used for the new-account path, since the first may already be
        // finishing after its click.
        SugarSyncMainActivity chooser = Robolectric.setupActivity(SugarSyncMainActivity.class);
        chooser.findViewById(R.id.btn_sugarsync_new_account).performClick();
        assertStarted(SugarSyncRegister.class);
        assertTrue(chooser.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeChooserExitBroadcastsCancel() {
        SugarSyncMainActivity chooser = Robolectric.setupActivity(SugarSyncMainActivity.class);
        chooser.findViewById(R.id.btn_land_exit).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.melrolia.cloudagent.RegisterStatus", sent.get(0).getAction());
        // -1 is only the fallback, so an intent without STATUS fails this check.
        assertEquals(14, sent.get(0).getIntExtra("STATUS", -1));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void backFromChooserBroadcastsCancel() {
        SugarSyncMainActivity chooser = Robolectric.setupActivity(SugarSyncMainActivity.class);
        chooser.onBackPressed();
        assertEquals(14, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("STATUS", -1));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void chooserClosesOnAnyStatus() {
        SugarSyncMainActivity chooser = Robolectric.setupActivity(SugarSyncMainActivity.class);
        // Any STATUS value should close the chooser; 1 is used to show it is not limited to 14.
        app.sendBroadcast(new Intent("com.melrolia.cloudagent.RegisterStatus").putExtra("STATUS", 1));
        // Broadcast delivery is posted to the main looper, so it must be idled before the chooser
        // can react.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void signInRulesToastAndBindNothing() {
        // Each call fails one more specific rule than the last, so the asserted toasts tell the
        // rules apart.
        signIn("", "");
        assertToast(R.string.toast_message_notempty_all);
        signIn("not-an-email", "secret1");
        assertToast(R.string.toast_message_emailPattern);
        signIn("a@b.com", "");
        assertToast(R.string.toast_message_notempty_password);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(0, sugarSyncAccounts().length);
    }

    @Test
    public void knownUserSignsIn() throws Exception {
        server.addUser("a@b.com", "secret1");
        SugarSyncLogin login = signIn("a@b.com", "secret1");
        // No waitFor here: the success screen is expected to be started once the click returns.
        assertStarted(LoginSuccess.class);
        assertTrue(login.isFinishing());
        assertEquals("a@b.com", sugarSyncAccounts()[0].name);
        // The token is a URL from the test server, so a prefix check suffices without knowing its
        // random tail.
        assertTrue(storedToken().startsWith(server.url() + "/authorization/"));
    }

    @Test
    public void wrongPasswordOpensLoginFailWithTheDetails() throws Exception {
        server.addUser("a@b.com", "secret1");
        // The password is long enough to pass local checks, so the refusal comes from the server.
        signIn("a@b.com", "wrong12");
        Intent fail = assertStarted(LoginFail.class);
        // The entered credentials are carried to the failure screen so it can retry them without
        // retyping.
        assertEquals("a@b.com", fail.getStringExtra("username"));
        assertEquals("wrong12", fail.getStringExtra("password"));
    }

    @Test
    public void backFromSignInReturnsToChooser() throws Exception {
        Robolectric.setupActivity(SugarSyncLogin.class).onBackPressed();
        assertStarted(SugarSyncMainActivity.class);
    }

    @Test
    public void retryAfterFailedSignIn() throws Exception {
        server.addUser("a@b.com", "secret1");
        LoginFail fail = loginFail("a@b.com", "secret1");
        fail.findViewById(R.id.btn_retry).performClick();
        assertStarted(LoginSuccess.class);
        assertTrue(fail.isFinishing());
        // Exactly one account is expected, so a retry must not leave a duplicate behind.
        assertEquals(1, sugarSyncAccounts().length);
    }

    @Test
    public void failedRetryRemovesOnlyTheNewAccount() throws Exception {
        otherSugarSyncAccount();
        LoginFail fail = loginFail("a@b.com", "secret1");
        fail.findViewById(R.id.btn_retry).performClick();
        waitFor(fail::isFinishing);
        // The existing account must remain, while the one added for the failed retry must be
        // removed.
        assertEquals("other@b.com", sugarSyncAccounts()[0].name);
        assertEquals(1, sugarSyncAccounts().length);
    }

    @Test
    public void loginFailSkipAndNoNetwork() throws Exception {
        loginFail("a@b.com", "secret1").findViewById(R.id.btn_skip).performClick();
        assertStarted(SugarSyncMainActivity.class);
        networkDown();
        LoginFail fail = loginFail("a@b.com", "secret1");
        fail.findViewById(R.id.btn_retry).performClick();
        // With no network the retry should warn and keep the screen open rather than finish.
        assertToast(R.string.toast_message_check_network);
        assertFalse(fail.isFinishing());
    }

    @Test
    public void successScreensShowTextAndClose() {
        LoginSuccess success = Robolectric.setupActivity(LoginSuccess.class);
        // Checks that the success screen shows the expected hint text.
        assertEquals(app.getString(R.string.hint_login_success),
                ((TextView) success.findViewById(R.id.hint_login_success)).getText().toString());
        success.findViewById(R.id.btn_complete).performClick();
        assertTrue(success.isFinishing());
        InFocusLoginSuccess inFocus = Robolectric.setupActivity(InFocusLoginSuccess.class);
        // The in-focus variant is only checked for having its hint view, not its text.
        assertNotNull(inFocus.findViewById(R.id.hint_infocus_login_success));
        inFocus.findViewById(R.id.btn_infocus_complete).performClick();
        assertTrue(inFocus.isFinishing());
    }
}
