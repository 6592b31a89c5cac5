/*
 * Shows file-sharing progress as one notification that is updated in place. A lazily created
 * singleton holds one ProgressNotifier, which limits how often intermediate progress is posted;
 * the final update always goes through.
 */
package app.device.agent;

import android.content.Context;

import app.dashboard2.NotificationHelper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenvodor.egambit.enterprise.R;

public class ShareFileNotifier extends NotificationHelper {

	public static volatile ShareFileNotifier instance = null;

	/**
	 * Double-checked locking on the volatile field creates the instance at most once across
	 * threads.
	 */
	public static final ShareFileNotifier getInstance(){
		if (ShareFileNotifier.instance == null) {
			synchronized (ShareFileNotifier.class) {
				if (ShareFileNotifier.instance == null) {
					ShareFileNotifier.instance = new ShareFileNotifier();
				}
			}
		}
		return ShareFileNotifier.instance;
	}

	public class ProgressNotifier {
		public volatile int throttle = 1;
		public volatile long lastUpdate = System.currentTimeMillis();

		public void notifyProgress(Context context, int progress, int maxProgress) {
			long now = System.currentTimeMillis();
			// Only the first intermediate update posts at once; after that, an update within 1000
			// ms of the last posted one is dropped. For example, it posts at 0 ms, skips 400 ms
			// and posts at 1200 ms. An update with progress equal to maxProgress skips the
			// throttle.
			if (progress != maxProgress) {
				if (throttle <= 0) {
					if (now - lastUpdate < 1000) {
						return;
					}
					lastUpdate = now;
					throttle = 0;
				} else {
					lastUpdate = now;
					--throttle;
				}
			}
			final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "importantMessages");

			// Set the small icon to show in system headers
			builder.setSmallIcon(R.drawable.ic_zenvodor_notification);
			builder.setAutoCancel(true);
			builder.setOnlyAlertOnce(true);
			if (progress == maxProgress) {
				// set description:
				builder.setContentTitle(context.getString(R.string.notification_sharefile_description_done));
				// remove progress bar
				builder.setProgress(0, 0, false);
			} else {
				// set description:
				builder.setContentTitle(context.getString(R.string.notification_sharefile_description));
				// set progress bar
				builder.setProgress(maxProgress, progress, false);
				builder.setSmallIcon(R.drawable.ic_zenvodor_anim);
			}

			// A null tag and a fixed id make each call replace the same notification.
			notificationManager.notify(null, 1344, builder.build());
		}
	}

	public ProgressNotifier progressNotifier = new ProgressNotifier();
}
