package app.network.api;

import android.util.Log;

import io.reactivex.functions.Consumer;

/**
 * Logs the policy reply (PolicySettings) after it has gone downstream to PolicyParser. The
 * ApiClient argument is not kept.
 */
public class ApiResponseConsumer implements Consumer<String> {
    public ApiResponseConsumer(ApiClient apiClient) {
    }

    @Override
    public void accept(String response) {
        Log.d("ApiResponse", "ApiResponseConsumer: " + response);
    }
}
