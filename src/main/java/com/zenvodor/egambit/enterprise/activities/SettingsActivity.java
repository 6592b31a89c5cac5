/*
 * Settings screen that shows a toolbar with an up button and a scrolling title, and hosts
 * SettingsFragment in pref_frame. Menu presses first pop the fragment back stack. Home finishes
 * the activity only once the stack is empty.
 */
package com.zenvodor.egambit.enterprise.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.signin.SettingsFragment;

import com.zenvodor.egambit.enterprise.R;

import java.lang.reflect.Field;

public class SettingsActivity extends AppCompatActivity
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
	    this.setSupportActionBar(toolbar);
	    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    this.getSupportActionBar().setDisplayShowHomeEnabled(true);

	    try
	    {
		// The title view is a private Toolbar field read by reflection. If the field is missing or
		// not accessible, the catch leaves a plain title and the screen still works.
		Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
		f.setAccessible(true);
		TextView titleTextView = (TextView)f.get(toolbar);
		titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		titleTextView.setFocusable(true);
		titleTextView.setFocusableInTouchMode(true);
		titleTextView.requestFocus();
		titleTextView.setSingleLine(true);
		titleTextView.setSelected(true);
		// A marquee scrolls only when the view is single-line and selected. A repeat limit of -1
		// makes it scroll forever.
		titleTextView.setMarqueeRepeatLimit(-1);
	    }
	    catch (NoSuchFieldException | IllegalAccessException e)
	    {
		// Do nothing
	    }
	}
	// After recreation the FragmentManager restores the fragment, so adding it only on a first
	// creation avoids a second copy.
	if (savedInstanceState == null)
	{
	    SettingsFragment fragment = new SettingsFragment();
	    FragmentManager fragManager = this.getSupportFragmentManager();
	    FragmentTransaction trans = fragManager.beginTransaction();
	    trans.add(R.id.pref_frame, fragment);
	    trans.commit();
	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	FragmentManager fragManager = this.getSupportFragmentManager();
	int backStackCount = fragManager.getBackStackEntryCount();
	// While the back stack has entries, any item pops one entry instead of running its own action.
	if (backStackCount > 0)
	{
	    fragManager.popBackStack();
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
