/*
 * Shows a set of strings as RecyclerView rows, each with the string's text and a delete icon.
 * onCreateViewHolder inflates a row and caches its two child views in a ViewHolder, and
 * onBindViewHolder fills a row from the i-th string and gives its delete icon a
 * RemoveClickListener built from this adapter and that string.
 */
package app.dashboard2;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvodor.egambit.enterprise.R;

import java.util.Set;

public class WhitelistAdapter extends RecyclerView.Adapter
{
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		public TextView nameView;
		public ImageView deleteButton;

		public ViewHolder(LinearLayout layout)
		{
			super(layout);
			this.nameView = layout.findViewById(R.id.textView);
			this.deleteButton = layout.findViewById(R.id.deleteImageView);
		}
	}

	/**
	 * The adapter keeps the caller's set itself, not a copy, and reads it again on every bind and
	 * count.
	 */
	public Set<String> items;

	public WhitelistAdapter(Set<String> items)
	{
		this.items = items;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
	{
		ViewHolder vh = (ViewHolder) viewHolder;

		// Position i indexes the set's iteration order, flattened into an array sized by
		// getItemCount; if {"a","b"} iterates in that order, i = 1 yields "b".
		String name = items.toArray(new String[getItemCount()])[i];
		vh.nameView.setText(name);
		vh.deleteButton.setOnClickListener(new RemoveClickListener(WhitelistAdapter.this, name));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		LinearLayout layout = (LinearLayout) LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.whitelist_entry, viewGroup, false);
		return new ViewHolder(layout);
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

}
