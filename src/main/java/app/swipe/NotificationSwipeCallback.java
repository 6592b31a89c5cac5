/*
 * A swipe-to-delete callback for the notifications list. It passes the context and RecyclerView to
 * SwipeDeleteCallback and keeps the activity and bitmap in fields.
 */
package app.swipe;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvodor.egambit.enterprise.activities.NotificationsActivity;

public class NotificationSwipeCallback extends SwipeDeleteCallback {

    public final NotificationsActivity activity;
    public final Bitmap bitmap;

    public NotificationSwipeCallback(NotificationsActivity activity, Context context, RecyclerView view, Bitmap bitmap) {
        super(context, view);
        this.activity = activity;
        this.bitmap = bitmap;
    }
}
