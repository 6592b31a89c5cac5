/*
 * Makes a view grow while it has focus and shrink back when it loses focus, using two animation
 * resources. Both animations are loaded through the activity's application context.
 */
package app.core.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zenvodor.egambit.enterprise.R;

public class FocusGrowListener implements View.OnFocusChangeListener {
    public final BaseScanActivity activity;

    public FocusGrowListener(BaseScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // A fresh Animation is loaded on every focus change rather than kept in a field, so the
        // grow and shrink objects are never shared between views.
        if (hasFocus) {
            Animation grow = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.grow_140);
            v.startAnimation(grow);
        } else {
            Animation shrink = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.grow140_out);
            v.startAnimation(shrink);
        }
    }
}
