package com.zenvodor.egambit.enterprise.activities;

import android.view.View;

import c.b.a.b.i.e_2;
import c.b.a.b.l.j;

/**
 * Click handler that replaces the activity's safetyNetClient and attaches SafetyCheckCallback to
 * the c() task it returns.
 */
public class SecurityCheckClickListener implements View.OnClickListener
{
    public final GlobalSecurityActivity outer;
    public final GlobalSecurityActivity captured;

    public SecurityCheckClickListener(GlobalSecurityActivity ctx1, GlobalSecurityActivity activity)
    {
	this.outer = ctx1;
	this.captured = activity;
    }

    @Override
    public void onClick(View view)
    {
	// A new client is built on every click, so any earlier one stored in the field is dropped.
	this.outer.safetyNetClient = new e_2(this.captured);
	this.outer.safetyNetClient.c().b(j.a, new SafetyCheckCallback(this));
    }

}
