/*
 * Handles the action-1 command, which factory-resets the device through DevicePolicyManager. When
 * the wipe-data admin policy is granted, execute queues a LIKELY_SUCCESS result and schedules a
 * one-second toast on the main thread. It then calls wipeData and starts a 50-second timer whose
 * completion reports FAILED as a timeout. A missing policy, a missing manager or a
 * SecurityException is reported as FAILED. execute returns false whenever it returns.
 */
package app.command;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.zenvodor.egambit.enterprise.receiver.DeviceAdminReceiver;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class WipeCommand extends Command {
    public WipeCommand(long commandId, String data) {
        super(commandId, 1, data);
    }

    @Override
    public boolean execute(Context context) {
        ResultCode resultCode = ResultCode.FAILED;
        DevicePolicyManager dpm = (DevicePolicyManager) context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName component = new ComponentName(context.getApplicationContext(), DeviceAdminReceiver.class);
        if (dpm == null) {
            // Reported before throwing, so the server still receives a FAILED result.
            reportResult(resultCode, "Cannot get device policy manager");
            throw new SecurityException("Cannot get device policy manager");
        }
        try {
            if (dpm.hasGrantedPolicy(component, DeviceAdminInfo.USES_POLICY_WIPE_DATA)) {
                Log.w("WipeCommand", "onViewStateRestored: WIPING...");
                // The toast fires one second later on the main thread through WipeTrigger.
                Observable.timer(1L, TimeUnit.SECONDS).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).doOnNext(WipeTrigger.INSTANCE).subscribe();
                // Queued before wipeData, since nothing after a successful wipe is sure to run;
                // data is sent back as the information.
                reportResult(ResultCode.LIKELY_SUCCESS, this.data);
                // Only the exact string "1" also erases external storage; null or any other value
                // passes flags 0.
                if (this.data != null && this.data.equals("1")) {
                    dpm.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
                } else {
                    dpm.wipeData(0);
                }
                // If the device is still running after 50 s, the wipe did not happen
                Observable<Long> timeout = Observable.timer(50L, TimeUnit.SECONDS);
                Observer<Long> observer = new Observer<Long>() {
                    @Override // io.reactivex.Observer
                    public void onSubscribe(Disposable d) {
                    }

                    public void onNext(Long tick) {
                    }

                    @Override // io.reactivex.Observer
                    public void onError(Throwable e) {
                    }

                    @Override // io.reactivex.Observer
                    public void onComplete() {
                        Log.w("WipeCommand", "Wipe failed: 50s timeout reached");
                        WipeCommand.this.reportResult(ResultCode.FAILED, "Timeout reached");
                    }
                };
                // onErrorReturnItem turns a timer error into a final tick, so onComplete still
                // reports the timeout.
                timeout.onErrorReturnItem(0L).subscribe(observer);
            } else {
                Log.e("WipeCommand", "doWipe: Missing USES_POLICY_WIPE_DATA permission (not device admin?)");
                reportResult(resultCode, "Missing USES_POLICY_WIPE_DATA permission (not device admin?)");
            }
        } catch (SecurityException e) {
            // Covers a SecurityException thrown by hasGrantedPolicy or wipeData.
            reportResult(resultCode, e.getMessage());
        }
        return false;
    }
}
