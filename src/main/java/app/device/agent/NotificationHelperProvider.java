package app.device.agent;

import com.zenvodor.egambit.common.activities.DashboardActivity;
import com.zenvodor.egambit.common.activities.PackageActivity;
import com.zenvodor.egambit.enterprise.activities.MainActivity;

import app.dashboard2.NotificationHelper;

/**
 * Builds the notification helper of this flavour: its notifications open MainActivity,
 * DashboardActivity and PackageActivity, and are grouped under the app's notification key.
 */
public final class NotificationHelperProvider {

    public static final String GROUP_KEY = "com.zenvodor.egambit.enterprise.notifications";

    private static NotificationHelper helper;

    private NotificationHelperProvider() {
    }

    /**
     * One helper is shared by BaseApplication and the agent.
     */
    public static synchronized NotificationHelper get() {
        if (helper == null) {
            helper = new NotificationHelper(MainActivity.class, DashboardActivity.class,
                    PackageActivity.class, GROUP_KEY);
        }
        return helper;
    }
}
