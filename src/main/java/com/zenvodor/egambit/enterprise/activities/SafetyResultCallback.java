package com.zenvodor.egambit.enterprise.activities;

import app.swipe.SafetyCheckListener;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

/**
 * Records the outcome of the second request as the activity's safety flag, true only when the
 * result says verify apps is enabled.
 */
public class SafetyResultCallback implements OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse>
{
    public final SafetyCheckCallback parent;

    public SafetyResultCallback(SafetyCheckCallback parent)
    {
	this.parent = parent;

    }

    @Override
    public void onComplete(Task<SafetyNetApi.VerifyAppsUserResponse> task)
    {
	try
	{
	    if ((task.getResult() != null) && task.getResult().isVerifyAppsEnabled())
	    {
		this.parent.listener.outer.playProtectEntry.setSafety(true);
	    }
	    else
	    {
		this.parent.listener.outer.playProtectEntry.setSafety(false);
	    }
	}
	catch (RuntimeExecutionException e)
	{
	    // On a failed task no flag is set here; the client is rebuilt and the state is re-read
	    // through SafetyCheckListener.
	    this.parent.listener.outer.safetyNetClient = SafetyNet.getClient(this.parent.listener.captured);
	    this.parent.listener.outer.safetyNetClient.isVerifyAppsEnabled().addOnCompleteListener(TaskExecutors.MAIN_THREAD, new SafetyCheckListener(this.parent.listener.outer));
	}
    }

}
