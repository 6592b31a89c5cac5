package app.network.api;

import android.util.Log;

import io.reactivex.functions.Consumer;

/**
 * Logs the arrival of the enroll/mdm reply (RsaKeyEnrollObservable). TokenResponseObserver reads
 * its token. The ApiClient argument is not kept.
 */
public class ApiResponseHandler implements Consumer<String> {
    public ApiResponseHandler(ApiClient apiClient) {
    }

    @Override
    public void accept(String response) {
        // Only the length: enrolment replies carry the token.
        Log.d("ApiResponse", "ApiResponseHandler: reply of " + response.length() + " chars");
    }
}
