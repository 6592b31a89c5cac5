package app.dashboard2;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardEntry;

import com.zenvodor.egambit.common.activities.PackageActivity;
import com.zenvodor.egambit.enterprise.R;

import java.util.List;

/**
 * The package list of DashboardActivity: one row per DashboardEntry with the app's icon, label,
 * package name and status icon. Tapping a row opens PackageActivity with the entry as "resume".
 * ListUpdateTask sets entries on the first delivery and diffs later ones with DiffCallback.
 */
public class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.ViewHolder> {

    /**
     * Null until the first list arrives; then the list ListUpdateTask keeps refilling.
     */
    public List<DashboardEntry> entries;

    public DashboardAdapter() {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_entry, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // The entry is looked up at tap time: rows whose content did not change are not rebound,
        // but their entry objects are replaced by each new delivery.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Context context = view.getContext();
                Intent intent = new Intent(context, PackageActivity.class);
                intent.putExtra("resume", entries.get(position));
                context.startActivity(intent);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DashboardEntry entry = entries.get(position);
        // applicationInfo stays null when the package is no longer installed.
        holder.iconView.setImageDrawable(entry.applicationInfo != null
                ? DashboardEntry.packageManager.getApplicationIcon(entry.applicationInfo)
                : DashboardEntry.packageManager.getDefaultActivityIcon());
        holder.labelView.setText(entry.packageInfo.label);
        holder.nameView.setText(entry.packageInfo.name);
        holder.statusView.setImageDrawable(entry.getIcon(true));
    }

    @Override
    public int getItemCount() {
        return entries == null ? 0 : entries.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iconView;
        public final TextView labelView;
        public final TextView nameView;
        public final ImageView statusView;

        public ViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.entryIcon);
            labelView = view.findViewById(R.id.entryLabel);
            nameView = view.findViewById(R.id.entryName);
            statusView = view.findViewById(R.id.entryStatus);
        }
    }

    /**
     * Compares the shown list with a new one. Rows are the same item when they are the same
     * package row; their content is the same when everything a row shows is unchanged.
     */
    public class DiffCallback extends DiffUtil.Callback {
        public final List<DashboardEntry> oldEntries;
        public final List<DashboardEntry> newEntries;

        public DiffCallback(List<DashboardEntry> oldEntries, List<DashboardEntry> newEntries) {
            this.oldEntries = oldEntries;
            this.newEntries = newEntries;
        }

        @Override
        public int getOldListSize() {
            return oldEntries.size();
        }

        @Override
        public int getNewListSize() {
            return newEntries.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldEntries.get(oldItemPosition).packageInfo.id == newEntries.get(newItemPosition).packageInfo.id;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            DashboardEntry oldEntry = oldEntries.get(oldItemPosition);
            DashboardEntry newEntry = newEntries.get(newItemPosition);
            // The status icons are shared static drawables, so the same icon is the same object.
            return oldEntry.getIcon(true) == newEntry.getIcon(true)
                    && equal(oldEntry.packageInfo.label, newEntry.packageInfo.label)
                    && equal(oldEntry.packageInfo.name, newEntry.packageInfo.name)
                    && oldEntry.packageInfo.status == newEntry.packageInfo.status;
        }
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
