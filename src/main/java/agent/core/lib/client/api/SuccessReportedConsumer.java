package agent.core.lib.client.api;

import android.util.Log;

import app.network.api.ApiClient;

import io.reactivex.functions.Consumer;

/**
 * Logs that the server took the report of a command success. The ApiClient argument is not kept.
 */
public class SuccessReportedConsumer implements Consumer<String> {
    public SuccessReportedConsumer(ApiClient apiClient) {
    }

    @Override
    public void accept(String response) {
        Log.i("CommandResult", "Reported a command success: " + response);
    }
}
