package agent.core.lib.client.api;

import android.util.Log;

import app.network.api.ApiClient;

import io.reactivex.functions.Consumer;

/**
 * Logs that the server took the report of a failed password attempt. The ApiClient argument is not kept.
 */
public class PasswordFailureReportedConsumer implements Consumer<String> {
    public PasswordFailureReportedConsumer(ApiClient apiClient) {
    }

    @Override
    public void accept(String response) {
        Log.i("LoginWorker", "Reported a failed password attempt: " + response);
    }
}
