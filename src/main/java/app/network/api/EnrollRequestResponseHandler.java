package app.network.api;

import android.util.Log;

import io.reactivex.functions.Consumer;

/**
 * Logs the arrival of the enroll/email1 reply (ServerAddressObserver). EnrollRequestObserver moves on
 * to the PIN step. The ApiClient argument is not kept.
 */
public class EnrollRequestResponseHandler implements Consumer<String> {
    public EnrollRequestResponseHandler(ApiClient apiClient) {
    }

    @Override
    public void accept(String response) {
        // Only the length: enrolment replies carry the token.
        Log.d("ApiResponse", "EnrollRequestResponseHandler: reply of " + response.length() + " chars");
    }
}
