package app.signin;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.network.tasks.AppHelper;

import com.zenvodor.egambit.enterprise.R;

import d.b.u;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Handles the reply to the request that asks the server to send a PIN for the entered email.
 */
public class EnrollRequestObserver implements u<String> {
    private static final String TAG = "SignInSplashFragment";

    public final DeviceKeyObserver owner;

    public EnrollRequestObserver(DeviceKeyObserver owner) {
        this.owner = owner;
    }

    @Override
    public void c(d.b.z.c_2 disposable) {

    }

    @Override
    public void e(String response) {
        // Switches the form to the PIN step. The email is locked and the PIN field and label are
        // shown.
        owner.fragment.progressBar.setVisibility(View.GONE);
        owner.fragment.signInButton.setEnabled(true);
        owner.fragment.emailField.setEnabled(false);
        owner.fragment.pinField.setVisibility(View.VISIBLE);
        owner.fragment.pinLabel.setVisibility(View.VISIBLE);
        owner.fragment.pinSent = true;

        // The dialog can throw IllegalStateException if the host changed state, such as after a
        // rotation. It is only logged, so the orientation unlock below still runs.
        try {
            b.b.c.f_2.a_2 builder = new b.b.c.f_2.a_2(owner.fragment.hostActivity);
            builder.a.e = owner.fragment.getString(R.string.splash_activity_pin_sent_title);
            builder.a.g = owner.fragment.getString(R.string.splash_activity_pin_sent_msg);
            builder.a.h = "Ok";
            builder.a.i = new PinFocusClickListener(this);
            builder.e();
        } catch (IllegalStateException ex) {
            Log.w(TAG, new StringBuilder().append("onSuccess: User likely rorated the screen. Wrong state: ").append(ex.getMessage()).toString());
            ex.printStackTrace();
        }

        AppHelper.unlockOrientation(owner.fragment.hostActivity);
    }

    @Override
    public void b(Throwable ex) {
        // On failure the email field is unlocked, unlike on success, so a different address can be
        // tried.
        owner.fragment.progressBar.setVisibility(View.GONE);
        owner.fragment.emailField.setEnabled(true);
        owner.fragment.signInButton.setEnabled(true);

        Log.e(TAG, "EnrollRequestTask -> onError: " + ex.toString());
        ex.printStackTrace();

        try {
            Context context = owner.fragment.getContext();
            if (context == null) {
                Log.e(TAG, "handleSignInResult -> EnrollRequestTask -> onPostExecute -> enrollClientRequest -> onError: getContext() is null!");
            } else {
                String errorMsg;
                // An unknown host or a timeout shows the fixed connection-failed string. Any i.g_2
                // shows the text read through c.c.d(), whatever its status. Anything else shows
                // its toString().
                if (ex instanceof UnknownHostException || ex instanceof SocketTimeoutException) {
                    errorMsg = owner.fragment.getString(R.string.splash_activity_conn_failed);
                } else if (ex instanceof i.g_2 && ((i.g_2) ex).b == 409) {
                    errorMsg = ((i.g_2) ex).c.c.d();
                } else if (ex instanceof i.g_2){
                    errorMsg = ((i.g_2) ex).c.c.d();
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
