/*
 * Overrides the inherited getWhitelist so the fragment uses the set AppHelper.getWhitelist
 * returns.
 */
package app.network.settings;

import app.network.tasks.AppHelper;
import app.whitelist.WhitelistFragment;

import java.util.Set;

public class WhitelistDialog extends WhitelistFragment {

    @Override
    public Set<String> getWhitelist() {
        return AppHelper.getWhitelist();
    }
}
