package app.device.agent;

import android.util.Log;

import d.b.u;

public final class UpdateErrorObserver implements c.b.a.b.l.d_2 {

	public final u emitter;

	public UpdateErrorObserver(u emitter) {
		this.emitter = emitter;
	}

	/**
	 * The failure is logged and passed on as the value false, so the emitter gets no error from
	 * this path.
	 */
	@Override
	public final void c(Exception it) {
		u observer = this.emitter;
		Log.e("Agent", "isPlayProtectEnabled, onFailure: " + it.getMessage());
		observer.e(false);
	}
}
