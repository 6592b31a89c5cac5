package app.root;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.root.util.RootLogger;

/**
 * File checks of the root detection.
 */
public class RootDetector {

    public final Context context;

    public RootDetector(Context context) {
        this.context = context;
    }

    /**
     * True when any of the given files exists.
     */
    public boolean hasPaths(List<String> paths) {
        for (String path : paths) {
            if (new File(path).exists()) {
                RootLogger.log(path + " found");
                return true;
            }
        }
        return false;
    }

    /**
     * True when an executable of that name is in one of the root directories or on the PATH.
     */
    public boolean hasCommand(String name) {
        Set<String> directories = new LinkedHashSet<>();
        for (String prefix : RootPaths.pathPrefixes) {
            directories.add(prefix);
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String directory : path.split(":")) {
                if (!directory.isEmpty()) {
                    directories.add(directory.endsWith("/") ? directory : directory + "/");
                }
            }
        }
        for (String directory : directories) {
            if (new File(directory + name).exists()) {
                RootLogger.log(directory + name + " found");
                return true;
            }
        }
        return false;
    }
}
