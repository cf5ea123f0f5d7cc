/*
 * Drives the account-creation screen with Robolectric against the test server inherited from
 * StubServerTest. The register helper opens a fresh screen, fills the four fields and taps the
 * register button, so each call starts from a new activity. Tests then check what the user sees
 * and what is stored: a toast for each broken input rule, an account and token after success,
 * removal of only the just-added account when the server refuses the email, and a dialog when the
 * network is down.
 */
package com.melrolia.cloudagent.sugarsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.melrolia.cloudagent.StubServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 8: creating a new SugarSync account. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends StubServerTest {

    private SugarSyncRegister register(String email, String emailConfirm, String password, String passwordConfirm) {
        SugarSyncRegister register = Robolectric.setupActivity(SugarSyncRegister.class);
        type(register, R.id.edt_reg_email, email);
        type(register, R.id.edt_reg_email_confirm, emailConfirm);
        type(register, R.id.edt_reg_password, password);
        type(register, R.id.edt_reg_password_confirm, passwordConfirm);
        // The activity is returned without waiting, so callers that need the server's answer must
        // poll with waitFor.
        register.findViewById(R.id.btn_register).performClick();
        return register;
    }

    @Test
    public void eachRuleToastsAndBindsNothing() {
        // Each call breaks one rule while the rules before it pass, so the toast asserted after it
        // pins down that rule; the empty call fails all of them at once.
        register("", "", "", "");
        assertToast(R.string.toast_message_notempty_all);
        register("a@b", "a@b", "secret1", "secret1");
        assertToast(R.string.toast_message_emailPattern);
        register("a@b.com", "a@b.com", "12345", "12345");
        assertToast(R.string.toast_message_6_chars);
        register("a@b.com", "c@b.com", "secret1", "secret1");
        assertToast(R.string.toast_message_email_difference);
        register("a@b.com", "a@b.com", "secret1", "secret2");
        assertToast(R.string.toast_message_password_difference);
        // None of the five bad inputs may reach the server: no service binding and no stored
        // account may remain afterwards.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(0, sugarSyncAccounts().length);
    }

    @Test
    public void newUserIsCreated() throws Exception {
        SugarSyncRegister register = register("new@b.com", "new@b.com", "secret1", "secret1");
        // The server's answer arrives asynchronously, so accounts are read only once the activity
        // finishes; reading earlier would race the request.
        waitFor(register::isFinishing);
        // Indexing [0] also fails the test when no account was created at all.
        assertEquals("new@b.com", sugarSyncAccounts()[0].name);
        assertTrue(storedToken().startsWith(server.url()));
    }

    @Test
    public void takenEmailRemovesOnlyTheNewAccount() throws Exception {
        // The email is already registered on the server, so the create request is refused.
        server.addUser("a@b.com", "other12");
        otherSugarSyncAccount();
        SugarSyncRegister register = register("a@b.com", "a@b.com", "secret1", "secret1");
        waitFor(register::isFinishing);
        // The earlier account must survive, while the one added for the refused sign-up must be
        // gone.
        assertEquals("other@b.com", sugarSyncAccounts()[0].name);
        assertEquals(1, sugarSyncAccounts().length);
        assertToast(R.string.toast_message_register_fail);
    }

    @Test
    public void noNetworkShowsDialogWhoseCancelBroadcastsCancel() {
        // The network is cut before the activity is created because the dialog is expected right
        // at setup, with no click.
        networkDown();
        SugarSyncRegister register = Robolectric.setupActivity(SugarSyncRegister.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.toast_message_network), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work posted by the click, so the broadcast is recorded
        // before it is read; -1 as the default makes a missing STATUS extra fail.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(14, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("STATUS", -1));
        assertTrue(register.isFinishing());
    }
}
