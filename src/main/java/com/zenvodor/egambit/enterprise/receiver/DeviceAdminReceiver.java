/*
 * Reacts to device-admin callbacks by updating stored state and queuing WorkManager jobs under
 * three unique names, check_requirements_wkr, retrieve_params_wkr and login_wkr, so that repeated
 * events either collapse into one pending job or run one after another. Enabling and disabling
 * both queue a requirement check and a parameter retrieval, and enabling first reapplies the
 * stored asked password policy when the current one does not match it. onPasswordFailed stores the
 * failure count under failed_login_attempts, may wipe and report, and onPasswordSucceeded reads
 * that count back to send a bruteforce report and reset it.
 */
package com.zenvodor.egambit.enterprise.receiver;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.core.BaseApplication;
import app.network.tasks.AppHelper;
import app.dashboard2.AppComponents;
import app.command.UpdatePasswordPolicyCommand;
import app.command.WipeCommand;
import app.device.agent.PasswordPolicy;
import app.device.agent.PolicySettings;

import com.zenvodor.egambit.enterprise.workers.CheckRequirementsWorker;
import com.zenvodor.egambit.enterprise.workers.LoginWorker;
import com.zenvodor.egambit.enterprise.workers.RetrieveParamsWorker;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);

        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        PolicySettings.PREFS.edit().putBoolean("admin_asked", false).apply();

        // With KEEP, if a job of this name is already pending or running, this request is dropped
        // rather than queued twice.
        WorkManager.getInstance(BaseApplication.appContext).enqueueUniqueWork(
                "check_requirements_wkr",
                ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(CheckRequirementsWorker.class).setConstraints(Constraints.NONE).build()
        );
        // The requirement check runs with no constraints, but the parameter retrieval waits until
        // RetrieveParamsWorker.connectedConstraints() are met.
        OneTimeWorkRequest.Builder retrieveParamsBuilder = new OneTimeWorkRequest.Builder(RetrieveParamsWorker.class);
        retrieveParamsBuilder.setConstraints(RetrieveParamsWorker.connectedConstraints());
        WorkManager.getInstance(BaseApplication.appContext).enqueueUniqueWork(
                "retrieve_params_wkr",
                ExistingWorkPolicy.KEEP,
                retrieveParamsBuilder.build()
        );
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);

        AppHelper.cancelNotification(context, "agent_not_deviceadmin");

        ComponentName admin = new ComponentName(BaseApplication.appContext, DeviceAdminReceiver.class);
        // policyApplied starts true, so a JSONException from PasswordPolicy.load() skips the
        // reapply branch and falls into the else branch.
        boolean policyApplied = true;
        try {
            PasswordPolicy askedPolicy = PasswordPolicy.load();
            // Compares the stored asked policy with a PasswordPolicy built for this admin
            // component.
            policyApplied = new PasswordPolicy(admin, false).matches(askedPolicy);
        } catch (JSONException e) {
            Log.e("PasswordPolicy", "askedPolicyIsApplied: " + e);
        }
        if (!policyApplied) {
            // Reapply current password policy
            UpdatePasswordPolicyCommand command = new UpdatePasswordPolicyCommand(
                    PreferenceManager.getDefaultSharedPreferences(BaseApplication.appContext)
                            .getLong("last_asked_passwordpolicy_command", -1L), null
            );
            try {
                // askedPolicy is out of scope here, so the cached policy is loaded again before
                // being applied.
                PasswordPolicy cachedPolicy = PasswordPolicy.load();
                command.applyPolicy(BaseApplication.appContext, cachedPolicy, false);
            } catch (JSONException e) {
                Log.e("UpdatePwdPolicyCommand", "applyCachedPolicy: Cannot retrieve cached password policy: " + e.getMessage());
            }
        } else {
            StringBuilder builder;
            try {
                builder = new StringBuilder("onEnabled: asked PP is already applied: ");
                builder.append(PasswordPolicy.load());
                builder.append(new PasswordPolicy(admin, false));
            } catch (JSONException e) {
                Log.e("DeviceAdminReceiver", "onEnabled: asked PP is already applied; but cannot read it: " + e);
            }
        }

        // These are the same two jobs onDisabled queues, with KEEP. They are queued only after the
        // policy work above has run.
        WorkManager.getInstance(BaseApplication.appContext).enqueueUniqueWork(
                "check_requirements_wkr",
                ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(CheckRequirementsWorker.class).setConstraints(Constraints.NONE).build()
        );
        OneTimeWorkRequest.Builder retrieveParamsBuilder = new OneTimeWorkRequest.Builder(RetrieveParamsWorker.class);
        retrieveParamsBuilder.setConstraints(RetrieveParamsWorker.connectedConstraints());
        WorkManager.getInstance(BaseApplication.appContext).enqueueUniqueWork(
                "retrieve_params_wkr",
                ExistingWorkPolicy.KEEP,
                retrieveParamsBuilder.build()
        );
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The returned text is shown when the user asks to turn off device admin. An empty string
        // is returned here.
        return "";
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent, UserHandle user) {
        super.onPasswordChanged(context, intent, user);

        AppHelper.cancelNotification(context, "password_expired");
        AppHelper.cancelNotification(context, "password_insufficient");

        // The login job is queued under its own name, login_wkr, with APPEND_OR_REPLACE, as every
        // password report is: a requirement recheck (which replaces check_requirements_wkr) or a
        // failed check or report can then neither cancel nor fail a later report.
        OneTimeWorkRequest.Builder loginBuilder = new OneTimeWorkRequest.Builder(LoginWorker.class);
        PasswordPolicy currentPolicy = PasswordPolicy.forDeviceAdmin(
                new ComponentName(BaseApplication.appContext, DeviceAdminReceiver.class)
        );
        // The report payload holds an Integer, a Long and a String, all types Data.Builder
        // accepts.
        HashMap<String, Object> loginValues = new HashMap<>();
        loginValues.put("command", 3);
        // eventTime is in whole seconds: integer division truncates, so 12,345 ms becomes 12.
        loginValues.put("eventTime", System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1L));
        try {
            // If toJson fails, the report is still queued, only without a passwordPolicy entry.
            loginValues.put("passwordPolicy", currentPolicy.toJson().toString());
        } catch (JSONException e) {
            Log.w("check_requirements_wkr", "passwordChanged: Cannot build JSON object from passwordPolicy: " + e);
        }
        Data loginData = new Data.Builder().putAll(loginValues).build();
        loginBuilder.setInputData(loginData);
        loginBuilder.setConstraints(LoginWorker.buildConnectedConstraints());
        WorkManager.getInstance(BaseApplication.appContext).enqueueUniqueWork(
                "login_wkr",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                loginBuilder.build()
        );
        // APPEND chains the recheck after any pending or running check instead of dropping it as
        // KEEP would. In WorkManager, an appended job is cancelled or failed with its predecessor.
        WorkManager.getInstance(BaseApplication.appContext).enqueueUniqueWork(
                "check_requirements_wkr",
                ExistingWorkPolicy.APPEND,
                new OneTimeWorkRequest.Builder(CheckRequirementsWorker.class).setConstraints(Constraints.NONE).build()
        );
        OneTimeWorkRequest.Builder retrieveParamsBuilder = new OneTimeWorkRequest.Builder(RetrieveParamsWorker.class);
        retrieveParamsBuilder.setConstraints(RetrieveParamsWorker.connectedConstraints());
        WorkManager.getInstance(BaseApplication.appContext).enqueueUniqueWork(
                "retrieve_params_wkr",
                ExistingWorkPolicy.APPEND,
                retrieveParamsBuilder.build()
        );
    }

    @Override
    public void onPasswordExpiring(Context context, Intent intent, UserHandle user) {
        // Only a requirement check is queued, and KEEP lets an already pending check stand in for
        // this one.
        WorkManager.getInstance(BaseApplication.appContext).enqueueUniqueWork(
                "check_requirements_wkr",
                ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(CheckRequirementsWorker.class).setConstraints(Constraints.NONE).build()
        );
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent, UserHandle user) {
        super.onPasswordFailed(context, intent, user);

        DevicePolicyManager dpm = (DevicePolicyManager) BaseApplication.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Without a DevicePolicyManager, nothing is counted, stored, wiped or reported.
        if (dpm != null) {
            // The count comes from DevicePolicyManager and is not incremented locally.
            int failedLoginsCount = dpm.getCurrentFailedPasswordAttempts();
            // A fail_wipe value of 0 turns off the wipe. With 10, every failure from the 10th
            // onward wipes, because the check uses <= and not ==. PasswordPolicy stores it in the
            // default preferences.
            int failBeforeWipe = PolicySettings.PREFS.getInt("fail_wipe", 0);
            if (failBeforeWipe != 0 && failBeforeWipe <= failedLoginsCount) {
                Log.w("DeviceAdminReceiver", "onPasswordFailed: WIPPING !!");

                // start wiping the device.
                String reason = failedLoginsCount + " failed login attempts";
                // Execution continues once the wipe command returns, so the count is still stored
                // and the report below can still be queued.
                new WipeCommand(-1L, reason).execute(context);
            }
            // onPasswordSucceeded reads this value back. Each failure overwrites it with the
            // system's current count.
            AppComponents.preferences.edit().putInt("failed_login_attempts", failedLoginsCount).apply();
            // If threshold crossed, enqueue a login report
            PolicySettings settings = AppHelper.createSettings();
            // A report is sent on the failure that reaches bruteforceOver, then on each later
            // multiple of bruteforceEvery. With bruteforceOver 5 and bruteforceEvery 3, counts 5,
            // 6, 9 and 12 are reported, and 1–4, 7, 8, 10 and 11 are not.
            if (settings.bruteforceOver <= failedLoginsCount &&
                    (
                            settings.bruteforceOver == failedLoginsCount ||
                                    failedLoginsCount % settings.bruteforceEvery == 0
                    )
            ) {
                OneTimeWorkRequest.Builder loginBuilder = new OneTimeWorkRequest.Builder(LoginWorker.class);
                // The second argument of buildLoginData is false here; the success path passes
                // true.
                loginBuilder.setInputData(LoginWorker.buildLoginData(failedLoginsCount, false));
                loginBuilder.setConstraints(LoginWorker.buildConnectedConstraints());
                WorkManager.getInstance(BaseApplication.appContext).enqueueUniqueWork(
                        "login_wkr",
                        ExistingWorkPolicy.APPEND_OR_REPLACE,
                        loginBuilder.build()
                );
            }
        }
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent, UserHandle user) {
        super.onPasswordSucceeded(context, intent, user);

        // This reads the count that onPasswordFailed last stored.
        int wrongLoginsCount = AppComponents.preferences.getInt("failed_login_attempts", 0);

        // When notify_bruteforce_over is unset, the Integer.MAX_VALUE default stops the report
        // unless the stored count reaches that value. Below the threshold, the stored count is
        // left as it is.
        if (PolicySettings.PREFS.getInt("notify_bruteforce_over", Integer.MAX_VALUE) <= wrongLoginsCount) {
            // Post a bruteforce alert task
            OneTimeWorkRequest.Builder loginBuilder = new OneTimeWorkRequest.Builder(LoginWorker.class);
            // The stored failure count is reset, so a later success does not report it again.
            AppComponents.preferences.edit().putInt("failed_login_attempts", 0).apply();
            loginBuilder.setInputData(LoginWorker.buildLoginData(wrongLoginsCount, true));
            loginBuilder.setConstraints(LoginWorker.buildConnectedConstraints());
            WorkManager.getInstance(BaseApplication.appContext).enqueueUniqueWork(
                    "login_wkr",
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    loginBuilder.build()
            );
        }
    }
}
