/*
 * Turns a failed verify-apps query into a false result after logging it, so the observer gets a
 * value instead of an error.
 */
package app.device.agent;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

import io.reactivex.SingleObserver;

public final class VerifyAppsFailureListener implements OnFailureListener {

	public final SingleObserver emitter;

	public VerifyAppsFailureListener(SingleObserver emitter) {
		this.emitter = emitter;
	}

	@Override
	public final void onFailure(Exception e) {
		Log.e("Agent", "isPlayProtectEnabled, onFailure: " + e.getMessage());
		this.emitter.onSuccess(false);
	}
}
