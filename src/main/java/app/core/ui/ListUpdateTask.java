/*
 * Refreshes the dashboard's list and its empty-state text with a newly emitted list of entries.
 * When the adapter already holds entries it applies a DiffUtil diff; on the first load it simply
 * adopts the new list.
 */
package app.core.ui;

import android.view.View;

import com.zenvodor.egambit.enterprise.R;

import app.dashboard.DashboardEntry;
import app.dashboard2.DashboardAdapter;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public class ListUpdateTask implements Runnable {
    public final ListSubscriber owner;
    public final List items;

    @Override
    public void run() {
        // The empty-state text is shown only for a list of size 0 and hidden otherwise.
        if (this.items.size() > 0) {
            this.owner.activity.findViewById(R.id.emptyTextView).setVisibility(View.GONE);
        } else {
            this.owner.activity.findViewById(R.id.emptyTextView).setVisibility(View.VISIBLE);
        }

        // Diff against the current entries when there are any, otherwise take the new list as is
        DashboardAdapter adapter = owner.activity.adapter;
        List newItems = this.items;
        List<DashboardEntry> entries = adapter.entries;
        if (entries != null) {
            // The diff must be computed before entries is cleared, since the callback is given
            // that same list object as the old data. Passing false skips move detection.
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(adapter.new DiffCallback(entries, newItems), false);
            adapter.entries.clear();
            adapter.entries.addAll(newItems);
            diff.dispatchUpdatesTo(adapter);
        } else {
            // The incoming list object itself becomes adapter.entries, so later updates clear and
            // refill this list in place.
            adapter.entries = newItems;
            adapter.notifyDataSetChanged();
        }
    }

    public ListUpdateTask(ListSubscriber owner, List items) {
        this.owner = owner;
        this.items = items;
    }
}
