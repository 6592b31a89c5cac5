package app.root;

/**
 * File-system locations that tell a rooted device apart.
 */
public final class RootPaths {

    private RootPaths() {
    }

    /**
     * Directories where an "su" binary is installed on rooted devices; the native check appends
     * "su" to each.
     */
    public static final String[] pathPrefixes = {
            "/sbin/",
            "/system/bin/",
            "/system/xbin/",
            "/system/sbin/",
            "/system/bin/.ext/",
            "/system/usr/we-need-root/",
            "/system/sd/xbin/",
            "/system/bin/failsafe/",
            "/vendor/bin/",
            "/vendor/xbin/",
            "/odm/bin/",
            "/product/bin/",
            "/data/local/",
            "/data/local/bin/",
            "/data/local/xbin/",
            "/data/adb/",
            "/su/bin/",
            "/cache/",
            "/dev/",
    };

    /**
     * The "su" binary at each of those directories.
     */
    public static final String[] suPaths = withName(pathPrefixes, "su");

    /**
     * Files left by root managers and their daemons.
     */
    public static final String[] rootAppPaths = {
            "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk",
            "/system/app/SuperSU",
            "/system/app/Kinguser.apk",
            "/system/xbin/daemonsu",
            "/system/etc/init.d/99SuperSUDaemon",
            "/system/bin/.ext/.su",
            "/data/adb/magisk",
            "/data/adb/magisk.db",
            "/data/adb/modules",
            "/sbin/.magisk",
            "/cache/.disable_magisk",
            "/dev/.magisk.unblock",
            "/data/adb/ksu",
            "/data/adb/ksud",
            "/data/adb/ap",
    };

    /**
     * Mount points a stock device keeps read-only.
     */
    public static final String[] mountPoints = {
            "/",
            "/system",
            "/system/bin",
            "/system/sbin",
            "/system/xbin",
            "/vendor",
            "/vendor/bin",
            "/product",
            "/odm",
            "/sbin",
            "/etc",
    };

    private static String[] withName(String[] directories, String name) {
        String[] paths = new String[directories.length];
        for (int i = 0; i < directories.length; i++) {
            paths[i] = directories[i] + name;
        }
        return paths;
    }
}
