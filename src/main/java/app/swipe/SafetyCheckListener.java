package app.swipe;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import com.zenvodor.egambit.enterprise.activities.GlobalSecurityActivity;

public class SafetyCheckListener implements OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse> {

    public final GlobalSecurityActivity activity;

    /**
     * A null response, or one with verify apps disabled, sets the indicator to false. Only an
     * enabled one sets it to true.
     */
    @Override
    public void onComplete(Task<SafetyNetApi.VerifyAppsUserResponse> task) {
        try {
            if (task.getResult() == null || !task.getResult().isVerifyAppsEnabled()) {
                activity.playProtectEntry.setSafety(false);
            } else {
                activity.playProtectEntry.setSafety(true);
            }
        } catch (RuntimeExecutionException error) {
            // When getResult() throws, the indicator keeps whatever value it had before.
            error.toString();
        }

    }


    public SafetyCheckListener(GlobalSecurityActivity activity) {
        this.activity = activity;
    }
}
