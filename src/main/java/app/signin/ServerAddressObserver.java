/*
 * When the server URL is resolved, onSuccess stores a fresh random uid in the fragment and saves
 * uid, email and URL through DeviceAgent. It then posts uid and email with enrollEmail1 on an io
 * thread and hands the reply to EnrollRequestObserver on the main thread. onError reacts to
 * LicenseCheckException only. Code 2 opens a no-license dialog, any other code shows the
 * network-unreachable toast, and both restore the sign-in controls. The orientation is unlocked
 * after every error.
 */
package app.signin;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.device.agent.DeviceAgent;
import app.network.dns.EmailDnsLookup.LicenseCheckException;
import app.network.api.ApiClient;
import app.network.api.EnrollRequestResponseHandler;
import app.network.tasks.AppHelper;

import com.zenvodor.egambit.enterprise.R;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts enrollment once the server address for the email is known. It creates the uid, saves the
 * settings and asks the server to send a PIN.
 */
public class ServerAddressObserver implements SingleObserver<String> {
    private static final String TAG = "SignInSplashFragment";

    public final SignInSplashFragment fragment;

    public ServerAddressObserver(SignInSplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onSuccess(String serverUrl) {
        // The uid is kept on the fragment because EnrollDeviceInfoSingle and SignInResultObserver
        // read fragment.uid later. Each call here replaces it with a new one.
        fragment.uid = UUID.randomUUID().toString();
        // The token is saved empty at this point. SignInResultObserver later saves the server's
        // token, passing null in place of the URL.
        DeviceAgent.getInstance().saveSettings(fragment.uid, fragment.email, "", serverUrl);

        ApiClient apiClient = DeviceAgent.getInstance().getApiClient();
        String email = fragment.email;
        String uid = fragment.uid;
        Single<String> enrollRequest;
        try {
            JSONObject enrollRequestJson = new JSONObject();
            enrollRequestJson.put("uid", uid);
            enrollRequestJson.put("email", email);
            enrollRequestJson.toString();
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), enrollRequestJson.toString());
            // EnrollRequestResponseHandler runs on the io thread with the successful reply string
            // before EnrollRequestObserver receives that same string.
            enrollRequest = apiClient.api.enrollEmail1(body).doOnSuccess(new EnrollRequestResponseHandler(apiClient));
        } catch (JSONException ex) {
            // Wrapping the JSON failure with Single.error keeps a single subscription path below for
            // both outcomes.
            enrollRequest = Single.error(ex);
        }

        enrollRequest
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new EnrollRequestObserver(this));
    }

    @Override
    public void onError(Throwable ex) {
        // Any other throwable shows nothing and leaves the progress bar and controls unchanged.
        // Only the orientation unlock at the end runs.
        if (ex instanceof LicenseCheckException) {
            switch (((LicenseCheckException) ex).code) {
                case 2:
                    // Show error dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.hostActivity);
                    builder.setTitle(fragment.getString(R.string.splash_activity_no_license_title));
                    builder.setMessage(fragment.getString(R.string.splash_activity_no_licence_msg));
                    // Ok only closes the dialog. The controls are restored after the switch,
                    // whichever message was shown.
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {

                        }
                    });
                    builder.show();
                    break;
                // Code 1 and any code not listed fall through to the same network-unreachable
                // toast.
                case 1:
                default:
                    try {
                        Context context = fragment.getContext();
                        // A detached fragment has no context, so only a log entry is written.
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

        AppHelper.unlockOrientation(fragment.hostActivity);
    }
}
