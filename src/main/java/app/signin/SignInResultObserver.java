package app.signin;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.device.agent.DeviceAgent;
import app.network.tasks.AppHelper;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.zenvodor.egambit.enterprise.R;
import com.zenvodor.egambit.enterprise.activities.SplashActivity;
import com.zenvodor.egambit.enterprise.workers.FullAnalysisWorker;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

/**
 * Receives the enroll/email2 reply started by RsaKeyObserver. It stores the returned token and
 * replaces the sign-in screen with PermissionCheckFragment, the permission checks that an already registered
 * device starts from. A JSONException is handed to onError, so it is treated like a request
 * failure.
 */
public class SignInResultObserver implements SingleObserver<String> {
    private static final String TAG = "SignInSplashFragment";

    public final RsaKeyObserver owner;

    public SignInResultObserver(RsaKeyObserver owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onSuccess(String response) {
        try {
            JSONObject enrollDeviceJson = new JSONObject(response);

            // Keeps the uid and email chosen at the PIN step and adds the token. A reply without
            // "token" throws JSONException here, so nothing after this line runs.
            DeviceAgent.getInstance().saveSettings(owner.fragment.uid,
                    owner.fragment.email,
                    enrollDeviceJson.getString("token"),
                    null);

            // Queue the full analysis worker unless one is already enqueued
            WorkManager workManager = WorkManager.getInstance(owner.fragment.getContext());
            WorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(FullAnalysisWorker.class);
            workRequestBuilder.setConstraints(FullAnalysisWorker.buildConnectedConstraints());
            workManager.enqueueUniqueWork("full_analysis_wkr", ExistingWorkPolicy.KEEP, (OneTimeWorkRequest) workRequestBuilder.build());

            // This cast requires the owner activity to be a SplashActivity. Any other host throws
            // ClassCastException, which the JSONException catch does not handle.
            SplashActivity activity = (SplashActivity) owner.activity;
            PermissionCheckFragment enrolledFragment = new PermissionCheckFragment();
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.frame_splash, enrolledFragment);
            transaction.commitAllowingStateLoss();
            // The success path unlocks orientation here, and onError unlocks it at its own end, so
            // both outcomes release it.
            AppHelper.unlockOrientation(owner.activity);
        } catch (JSONException e) {
            onError(e);
        }
    }

    @Override
    public void onError(Throwable ex) {
        Context context;

        // Restores the form so the user can correct the PIN and sign in again.
        owner.fragment.progressBar.setVisibility(View.GONE);
        owner.fragment.signInButton.setEnabled(true);
        owner.fragment.pinField.setEnabled(true);

        Log.e(TAG, "handleSignInResult -> onError: " + ex.toString());
        ex.printStackTrace();

        // The catches only log, so a failure while building or showing the message still reaches
        // the orientation unlock. The IOException catch covers the string() reads of the error text.
        try {
            context = owner.fragment.getContext();
            if (context == null) {
                Log.e(TAG, "handleSignInResult -> onError: getContext() is null!");
            } else {

                String errorMsg;
                // A 401 shows the fixed invalid-PIN string. A 409 or any other HttpException status
                // shows its error body. Any other throwable shows its toString().
                if (ex instanceof HttpException && ((HttpException) ex).code() == 409) {
                    errorMsg = ((HttpException) ex).response().errorBody().string();
                } else if (ex instanceof HttpException && ((HttpException) ex).code() == 401) {
                    errorMsg = owner.fragment.getString(R.string.splash_activity_pin_invalid);
                } else if (ex instanceof HttpException) {
                    errorMsg = ((HttpException) ex).response().errorBody().string();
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
