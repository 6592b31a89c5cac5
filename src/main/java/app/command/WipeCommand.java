package app.command;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import app.network.tasks.AppHelper;

import com.zenvodor.egambit.enterprise.receiver.DeviceAdminReceiver;

import d.b.c0.e.e.j;
import d.b.m;
import d.b.p;
import d.b.q;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Wipes the device if the wipe-data admin policy is granted. The argument "1" also wipes external
 * storage.
 */
public class WipeCommand extends Command {
    public WipeCommand(long commandId, String data) {
        super(commandId, 1, data);
    }

    @Override
    public boolean execute(Context context) {
        ResultCode resultCode = ResultCode.FAILED;
        DevicePolicyManager dpm = (DevicePolicyManager) context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName component = new ComponentName(context.getApplicationContext(), DeviceAdminReceiver.class);
        // Unlike the other commands, this reports FAILED before throwing.
        if (dpm == null) {
            reportResult(resultCode, "Cannot get device policy manager");
            throw new SecurityException("Cannot get device policy manager");
        }
        try {
            // Policy 4 is DeviceAdminInfo.USES_POLICY_WIPE_DATA.
            if (dpm.hasGrantedPolicy(component, 4)) {
                Log.w("WipeCommand", "onViewStateRestored: WIPING...");
                // Runs WipeTrigger once after one second.
                m.k(1L, TimeUnit.SECONDS).j(d.b.y.a.a_2.a()).h(d.b.y.a.a_2.a()).f(WipeTrigger.INSTANCE, d.b.c0.b.a_2.c_4, d.b.c0.b.a_2.b, d.b.c0.b.a_2.b).d(new d.b.c0.d.f_2<>(d.b.c0.b.a_2.c_4, d.b.c0.b.a_2.d, d.b.c0.b.a_2.b, d.b.c0.b.a_2.c_4));
                // LIKELY_SUCCESS is reported before wiping, because the device may never run code
                // after wipeData.
                reportResult(ResultCode.LIKELY_SUCCESS, this.data);
                if (this.data != null && this.data.equals("1")) {
                    // Flag 1 is DevicePolicyManager.WIPE_EXTERNAL_STORAGE. 0 wipes only user data.
                    dpm.wipeData(1);
                } else {
                    dpm.wipeData(0);
                }
                // If the device is still running after 50 s, the wipe did not happen
                p timeout = m.k(50L, TimeUnit.SECONDS);
                // The fallback item 0L is given but never used, since the observer ignores items.
                Long fallbackItem = 0L;
                Objects.requireNonNull(fallbackItem, "item is null");
                d.b.c0.b.a_2.e_2 fallback = new d.b.c0.b.a_2.e_2<>(fallbackItem);
                q<Long> observer = new q<Long>() { // from class: app.command.WipeCommand.1
                    @Override // d.b.q
                    public void c(d.b.z.c_2 d2) {
                    }

                    public void e(Long t) {
                    }

                    @Override // d.b.q
                    public void b(Throwable t) {
                    }

                    // Only completion of the 50-second timeout reports FAILED "Timeout reached".
                    // Items and errors are ignored.
                    @Override // d.b.q
                    public void a() {
                        Log.w("WipeCommand", "Wipe failed: 50s timeout reached");
                        WipeCommand.this.reportResult(ResultCode.FAILED, "Timeout reached");
                    }
                };
                Objects.requireNonNull(observer, "observer is null");
                try {
                    timeout.d(new j<>(observer, fallback));
                } catch (NullPointerException e) {
                    throw e;
                } catch (Throwable e) {
                    AppHelper.throwIfFatal(e);
                    AppHelper.onError(e);
                    NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
                    npe.initCause(e);
                    throw npe;
                }
            } else {
                Log.e("WipeCommand", "doWipe: Missing USES_POLICY_WIPE_DATA permission (not device admin?)");
                reportResult(resultCode, "Missing USES_POLICY_WIPE_DATA permission (not device admin?)");
            }
        } catch (SecurityException e) {
            reportResult(resultCode, e.getMessage());
        }
        return false;
    }
}
