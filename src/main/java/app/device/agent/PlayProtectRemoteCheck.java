/*
 * Posts a JSON payload through the owner's API client and reports whether the call went through.
 * Any response body gives true and any error gives false, so subscribers never receive an error.
 */
package app.device.agent;

import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;

import org.json.JSONObject;

public class PlayProtectRemoteCheck implements SingleSource<Boolean> {

	public final PolicyBuilder owner;
	public final JSONObject payload;

	public PlayProtectRemoteCheck(PolicyBuilder owner, JSONObject payload) {
		this.owner = owner;
		this.payload = payload;
	}

	@Override
	public void subscribe(final SingleObserver<? super Boolean> observer) {

		owner.client.getApiClient().postJson(payload.toString()).subscribe(new SingleObserver<String>() {
			@Override
			public void onSubscribe(Disposable throwable) {
			}

			@Override
			public void onSuccess(String result) {
				observer.onSuccess(true);
			}

			@Override
			public void onError(Throwable throwable) {
				observer.onSuccess(false);
			}
		});
	}
}
