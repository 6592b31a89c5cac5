package com.zenvodor.egambit.enterprise.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import b.b.c.g_2;
import b.k.b.r;

import app.signin.SettingsFragment;

import com.zenvodor.egambit.enterprise.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SettingsActivity extends g_2
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	this.setContentView(R.layout.activity_settings);

	Toolbar toolbar = this.findViewById(R.id.toolbar);
	if (toolbar != null)
	{
	    toolbar.setTitle(this.getString(R.string.settings_activity_title));
	    this.q().x(toolbar);
	    this.r().m(true);
	    this.r().n(true);

	    try
	    {
		// Reads the private mTitleTextView by reflection so a long title scrolls as a marquee. If
		// the field is missing or inaccessible, the title stays as it is.
		Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
		f.setAccessible(true);
		TextView titleTextView = (TextView)f.get(toolbar);
		titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		titleTextView.setFocusable(true);
		titleTextView.setFocusableInTouchMode(true);
		titleTextView.requestFocus();
		titleTextView.setSingleLine(true);
		titleTextView.setSelected(true);
		// -1 repeats the marquee without end.
		titleTextView.setMarqueeRepeatLimit(-1);
	    }
	    catch (NoSuchFieldException | IllegalAccessException e)
	    {
		// Do nothing
	    }
	}
	// The fragment is added only on first creation; after recreation the restored one is kept.
	if (savedInstanceState == null)
	{
	    SettingsFragment fragment = new SettingsFragment();
	    r fragManager = this.l();
	    b.k.b.a_2 trans = new b.k.b.a_2(fragManager);
	    trans.c(R.id.pref_frame, fragment, null, 1);
	    trans.f();
	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	r fragManager = this.l();
	ArrayList<b.k.b.a_2> backStack = fragManager.d;
	// While the back stack has entries, any item pops one entry instead of running its own action.
	// A null stack counts as empty.
	if ((backStack != null ? backStack.size() : 0) > 0)
	{
	    fragManager.z(fragManager.new f_2(null, -1, 0), false);
	    return true;
	}
	switch (item.getItemId())
	{
	    case android.R.id.home:
		this.finish();
		return true;
	    default:
		return super.onOptionsItemSelected(item);
	}
    }

}
