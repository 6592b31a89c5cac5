package app.signin;

import android.app.Activity;

import d.b.b0.c_2;
import d.b.s;

import org.json.JSONObject;

/**
 * Maps each device info object to an EnrollDeviceInfoSingle that carries the entered PIN and the
 * hosting activity.
 */
public class EnrollDeviceInfoFunction implements c_2<JSONObject, s<JSONObject>> {
    public final SignInSplashFragment fragment;
    public final String pin;
    public final Activity activity;

    public EnrollDeviceInfoFunction(SignInSplashFragment fragment, String pin, Activity activity) {
        this.fragment = fragment;
        this.pin = pin;
        this.activity = activity;
    }

    @Override
    public s<JSONObject> a(JSONObject deviceInfo) {
        return new EnrollDeviceInfoSingle(this, deviceInfo);
    }
}
