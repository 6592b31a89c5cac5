/*
 * Fills a device-info JSON for enrollment when subscribed. It calls
 * RsaKeyHelper.generateAndStoreKeys, then adds uid and email from the fragment, the PIN from its
 * factory and the returned key string. It then emits that same object to the observer. The JSON
 * passed in is changed in place, not copied.
 */
package app.signin;

import android.util.Log;
import android.widget.Toast;

import app.device.agent.RsaKeyHelper;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

import org.json.JSONException;
import org.json.JSONObject;

public class EnrollDeviceInfoSingle extends Single<JSONObject> {
    private static final String TAG = "SignInSplashFragment";

    public final EnrollDeviceInfoFunction factory;
    public final JSONObject deviceInfo;

    public EnrollDeviceInfoSingle(EnrollDeviceInfoFunction factory, JSONObject deviceInfo) {
        this.factory = factory;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void subscribeActual(SingleObserver<? super JSONObject> observer) {
        // This runs on every subscription, so subscribing twice calls generateAndStoreKeys twice.
        String publicKeyStr = RsaKeyHelper.generateAndStoreKeys();

        try {
            // Reads uid and email from the fragment, so ServerAddressObserver must have set them
            // before the PIN is submitted.
            deviceInfo.put("uid", factory.fragment.uid);
            deviceInfo.put("email", factory.fragment.email);
            // The PIN comes from the factory's constructor argument, not from a fragment field.
            deviceInfo.put("pin", factory.pin);
            deviceInfo.put("publickey", publicKeyStr);
        } catch (JSONException ex) {
            Log.e(TAG, "Cannot add public key to enroll device info json.");
            ex.printStackTrace();
            Toast toastError = Toast.makeText(factory.activity, "Error bbf0c8c-1", Toast.LENGTH_LONG);
            toastError.show();
            factory.activity.finish();

        }

        observer.onSuccess(deviceInfo);
    }
}
