package com.zenvodor.egambit.enterprise.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

/**
 * Handles the first check: opens the verify-apps settings screen when verify apps is already on,
 * otherwise starts a second request.
 */
public class SafetyCheckCallback implements OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse>
{
    public final SecurityCheckClickListener listener;

    public SafetyCheckCallback(SecurityCheckClickListener listener)
    {
	this.listener = listener;

    }

    @Override
    public void onComplete(Task<SafetyNetApi.VerifyAppsUserResponse> task)
    {
	try
	{
	    if ((task.getResult() != null) && task.getResult().isVerifyAppsEnabled())
	    {
		Activity activity = this.listener.outer;
		Intent intent = new Intent();
		// Explicit component, so only that package's activity can receive the intent.
		intent.setComponent(new ComponentName("com.google.android.gms", "com.google.android.gms.security.settings.VerifyAppsSettingsActivity"));
		activity.startActivity(intent);
	    }
	    else
	    {
		// Ask the user to enable app verification
		// The second request's result goes to SafetyResultCallback, which records it in
		// playProtectEntry.
		Task<SafetyNetApi.VerifyAppsUserResponse> enableTask = this.listener.outer.safetyNetClient.enableVerifyApps();
		enableTask.addOnCompleteListener(TaskExecutors.MAIN_THREAD, new SafetyResultCallback(this));
	    }
	}
	catch (RuntimeExecutionException e)
	{
	}
    }

}
