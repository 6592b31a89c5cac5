/*
 * Runs the sign-in screen in two phases, both through attemptSignIn. While pinSent is false it
 * validates the typed email and resolves it with EmailDnsLookup, handing the result to
 * ServerAddressObserver. Once pinSent is true it collects a device report, completes it with the
 * PIN through EnrollDeviceInfoFunction and hands it to RsaKeyObserver. The view and state fields
 * are public and the fragment itself is passed to those observers. onViewCreated either sends a
 * registered device on or wires the inputs, restoring what onSaveInstanceState stored across
 * recreation.
 */
package app.signin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.network.dns.EmailDnsLookup;
import app.device.agent.DeviceAgent;
import app.device.agent.DeviceInfoCollector;
import app.dashboard2.AppComponents;
import app.network.tasks.AppHelper;

import com.zenvodor.egambit.enterprise.activities.SplashActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.Objects;

/**
 * Two-step sign-in: the email is sent first, then the PIN is sent with the device report. A
 * device that is already registered skips straight to PermissionCheckFragment (the permission checks).
 */
public class SignInSplashFragment extends Fragment {


    /**
     * Passed as the flags argument of hideSoftInputFromWindow, meaning no flags.
     */
    public static final int NO_VALUE = 0;
    public EditText emailField;
    public EditText pinField;
    public Button signInButton;
    public TextView pinLabel;
    public ProgressBar progressBar;
    /**
     * Activity captured in onViewCreated; the views are looked up through it, and attemptSignIn
     * locks and unlocks its orientation around requests.
     */
    public FragmentActivity hostActivity;

    /**
     * Email as submitted in the first phase, also restored from saved state.
     */
    public String email;
    /**
     * Selects the phase in attemptSignIn: false sends the email, true sends the PIN;
     * onSaveInstanceState keeps it across recreation.
     */
    public Boolean pinSent = false;

    /**
     * Kept across recreation under the "uid" key.
     */
    public String uid;

    /**
     * Static and given the fragment explicitly, so the button and both editor listeners share one
     * path; it reads and writes the fragment's public fields. With no active network it stops with
     * a toast before changing any view.
     */
    public static void attemptSignIn(final SignInSplashFragment fragment) {
        Context appContext = fragment.getContext().getApplicationContext();

        ConnectivityManager cm =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            Toast.makeText(appContext, com.zenvodor.egambit.enterprise.R.string.package_activity_network_unreachable, Toast.LENGTH_LONG).show();
            return;
        }

        // The progress bar and a disabled button mark a request in progress for both phases; the
        // local rejection paths below undo them.
        fragment.progressBar.setVisibility(View.VISIBLE);

        fragment.signInButton.setEnabled(false);

        if (!fragment.pinSent) {
            // Orientation stays locked while the email lookup runs; the invalid-email branch
            // unlocks it at once.
            AppHelper.lockOrientation(fragment.hostActivity);
            fragment.emailField.setEnabled(false);
            fragment.email = fragment.emailField.getText().toString();

            // The email is validated locally with Patterns.EMAIL_ADDRESS, and an invalid address
            // re-enables the field and button and unlocks the orientation without any request.
            if (Patterns.EMAIL_ADDRESS.matcher(fragment.email).matches()) {
                // The lookup runs on the io scheduler and its result reaches ServerAddressObserver
                // on the main thread, where it can touch the views.
                new EmailDnsLookup(fragment.email).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ServerAddressObserver(fragment));
            } else {
                Toast.makeText(fragment.getContext(), fragment.getResources().getString(com.zenvodor.egambit.enterprise.R.string.splash_activity_email_invalid), Toast.LENGTH_LONG).show();
                fragment.progressBar.setVisibility(View.GONE);
                fragment.signInButton.setEnabled(true);
                fragment.emailField.setEnabled(true);
                AppHelper.unlockOrientation(fragment.hostActivity);
            }
        } else {
            String pinCode = fragment.pinField.getText().toString();

            if (!pinCode.equals("")) {
                // Only dashes are stripped, so "123-456" is sent as "123456"; an empty field never
                // gets here.
                pinCode = pinCode.replace("-", "");
                fragment.pinField.setEnabled(false);

                final FragmentActivity activity = fragment.getActivity();
                // getActivity is null when the fragment is detached, so no request is made.
                if (activity == null) {
                    Toast.makeText(fragment.getContext(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                    return;
                }
                final String finalPinCode = pinCode;

                AppHelper.lockOrientation(activity);

                DeviceAgent agent = DeviceAgent.getInstance();
                // Fails at once if no agent instance exists, before any background work starts.
                Objects.requireNonNull(agent);
                // Order matters: the device report is collected first, then completed with the PIN
                // and a new key, and only then is the result delivered to RsaKeyObserver.
                new DeviceInfoCollector(agent)
                        .subscribeOn(Schedulers.computation())
                        .flatMap(new EnrollDeviceInfoFunction(fragment, finalPinCode, activity))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new RsaKeyObserver(fragment, activity));
            } else {
                // Empty PIN: the button is given back and no request is made; the PIN field was
                // never disabled and the orientation never locked in this branch.
                fragment.progressBar.setVisibility(View.GONE);
                fragment.signInButton.setEnabled(true);
                Toast.makeText(fragment.getContext(), fragment.getResources().getString(com.zenvodor.egambit.enterprise.R.string.splash_activity_pin_invalid), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(com.zenvodor.egambit.enterprise.R.layout.fragment_sign_in_splash, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without an activity nothing is wired, so the screen stays inert.
        hostActivity = getActivity();
        if (hostActivity == null) {
            Log.e("SignInSplashFragment", "onViewCreated: getActivity() returns null!");
            return;
        }

        // Registration state decides between skipping sign-in and showing the form.
        Boolean registered = DeviceAgent.getInstance().isRegistered();
        if (!registered) {
            Map<String, ?> preferenceMap = AppComponents.preferences.getAll();
            for (Map.Entry<String, ?> entry : preferenceMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue().toString();
            }
        }

        if (registered) {
            // This device is already registered. Go to permissions
            SplashActivity hostActivity;
            hostActivity = (SplashActivity)this.hostActivity;
            Objects.requireNonNull(hostActivity);
            Fragment fragment = new PermissionCheckFragment();
            FragmentManager fm = hostActivity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(com.zenvodor.egambit.enterprise.R.id.frame_splash, fragment);
            // commitAllowingStateLoss lets the switch happen even if the activity state was
            // already saved, at the cost of losing the transaction if that state is restored.
            ft.commitAllowingStateLoss();
        } else {
            // This device isn't registered so show the user sign in UI
            final Context context = this.getContext();
            if (context == null) {
                Log.e("SignInSplashFragment", "onViewCreated: getContext() is null!");
                return;
            }

            // Setup email field
            emailField = hostActivity.findViewById(com.zenvodor.egambit.enterprise.R.id.emailAddr);
            emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // IME actions can arrive with a null event, so event is checked before its key
                    // code; either Enter or Done submits.
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {

                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), NO_VALUE);
                        signInButton.requestFocus();
                        // Submits exactly as a button press would, after hiding the keyboard.
                        attemptSignIn(SignInSplashFragment.this);

                    }
                    // Returning false leaves the editor's own handling of the action in place.
                    return false;
                }
            });

            // Setup pin field
            pinField = hostActivity.findViewById(com.zenvodor.egambit.enterprise.R.id.pinCode);
            pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), NO_VALUE);
                        signInButton.requestFocus();
                        attemptSignIn(SignInSplashFragment.this);
                    }
                    return false;
                }
            });

            // Setup pin label
            pinLabel = hostActivity.findViewById(com.zenvodor.egambit.enterprise.R.id.pinLabel);

            // Setup progress bar
            progressBar = hostActivity.findViewById(com.zenvodor.egambit.enterprise.R.id.progressBar);

            // Setup sign in button
            signInButton = hostActivity.findViewById(com.zenvodor.egambit.enterprise.R.id.signInButton);
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attemptSignIn(SignInSplashFragment.this);
                }
            });

            // If this is being recreated from a configuration change, then restore the ui state
            if (savedInstanceState != null) {
                // Keys absent from the bundle read back as null, or false for pinSent, matching
                // what onSaveInstanceState skips.
                uid = savedInstanceState.getString("uid");
                email = savedInstanceState.getString("email");
                String pinCode = savedInstanceState.getString("pin");
                pinSent = savedInstanceState.getBoolean("pinSent", false);
                if (email != null) {
                    emailField.setText(email);
                }
                if (pinCode != null) {
                    pinField.setText(pinCode);
                }
                // Rebuilds the PIN phase: the email is locked and the PIN field and label are
                // shown, so the next attemptSignIn takes the PIN branch.
                if (pinSent) {
                    emailField.setEnabled(false);
                    pinField.setVisibility(View.VISIBLE);
                    pinLabel.setVisibility(View.VISIBLE);
                    pinSent = true;
                }
            }
        }
    }

    /**
     * Empty email and PIN texts are not saved, pinSent is written only when true, and uid only
     * when non-null. Each absent key therefore reads back as null or false in onViewCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.e("SignInSplashFragment", "onSaveInstanceState: ");
        if (emailField != null) {
            String emailText = emailField.getText().toString();
            if (!emailText.equals("")) {
                outState.putString("email", emailText);
            }
        }
        if (pinSent) {
            outState.putBoolean("pinSent", true);
        }
        if (pinField != null) {
            String pinCode = pinField.getText().toString();
            if (!pinCode.equals("")) {
                outState.putString("pin", pinCode);
            }
        }
        if (uid != null) {
            outState.putString("uid", uid);
        }
    }
}
