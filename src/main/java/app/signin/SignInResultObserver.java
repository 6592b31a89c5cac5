package app.signin;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.device.agent.DeviceAgent;
import app.network.tasks.AppHelper;

import b.b0.t;
import b.k.b.r;

import com.zenvodor.egambit.enterprise.R;
import com.zenvodor.egambit.enterprise.activities.SplashActivity;
import com.zenvodor.egambit.enterprise.workers.FullAnalysisWorker;

import d.b.u;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the enrollDevice reply started by RsaKeyObserver. It stores the returned token and
 * replaces the sign-in screen with EnrolledFragment. A JSONException is handed to b, so it is
 * treated like a request failure.
 */
public class SignInResultObserver implements u<String> {
    private static final String TAG = "SignInSplashFragment";

    public final RsaKeyObserver owner;

    public SignInResultObserver(RsaKeyObserver owner) {
        this.owner = owner;
    }

    @Override
    public void c(d.b.z.c_2 disposable) {

    }

    @Override
    public void e(String response) {
        try {
            JSONObject enrollDeviceJson = new JSONObject(response);

            // Keeps the uid and email chosen at the PIN step and adds the token. A reply without
            // "token" throws JSONException here, so nothing after this line runs.
            DeviceAgent.getInstance().saveSettings(owner.fragment.uid,
                    owner.fragment.email,
                    enrollDeviceJson.getString("token"),
                    null);

            // Queue the full analysis worker unless one is already enqueued
            t workManager = b.b0.x.l.e(owner.fragment.getContext());
            b.b0.u.a_2 workRequestBuilder = new b.b0.n.a_2(FullAnalysisWorker.class);
            workRequestBuilder.b_4.j = FullAnalysisWorker.buildConnectedConstraints();
            workManager.b("full_analysis_wkr", b.b0.g_2.KEEP, (b.b0.n) workRequestBuilder.a());

            // This cast requires the owner activity to be a SplashActivity. Any other host throws
            // ClassCastException, which the JSONException catch does not handle.
            SplashActivity activity = (SplashActivity) owner.activity;
            EnrolledFragment enrolledFragment = new EnrolledFragment();
            r fragmentManager = activity.l();
            b.k.b.a_2 transaction = new b.k.b.a_2(fragmentManager);
            transaction.d(R.id.frame_splash, enrolledFragment);
            transaction.g();
            // The success path unlocks orientation here, and b unlocks it at its own end, so both
            // outcomes release it.
            AppHelper.unlockOrientation(owner.activity);
        } catch (JSONException e) {
            b(e);
        }
    }

    @Override
    public void b(Throwable ex) {
        Context context;

        // Restores the form so the user can correct the PIN and sign in again.
        owner.fragment.progressBar.setVisibility(View.GONE);
        owner.fragment.signInButton.setEnabled(true);
        owner.fragment.pinField.setEnabled(true);

        Log.e(TAG, "handleSignInResult -> onError: " + ex.toString());
        ex.printStackTrace();

        // The catches only log, so a failure while building or showing the message still reaches
        // the orientation unlock. The IOException catch covers the d() reads of the error text.
        try {
            context = owner.fragment.getContext();
            if (context == null) {
                Log.e(TAG, "handleSignInResult -> onError: getContext() is null!");
            } else {

                String errorMsg;
                // A 401 shows the fixed invalid-PIN string. A 409 or any other i.g_2 status shows
                // the text read through c.c.d(). Any other throwable shows its toString().
                if (ex instanceof i.g_2 && ((i.g_2) ex).b == 409) {
                    errorMsg = ((i.g_2) ex).c.c.d();
                } else if (ex instanceof i.g_2 && ((i.g_2) ex).b == 401) {
                    errorMsg = owner.fragment.getString(R.string.splash_activity_pin_invalid);
                } else if (ex instanceof i.g_2) {
                    errorMsg = ((i.g_2) ex).c.c.d();
                } else {
                    errorMsg = ex.toString();
                }
                Toast toast = Toast.makeText(context, errorMsg, Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (OutOfMemoryError err) {
            Log.e(TAG, new StringBuilder().append("handleSignInResult -> onError: ").append(err.toString()).toString());
            err.printStackTrace();
        } catch (IOException err) {
            Log.e(TAG, new StringBuilder().append("handleSignInResult -> EnrollRequestTask -> onPostExecute ->  enrollClientRequest -> onError: ").append(err.toString()).toString());
            err.printStackTrace();
        } catch (NullPointerException err) {
            Log.e(TAG, new StringBuilder().append("handleSignInResult -> EnrollRequestTask -> onPostExecute ->  enrollClientRequest -> onError: ").append(err.toString()).toString());
            err.printStackTrace();
        }

        AppHelper.unlockOrientation(owner.activity);
    }

}
