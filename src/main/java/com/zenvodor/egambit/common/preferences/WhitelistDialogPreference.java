/*
 * A dialog preference that shows the pref_dialog_whitelist layout and binds its row with no
 * dividers above or below. Only the four-argument constructor clears the negative button text; the
 * one-, two- and three-argument paths all end in a DialogPreference constructor instead.
 */
package com.zenvodor.egambit.common.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import androidx.preference.PreferenceViewHolder;

import com.zenvodor.egambit.enterprise.R;

public class WhitelistDialogPreference extends DialogPreference {
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.setDividerAllowedAbove(false);

        holder.setDividerAllowedBelow(false);

    }

    /**
     * This goes through this(), which never reaches the four-argument constructor, so the negative
     * button text is not cleared on this path.
     */
    public WhitelistDialogPreference(Context context) {
        this(context, null);
    }

    public WhitelistDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * defStyleAttr doubles as defStyleRes, and this calls super directly, so the negative button
     * text is left as the attributes set it.
     */
    public WhitelistDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, defStyleAttr);
    }

    public WhitelistDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // This runs after super has read the attributes, so it overrides any negative button text
        // they supplied.
        setNegativeButtonText(null);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.pref_dialog_whitelist;
    }
}
