/*
 * Hosts the password-reset flow, where the phone step runs as a fragment inside this screen.
 */
package com.pet.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pet.client.ui.fragment.FindPwdPhoneFragment;
import com.x.clinet.R;

/**
 * Resetting a forgotten password by a code sent to the phone.
 */
public class ForgotPasswdActivity extends BaseFragmentActivity {

	/**
	 * Builds the intent that opens this screen.
	 */
	public static Intent createIntent(Context context) {
		return new Intent(context, ForgotPasswdActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_forgot_passwd);
		getActivityHelper().setActionBarTitle(getString(R.string.title_forgot_passwd));
		// The fragment is added only on a fresh start, because after re-creation the fragment
		// manager restores the fragment itself and a second add would duplicate it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.home_viewpager, new FindPwdPhoneFragment()).commit();
		}
	}
}
