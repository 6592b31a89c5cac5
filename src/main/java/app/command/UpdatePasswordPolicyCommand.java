/*
 * Handles the action-3 command, which applies a password policy given as JSON. execute parses the
 * data into a PasswordPolicy and passes it to applyPolicy. applyPolicy can cache the requested
 * policy, applies it through the device admin component, reads back the policy in force and
 * reports how the two differ. If the current password no longer meets the requirements, it also
 * queues the unique requirements check. The report is SUCCESS when the effective policy matches
 * the request and LIKELY_SUCCESS otherwise.
 */
package app.command;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import app.core.BaseApplication;
import app.util.StringBuilderFactory;
import app.device.agent.DeviceAgent;
import app.device.agent.PasswordPolicy;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zenvodor.egambit.enterprise.receiver.DeviceAdminReceiver;
import com.zenvodor.egambit.enterprise.workers.CheckRequirementsWorker;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordPolicyCommand extends Command {
    public UpdatePasswordPolicyCommand(long commandId, String data) {
        super(commandId, 3, data);
    }

    @Override // app.command.Command
    public boolean execute(Context context) {
        JSONObject jsonObj;
        ResultCode resultCode = ResultCode.FAILED;
        // Null data and data that is not a JSON object both report FAILED and return false before
        // any policy is built.
        if (this.data != null) {
            try {
                jsonObj = new JSONObject(this.data);
            } catch (JSONException e) {
                reportResult(resultCode, StringBuilderFactory.newBuilder("invalid json ").append(e.getMessage()).toString());
                return false;
            }
        } else {
            reportResult(resultCode, StringBuilderFactory.buildMessage(StringBuilderFactory.newBuilder("Command "), this.action, " needs an argument"));
            return false;
        }
        // Passing true caches the requested policy before it is applied.
        return applyPolicy(context, new PasswordPolicy(jsonObj), true);
    }

    /**
     * The log flag controls only the caching of the request; callers that pass false apply and
     * report without touching preferences.
     */
    public final boolean applyPolicy(Context context, PasswordPolicy policy, boolean log) {
        ResultCode resultCode = ResultCode.FAILED;
        if (log) {
            try {
                // Stores the policy JSON together with this command's id, so the last requested
                // policy and its command can be read later.
                PreferenceManager.getDefaultSharedPreferences(BaseApplication.appContext).edit().putString("last_asked_passwordpolicy", policy.toJson().toString()).putLong("last_asked_passwordpolicy_command", this.commandId).apply();
            } catch (JSONException e) {
                // A policy that cannot be serialised is only logged, and applying still goes
                // ahead.
                Log.e("UpdatePwdPolicyCommand", StringBuilderFactory.newBuilder("execute: Canot save PasswordPolicy to cache: ").append(e.getMessage()).toString());
            }
        }
        ComponentName component = new ComponentName(context.getApplicationContext(), DeviceAdminReceiver.class);
        try {
            policy.apply(component);
        } catch (SecurityException e) {
            reportResult(resultCode, "Cannot apply policy; application is not admin");
            Log.e("UpdatePwdPolicyCommand", "apply policy: " + e.getMessage());
            return false;
        } catch (Exception e) {
            reportResult(resultCode, StringBuilderFactory.newBuilder("Cannot apply policy: ").append(e.getMessage()).toString());
            return false;
        }
        // Reads the policy actually in force after applying, which may differ from the request.
        PasswordPolicy newPolicy = PasswordPolicy.forDeviceAdmin(component);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            // Not caught here, so it reaches the caller after the policy has already been applied.
            throw new SecurityException("Cannot get device policy manager");
        }
        String desc;
        if (!DeviceAgent.getInstance().isPasswordSufficient()) {
            // KEEP leaves an already queued check_requirements_wkr in place.
            WorkManager.getInstance(BaseApplication.appContext).enqueueUniqueWork("check_requirements_wkr", ExistingWorkPolicy.KEEP, new OneTimeWorkRequest.Builder(CheckRequirementsWorker.class).setConstraints(Constraints.NONE).build());
            desc = newPolicy.describeDifferences(policy) + " // Current password does NOT comply";
        } else {
            desc = newPolicy.describeDifferences(policy) + " // Current password does comply";
        }
        // Both codes return true; only the reported code and description tell whether every
        // requested setting took effect.
        reportResult(policy.matches(newPolicy) ? ResultCode.SUCCESS : ResultCode.LIKELY_SUCCESS, desc);
        return true;
    }
}
