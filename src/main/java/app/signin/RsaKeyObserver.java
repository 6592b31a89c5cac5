package app.signin;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import app.device.agent.DeviceAgent;
import app.network.api.ApiClient;
import app.network.api.EnrollDeviceResponseHandler;

import d.b.u;

import f.d0;
import f.v;

import org.json.JSONObject;

/**
 * Receives the device info JSON carrying the new public key and posts it to enrollDevice.
 * SignInResultObserver handles the reply.
 */
public class RsaKeyObserver implements u<JSONObject> {
    private static final String TAG = "SignInSplashFragment";

    public final SignInSplashFragment fragment;
    public final Activity activity;

    public RsaKeyObserver(SignInSplashFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void c(d.b.z.c_2 disposable) {

    }

    @Override
    public void e(JSONObject enrollDeviceJson) {
        DeviceAgent agent = DeviceAgent.getInstance();
        String enrollDeviceStr = enrollDeviceJson.toString();
        ApiClient apiClient = agent.getApiClient();
        // The whole device info object is sent as the request body with media type
        // application/json.
        d0 body = d0.c(v.a("application/json"), enrollDeviceStr);
        apiClient.service.enrollDevice(body)
                .e(new EnrollDeviceResponseHandler(apiClient))
                .p(d.b.e0.a_2.c_4)
                .j(d.b.y.a.a_2.a())
                .a(new SignInResultObserver(this));
    }

    /**
     * A key failure cannot be retried from the form. The error is shown and the activity finishes.
     */
    @Override
    public void b(Throwable ex) {
        Log.e(TAG, "Cannot generate RSA keys: " + ex.getMessage());
        Toast toast = Toast.makeText(activity, "Error bbf0c8c-2: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG);
        toast.show();
        activity.finish();
    }
}
