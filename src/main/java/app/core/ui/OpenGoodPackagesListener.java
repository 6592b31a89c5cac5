/*
 * Opens the dashboard screen when a view is clicked, passing two integer extras that the dashboard
 * reads.
 */
package app.core.ui;

import android.content.Intent;
import android.view.View;

import com.zenvodor.egambit.common.activities.DashboardActivity;

public class OpenGoodPackagesListener implements View.OnClickListener {
    public final BaseScanActivity activity;

    public OpenGoodPackagesListener(BaseScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this.activity.getApplicationContext(), DashboardActivity.class);
        // Both the "filter" and "extra" extras are set to 1, and the intent is started from the
        // activity.
        intent.putExtra("filter", 1);
        intent.putExtra("extra", 1);
        this.activity.startActivity(intent);
    }
}
