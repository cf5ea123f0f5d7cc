package com.melrolia.cloudagent.sugarsync;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Shown when the sign-up with the device's own account succeeded; the complete button closes it.
 */
public class InFocusLoginSuccess extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infocus_login_success);
		findViewById(R.id.btn_infocus_complete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
