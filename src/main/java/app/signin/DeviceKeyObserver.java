package app.signin;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.device.agent.DeviceAgent;
import app.license.LicenseCheck.LicenseCheckException;
import app.network.api.ApiClient;
import app.network.api.EnrollRequestResponseHandler;
import app.network.tasks.AppHelper;

import com.zenvodor.egambit.enterprise.R;

import d.b.s;
import d.b.u;

import f.d0;
import f.v;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts enrollment once a public key is available. It creates the uid, saves the settings and
 * asks the server to send a PIN.
 */
public class DeviceKeyObserver implements u<String> {
    private static final String TAG = "SignInSplashFragment";

    public final SignInSplashFragment fragment;

    public DeviceKeyObserver(SignInSplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void c(d.b.z.c_2 disposable) {

    }

    @Override
    public void e(String publicKey) {
        // Each call produces a new random uid. The later enroll steps read it back from the
        // fragment, so they must run after this line.
        fragment.uid = UUID.randomUUID().toString();
        // There is no real token yet. SignInResultObserver saves it later together with the same
        // uid and email.
        DeviceAgent.getInstance().saveSettings(fragment.uid, fragment.email, "", publicKey);

        ApiClient apiClient = DeviceAgent.getInstance().getApiClient();
        String email = fragment.email;
        String uid = fragment.uid;
        s<String> enrollRequest;
        try {
            JSONObject enrollRequestJson = new JSONObject();
            enrollRequestJson.put("uid", uid);
            enrollRequestJson.put("email", email);
            enrollRequestJson.toString();
            d0 body = d0.c(v.a("application/json"), enrollRequestJson.toString());
            enrollRequest = apiClient.service.sendEnrollRequest(body).e(new EnrollRequestResponseHandler(apiClient));
        } catch (JSONException ex) {
            // Wrapping the JSON failure with s.f keeps a single subscription path below for both
            // outcomes.
            enrollRequest = s.f(ex);
        }

        enrollRequest
                .p(d.b.e0.a_2.c_4)
                .j(d.b.y.a.a_2.a())
                .a(new EnrollRequestObserver(this));
    }

    @Override
    public void b(Throwable ex) {
        // Only a LicenseCheckException resets the progress bar and the form here. Code 2 opens the
        // no-license dialog. Code 1 and every other code show the network-unreachable message.
        if (ex instanceof LicenseCheckException) {
            switch (((LicenseCheckException) ex).code) {
                case 2:
                    // Show error dialog
                    b.b.c.f_2.a_2 builder = new b.b.c.f_2.a_2(fragment.hostActivity);
                    builder.a.e = fragment.getString(R.string.splash_activity_no_license_title);
                    builder.a.g = fragment.getString(R.string.splash_activity_no_licence_msg);
                    builder.a.h = "Ok";
                    builder.a.i = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    };
                    builder.e();
                    break;
                case 1:
                default:
                    try {
                        Context context = fragment.getContext();
                        if (context == null) {
                            Log.e(TAG, "handleSignInResult -> EnrollRequestTask -> onPostExecute -> doInBackground: getContext() is null!");
                        } else {
                            Toast toast = Toast.makeText(context, fragment.getString(R.string.package_activity_network_unreachable), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } catch (OutOfMemoryError err) {
                        Log.e(TAG, new StringBuilder().append("handleSignInResult -> EnrollRequestTask -> onPostExecute ->  onError: ").append(err.toString()).toString());
                        err.printStackTrace();
                    }
                    break;
            }

            fragment.progressBar.setVisibility(View.GONE);
            fragment.signInButton.setEnabled(true);
            fragment.emailField.setEnabled(true);
        }

        // Orientation is unlocked for every error type, not only license errors.
        AppHelper.unlockOrientation(fragment.hostActivity);
    }
}
