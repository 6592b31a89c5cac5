package agent.core.lib.client.api;

import android.util.Log;

import app.network.api.ApiClient;

import io.reactivex.functions.Consumer;

/**
 * Logs that the server took the report of a command success with information. The ApiClient argument is not kept.
 */
public class SuccessWithInformationReportedConsumer implements Consumer<String> {
    public SuccessWithInformationReportedConsumer(ApiClient apiClient) {
    }

    @Override
    public void accept(String response) {
        Log.i("CommandResult", "Reported a command success with information: " + response);
    }
}
