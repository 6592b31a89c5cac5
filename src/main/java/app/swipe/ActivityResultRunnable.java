/*
 * A Runnable that, when run, calls GlobalSecurityActivity.onActivityResult with request code 10,
 * RESULT_CANCELED and a null data Intent, as if that request had been cancelled.
 */
package app.swipe;

import android.app.Activity;

import com.zenvodor.egambit.enterprise.activities.GlobalSecurityActivity;

public final class ActivityResultRunnable implements Runnable {
    public final GlobalSecurityActivity activity;

    @Override
    public final void run() {
        this.activity.onActivityResult(10, Activity.RESULT_CANCELED, null);
    }

    public ActivityResultRunnable(GlobalSecurityActivity activity) {
        this.activity = activity;
    }
}
