/*
 * Wraps a sign-in fragment, a PIN and an activity as an RxJava Function. Each device-info JSON
 * passed to apply becomes an EnrollDeviceInfoSingle, which reads these fields later, when it is
 * subscribed.
 */
package app.signin;

import android.app.Activity;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import org.json.JSONObject;

public class EnrollDeviceInfoFunction implements Function<JSONObject, Single<JSONObject>> {
    public final SignInSplashFragment fragment;
    public final String pin;
    public final Activity activity;

    public EnrollDeviceInfoFunction(SignInSplashFragment fragment, String pin, Activity activity) {
        this.fragment = fragment;
        this.pin = pin;
        this.activity = activity;
    }

    @Override
    public Single<JSONObject> apply(JSONObject deviceInfo) {
        // Nothing runs here. The Single does its work in subscribeActual, once for each
        // subscription.
        return new EnrollDeviceInfoSingle(this, deviceInfo);
    }
}
