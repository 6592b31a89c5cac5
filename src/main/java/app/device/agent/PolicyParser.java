package app.device.agent;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

/**
 * Produces a new PolicySettings object from a raw JSON strnig.
 */
public class PolicyParser implements Function<String, PolicySettings> {

    public PolicyParser(PolicySettings.PolicyCallback callback) {}

    @Override
    public PolicySettings apply(@NonNull String json) throws JSONException {
        // Malformed JSON throws a JSONException, which the Single reports as an error. Missing
        // keys only fall back to defaults.
        return new PolicySettings(new JSONObject(json), null);
    }
}
