/*
 * A LinearLayout that inflates star_layout into itself and exposes its three star ImageViews as
 * public fields for callers to change.
 */
package com.zenvodor.egambit.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvodor.egambit.enterprise.R;

public class StarLayoutView extends LinearLayout {
    public StarLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(getContext(), R.layout.star_layout, this);

        // These lookups only find the views because inflate has just attached them to this layout.
        star1 = findViewById(R.id.rate1);
        star2 = findViewById(R.id.rate2);
        star3 = findViewById(R.id.rate3);
    }

    public ImageView star1, star2, star3;
}
