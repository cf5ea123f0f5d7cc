package com.melrolia.cloudagent.sugarsync;

import android.content.Context;
import android.util.Patterns;
import android.widget.Toast;

/**
 * Checks shared by the SugarSync screens: the network toast and the email pattern.
 */
public class CloudSettings {

	public static void toast(Context context) {
		Toast.makeText(context, R.string.toast_message_check_network, Toast.LENGTH_SHORT).show();
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
