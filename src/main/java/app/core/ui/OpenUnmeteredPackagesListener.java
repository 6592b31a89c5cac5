/*
 * Click listener that opens DashboardActivity with "filter" 2 and "extra" 6, started through the
 * held scan activity.
 */
package app.core.ui;

import android.content.Intent;
import android.view.View;

import com.zenvodor.egambit.common.activities.DashboardActivity;

public class OpenUnmeteredPackagesListener implements View.OnClickListener {

    public final BaseScanActivity activity;

    public OpenUnmeteredPackagesListener(BaseScanActivity activity) { this.activity = activity; }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity.getApplicationContext(), DashboardActivity.class);
        intent.putExtra("filter", 2);
        // Under filter 2, this "extra" value of 6 is the only difference from
        // OpenScheduledPackagesListener, which sends 5.
        intent.putExtra("extra", 6);
        activity.startActivity(intent);
    }
}
