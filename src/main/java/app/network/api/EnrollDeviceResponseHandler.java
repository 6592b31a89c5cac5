package app.network.api;

import android.util.Log;

import io.reactivex.functions.Consumer;

/**
 * Logs the arrival of the enroll/email2 reply (RsaKeyObserver). SignInResultObserver reads its
 * token. The ApiClient argument is not kept.
 */
public class EnrollDeviceResponseHandler implements Consumer<String> {
    public EnrollDeviceResponseHandler(ApiClient apiClient) {
    }

    @Override
    public void accept(String response) {
        // Only the length: enrolment replies carry the token.
        Log.d("ApiResponse", "EnrollDeviceResponseHandler: reply of " + response.length() + " chars");
    }
}
