/*
 * Click listener that opens DashboardActivity with "filter" set to 0 and no "extra" value.
 */
package app.core.ui;

import android.content.Intent;
import android.view.View;

import com.zenvodor.egambit.common.activities.DashboardActivity;

import java.util.Objects;

/**
 * Open the Dashboard with filter 0.
 */
public final class OpenAllPackagesListener implements View.OnClickListener {

    public final BaseScanActivity activity;

    public OpenAllPackagesListener(BaseScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A null activity fails here with NullPointerException when clicked, before any Intent is
        // built.
        Objects.requireNonNull(activity);
        // The application context only supplies the package for the component, while startActivity
        // on the activity starts it in the current task.
        Intent intent = new Intent(activity.getApplicationContext(), DashboardActivity.class);
        intent.putExtra("filter", 0);
        activity.startActivity(intent);
    }
}
