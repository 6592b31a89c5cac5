/*
 * Handles the reply to the PIN request that ServerAddressObserver starts. On success it locks the
 * email field, shows the PIN field and label, sets pinSent and opens a dialog whose Ok button
 * focuses the PIN field. On error it re-enables email entry and shows a toast whose text depends
 * on the exception type. Both paths hide the progress bar, re-enable the sign-in button and end by
 * unlocking the host activity's orientation.
 */
package app.signin;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.network.tasks.AppHelper;

import com.zenvodor.egambit.enterprise.R;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import retrofit2.HttpException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class EnrollRequestObserver implements SingleObserver<String> {
    private static final String TAG = "SignInSplashFragment";

    public final ServerAddressObserver owner;

    public EnrollRequestObserver(ServerAddressObserver owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onSuccess(String response) {
        owner.fragment.progressBar.setVisibility(View.GONE);
        owner.fragment.signInButton.setEnabled(true);
        owner.fragment.emailField.setEnabled(false);
        owner.fragment.pinField.setVisibility(View.VISIBLE);
        owner.fragment.pinLabel.setVisibility(View.VISIBLE);
        // pinSent records that the request succeeded and that the screen now expects a PIN.
        owner.fragment.pinSent = true;

        // getString on a fragment that is no longer attached throws IllegalStateException, and so
        // can showing the dialog. The catch only logs, so the orientation unlock below still runs.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.fragment.hostActivity);
            builder.setTitle(owner.fragment.getString(R.string.splash_activity_pin_sent_title));
            builder.setMessage(owner.fragment.getString(R.string.splash_activity_pin_sent_msg));
            builder.setPositiveButton("Ok", new PinFocusClickListener(this));
            builder.show();
        } catch (IllegalStateException ex) {
            Log.w(TAG, new StringBuilder().append("onSuccess: User likely rorated the screen. Wrong state: ").append(ex.getMessage()).toString());
            ex.printStackTrace();
        }

        AppHelper.unlockOrientation(owner.fragment.hostActivity);
    }

    @Override
    public void onError(Throwable ex) {
        owner.fragment.progressBar.setVisibility(View.GONE);
        // Unlike the success path, the email field is re-enabled here, so the user can correct the
        // address and try again.
        owner.fragment.emailField.setEnabled(true);
        owner.fragment.signInButton.setEnabled(true);

        Log.e(TAG, "EnrollRequestTask -> onError: " + ex.toString());
        ex.printStackTrace();

        try {
            Context context = owner.fragment.getContext();
            // getContext returns null once the fragment is detached. In that case only a log entry
            // is written and no toast is shown.
            if (context == null) {
                Log.e(TAG, "handleSignInResult -> EnrollRequestTask -> onPostExecute -> enrollClientRequest -> onError: getContext() is null!");
            } else {
                String errorMsg;
                // An unknown host or a timeout shows the fixed connection-failed string. Any
                // HttpException shows its error body, whatever its status. Anything else shows
                // its toString().
                if (ex instanceof UnknownHostException || ex instanceof SocketTimeoutException) {
                    errorMsg = owner.fragment.getString(R.string.splash_activity_conn_failed);
                } else if (ex instanceof HttpException && ((HttpException) ex).code() == 409) {
                    errorMsg = ((HttpException) ex).response().errorBody().string();
                } else if (ex instanceof HttpException){
                    errorMsg = ((HttpException) ex).response().errorBody().string();
                } else {
                    errorMsg = ex.toString();
                }
                Toast toast = Toast.makeText(context, errorMsg, Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (IOException | NullPointerException | OutOfMemoryError err) {
            Log.e(TAG, new StringBuilder().append("handleSignInResult -> EnrollRequestTask -> onPostExecute ->  enrollClientRequest -> onError: ").append(err.toString()).toString());
            err.printStackTrace();
        } catch (IllegalStateException err) {
            Log.w(TAG, new StringBuilder().append("onSuccess: User likely rorated the screen. Wrong state: ").append(err.getMessage()).toString());
        }

        AppHelper.unlockOrientation(owner.fragment.hostActivity);
    }
}
