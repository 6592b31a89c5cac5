/*
 * Starts a given animation on a given view each time it is handed an Integer count above zero.
 * Counts of zero or below leave the view alone, and a non-Integer value fails the cast.
 */
package app.core.ui;

import android.view.View;
import android.view.animation.Animation;

import io.reactivex.functions.Consumer;

public class CountAnimator implements Consumer {
    public final View view;
    public final Animation animation;

    @Override
    public void accept(Object value) {
        Integer count = (Integer) value;
        count.toString();
        // Only a strictly positive count animates, so a value of 0 produces no movement.
        if (count.intValue() > 0) {
            view.startAnimation(animation);
        }
    }

    public CountAnimator(BaseScanActivity activity, View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }
}
