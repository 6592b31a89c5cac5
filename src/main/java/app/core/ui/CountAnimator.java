package app.core.ui;

import android.view.View;
import android.view.animation.Animation;

import d.b.b0.b_2;

public class CountAnimator implements b_2 {
    public final View view;
    public final Animation animation;

    @Override
    public void l(Object obj) {
        // The value must be a non-null Integer. Null throws here.
        Integer count = (Integer) obj;
        count.toString();
        // Zero or negative counts leave the view still.
        if (count.intValue() > 0) {
            view.startAnimation(animation);
        }
    }

    public CountAnimator(BaseScanActivity activity, View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }
}
