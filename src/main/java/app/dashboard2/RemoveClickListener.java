package app.dashboard2;

import android.view.View;

/**
 * Delete button of one whitelist row: drops the row's name from the adapter's set and refreshes
 * the list. The set is the one WhitelistFragment edits, so the removal is saved with the rest of
 * the set when the dialog closes, just as an insertion is.
 */
public class RemoveClickListener implements View.OnClickListener {
    public final WhitelistAdapter adapter;
    public final String name;

    public RemoveClickListener(WhitelistAdapter adapter, String name) {
        this.adapter = adapter;
        this.name = name;
    }

    @Override
    public void onClick(View view) {
        // Positions follow the set's iteration order, which the removal changes, so the whole
        // list is rebound.
        adapter.items.remove(name);
        adapter.notifyDataSetChanged();
    }
}
