package app.device.agent;

import d.b.u;
import d.b.w;
import d.b.z.c_2;

import org.json.JSONObject;

public class PlayProtectRemoteCheck implements w<Boolean> {

	public final PolicyBuilder owner;
	public final JSONObject payload;

	public PlayProtectRemoteCheck(PolicyBuilder owner, JSONObject payload) {
		this.owner = owner;
		this.payload = payload;
	}

	/**
	 * Sends the payload once and turns the outcome into a value: true on any reply, false on
	 * error, so the observer never sees an error.
	 */
	@Override
	public void a(final u<? super Boolean> observer) {

		owner.client.getApi().send(payload.toString()).a(new u<String>() {
			@Override
			public void c(c_2 throwable) {
			}

			@Override
			public void e(String result) {
				observer.e(true);
			}

			@Override
			public void b(Throwable throwable) {
				observer.e(false);
			}
		});
	}
}
