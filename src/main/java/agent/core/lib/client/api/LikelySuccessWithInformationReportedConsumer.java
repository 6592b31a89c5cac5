package agent.core.lib.client.api;

import android.util.Log;

import app.network.api.ApiClient;

import io.reactivex.functions.Consumer;

/**
 * Logs that the server took the report of a command likely success with information. The ApiClient argument is not kept.
 */
public class LikelySuccessWithInformationReportedConsumer implements Consumer<String> {
    public LikelySuccessWithInformationReportedConsumer(ApiClient apiClient) {
    }

    @Override
    public void accept(String response) {
        Log.i("CommandResult", "Reported a command likely success with information: " + response);
    }
}
