package app.device.agent;

import android.content.Context;

import app.dashboard2.NotificationHelper;

import b.h.b.k;
import b.h.b.o;

import com.zenvodor.egambit.enterprise.R;

public class ShareFileNotifier extends NotificationHelper {

	public static volatile ShareFileNotifier instance = null;

	/**
	 * Double-checked locking; the volatile field makes the fully built instance visible to other
	 * threads once it is set.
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

		/**
		 * The first update passes straight through, later ones at most once per second, and the
		 * final update (progress equal to max) always shows.
		 */
		public void notifyProgress(Context context, int progress, int maxProgress) {
			long now = System.currentTimeMillis();
			if (progress != maxProgress) {
				if (throttle <= 0) {
					if (now - lastUpdate < 1000) {
						return;
					}
					lastUpdate = now;
					// From now on throttle stays at 0, so every later update waits out the
					// one-second gap.
					throttle = 0;
				} else {
					lastUpdate = now;
					--throttle;
				}
			}
			final o notificationManager = new o(context);
			k builder = new k(context, "importantMessages");

			// Set the small icon to show in system headers
			builder.z.icon = R.drawable.ic_zenvodor_notification;
			builder.e(16, true);
			builder.e(8, true);
			if (progress == maxProgress) {
				// set description:
				builder.d(context.getString(R.string.notification_sharefile_description_done));
				// remove progress bar
				builder.g(0, 0, false);
			} else {
				// set description:
				builder.d(context.getString(R.string.notification_sharefile_description));
				// set progress bar
				builder.m = maxProgress;
				builder.n = progress;
				builder.o = false;
				builder.z.icon = R.drawable.ic_zenvodor_anim;
			}

			// The fixed id 1344 makes each update replace the same notification rather than add a
			// new one.
			notificationManager.a(null, 1344, builder.a());
		}
	}

	public ProgressNotifier progressNotifier = new ProgressNotifier();
}
