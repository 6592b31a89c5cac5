package app.whitelist;

import app.model.AndroidPackage;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Toggles each stored package between its normal and whitelisted status and emits only the
 * packages that changed.
 */
public class WhitelistFilter implements Function {
    public final WhitelistFragment fragment;

    public WhitelistFilter(WhitelistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object apply(Object o) {
        List<AndroidPackage> locals = (List<AndroidPackage>) o;
        ArrayList<AndroidPackage> updates = new ArrayList<>();

        for (final AndroidPackage androidPackage : locals) {
            boolean continuing = true;

            // Stops at the first matching pattern, so continuing false means whitelisted. Patterns
            // ending in ".*" match the name before it and the names under it ("com.example.*"
            // matches "com.example" and "com.example.notes", not "com.exampleshop"), others by
            // case-insensitive equality.
            for (final Iterator<String> it = fragment.whitelist.iterator(); it.hasNext() && continuing; ) {
                final String name = it.next();

                if (name.endsWith(".*")) {
                    continuing = ! (androidPackage.name + ".").startsWith(name.replace(".*", "."));
                } else {
                    continuing = ! androidPackage.name.equalsIgnoreCase(name);
                }
            }

            boolean updated = true;

            // Status pairs are 0 with 2 and 1 with 3.
            if (! continuing) {
                /* Whitelisted: move to the whitelisted status. */
                switch (androidPackage.status) {
                    case 0:
                        androidPackage.status = 2;
                        break;
                    case 1:
                        androidPackage.status = 3;
                        break;
                    // Any other status is left alone and not written back.
                    default:
                        updated = false;
                }
            } else {
                /* Not whitelisted: move back from the whitelisted status. */
                switch (androidPackage.status) {
                    case 2:
                        androidPackage.status = 0;
                        break;
                    case 3:
                        androidPackage.status = 1;
                        break;
                    default:
                        updated = false;
                }
            }

            if (updated) {
                updates.add(androidPackage);
            }
        }

        return Single.just(updates);
    }


}
