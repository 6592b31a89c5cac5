/*
 * A Function that wraps each device JSON, together with the extras and the agent, in a
 * PolicyUploader, a SingleSource that does the upload only when subscribed.
 */
package app.device.agent;

import java.util.Map;

import org.json.JSONObject;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

public final class PolicyUploadMapper implements Function<JSONObject, PolicyUploader> {

    /**
     * Raw map; PolicyUploader casts each key to String, so keys of any other type fail at
     * subscription.
     */
    public final Map extras;

    public final DeviceAgent hub;

    public PolicyUploadMapper(Map extras, DeviceAgent hub) {
        this.extras = extras;
        this.hub = hub;
    }

    @Override
    public PolicyUploader apply(@NonNull JSONObject json) {
        return new PolicyUploader(this, json);
    }
}
