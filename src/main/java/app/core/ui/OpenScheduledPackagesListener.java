/*
 * Click listener that opens DashboardActivity with "filter" 2 and "extra" 5, started through the
 * held scan activity.
 */
package app.core.ui;

import android.content.Intent;
import android.view.View;

import com.zenvodor.egambit.common.activities.DashboardActivity;

public class OpenScheduledPackagesListener implements View.OnClickListener {

    public final BaseScanActivity activity;

    public OpenScheduledPackagesListener(BaseScanActivity activity) { this.activity = activity; }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity.getApplicationContext(), DashboardActivity.class);
        intent.putExtra("filter", 2);
        // OpenUnmeteredPackagesListener uses the same filter 2, and this "extra" value of 5,
        // against its 6, tells the two apart.
        intent.putExtra("extra", 5);
        activity.startActivity(intent);
    }
}
