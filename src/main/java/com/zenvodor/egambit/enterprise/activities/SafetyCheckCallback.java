package com.zenvodor.egambit.enterprise.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import c.b.a.b.d.o.p;
import c.b.a.b.g.i.k;
import c.b.a.b.i.d_2;
import c.b.a.b.l.c_2;
import c.b.a.b.l.f_2;
import c.b.a.b.l.h_2;
import c.b.a.b.l.j;

/**
 * Handles the first check: opens the verify-apps settings screen when the result's a() is true,
 * otherwise starts a second request.
 */
public class SafetyCheckCallback implements c_2<d_2.b_2>
{
    public final SecurityCheckClickListener listener;

    public SafetyCheckCallback(SecurityCheckClickListener listener)
    {
	this.listener = listener;

    }

    @Override
    public void a(h_2<d_2.b_2> task)
    {
	try
	{
	    if ((task.h() != null) && task.h().a())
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
		c.b.a.b.d.m.c_2 client = this.listener.outer.safetyNetClient;
		c.b.a.b.d.m.d_2 apiClient = client.g;
		// The second request's result goes to SafetyResultCallback, which records it in
		// securityStatus.
		h_2 enableTask = p.a(apiClient.a(new k(apiClient)), new d_2.b_2());
		enableTask.b(j.a, new SafetyResultCallback(this));
	    }
	}
	catch (f_2 e)
	{
	    e.toString();
	}
    }

}
