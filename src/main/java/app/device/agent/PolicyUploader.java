/*
 * A SingleSource that, on each subscription, merges the mapper's extras into the device JSON and
 * posts it through the agent's API client. It emits true when the post succeeds and false when it
 * fails, so the post never sends an error downstream.
 */
package app.device.agent;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

public class PolicyUploader implements SingleSource<Boolean> {

    public final PolicyUploadMapper mapper;

    public final JSONObject json;

    public PolicyUploader(PolicyUploadMapper mapper, JSONObject json) {
        this.mapper = mapper;
        this.json = json;
    }

    @Override
    public void subscribe(@NonNull SingleObserver<? super Boolean> observer) {
        // Push extras
        for (Map.Entry entry : (Set<Map.Entry>) mapper.extras.entrySet()) {
            try {
                // Extras replace any JSON keys with the same name. The JSON object is changed in
                // place, so a second subscription merges into the already changed object. A value
                // JSONObject rejects, such as a non-finite number, is logged and skipped.
                json.put((String) entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Upload
        mapper.hub.getApiClient().postJson(json.toString()).subscribe(new SingleObserver<String>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                // Passing the upstream Disposable on lets the subscriber cancel the HTTP call.
                observer.onSubscribe(d);
            }

            @Override
            public void onSuccess(@NonNull String json) {
                observer.onSuccess(Boolean.TRUE);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // A network or server failure becomes false here, and the throwable is not passed
                // on.
                observer.onSuccess(Boolean.FALSE);
            }
        });
    }
}
