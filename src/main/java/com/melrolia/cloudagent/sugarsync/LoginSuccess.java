/*
 * Inflates the sign-in success layout and finishes the activity when its complete button is
 * tapped.
 */
package com.melrolia.cloudagent.sugarsync;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Shown when the sign-in succeeded; the complete button closes it.
 */
public class LoginSuccess extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must hold btn_complete, or findViewById returns null and the next call
		// throws.
		setContentView(R.layout.sugarsync_login_success);
		findViewById(R.id.btn_complete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
