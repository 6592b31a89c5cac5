/*
 * Row for one security check, showing a title, an optional description and a status icon colored
 * by a three-state safety flag. Both constructors store their arguments and then call init, which
 * inflates the layout, fills the views and attaches the click listener. setSafety and
 * setDescription redraw only when the value changes or no icon has been drawn yet.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvodor.egambit.enterprise.R;

public class SecurityEntryView extends LinearLayout
{

	/**
	 * 'safe' values are: null (unknown), true or false
	 */
	public Boolean safe = null;
	public String title, description;
	public boolean iconShown;

	/**
	 * Picks icon and color from safe: null gives the build icon in the unknown color, true the
	 * verified icon in the safe color, false the error icon in the warning color. If the drawable
	 * comes back null, it returns early and iconShown stays as it was.
	 */
	public final void updateIcon()
	{
		ImageView iconView = findViewById(R.id.status);
		Drawable icon;
		int color;
		if (this.safe == null)
		{
			icon = getContext().getDrawable(R.drawable.ic_build_black_24dp);
			if (icon == null)
			{
				return;
			}
			color = getContext().getResources().getColor(R.color.colorStatusUnknown, null);
		}
		else if (this.safe)
		{
			icon = getContext().getDrawable(R.drawable.ic_verified_user_black_24dp);
			if (icon == null)
			{
				return;
			}
			color = getContext().getResources().getColor(R.color.colorStatusSafe, null);
		}
		else
		{
			icon = getContext().getDrawable(R.drawable.ic_error_black_24dp);
			if (icon == null)
			{
				return;
			}
			color = getContext().getResources().getColor(R.color.colorStatusWarning, null);
		}
		// SRC_IN tints the icon's opaque pixels with the chosen color and keeps its shape.
		icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		iconView.setImageDrawable(icon);

		// setSafety checks this flag, so its first call redraws even when the value is the same.
		this.iconShown = true;
		invalidate();
	}

	/**
	 * Minimal view
	 */
	public SecurityEntryView(Context ctx, String title)
	{
		super(ctx);
		this.title = title;
		// safe stays null here, so the icon shows the unknown state.
		init();
	}

	public View.OnClickListener clickListener = null;

	/**
	 * Complete view
	 */
	public SecurityEntryView(Context context, String title, String description, boolean safe,
			View.OnClickListener listener)
	{
		super(context);
		this.title = title;
		this.description = description;
		this.clickListener = listener;
		// Autoboxed into the Boolean field, so a view built this way starts in a known true or
		// false state.
		this.safe = safe;
		init();
	}

	public final void init()
	{
		LinearLayout.inflate(getContext(), R.layout.entry_global_security, this);
		TextView titleView = findViewById(R.id.title);
		TextView descriptionView = findViewById(R.id.description);

		titleView.setText(title);
		updateIcon();
		if (description == null)
		{
			descriptionView.setVisibility(GONE);
		}
		else
		{
			updateDescription();
		}

		// Add click effect
		TypedValue outValue = new TypedValue();
		// Resolves the theme's selectable background so the row gives visual feedback when
		// pressed.
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		this.getRootView().setBackgroundResource(outValue.resourceId);
		this.getRootView().setFocusable(true);
		// With the minimal constructor, the listener set here is null.
		this.getRootView().setOnClickListener(clickListener);
	}

	public final void updateDescription()
	{
		TextView descriptionView = findViewById(R.id.description);
		if (description == null)
		{
			descriptionView.setVisibility(GONE);
		}
		else
		{
			descriptionView.setVisibility(VISIBLE);
			descriptionView.setText(description);
		}
		invalidate();

	}

	public void setDescription(String description)
	{
		// A null argument always passes this test and hides the description; a non-null value
		// equal to the current text skips the redraw.
		if (description == null || !description.equals(this.description))
		{
			this.description = description;
			updateDescription();
		}
	}

	public void setSafety(boolean safe)
	{
		// Locks on the view so the check of safe and iconShown and the redraw run as one step
		// against other setSafety calls.
		synchronized (this)
		{
			if (this.safe == null || this.safe.booleanValue() != safe || !iconShown)
			{
				this.safe = safe;
				updateIcon();
			}
		}
	}
}
