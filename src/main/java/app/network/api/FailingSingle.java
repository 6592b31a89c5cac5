package app.network.api;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

/**
 * Hands every observer a CancelledException. The ApiClient argument is not kept.
 */
public class FailingSingle extends Single<String> {
    public FailingSingle(ApiClient apiClient) {
    }

    @Override // Single
    protected void subscribeActual(SingleObserver<? super String> observer) {
        observer.onError(new ApiClient.CancelledException());
    }
}
