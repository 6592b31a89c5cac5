/*
 * Click listener that opens DashboardActivity with "filter" 1 and "extra" 3.
 */
package app.core.ui;

import android.content.Intent;
import android.view.View;

import com.zenvodor.egambit.common.activities.DashboardActivity;

public class OpenBadPackagesListener implements View.OnClickListener {
    
    public final BaseScanActivity activity;
    
    public OpenBadPackagesListener(BaseScanActivity activity) { this.activity = activity; }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity.getApplicationContext(), DashboardActivity.class);
        intent.putExtra("filter", 1);
        // Under the same filter, this "extra" value of 3 is the only difference from
        // OpenDetectedPackagesListener, which sends 2.
        intent.putExtra("extra", 3);
        activity.startActivity(intent);
    }
}
