/*
 * Shows NotificationRecord items as list rows and opens a detail dialog for a row when it is
 * tapped. onCreateViewHolder inflates notification_one for each row. onBindViewHolder fills in the
 * name, the hash and the formatted time. The holder's click handler builds a Dialog from
 * notification_detail. It shows the label as Markdown or as plain text, plus an optional button
 * that opens the record's status string as a link. Rows, the item count and clicks all read the
 * same items list, the one passed to the constructor.
 */
package app.swipe;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvodor.egambit.enterprise.R;

import io.noties.markwon.Markwon;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.upload.model.NotificationRecord;

public class NotificationsAdapter extends RecyclerView.Adapter {
    public LayoutInflater inflater;
    /**
     * The list is kept by reference. After it changes, the adapter must be notified before rows
     * and clicks agree with it.
     */
    public List<NotificationRecord> items;
    public Context context;

    public NotificationsAdapter(Context ctx, List<NotificationRecord> data){
        this.inflater = LayoutInflater.from(ctx);
        this.items = data;
        this.context = ctx;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.notification_one, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NotificationViewHolder notificationHolder = (NotificationViewHolder) holder;
        // position ranges from 0 to getItemCount() - 1, so it always indexes into items.
        NotificationRecord record = items.get(position);
        notificationHolder.titleView.setText(record.name);
        // The row shows hash as its description. The dialog shows label instead.
        notificationHolder.descriptionView.setText(record.hash);
        notificationHolder.timeView.setText(formatTime(record.timestamp, "yyyy-MM-dd HH:mm"));

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * stamp is read as milliseconds since the epoch and formatted in the default time zone and
     * locale. A new SimpleDateFormat is built on each call, so no formatter instance is shared.
     */
    public static String formatTime(long stamp, String format){
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(stamp);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * This is an inner (non-static) class so that click handling can reach the adapter's items and
     * context.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView titleView;
        public TextView descriptionView;
        public TextView timeView;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.txt_title);
            descriptionView = itemView.findViewById(R.id.txt_description);
            timeView = itemView.findViewById(R.id.txt_time);

            // The whole row view is the click target, not just one of its text views.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The record is fetched from items at click time by adapter position, not captured at bind
            // time.
            final NotificationRecord item = NotificationsAdapter.this.items.get(getAdapterPosition());
            Dialog dialog = new Dialog(NotificationsAdapter.this.context);
            // Android requires requestWindowFeature to be called before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.notification_detail);

            TextView title = dialog.findViewById(R.id.txt_title);
            title.setText(item.name);
            TextView time = dialog.findViewById(R.id.txt_time);
            time.setText(formatTime(item.timestamp, "yyyy-MM-dd HH:mm"));

            Context ctx = NotificationsAdapter.this.context;
            TextView txtDescription = dialog.findViewById(R.id.txt_description);

            // attempts selects the format: exactly 2 renders label as Markdown, and 0, 1, 3 or any
            // other value sets it as raw text.
            if (item.attempts == 2) {
                // Rendered as Markdown through Markwon
                Markwon.create(ctx).setMarkdown(txtDescription, item.label);
            } else {
                txtDescription.setText(item.label);
            }

            // status must be a non-null String here. Only the literal text "null" means there is
            // no link and hides the button.
            boolean hasUrl = item.status.compareTo("null") != 0;
            if (hasUrl) {
                Button btn = dialog.findViewById(R.id.btn_details);
                btn.setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.btn_details).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // ACTION_VIEW lets the system choose an app for the parsed URI. If no
                            // app can handle it, startActivity throws and the catch below runs.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(item.status));
                            NotificationsAdapter.this.context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Context ctx = NotificationsAdapter.this.context;
                            Toast.makeText(ctx, ctx.getString(R.string.notifications_link_error), Toast.LENGTH_LONG).show();

                        }
                    }
                });
            } else {
                Button btn = dialog.findViewById(R.id.btn_details);
                // GONE, not INVISIBLE, so the hidden button takes no space in the dialog.
                btn.setVisibility(View.GONE);
            }
            dialog.show();
        }
    }
}
