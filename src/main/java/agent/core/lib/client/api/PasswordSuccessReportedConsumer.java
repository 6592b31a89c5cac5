package agent.core.lib.client.api;

import android.util.Log;

import app.network.api.ApiClient;

import io.reactivex.functions.Consumer;

/**
 * Logs that the server took the report of a successful password attempt. The ApiClient argument is not kept.
 */
public class PasswordSuccessReportedConsumer implements Consumer<String> {
    public PasswordSuccessReportedConsumer(ApiClient apiClient) {
    }

    @Override
    public void accept(String response) {
        Log.i("LoginWorker", "Reported a successful password attempt: " + response);
    }
}
