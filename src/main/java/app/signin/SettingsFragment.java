/*
 * Builds the settings screen from the preference XML and wires each entry to its behaviour.
 * onCreatePreferences reads one PolicySettings snapshot to enable or lock entries, then attaches
 * listeners. The DNS firewall toggle goes through VPN consent, which comes back through
 * onActivityResult with request code 123. System-app analysis goes through a confirmation dialog,
 * a tap counter on the information entry purges local tables on a background thread, and the sync
 * entry fetches policy. onDisplayPreferenceDialog routes the three custom dialog preferences to
 * their own dialog fragments, and onResume retitles the host toolbar.
 */
package app.signin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.packages.dao.PackageDao;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.ResultDao;
import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;
import app.network.api.ApiClient;
import app.network.settings.WhitelistDialog;
import app.network.settings.NetworkPolicyDialog;
import app.network.settings.PhoneNumberDialog;
import app.network.tasks.AppHelper;
import app.dashboard2.AppComponents;

import com.zenvodor.egambit.common.preferences.NetworkDialogPreference;
import com.zenvodor.egambit.common.preferences.WhitelistDialogPreference;
import com.zenvodor.egambit.enterprise.activities.SettingsActivity;
import com.zenvodor.egambit.enterprise.fragments.UploadHistoryFragment;
import com.zenvodor.egambit.enterprise.preferences.PhoneNumberDialogPreference;
import com.zenvodor.egambit.enterprise.services.DNSService;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import retrofit2.HttpException;

import java.net.UnknownHostException;
import java.util.Objects;

/**
 * Setting Fragment
 * Requires SettingsActivity
 */

public class SettingsFragment extends PreferenceFragmentCompat {

    public static final int NO_REQUEST = 0;
    /**
     * One toast shared by the purge countdown and its completion message, created in
     * onCreatePreferences, so every purge message goes through the same Toast object with its text
     * replaced before each show.
     */
    public Toast purgeToast = null;
    /**
     * Taps left before the purge runs: set to 15 in onCreatePreferences, decremented on each tap
     * of the information entry, and reset to 15 only after a purge completes.
     */
    public int purgeCountdown;


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Captured once and used later by the mail listener; a null context means the fragment
        // isn't attached, so the screen can't be built.
        final Context context = getContext();
        if (context == null)
            throw new RuntimeException("Context is missing");

        // Inflate the preference hierarchy from XML
        addPreferencesFromResource(com.zenvodor.egambit.enterprise.R.xml.app_preferences);

        // Created with empty text because every use sets the text just before calling show.
        purgeToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);

        // The snapshot is taken once per build of the screen, so entries locked here stay as they
        // are until the screen is rebuilt, even after the sync entry fetches a new policy.
        PolicySettings settings = AppHelper.createSettings();

        // The polarity differs between entries. notify_install, notify_threats, the DNS firewall
        // and analyse_system_apps pass the negated forced flag, while the whitelist entry passes
        // whitelistAllowed unchanged.
        Preference notifyNeededPref = findPreference("notify_install");
        notifyNeededPref.setEnabled(!settings.notifyInstall.forced);

        Preference notifyThreatPref = findPreference("notify_threats");
        notifyThreatPref.setEnabled(!settings.notifyThreats.forced);

        Preference advancedWhitelistPref = findPreference(getString(com.zenvodor.egambit.enterprise.R.string.settings_advanced_whitelist_key));
        advancedWhitelistPref.setEnabled(settings.whitelistAllowed);

        final CheckBoxPreference vpnPreference = (CheckBoxPreference) findPreference(getString(com.zenvodor.egambit.enterprise.R.string.settings_dns_firewall_enable_key));
        vpnPreference.setEnabled(!settings.dnsFirewall.forced);
        // A check first resets the box to false. It is re-checked here only when
        // VpnService.prepare returns null, meaning consent was already granted. Otherwise the
        // consent screen is launched and onActivityResult re-checks the box on RESULT_OK.
        // Unchecking sends a "vpnservice_stop" intent instead.
        vpnPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The preference toggles its checked state before calling this listener, so
                // isChecked here is the state the user just chose.
                if (vpnPreference.isChecked()) {
                    vpnPreference.setChecked(false);
                    Intent intent = VpnService.prepare(getContext());
                    if (intent == null) {
                        vpnPreference.setChecked(true);
                        DNSService.start(getContext());
                    } else {
                        // 123 must match the request code tested in onActivityResult, or the
                        // consent result is ignored.
                        startActivityForResult(intent, 123);
                    }
                } else {
                    Context context = getContext();
                    Intent intent = new Intent("vpnservice_stop");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                // Returning false lets the preference carry on with its normal click handling
                // after this listener.
                return false;
            }
        });

        final CheckBoxPreference analysePref = (CheckBoxPreference) findPreference("analyse_system_apps");
        analysePref.setEnabled(!settings.analyseSystemApps.forced);
        analysePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Only switching on asks for confirmation; switching off is kept as tapped with no
                // dialog.
                if (analysePref.isChecked()) {
                    // Held unchecked until the user agrees, so dismissing the dialog without
                    // pressing a button leaves the option off.
                    analysePref.setChecked(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(com.zenvodor.egambit.enterprise.R.string.settings_advanced_system_app_title));
                    builder.setMessage(getString(com.zenvodor.egambit.enterprise.R.string.settings_advanced_system_app_warning));
                    builder.setPositiveButton(getString(com.zenvodor.egambit.enterprise.R.string.agree), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    analysePref.setChecked(true);
                                }
                            });
                    builder.setNegativeButton(getString(com.zenvodor.egambit.enterprise.R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    analysePref.setChecked(false);
                                }
                            });
                    builder.show();
                    // Returning true marks this click as handled by the listener while the dialog
                    // is open.
                    return true;
                }
                return false;
            }
        });

        Preference phoneNumber =  findPreference( getString( com.zenvodor.egambit.enterprise.R.string.settings_phone_number_key));
        // Read straight from the shared preferences under the same key, with "" as the default so
        // a number that was never set shows the system empty-number text.
        String text = AppComponents.preferences.getString(getString(com.zenvodor.egambit.enterprise.R.string.settings_phone_number_key), "");
        if (text.equals("")) {
            phoneNumber.setSummary(phoneNumber.getContext().getString(android.R.string.emptyPhoneNumber));
        } else {
            phoneNumber.setSummary(text);
        }
        // PhoneNumberDialogPreference.persistValue reports each stored number here; the summary
        // follows it with the same fallback.
        phoneNumber.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary("".equals(newValue)
                        ? preference.getContext().getString(android.R.string.emptyPhoneNumber)
                        : (String) newValue);
                return true;
            }
        });



        Preference serverAddressPreference = findPreference(getString(com.zenvodor.egambit.enterprise.R.string.settings_server_address_key));
        // The title is fixed text and the summary is the API client's base URL at the time the
        // screen is built.
        serverAddressPreference.setTitle("Server");
        serverAddressPreference.setSummary(DeviceAgent.getInstance().getApiClient().baseUrl);

        findPreference("mailto").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens a chooser of mail apps addressed to the feedback address from resources;
                // the body starts with blank lines for the user's message, followed by a signature
                // block.
                Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", context.getString(com.zenvodor.egambit.enterprise.R.string.feedback_address), null));

                ApiClient client = DeviceAgent.getInstance().getApiClient();

                // Lines are separated by "\n\r"; the signature holds the Android release, codename
                // and SDK level, a fixed package and build string, and the client's baseUrl, token
                // and username under the labels shown.
                mailto.putExtra(Intent.EXTRA_TEXT, "\n\r\n\r\n\r--\n\r" + "Android: " +
                        Build.VERSION.RELEASE + " " + Build.VERSION.CODENAME +
                        " (SDK " + Build.VERSION.SDK_INT + ")" +
                        "\n\r" +
                        "com.example.shield.enterprise" + " " +
                        "1.4.252" + "\n\r" +
                        "Appliance: " + client.baseUrl + "\n\r" +
                        "Email: " + client.token + "\n\r" +
                        "UUID: " + client.username + "\n\r");

                Intent chooser = Intent.createChooser(mailto, context.getString(com.zenvodor.egambit.enterprise.R.string.feedback_title));
                startActivity(chooser);
                return false;
            }
        });

        // Starting value of the countdown; with 15, the remaining count becomes visible from the
        // tenth tap on.
        purgeCountdown = 15;
        Preference purgePreference = findPreference("information");
        purgePreference.setTitle(getString(com.zenvodor.egambit.enterprise.R.string.flavored_app_name) + " 1.4.252");
        purgePreference.setSummary("UUID : " + DeviceAgent.getInstance().getApiClient().username);
        purgePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Worked example from 15: taps one to nine bring the count from 14 down to 6
                // silently, the tenth shows 5, and the fifteenth reaches 0 and starts the purge.
                --purgeCountdown;
                if (purgeCountdown <= 0) {
                    // Runs on Schedulers.single() and reports on the main thread. Requests are
                    // cleared first, then results and packages, each of the last two in its own
                    // transaction; nothing spans all three, so a failure part way leaves the
                    // earlier deletions in place.
                    Completable.fromAction(new Action() {
                        @Override
                        public void run() {
                            ((RequestDaoImpl) DeviceAgent.getDatabase().getRequestDao()).deleteAll();

                            ResultDao resultDao = (ResultDao) DeviceAgent.getDatabase().getStatsDao();
                            // Checked before the blocking transaction begins on this database.
                            resultDao.db.assertNotSuspendingTransaction();
                            // The prepared delete statement belongs to the DAO and is handed out
                            // by acquire, so it must go back through release, which the finally
                            // block does.
                            SupportSQLiteStatement resultStatement = resultDao.deleteAllStatement.acquire();
                            resultDao.db.beginTransaction();
                            // The finally block ends the transaction and releases the statement
                            // whether or not the delete throws, so the transaction is marked
                            // successful only after the delete succeeds.
                            try {
                                resultStatement.executeUpdateDelete();
                                resultDao.db.setTransactionSuccessful();
                            } finally {
                                resultDao.db.endTransaction();
                                resultDao.deleteAllStatement.release(resultStatement);
                            }

                            PackageDao packageDao = (PackageDao) DeviceAgent.getDatabase().getPackageDao();
                            packageDao.database.assertNotSuspendingTransaction();
                            SupportSQLiteStatement packageStatement = packageDao.deleteAllStatement.acquire();
                            packageDao.database.beginTransaction();
                            // Same structure as the result table: marked successful only after a
                            // successful delete, and cleanup always runs.
                            try {
                                packageStatement.executeUpdateDelete();
                                packageDao.database.setTransactionSuccessful();
                            } finally {
                                packageDao.database.endTransaction();
                                packageDao.deleteAllStatement.release(packageStatement);
                            }

                            // Reached only when all three deletions return without throwing; a
                            // throw skips it and goes to onError.
                            AppHelper.scheduleWorkers(true);
                        }
                    }).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onComplete() {
                            // Runs on the main thread because of observeOn, so the toast and the
                            // counter reset happen on the UI thread.
                            purgeToast.setText(getString(com.zenvodor.egambit.enterprise.R.string.database_purge_done));
                            purgeToast.show();
                            purgeCountdown = 15; //reset countdown
                        }

                        // Nothing is shown and purgeCountdown stays at zero or below, so the next
                        // tap starts another purge straight away.
                        @Override
                        public void onError(Throwable e) {
                        }
                    });
                } else if (purgeCountdown <= 5) {
                    // Shown for counts 5 down to 1; after the twelfth tap from 15 the toast reads
                    // the purge-until text followed by " 3".
                    purgeToast.setText(getString(com.zenvodor.egambit.enterprise.R.string.database_purge_until) + " " + purgeCountdown);
                    purgeToast.show();
                }
                return false;
            }
        });

        purgeCountdown = 15;
        Preference syncPref = findPreference("sync");
        syncPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The entry is disabled on tap and enabled again in both the error and success callbacks,
                // so every outcome of the fetch restores the entry. scheduleWorkers(false) runs
                // before the fetch starts.
                syncPref.setEnabled(false);
                AppHelper.scheduleWorkers(false);
                // The fetch result is delivered on the main thread, so both callbacks can
                // re-enable the entry and show toasts directly.
                PolicySettings.fetchPolicy().observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver() {
                    @Override
                    public void onError(Throwable e) {
                        e.getMessage();
                        // Errors of type HttpException or UnknownHostException show the
                        // network-unreachable text; any other error shows its own message.
                        syncPref.setEnabled(true);
                        (!(e instanceof HttpException) && !(e instanceof UnknownHostException)
                                ? Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT)
                                : Toast.makeText(getContext(),
                                getResources().getText(com.zenvodor.egambit.enterprise.R.string.package_activity_network_unreachable),
                                Toast.LENGTH_SHORT)).show();
                    }

                    @Override
                    public void onSuccess(Object result) {
                        syncPref.setEnabled(true);
                        Toast.makeText(getContext(),
                                getResources().getText(com.zenvodor.egambit.enterprise.R.string.notification_config_updated_description),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }
                });
                // Returning true marks the tap as handled by this listener.
                return true;
            }
        });

        Preference uploadHistoryPref = findPreference(getString(com.zenvodor.egambit.enterprise.R.string.settings_upload_history_key));
        // Checked only when the screen is built, so the entry stays disabled until a rebuild even
        // if files are uploaded in the meantime.
        if(DeviceAgent.prefsHelper.loadUploadedFiles().size() == 0)uploadHistoryPref.setEnabled(false);
        uploadHistoryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The cast requires the host to be a SettingsActivity, whose fragment manager and
                // pref_frame container are used below.
                SettingsActivity activity = (SettingsActivity)getActivity();
                Objects.requireNonNull(activity);
                Fragment fragment = null;
                try {
                    // Created reflectively; on failure the stack trace is printed and fragment
                    // stays null.
                    fragment = UploadHistoryFragment.class.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Replaces the settings content in pref_frame and adds the change to the back
                // stack, so Back returns here and onResume resets the toolbar title.
                transaction.replace(com.zenvodor.egambit.enterprise.R.id.pref_frame, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            }
        });
    }

    /**
     * Opens the matching custom dialog for the three custom preference types and passes the
     * preference key under "key". Every other type goes to the superclass. Without a fragment
     * manager the dialog is created but never shown.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        PreferenceDialogFragmentCompat dialogFragment = null;
        if (preference instanceof NetworkDialogPreference) {
            Bundle args = new Bundle(1);
            args.putString("key", preference.getKey());
            dialogFragment = new NetworkPolicyDialog();
            dialogFragment.setArguments(args);
        } else if (preference instanceof WhitelistDialogPreference) {
            Bundle args = new Bundle(1);
            args.putString("key", preference.getKey());
            dialogFragment = new WhitelistDialog();
            dialogFragment.setArguments(args);
        } else if (preference instanceof PhoneNumberDialogPreference) {
            Bundle args = new Bundle(1);
            args.putString("key", preference.getKey());
            dialogFragment = new PhoneNumberDialog();
            dialogFragment.setArguments(args);
        }

        if (dialogFragment != null) {
            // PreferenceDialogFragmentCompat looks up its preference through the target fragment,
            // using the "key" argument set above, so this link is needed for the dialog to find
            // the preference it edits.
            dialogFragment.setTargetFragment(this, 0);
            FragmentManager frManager = getFragmentManager();
            // Shown under the tag "String".
            if (frManager != null)
                dialogFragment.show(frManager, "String");
        } else
            super.onDisplayPreferenceDialog(preference);
    }

    @Override
    public void onResume() {
        // Runs each time this screen returns to the foreground, including coming back from the
        // upload history screen, so the shared toolbar gets this screen's title again.
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            Toolbar toolbar = activity.findViewById(com.zenvodor.egambit.enterprise.R.id.toolbar);
            if (toolbar != null) {
                toolbar.setTitle(getString(com.zenvodor.egambit.enterprise.R.string.settings_activity_title));
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the VPN consent request is handled. On any result other than RESULT_OK the box
        // stays unchecked, as the click handler left it.
        if (requestCode == 123) {
            if (resultCode == Activity.RESULT_OK) {
                DNSService.start(getContext());
                CheckBoxPreference vpnPreference = (CheckBoxPreference) findPreference(getString(com.zenvodor.egambit.enterprise.R.string.settings_dns_firewall_enable_key));
                vpnPreference.setChecked(true);
            }

        }
    }
}
