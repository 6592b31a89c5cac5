package agent.core.lib.client.api;

import android.util.Log;

import app.network.api.ApiClient;

import io.reactivex.functions.Consumer;

/**
 * Logs that the server took the report of a command failure. The ApiClient argument is not kept.
 */
public class FailureReportedConsumer implements Consumer<String> {
    public FailureReportedConsumer(ApiClient apiClient) {
    }

    @Override
    public void accept(String response) {
        Log.i("CommandResult", "Reported a command failure: " + response);
    }
}
