/*
 * Handles the action-2 command, which sets a new device password from an encrypted argument and
 * then locks the screen. resetPassword decrypts the argument with RsaKeyHelper and applies it
 * through DevicePolicyManager. On Android O and later, if the direct call throws, it falls back to
 * a freshly generated reset token. execute reports SUCCESS, FAILED with a hint about admin rights,
 * or FAILED with a SecurityException's message, and then calls lockNow.
 */
package app.command;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import app.device.agent.DeviceAgent;
import app.device.agent.RsaKeyHelper;

import com.zenvodor.egambit.enterprise.receiver.DeviceAdminReceiver;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class ResetPasswordCommand extends Command {
    public ResetPasswordCommand(long commandId, String data) {
        super(commandId, 2, data);
    }

    public static boolean resetPassword(DevicePolicyManager dpm, ComponentName component, String data) {
        String password;
        try {
            // A missing private key or a null decrypt result makes this return false without
            // touching the password.
            password = RsaKeyHelper.decrypt(data);
        } catch (RsaKeyHelper.MissingPrivateKeyException e) {
            e.printStackTrace();
            return false;
        }
        if (password == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // RESET_PASSWORD_REQUIRE_ENTRY stops other admins from changing the password again
            // until the user has entered it.
            return dpm.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
        }
        try {
            return dpm.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
        } catch (Exception e) {
            // Fills 64 random bytes; if no strong SecureRandom algorithm is available, the default
            // SecureRandom fills them instead.
            byte[] resetPasswordToken = new byte[64];
            try {
                SecureRandom.getInstanceStrong().nextBytes(resetPasswordToken);
            } catch (NoSuchAlgorithmException ignored) {
                new SecureRandom().nextBytes(resetPasswordToken);
            }
            if (dpm.setResetPasswordToken(component, resetPasswordToken)) {
                // A stored token must also be active before resetPasswordWithToken accepts it.
                // Either failure throws SecurityException, which execute reports as FAILED.
                if (!dpm.isResetPasswordTokenActive(component)) {
                    throw new SecurityException("Token is not active in Command:doResetPassword");
                }
                return dpm.resetPasswordWithToken(component, password, resetPasswordToken, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
            }
            throw new SecurityException("Cannot setResetPasswordToken in Command:doResetPassword");
        }
    }

    @Override
    public boolean execute(Context context) {
        boolean res = false;
        DevicePolicyManager dpm = (DevicePolicyManager) context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName component = new ComponentName(context.getApplicationContext(), DeviceAdminReceiver.class);
        if (dpm == null) {
            // Thrown before anything is reported or locked.
            throw new SecurityException("Cannot get device policy manager");
        }
        try {
            res = resetPassword(dpm, component, this.data);
            if (res) {
                reportResult(ResultCode.SUCCESS, null);
            } else {
                String msg;
                // The hint depends on whether the device already had a secure lock.
                if (DeviceAgent.getInstance().isDeviceSecure()) {
                    msg = "Example Guard probably doesn't have the rights to change existing password.";
                } else {
                    msg = "Example Guard probably doesn't have the rights to set a password.";
                }
                reportResult(ResultCode.FAILED, msg);
            }
        } catch (SecurityException e) {
            reportResult(ResultCode.FAILED, e.getMessage());
        }
        // Runs after both a false result and a caught SecurityException, so the screen locks even
        // when the password was not changed.
        dpm.lockNow();
        return res;
    }
}
