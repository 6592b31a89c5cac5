/*
 * Click listener that opens DashboardActivity with only the "filter" extra, set to 3, started from
 * the held scan activity.
 */
package app.core.ui;

import android.content.Intent;
import android.view.View;

import com.zenvodor.egambit.common.activities.DashboardActivity;

/**
 * Open the Dashboard with filter 3.
 */
public class OpenUnknownPackagesListener implements View.OnClickListener {

    public final BaseScanActivity activity;

    public OpenUnknownPackagesListener(BaseScanActivity activity) { this.activity = activity; }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity.getApplicationContext(), DashboardActivity.class);
        // No "extra" value is put, so DashboardActivity receives filter 3 alone, as
        // OpenAllPackagesListener does with 0.
        intent.putExtra("filter", 3);
        activity.startActivity(intent);
    }
}
