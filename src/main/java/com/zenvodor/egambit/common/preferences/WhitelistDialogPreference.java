package com.zenvodor.egambit.common.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import b.s.l;

import com.zenvodor.egambit.enterprise.R;

public class WhitelistDialogPreference extends DialogPreference {
    @Override
    public void D(l builder) {
        super.D(builder);
        builder.v = false;

        builder.w = false;

    }

    /**
     * This goes through this(), which never reaches the four-argument constructor, so S is not set
     * to null on this path.
     */
    public WhitelistDialogPreference(Context context) {
        this(context, null);
    }

    public WhitelistDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public WhitelistDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // defStyleAttr is passed again as defStyleRes.
        super(context, attrs, defStyleAttr, defStyleAttr);
    }

    public WhitelistDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        S = null;
    }

    @Override
    public int X() {
        return R.layout.pref_dialog_whitelist;
    }
}
