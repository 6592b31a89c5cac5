/*
 * Starts the verify-apps check on click: SafetyCheckCallback receives the result, and
 * SafetyResultCallback follows when verification has to be enabled.
 */
package com.zenvodor.egambit.enterprise.activities;

import android.view.View;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.tasks.TaskExecutors;

/**
 * Click handler that replaces the activity's safetyNetClient and attaches SafetyCheckCallback to
 * the isVerifyAppsEnabled() task it returns.
 */
public class SecurityCheckClickListener implements View.OnClickListener
{
    public final GlobalSecurityActivity outer;
    public final GlobalSecurityActivity captured;

    public SecurityCheckClickListener(GlobalSecurityActivity outer, GlobalSecurityActivity activity)
    {
	this.outer = outer;
	this.captured = activity;
    }

    @Override
    public void onClick(View view)
    {
	// Each click builds a new client from captured and stores it on outer, where both callbacks
	// read it.
	this.outer.safetyNetClient = SafetyNet.getClient(this.captured);
	this.outer.safetyNetClient.isVerifyAppsEnabled().addOnCompleteListener(TaskExecutors.MAIN_THREAD, new SafetyCheckCallback(this));
    }

}
