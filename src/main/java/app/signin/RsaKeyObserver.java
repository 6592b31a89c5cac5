/*
 * Ends the chain that builds the enrollment JSON. onSuccess serializes the filled JSON and posts
 * it through DeviceAgent's ApiClient. EnrollDeviceResponseHandler sees a successful reply first,
 * and then SignInResultObserver gets it on the main thread. onError shows the failure in a toast
 * and closes the activity.
 */
package app.signin;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import app.device.agent.DeviceAgent;
import app.network.api.ApiClient;
import app.network.api.EnrollDeviceResponseHandler;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Receives the device info JSON carrying the new public key and posts it to enroll/email2.
 * SignInResultObserver handles the reply.
 */
public class RsaKeyObserver implements SingleObserver<JSONObject> {
    private static final String TAG = "SignInSplashFragment";

    /**
     * Both fields are kept for SignInResultObserver, which reads fragment and activity through its
     * owner.
     */
    public final SignInSplashFragment fragment;
    public final Activity activity;

    public RsaKeyObserver(SignInSplashFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onSuccess(JSONObject enrollDeviceJson) {
        DeviceAgent agent = DeviceAgent.getInstance();
        String enrollDeviceStr = enrollDeviceJson.toString();
        ApiClient apiClient = agent.getApiClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), enrollDeviceStr);
        // The request and doOnSuccess run on the io scheduler. Delivery switches to the main
        // thread because SignInResultObserver changes views and replaces fragments.
        apiClient.api.enrollEmail2(body)
                .doOnSuccess(new EnrollDeviceResponseHandler(apiClient))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SignInResultObserver(this));
    }

    @Override
    public void onError(Throwable ex) {
        Log.e(TAG, "Cannot generate RSA keys: " + ex.getMessage());
        Toast toast = Toast.makeText(activity, "Error bbf0c8c-2: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG);
        toast.show();
        activity.finish();
    }
}
