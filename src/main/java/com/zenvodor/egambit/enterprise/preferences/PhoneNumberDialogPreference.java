package com.zenvodor.egambit.enterprise.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import androidx.preference.PreferenceViewHolder;

import app.dashboard2.AppComponents;

import com.zenvodor.egambit.enterprise.R;

public class PhoneNumberDialogPreference extends DialogPreference {
    public String phoneNumber;

    public PhoneNumberDialogPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        // Only this constructor turns persisting off; the other three call the superclass directly instead of
        // chaining here.
        setPersistent(false);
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
    public int getDialogLayoutResource() {
        return R.layout.phone_number_dialog;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        holder.setDividerAllowedAbove(false);
        holder.setDividerAllowedBelow(false);
    }

    /**
     * PhoneNumberDialog has already written the store (AppComponents.preferences) on every path;
     * this takes the number now stored under this preference's key, which a cleared field leaves
     * empty, and reports it to the change listener, which SettingsFragment uses to update the
     * summary.
     */
    public void persistValue(String value) {
        phoneNumber = AppComponents.preferences.getString(getKey(), "");
        callChangeListener(phoneNumber);
    }


}
