/*
 * Card with a clickable title bar that shows or hides one body view. The constructor inflates the
 * card layout and installs the toggle listener. setBodyView adds the body collapsed, and each
 * title click flips its visibility and swaps the state icon. When attached to a window, the card
 * sets its own margins and content padding in density-independent pixels.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.zenvodor.egambit.enterprise.R;

public class ExpandableCardView extends CardView
{

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// The cast needs margin-capable layout params from the parent; the result is 4dp margins
		// on three sides and 16dp at the bottom.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
		int margin = dp(4);
		params.setMargins(margin, margin, margin, margin);
		params.bottomMargin = dp(16);
		int dp8 = dp(8);
		this.setContentPadding(dp8, dp8, dp8, dp8);
		this.setLayoutParams(params);
	}

	public final int dp(int dips)
	{
		// Converts dips to pixels by the screen density and truncates the result; at density 2.0,
		// dp(8) returns 16.
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics()));
	}

	public View titleBar = null;
	public View bodyView = null;

	public ExpandableCardView(Context context, String title)
	{
		super(context, null);
		FrameLayout.inflate(context, R.layout.custom_cardview, this);

		titleBar = findViewById(R.id.cardview_title);
		titleBar.setFocusable(true);
		((TextView) (titleBar.findViewById(R.id.title))).setText(title);

		titleBar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clicks before setBodyView is called do nothing.
				if (bodyView != null)
				{
					if (bodyView.getVisibility() != View.GONE)
					{
						if (bodyView != null)
						{
							final Drawable collapseIcon = getContext().getDrawable(R.drawable.ic_expand_more_black_24dp);
							((ImageView) titleBar.findViewById(R.id.state)).setImageDrawable(collapseIcon);
							// The collapsed state shows the expand-more icon, which tells the user
							// the body can be opened.
							bodyView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (bodyView != null)
						{
							final Drawable expandIcon = getContext().getDrawable(R.drawable.ic_expand_less_black_24dp);
							((ImageView) titleBar.findViewById(R.id.state)).setImageDrawable(expandIcon);
							bodyView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});

		this.titleBar.setSelected(true);
	}

	@Override
	public void setOnKeyListener(OnKeyListener listener)
	{
		// Key events go to the title bar, the focusable child, instead of to the card.
		titleBar.setOnKeyListener(listener);
	}

	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();
	}

	public void setBodyView(View view)
	{
		this.bodyView = view;
		// The body is hidden when added, so the card always starts collapsed; the 8dp top padding
		// sets it apart from the title.
		bodyView.setVisibility(View.GONE);
		bodyView.setPadding(0, dp(8), 0, 0);
		((LinearLayout)(findViewById(R.id.layout))).addView(this.bodyView);
	}
}
