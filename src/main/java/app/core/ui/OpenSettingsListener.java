package app.core.ui;

import android.content.Intent;
import android.view.View;

import java.util.Objects;

/**
 * When button is clicked, open the activity given by the scan activity's getSettingsActivity().
 */
public final class OpenSettingsListener implements View.OnClickListener {

    public final BaseScanActivity activity;

    public OpenSettingsListener(BaseScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Objects.requireNonNull(activity);
        // The target is asked of the activity at click time, so each subclass picks the screen.
        activity.startActivity(new Intent(activity, activity.getSettingsActivity()));
    }
}
