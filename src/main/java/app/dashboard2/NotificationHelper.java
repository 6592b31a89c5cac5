package app.dashboard2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenvodor.egambit.enterprise.R;

import app.dashboard.DashboardEntry;

/**
 * The notification hub: creates the channels, knows which screens a notification opens and how
 * the notifications are grouped, and keeps the foreground notification of the scan service.
 */
public class NotificationHelper {

    /**
     * The main screen, root of every notification's back stack.
     */
    public Class<?> activityClass;

    public Class<?> dashboardActivityClass;

    public Class<?> packageActivityClass;

    /**
     * Group of the app's notifications (setGroup).
     */
    public String groupKey;

    public final Placeholder placeholder = new Placeholder();

    public final ForegroundNotifier foregroundNotifier = new ForegroundNotifier();

    /**
     * A helper that opens no screen (ShareFileNotifier only posts progress).
     */
    public NotificationHelper() {
    }

    public NotificationHelper(Class<?> mainActivityClass, Class<?> dashboardActivityClass,
                              Class<?> packageActivityClass, String groupKey) {
        this.activityClass = mainActivityClass;
        this.dashboardActivityClass = dashboardActivityClass;
        this.packageActivityClass = packageActivityClass;
        this.groupKey = groupKey;
    }

    /**
     * Creates a notification channel (Android O and later); creating an existing one only
     * updates its name and description.
     */
    public static void createChannel(Context context, String id, String name, String description, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Draws any drawable (an adaptive app icon, say) into a bitmap of its intrinsic size.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Stands in for package details that could not be loaded, so a notification can still be
     * built; helper is the hub it belongs to.
     */
    public class Placeholder {
        public final NotificationHelper helper = NotificationHelper.this;

        /**
         * An entry with no package, result or request.
         */
        public DashboardEntry emptyEntry() {
            return new DashboardEntry();
        }
    }

    /**
     * The ongoing notification of the scan service (id 1337), with the scan progress.
     */
    public class ForegroundNotifier {
        public static final int NOTIFICATION_ID = 1337;

        public NotificationCompat.Builder createBuilder(Context context) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "foregroundService");
            builder.setSmallIcon(R.drawable.ic_zenvodor_notification);
            builder.setContentTitle(context.getString(R.string.flavored_app_name));
            builder.setOngoing(true);
            builder.setOnlyAlertOnce(true);
            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
            if (groupKey != null) {
                builder.setGroup(groupKey);
            }
            if (activityClass != null) {
                Intent intent = new Intent(context, activityClass);
                builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            return builder;
        }

        /**
         * Shows progress of max; a max of 0 removes the progress bar.
         */
        public void update(Context context, int progress, int max) {
            NotificationCompat.Builder builder = createBuilder(context);
            if (max > 0) {
                builder.setProgress(max, progress, false);
                builder.setSmallIcon(R.drawable.ic_zenvodor_anim);
            }
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        }
    }
}
