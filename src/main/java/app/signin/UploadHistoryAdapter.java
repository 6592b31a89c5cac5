/*
 * Shows upload history rows from a list of UploadedFile, each with package name, hash, a colored
 * status and the upload day. onCreateViewHolder stores the parent's context in a field that
 * onBindViewHolder and each row's HashCopyListener read. Holders must therefore be created before
 * any row is bound or copied. The list is kept by reference, so the count and contents follow the
 * caller's changes once rows are rebound.
 */
package app.signin;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.packages.dao.UploadedFile;

import com.zenvodor.egambit.enterprise.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class UploadHistoryAdapter extends RecyclerView.Adapter<UploadHistoryAdapter.ViewHolder> {

    public final List<UploadedFile> items;
    public Context context;

    public UploadHistoryAdapter(List<UploadedFile> items) {
        this.items = items;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_upload_history, parent, false);
        // Each holder creation overwrites this field with the parent's context.
        context = parent.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.nameView.setText(items.get(position).packageName);
        holder.hashView.setText(items.get(position).hash);
        // A new listener is made on every bind, capturing this position. Rebinding the row
        // replaces it.
        holder.copyButton.setOnClickListener(new HashCopyListener(this, position));

        TextView statusView = holder.statusView;

        int statusColor;
        // Status 1, 2 and 3 pick the in-progress, success and error text and color. Any other
        // value, such as 0, shows the unknown text in the in-progress color.
        switch (items.get(position).status){
            case 1:
                statusView.setText(context.getString(R.string.settings_upload_history_status_in_progress));
                statusColor = context.getColor(R.color.colorStatusUploadInProgress);
                break;
            case 2:
                statusView.setText(context.getString(R.string.settings_upload_history_status_success));
                statusColor = context.getColor(R.color.colorStatusUploadSuccess);
                break;
            case 3:
                statusView.setText(context.getString(R.string.settings_upload_history_status_error));
                statusColor = context.getColor(R.color.colorStatusUploadError);
                break;

            default:
                statusView.setText(context.getString(R.string.settings_upload_history_status_unknown));
                statusColor = context.getColor(R.color.colorStatusUploadInProgress);

        }

        statusView.setTextColor(statusColor);

        TextView timeView = holder.timeView;
        long timestamp = items.get(position).timestamp;
        // The day is computed in the device's default time zone, so the same timestamp can show a
        // different day in another zone.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        // UploadedFile timestamps are in seconds: 86400 becomes 86400000 milliseconds.
        cal.setTimeInMillis(timestamp * 1000);
        timeView.setText(DateFormat.format("yyyy-MM-dd", cal).toString());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView hashView;
        public final TextView statusView;
        public final TextView timeView;
        public final ImageView copyButton;

        public ViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.txt_name);
            hashView = view.findViewById(R.id.txt_hash);
            statusView = view.findViewById(R.id.txt_status);
            timeView = view.findViewById(R.id.txt_time);
            copyButton = view.findViewById(R.id.btn_copy);

        }

        @Override
        public String toString() {
            // Adds the shown package name to the default holder text.
            return super.toString() + " '" + nameView.getText() + "'";
        }
    }
}
