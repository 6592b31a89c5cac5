package com.zenvodor.egambit.enterprise.activities;

import app.agent.sdk.features.security.VerifyAppsStateListener;

import c.b.a.b.i.d_2;
import c.b.a.b.i.e_2;
import c.b.a.b.l.c_2;
import c.b.a.b.l.f_2;
import c.b.a.b.l.h_2;
import c.b.a.b.l.j;

/**
 * Records the outcome of the second request as the activity's safety flag, true only when the
 * result's a() is true.
 */
public class SafetyResultCallback implements c_2<d_2.b_2>
{
    public final SafetyCheckCallback parent;

    public SafetyResultCallback(SafetyCheckCallback ctx)
    {
	this.parent = ctx;

    }

    @Override
    public void a(h_2<d_2.b_2> task)
    {
	try
	{
	    if ((task.h() != null) && task.h().a())
	    {
		this.parent.listener.outer.securityStatus.setSafety(true);
	    }
	    else
	    {
		this.parent.listener.outer.securityStatus.setSafety(false);
	    }
	}
	catch (f_2 e)
	{
	    // On f_2 no flag is set here; the client is rebuilt and the state is re-read through
	    // VerifyAppsStateListener.
	    this.parent.listener.outer.safetyNetClient = new e_2(this.parent.listener.captured);
	    this.parent.listener.outer.safetyNetClient.c().b(j.a, new VerifyAppsStateListener(this.parent.listener.outer));
	}
    }

}
