package app.network.api;

import android.util.Log;

import io.reactivex.functions.Function;

/**
 * Logs a response body and passes it on unchanged; the caller parses it. The ApiClient argument is
 * not kept.
 */
public class ResponseMapper implements Function<String, String> {
    public ResponseMapper(ApiClient apiClient) {
    }

    @Override
    public String apply(String response) {
        Log.d("ApiResponse", "map: " + response);
        return response;
    }
}
