/*
 * Marks the focused view with a small start padding and a tinted background, and removes both when
 * focus leaves.
 */
package app.core.ui;

import android.graphics.Color;
import android.view.View;

import com.zenvodor.egambit.common.activities.PackageActivity;

public class FocusHighlightListener implements View.OnFocusChangeListener {
    public FocusHighlightListener(PackageActivity activity) {
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            view.setPaddingRelative(10, 0, 0, 0);
            view.setBackgroundColor(269488144);
            return;
        }
        // Losing focus resets the padding to zero and the background to transparent, so any
        // padding or background the view had before is not restored.
        view.setPaddingRelative(0, 0, 0, 0);
        view.setBackgroundColor(Color.TRANSPARENT);
    }
}
