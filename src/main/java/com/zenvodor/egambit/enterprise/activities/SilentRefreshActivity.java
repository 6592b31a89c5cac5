/*
 * Activity with no screen that finishes inside onCreate. An enrolled device gets ForegroundService
 * started. Otherwise an MDMEnrollWorker job is queued with account fields from the launching
 * intent's extras, and it runs only when a network is connected.
 */
package com.zenvodor.egambit.enterprise.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.core.BaseApplication;
import app.device.agent.DeviceAgent;

import com.zenvodor.egambit.enterprise.services.ForegroundService;
import com.zenvodor.egambit.enterprise.workers.MDMEnrollWorker;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class SilentRefreshActivity
extends
AppCompatActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	Context context = BaseApplication.appContext;

	final DeviceAgent agent = DeviceAgent.getInstance();
	if (agent.isEnrolled())
	    ForegroundService.launchService(context);
	else {
	    final WorkManager workManager = WorkManager.getInstance(BaseApplication.appContext);
	    final OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(MDMEnrollWorker.class);
	    final Intent intent = this.getIntent();
	    final HashMap<String, Object> params = new HashMap<>();
	    final Bundle extras = intent.getExtras();
	    final Data accountData;
	    // Without extras the worker receives empty input Data.
	    if (extras == null)
	    {
		accountData = new Data.Builder().putAll(params).build();
	    }
	    else
	    {
		// Missing string extras become empty strings, and a missing groupid becomes 0.
		params.put("mdmkey", extras.getString("mdmkey", ""));
		params.put("email", extras.getString("email", ""));
		params.put("server", extras.getString("server", ""));
		params.put("groupname", extras.getString("groupname", ""));
		params.put("groupid", extras.getLong("groupid", 0));
		accountData = new Data.Builder().putAll(params).build();
	    }
	    builder.setInputData(accountData);

	    final Constraints.Builder constraintsBuilder = new Constraints.Builder();
	    constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
	    final Constraints constraints = constraintsBuilder.build();
	    builder.setConstraints(constraints);

	    // REPLACE is used for mdm_enroll_wkr, so each launch puts its own extras in that slot. The
	    // initial delay is 0 ms.
	    workManager.enqueueUniqueWork("mdm_enroll_wkr", ExistingWorkPolicy.REPLACE, builder.setInitialDelay(0L, TimeUnit.MILLISECONDS).build());
	}
	// The activity finishes in both branches, so it never stays on screen.
	finish();
    }
}
