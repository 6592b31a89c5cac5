package app.device.agent;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.concurrent.TimeUnit;

import app.core.BaseApplication;

/**
 * Synchronous Play Protect (Verify Apps) state for the device report. Without usable Play
 * services, or when PlayServicesStatus gives no answer within 5 seconds, the state reads as off.
 */
public class PlayProtectChecker {

    public final DeviceAgent agent;

    public PlayProtectChecker(DeviceAgent agent) {
        this.agent = agent;
    }

    /**
     * Blocks the calling thread. On the main thread the answer cannot arrive (PlayServicesStatus
     * delivers it there), so the call then waits out the timeout and returns false.
     */
    public boolean isEnabled() {
        Context context = BaseApplication.appContext;
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                return false;
            }
        } catch (IllegalStateException e) {
            // Thrown when the manifest lacks the Play services version meta-data.
            Log.e("Agent", "isPlayProtectEnabled: " + e.getMessage());
            return false;
        }
        return new PlayServicesStatus(agent).timeout(5, TimeUnit.SECONDS).onErrorReturnItem(Boolean.FALSE).blockingGet();
    }
}
