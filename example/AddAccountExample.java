/*
 * Walks the add-account path the way AccountManager would, inside Robolectric: it binds the app's
 * authenticator service, calls addAccount on the returned binder, takes the Intent from the result
 * Bundle, builds the activity it names and prints that screen's title and the labels of its
 * visible buttons. Binding and its callback only complete when the main looper is idled, so the
 * idle call has to sit between bindService and the first use of the binder.
 */
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.melrolia.cloudagent.sugarsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Android's part of "Settings > Add account > SugarSync" under Robolectric: binds the app's
 * authenticator, asks it to add an account as AccountManager does, starts the screen it answers
 * with and prints what that screen shows. Run: mvn -q test -Dtest=AddAccountExample
 */
@RunWith(RobolectricTestRunner.class)
public class AddAccountExample {

    @Test
    public void addSugarSyncAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // AccountSetupTest shows the set-up screen takes another path when this flag is 0, so it
        // is set to 1 to get the ordinary screen.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // One-element arrays let the anonymous callbacks hand a value back, since captured locals
        // must be effectively final.
        IBinder[] binder = new IBinder[1];
        // setPackage keeps the authenticator intent from resolving to a service outside this app.
        app.bindService(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName()),
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        binder[0] = service;
                    }
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // Until the looper runs, onServiceConnected has not been called and binder[0] is still
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle[] answer = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(binder[0]).addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle result) {
                answer[0] = result;
            }
            public void onRequestContinued() {
            }
            public void onError(int code, String message) {
                System.out.println("error " + code + ": " + message);
            }
        }, "com.melrolia.cloud.sugarsync", null, null, new Bundle());

        // KEY_INTENT carries the activity the authenticator wants started; its component's class
        // name is loaded by reflection and must be an Activity.
        Intent intent = answer[0].getParcelable(AccountManager.KEY_INTENT);
        Class<? extends Activity> screenClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        System.out.println("Screen: " + screen.getTitle());
        // Buttons that exist in the layout but are not VISIBLE are skipped; AccountSetupTest shows
        // the services button is INVISIBLE when no device account exists.
        for (int id : new int[] { R.id.btn_obtain_sharp_services, R.id.btn_login_sugarsync, R.id.btn_not_now }) {
            Button button = screen.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                System.out.println("[ " + button.getText() + " ]");
            }
        }
    }
}
