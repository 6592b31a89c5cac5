/*
 * Shows the splash layout and puts SignInSplashFragment in frame_splash on a first creation.
 * onSaveInstanceState marks the bundle, so a recreated activity skips this step and keeps the
 * fragment the FragmentManager restores.
 */
package com.zenvodor.egambit.enterprise.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.signin.SignInSplashFragment;

import com.zenvodor.egambit.enterprise.R;

public class SplashActivity extends AppCompatActivity {

	private static final String IS_REFRESH_PARAM = "is_refresh";

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.setContentView(R.layout.activity_splash);
		if (bundle != null && bundle.getBoolean(IS_REFRESH_PARAM, false)) {
			return;
		}
		SignInSplashFragment fragment = new SignInSplashFragment();
		FragmentManager fragManager = this.getSupportFragmentManager();
		FragmentTransaction trans = fragManager.beginTransaction();
		trans.replace(R.id.frame_splash, fragment);
		// commitAllowingStateLoss lets the commit go through even if the state has already been
		// saved, instead of throwing.
		trans.commitAllowingStateLoss();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean(IS_REFRESH_PARAM, true);
	}
}
