/*
 * Writes a parsed PolicySettings into the default shared preferences. Each BooleanPolicy writes
 * itself under its key through one shared editor, then the numeric and whitelist fields are added
 * and everything is saved with a single apply().
 */
package app.device.agent;

import android.content.SharedPreferences;

import io.reactivex.functions.Consumer;

/**
 * Saves policy settings to the preferences file.
 */
public class PolicySaveConsumer implements Consumer<PolicySettings> {

    @Override
    public void accept(PolicySettings settings) {
        // These keys must match the ones the PolicySettings no-argument constructor reads, such as
        // notify_bruteforce_over and ask_admin, or saved values will not load again.
        SharedPreferences.Editor editor = PolicySettings.PREFS.edit();
        settings.meteredPolicy.write("metered_policy", editor);
        settings.unmeteredPolicy.write("unmetered_policy", editor);
        settings.notifyInstall.write("notify_install", editor);
        settings.notifyThreats.write("notify_threats", editor);
        settings.analyseSystemApps.write("analyse_system_apps", editor);
        settings.askAdmin.write("ask_admin", editor);
        settings.askPlaystore.write("ask_playstore", editor);
        settings.askEncryption.write("ask_encryption", editor);
        settings.askSystemSettings.write("ask_system_settings", editor);
        settings.dnsFirewall.write("dns_firewall", editor);
        // apply() saves in the background and reports no failure back to this consumer.
        editor
            .putLong("metered_small", settings.meteredSmall)
            .putLong("unmetered_small", settings.unmeteredSmall)
            .putInt("notify_bruteforce_over", settings.bruteforceOver)
            .putInt("notify_bruteforce_every", settings.bruteforceEvery)
            .putBoolean("whitelist_allowed", settings.whitelistAllowed)
            .apply();
    }

    /**
     * The callback argument is not stored.
     */
    public PolicySaveConsumer(PolicySettings.PolicyCallback callback) { }
}
