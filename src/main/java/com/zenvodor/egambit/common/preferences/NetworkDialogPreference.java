/*
 * A dialog preference whose dialog body is the pref_dialog_network layout, with its row drawn
 * without dividers above or below. The public networkType and networkState fields are holders that
 * this class itself never reads or writes.
 */
package com.zenvodor.egambit.common.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import androidx.preference.PreferenceViewHolder;

import com.zenvodor.egambit.enterprise.R;

public class NetworkDialogPreference extends DialogPreference {
    public int networkType;
    public int networkState;

    /**
     * Only this constructor turns persisting off. The shorter ones call super directly and leave
     * it as DialogPreference sets it.
     */
    public NetworkDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setPersistent(false);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Both divider flags are set after super binds the row, so they override whatever the
        // framework chose.
        holder.setDividerAllowedAbove(false);

        holder.setDividerAllowedBelow(false);
    }

    public NetworkDialogPreference(Context context) {
        // Null attrs means no XML attributes are applied to this preference.
        super(context, null);
    }

    public NetworkDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public NetworkDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // defStyleAttr is passed twice, serving as the defStyleRes argument as well.
        super(context, attrs, defStyleAttr, defStyleAttr);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.pref_dialog_network;
    }
}
