/*
 * Picks which setup prompt to show from a PolicySettings object. That object comes from the
 * server, or, when a metered policy is already stored, from local settings while a background
 * refresh runs. onCreateView must run first, because it sets the policy manager and admin
 * component that every pass reads. The admin, write-settings and battery steps each record an
 * asked flag in PolicySettings.PREFS. vpnConsentDenied lives only in this instance, so a new
 * fragment asks for VPN consent again. A separate path, onRequestPermissionsResult, handles
 * runtime permission answers and also ends at SplashFetchFragment when none was denied.
 */
package app.signin;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.BaseApplication;
import app.device.agent.PolicySettings;
import app.exception.ManifestException;
import app.network.tasks.AppHelper;

import com.zenvodor.egambit.enterprise.R;
import com.zenvodor.egambit.enterprise.activities.SplashActivity;
import com.zenvodor.egambit.enterprise.receiver.DeviceAdminReceiver;
import com.zenvodor.egambit.enterprise.services.DNSService;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;

/**
 * Runs the setup prompts in a fixed order: device admin, write-settings, battery-optimization
 * exemption, then VPN consent for the DNS firewall. At most one prompt shows per pass. A prompt's
 * outcome comes back through onActivityResult, either directly or via a ResultTask, and restarts
 * the pass with onViewStateRestored(null). Once nothing is left to ask, this fragment is replaced by
 * SplashFetchFragment.
 */
public class PermissionCheckFragment extends Fragment {

    private static final String TAG = "PermissionCheckFragment";

    /**
     * Both are set in onCreateView from the application context. checkAndRequestPermissions uses
     * them without null checks, so no pass may run before the view is created.
     */
    public DevicePolicyManager devicePolicyManager;
    public ComponentName adminComponent;
    /** Set when the user denies the VPN consent, so the passes after it go on without asking again. */
    public boolean vpnConsentDenied;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    }

    /**
     * The fragment lifecycle calls onViewStateRestored after this method, and that call starts the
     * first pass of checks.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context appContext = BaseApplication.appContext;
        View view = inflater.inflate(R.layout.fragment_permission_check, container, false);

        devicePolicyManager = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(appContext, DeviceAdminReceiver.class );
        return view;
    }

    /**
     * Walks the answers in order, acts on the first denied permission only, and then returns. The
     * splash is shown only when no entry was denied, which includes the case of empty arrays.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        Activity activity = getActivity();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            Log.e(TAG, "onRequestPermissionsResult: " + requestCode + " " + permission + ": " + grantResults[i]);
            if(grantResults[i] == PackageManager.PERMISSION_DENIED){
                // The message defaults to the raw permission string. The two phone permissions get
                // a plainer wording instead.
                String permissionCustomName = "Brightfort Shield needs " + permission;
                switch(permission){
                    case Manifest.permission.READ_PHONE_STATE:
                    case Manifest.permission.READ_PHONE_NUMBERS:
                        permissionCustomName = "Brightfort Shield needs your phone number";
                        break;
                }
                // True when the user declined but can still be asked. False after a permanent
                // refusal, in which case the app details screen is the only way left to grant it.
                boolean shouldAsk = shouldShowRequestPermissionRationale(permission);
                if(shouldAsk) {
                    Log.e(TAG, "onRequestPermissionsResult: " + permission + " denied");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Permission needed");
                    builder.setMessage(permissionCustomName);
                    // Ok asks again for just this permission, with the request code raised by one
                    // (for example 5 becomes 6). The answer comes back into this same method.
                    builder.setPositiveButton("Ok", (dialog, id) -> requestPermissions(new String[]{permission}, requestCode + 1));
                    builder.setNegativeButton("Exit", (dialog, id) -> activity.finish());
                    builder.show();
                } else{
                    Toast.makeText(getContext(), permissionCustomName, Toast.LENGTH_LONG).show();
                    // Opens this app's system details page in a new task, kept out of history and
                    // recents.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
                    intent.setData(uri);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                    startActivity(intent);
                }
                return;
            }
        }


        // Casts the host to SplashActivity. The swap into frame_splash allows state loss, so it
        // still commits if the activity has already saved its state.
        SplashActivity splashActivity = (SplashActivity) getActivity();
        SplashFetchFragment fetchingFragment = new SplashFetchFragment();
        FragmentManager fragmentManager = splashActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frame_splash, fetchingFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Runs one pass of the prompt sequence. Besides the framework call after view creation,
     * onActivityResult calls it with null after every result to start the next pass.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Single<PolicySettings> policyRequest;
        // Without a stored metered policy, the pass waits for the server's settings. With one, it
        // answers at once.
        if(!hasMeteredPolicy()) {
            policyRequest = PolicySettings.fetchPolicy().subscribeOn(Schedulers.io());
        } else {
            // Refresh the settings in the background and go on with the local ones
            policyRequest = new Single<PolicySettings>() {
                @Override
                public void subscribeActual(SingleObserver<? super PolicySettings> observer) {
                    PolicySettings.fetchPolicy().subscribeOn(Schedulers.io()).subscribe();
                    observer.onSuccess(AppHelper.createSettings());
                }
            };
        }
        // Results move to the main thread because the checks show dialogs, start activities and
        // commit fragment transactions.
        policyRequest.observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<PolicySettings>() {
                @Override
                public void onSubscribe(Disposable disposable) {

                }

                @Override
                public void onSuccess(PolicySettings settings) {
                    try {
                        // A failure while prompting is routed to onError, which retries with
                        // default settings.
                        checkAndRequestPermissions(settings);
                    } catch (Exception e){
                        onError(e );
                    }

                }

                @Override
                public void onError(Throwable e) {
                    // The error type only selects the log message. Every case then retries the
                    // checks with AppHelper.createSettings().
                    if(e instanceof UnknownHostException){
                        Log.e(TAG, "onError: Cannot get param from server (no internet ?): " + e.toString());

                    }else if(e instanceof ManifestException) {
                        Log.e(TAG, "onError: Cannot get param from server (server unreachable): " + e.toString());
                    } else {
                        Log.e(TAG, "onError: Cannot get param from server: " + e.toString());
                    }
                    // If the retry with local settings also throws, this pass ends with a toast
                    // and no prompt.
                    try {
                        checkAndRequestPermissions(AppHelper.createSettings());
                    }catch (Exception da){
                        Log.w(TAG, "onViewStateRestored: Something went wrong: " + da.getMessage());
                        // The toast is guarded too, since the fragment may no longer have a
                        // context by the time this runs.
                        try{
                            Toast.makeText(getContext(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                        } catch(Exception d){
                            Log.w(TAG, "onViewStateRestored: Cannot show toast: " + d.getMessage());
                        }
                    }
                }
            });
    }

    /**
     * Integer.MIN_VALUE marks an absent key. With no metered_policy stored, getInt returns it and
     * this is false; any other stored value, such as 0 or 2, makes it true.
     */
    private boolean hasMeteredPolicy() {
        return PolicySettings.PREFS.getInt("metered_policy", Integer.MIN_VALUE) != Integer.MIN_VALUE;
    }

    /**
     * Checks the steps top to bottom and stops at the first one that needs the user, returning
     * right after starting it. Only when every step passes does control reach the fragment swap at
     * the end.
     */
    @SuppressWarnings({"AccessStaticViaInstance", "ConstantConditions", "deprecation"})
    private void checkAndRequestPermissions(PolicySettings policySettings) {
        int currentApiVersion = Build.VERSION.SDK_INT;

        Context appContext = BaseApplication.appContext;
        // An active admin skips the admin prompt and goes on to the write-settings step, whatever
        // owner mode the lookups find.
        if(devicePolicyManager.isAdminActive(adminComponent)) {
            String packageName = getContext().getApplicationContext().getPackageName();
            boolean isDeviceOwner = false;
            boolean isProfileOwner;
            // If the first lookup throws SecurityException, both flags end false. If only the
            // second throws, the device-owner result is kept.
            try {
                isDeviceOwner = devicePolicyManager.isDeviceOwnerApp(packageName);
                isProfileOwner = devicePolicyManager.isProfileOwnerApp(packageName);
            } catch (SecurityException e) {
                isProfileOwner = false;
            }
            if (isDeviceOwner) {
                // the device runs DPC in device owner mode
                if(currentApiVersion >= Build.VERSION_CODES.N){
                    devicePolicyManager.isManagedProfile(adminComponent);
                }
            } else if (isProfileOwner) {
                // the device runs DPC in profile owner mode
                if (currentApiVersion >= Build.VERSION_CODES.N) {
                    devicePolicyManager.isManagedProfile(adminComponent);
                }
            }

        } else {
            // Asks only when policy enables the admin prompt and it is either forced or not yet
            // asked. For example, value true, forced false and adminAsked true give false, so the
            // pass moves on to write-settings.
            boolean shouldAsk = policySettings.askAdmin.value &&
                    (policySettings.askAdmin.forced ||
                            !policySettings.adminAsked);

            if(shouldAsk){
                Intent intent = new Intent(devicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, appContext.getString(R.string.activate_device_admin_text));

                // The dialog gets the add-admin intent with request code 10, plus
                // DeviceAdminResultTask, which reports a cancelled result under that same code.
                AppHelper.showFragmentDialog(this,
                        R.string.permission_needed,
                        R.string.activate_device_admin_text,
                        DEVICE_ADMIN_REQUESTCODE,
                        intent,
                        new DeviceAdminResultTask(this),
                        AppHelper.shouldAskAdmin());

                // Save the fact that the admin has been asked
                PolicySettings.PREFS.edit().putBoolean("admin_asked", true).apply();
                return;
            }
        }

        // Only askSystemSettings.forced and systemSettingsAsked decide whether this step may
        // prompt. It actually prompts only while canWrite below is false.
        boolean shouldAsk = policySettings.askSystemSettings.forced || !policySettings.systemSettingsAsked;
        // Second, set up System Settings

        if(!Settings.System.canWrite(appContext) && shouldAsk){
            // Recorded before the dialog opens, so the flag is set even if the user leaves the
            // dialog without answering.
            PolicySettings.PREFS.edit().putBoolean("system_settings_asked", true).apply();

            AppHelper.showFragmentDialog(this,
                    R.string.permission_needed,
                    R.string.activate_system_settings_text,
                    SYSTEM_SETTINGS_REQUESTCODE,
                    new Intent (android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.fromParts("package", BaseApplication.appContext.getPackageName(), null)),
                    new SystemSettingsResultTask(this),
                    AppHelper.shouldAskSystemSettings()
            );
            return;
        }

        // Third, set up extended Battery
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // Prompts while the app is still under battery optimization and
        // ignoreBatteryOptimizationAsked is false. Once the app is exempt, the step is skipped
        // whatever the flag says.
        if(!powerManager.isIgnoringBatteryOptimizations(BaseApplication.appContext.getPackageName()) && !policySettings.ignoreBatteryOptimizationAsked){
            PolicySettings.PREFS.edit().putBoolean("ask_ignore_battery_optimization", true).apply();

            // Uses request code 12 with BatteryOptimizationResultTask. It passes false as the last
            // argument, where the other two steps pass an AppHelper decision.
            AppHelper.showFragmentDialog(this,
                    R.string.permission_needed,
                    R.string.activate_battery_optimization_ignore_text,
                    BATTERY_OPT_REQUESTCODE,
                    new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                    new BatteryOptimizationResultTask(this),
                    false);
            return;
        }

        // Runs only when policy turns on the DNS firewall and the user has not refused VPN consent
        // during this fragment's life.
        if (policySettings.dnsFirewall.value && !vpnConsentDenied) {
            // DNS SERVICE CODE
            Intent intent = VpnService.prepare(getContext());
            // VpnService.prepare returns null when consent is already granted; the DNS service
            // then starts at once and the pass falls through to the splash. Otherwise the system
            // consent screen opens under code 13.
            if (intent != null) {
                startActivityForResult(intent, DNS_SERVICE_REQUESTCODE);
                return;
            } else{
                DNSService.start(getContext());
            }
        }

        // All checks passed, so this hands over to SplashFetchFragment in the splash frame.
        try {
            SplashActivity splashActivity = (SplashActivity) requireActivity();
            SplashFetchFragment fetchingFragment = new SplashFetchFragment();
            FragmentManager fragmentManager = splashActivity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.frame_splash, fetchingFragment);
            transaction.commitAllowingStateLoss();

        } catch (NullPointerException e){
            // A null pointer while swapping fragments is handled by restarting: SplashActivity is
            // scheduled 100 ms ahead with AlarmManager, and then the process exits.
            Log.e(TAG, "assertParameters: Activity is null:"  + e.getMessage());
            Context context = getContext();
            Intent goHome = new Intent(context, SplashActivity.class);
            // FLAG_CANCEL_CURRENT replaces any pending intent with this request code before
            // scheduling; FLAG_IMMUTABLE is required from API 31.
            PendingIntent futureIntent = PendingIntent.getActivity(context, 123456, goHome, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // If the alarm service cannot be reached, the exit is skipped and only the stack trace
            // is printed.
            try {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 100, futureIntent);
                System.exit(0);
            } catch (NullPointerException ex){
                ex.printStackTrace();
            }
        }
    }



    /**
     * Codes 10, 11 and 12 are also written as literals in DeviceAdminResultTask,
     * SystemSettingsResultTask and BatteryOptimizationResultTask. If one is changed here but not
     * in its task, the replayed result lands in the default branch.
     */
    private static final int DEVICE_ADMIN_REQUESTCODE = 10;
    private static final int SYSTEM_SETTINGS_REQUESTCODE = 11;
    private static final int BATTERY_OPT_REQUESTCODE = 12;
    public static final int DNS_SERVICE_REQUESTCODE = 13;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes are only logged, but for a denied VPN consent, which is recorded. Every
        // request code, known or not, falls through to restart the checks.
        switch (requestCode) {
            case DEVICE_ADMIN_REQUESTCODE:
                // Device admin
                if (resultCode == Activity.RESULT_OK) {
                    // Okay, some good
                    Log.e(TAG, "onActivityResult: " +
                            "OKAY, " +
                            "DATA " + data);
                }
                break;
            case SYSTEM_SETTINGS_REQUESTCODE:
                // System settings
                if (resultCode == Activity.RESULT_OK) {
                    // Okay, some good
                    Log.e(TAG, "onActivityResult: " +
                            "OKAY, " +
                            "DATA " + data);
                }
                break;
            case BATTERY_OPT_REQUESTCODE:
                // Battery optimization
                if (resultCode == Activity.RESULT_OK) {
                    // Okay, some good
                    Log.e(TAG, "onActivityResult: " +
                            "OKAY, " +
                            "DATA " + data);
                }
                break;
            case DNS_SERVICE_REQUESTCODE:
                if(resultCode == Activity.RESULT_OK) {
                    String message = "onActivityResult: " +
                    "OKAY, " +
                    "DATA " + data;
                } else {
                    // Any result other than RESULT_OK counts as refusal, including a back press
                    // that yields RESULT_CANCELED. The next pass then skips the VPN step and goes
                    // to the splash.
                    vpnConsentDenied = true;
                }
                break;
            default:
                Log.e(TAG, "onActivityResult: " +
                        "UNKNOWN REQUEST CODE " + requestCode + " " + resultCode + " " + data);
        }

        // The new pass obtains settings again. A step now satisfied or already asked is skipped,
        // so the next outstanding prompt, or the splash, follows.
        onViewStateRestored(null);

    }


}
