package agent.core.lib.client.api;

import android.util.Log;

import app.network.api.ApiClient;

import io.reactivex.functions.Consumer;

/**
 * Logs that the server took the report of a password change. The ApiClient argument is not kept.
 */
public class PasswordChangedReportedConsumer implements Consumer<String> {
    public PasswordChangedReportedConsumer(ApiClient apiClient) {
    }

    @Override
    public void accept(String response) {
        Log.i("LoginWorker", "Reported a password change: " + response);
    }
}
