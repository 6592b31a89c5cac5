package com.zenvodor.egambit.enterprise.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import b.s.l;

import com.zenvodor.egambit.enterprise.R;

public class PhoneNumberDialogPreference extends DialogPreference {
    public String phoneNumber;

    public PhoneNumberDialogPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        // Only this constructor clears s; the other three call the superclass directly instead of
        // chaining here.
        s = false;
    }

    public PhoneNumberDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is passed as both the style attribute and the style resource.
        super(context, attrs, defStyle, defStyle);
    }

    public PhoneNumberDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public PhoneNumberDialogPreference(Context context) {
        super(context, null);
    }

    @Override
    public int X() {
        return R.layout.phone_number_dialog;
    }

    @Override
    public void D(l holder) {
        super.D(holder);

        holder.v = false;
        holder.w = false;
    }


}
