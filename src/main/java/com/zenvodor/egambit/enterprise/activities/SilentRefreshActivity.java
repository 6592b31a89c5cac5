package com.zenvodor.egambit.enterprise.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import b.b.c.g_2;
import b.b0.c_2;
import b.b0.e_2;
import b.b0.m;
import b.b0.n;
import b.b0.t;
import b.b0.u;
import b.b0.x.l;

import app.core.BaseApplication;
import app.device.agent.DeviceAgent;

import com.zenvodor.egambit.enterprise.services.ForegroundService;
import com.zenvodor.egambit.enterprise.workers.MDMEnrollWorker;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Has no UI. It starts the foreground service when enrolled, otherwise queues enrollment work, and
 * finishes in both cases.
 */
public class SilentRefreshActivity
extends
g_2
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	Context context = BaseApplication.appContext;

	final DeviceAgent settings = DeviceAgent.getInstance();
	if (settings.isEnrolled())
	    ForegroundService.launchService(context);
	else {
	    final t workManager = l.e(BaseApplication.appContext);
	    final u.a_2 builder = new n.a_2(MDMEnrollWorker.class);
	    final Intent intent = this.getIntent();
	    final HashMap<String, Object> params = new HashMap<>();
	    final Bundle extras = intent.getExtras();
	    final e_2 accountData;
	    // Without extras the worker gets empty input. Missing keys default to empty strings and
	    // groupid to 0.
	    if (extras == null)
	    {
		accountData = new e_2(params);
	    }
	    else
	    {
		params.put("mdmkey", extras.getString("mdmkey", ""));
		params.put("email", extras.getString("email", ""));
		params.put("server", extras.getString("server", ""));
		params.put("groupname", extras.getString("groupname", ""));
		params.put("groupid", extras.getLong("groupid", 0));
		accountData = new e_2(params);
	    }
	    e_2.e(accountData);
	    builder.b_4.e = accountData;

	    final c_2.a_2 constraintsBuilder = new c_2.a_2();
	    constraintsBuilder.a = m.CONNECTED;
	    final c_2 constraints = new c_2(constraintsBuilder);
	    builder.b_4.j = constraints;

	    // REPLACE is used for mdm_enroll_wkr, so each launch puts its own extras in that slot. The
	    // delay passed to e() is 0 ms.
	    workManager.b("mdm_enroll_wkr", b.b0.g_2.REPLACE, (n)((n.a_2)builder.e(0L, TimeUnit.MILLISECONDS)).a());
	}
	finish();
    }
}
