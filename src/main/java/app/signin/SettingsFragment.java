package app.signin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.packages.dao.PackageDaoImpl;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.ResultDaoImpl;
import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;
import app.network.api.ApiClient;
import app.network.settings.DefaultNetworkOptions;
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

import d.b.u;

import java.net.UnknownHostException;
import java.util.Objects;

/**
 * Setting Fragment
 * Requires SettingsActivity
 */

public class SettingsFragment extends b.s.f_2 {

    public static final int NO_REQUEST = 0;
    public Toast purgeToast = null;
    public int purgeCountdown;


    /**
     * Builds the screen from the app_preferences XML, then binds each entry to the current policy
     * settings and attaches its click handler. It fails fast with a RuntimeException when there is
     * no context or no preference manager.
     */
    @Override
    public void B0(Bundle savedInstanceState, String rootKey) {
        final Context context = o();
        if (context == null)
            throw new RuntimeException("Context is missing");

        b.s.j prefManager = U;
        if (prefManager == null)
            throw new RuntimeException("This should be called after super.onCreate.");

        // Inflate the preference hierarchy from XML
        Context inflaterContext = o();
        PreferenceScreen rootScreen = U.g;
        // This flag stays true for the whole inflation and is cleared only after any pending
        // editor has been applied.
        prefManager.e = true;
        b.s.i_2 inflater = new b.s.i_2(inflaterContext, prefManager);
        XmlResourceParser parser = inflaterContext.getResources()
                .getXml(com.zenvodor.egambit.enterprise.R.xml.app_preferences);
        Preference inflated;
        // The parser is closed in finally, so it is released even when inflation throws.
        try {
            inflated = inflater.c(parser, rootScreen);
        } finally {
            parser.close();
        }
        // The cast assumes the XML root element is a PreferenceScreen; any other root throws
        // ClassCastException here.
        PreferenceScreen screen = (PreferenceScreen) inflated;
        screen.C(prefManager);

        SharedPreferences.Editor editor = prefManager.d;
        if (editor != null) {
            editor.apply();
        }
        prefManager.e = false;

        boolean result = false;
        PreferenceScreen oldScreen = prefManager.g;
        // The screen is swapped only when it differs from the current one, and the old one gets
        // G() first. Message 1 is posted only if none is already queued, so repeated calls never
        // stack duplicates.
        if (screen != oldScreen) {
            if (oldScreen != null) {
                oldScreen.G();
            }
            prefManager.g = screen;
            result = true;
        }
        if (result) {
            W = true;
            if (X && !Z.hasMessages(1)) {
                Z.obtainMessage(1).sendToTarget();
            }
        }

        // One toast is reused for every purge message, so each new countdown text replaces the one
        // showing instead of queuing behind it.
        purgeToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);

        PolicySettings settings = AppHelper.createSettings();

        // The polarity differs between entries. notify_install, notify_threats, the DNS firewall
        // and analyse_system_apps pass the negated enabled flag, while the whitelist entry passes
        // whitelistAllowed unchanged.
        Preference notifyNeededPref = h("notify_install");
        notifyNeededPref.Q(!settings.notifyInstall.enabled);

        Preference notifyThreatPref = h("notify_threats");
        notifyThreatPref.Q(!settings.notifyThreats.enabled);

        Preference advancedWhitelistPref = h(C(com.zenvodor.egambit.enterprise.R.string.settings_advanced_whitelist_key));
        advancedWhitelistPref.Q(settings.whitelistAllowed);

        final CheckBoxPreference vpnPreference = (CheckBoxPreference) h(C(com.zenvodor.egambit.enterprise.R.string.settings_dns_firewall_enable_key));
        vpnPreference.Q(!settings.dnsFirewall.enabled);
        // A check first resets the box to false. It is re-checked here only when
        // VpnService.prepare returns null, meaning consent was already granted. Otherwise the
        // consent screen is launched and J re-checks the box on RESULT_OK. Unchecking sends a
        // "vpnservice_stop" intent instead.
        vpnPreference.g = new Preference.e_2() {
            public boolean a(Preference preference) {
                if (vpnPreference.O) {
                    vpnPreference.X(false);
                    Intent intent = VpnService.prepare(o());
                    if (intent == null) {
                        vpnPreference.X(true);
                        DNSService.start2(o());
                    } else {
                        int noRequest = NO_REQUEST;
                        // 123 must match the request code tested in J, or the consent result is
                        // ignored.
                        startActivityForResult(intent, 123);
                    }
                } else {
                    Context context = o();
                    int zero = DNSService.ZERO;
                    Intent intent = new Intent("vpnservice_stop");
                    b.p.a.a_2.b(context).d(intent);
                }
                return false;
            }
        };

        final CheckBoxPreference analysePref = (CheckBoxPreference) h("analyse_system_apps");
        analysePref.Q(!settings.analyseSystemApps.enabled);
        // The box stays unchecked until the user presses Agree in the warning dialog; Cancel
        // leaves it unchecked. Returning true marks the click as handled once the dialog is shown.
        analysePref.g = new Preference.e_2() {
            public boolean a(Preference param1Preference) {
                if (analysePref.O) {
                    analysePref.X(false);
                    b.b.c.f_2.a_2 builder = new b.b.c.f_2.a_2(l());
                    builder.a.e = C(com.zenvodor.egambit.enterprise.R.string.settings_advanced_system_app_title);
                    builder.a.g = C(com.zenvodor.egambit.enterprise.R.string.settings_advanced_system_app_warning);
                    builder.d(C(com.zenvodor.egambit.enterprise.R.string.agree), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface param2DialogInterface, int param2Int) {
                                    analysePref.X(true);
                                }
                            });
                    builder.c(C(com.zenvodor.egambit.enterprise.R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface param2DialogInterface, int param2Int) {
                                    analysePref.X(false);
                                }
                            });
                    builder.e();
                    return true;
                }
                return false;
            }
        };

        Preference phoneNumber =  h( C( com.zenvodor.egambit.enterprise.R.string.settings_phone_number_key));
        // This reads the same key as the preference. A missing key and an empty value both fall
        // back to the platform emptyPhoneNumber text.
        String text = AppComponents.sharedPreferences.getString(C(com.zenvodor.egambit.enterprise.R.string.settings_phone_number_key), "");
        if (text.equals("")) {
            phoneNumber.T(phoneNumber.b_4.getString(android.R.string.emptyPhoneNumber));
        } else {
            phoneNumber.T(text);
        }
        phoneNumber.f = new Preference.d_2() {
        };



        Preference serverAddressPreference = h(C(com.zenvodor.egambit.enterprise.R.string.settings_server_address_key));
        serverAddressPreference.U("Server");
        serverAddressPreference.T(DeviceAgent.getInstance().getApiClient().baseUrl);

        h("mailto").g = new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                // Builds a feedback mail to the configured address. Its footer carries the Android
                // release, codename and SDK level, the package and version, and three fields of
                // the API client. Footer lines are separated by "\n\r".
                Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", context.getString(com.zenvodor.egambit.enterprise.R.string.feedback_address), null));

                ApiClient client = DeviceAgent.getInstance().getApiClient();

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
                A0(chooser);
                return false;
            }
        };

        // Hidden purge: each tap decrements first. Taps 10 to 14 show the remaining count (5 down
        // to 1), and tap 15 reaches 0 and starts the purge. The counter is reset to 15 only on
        // completion, so until then every further tap starts another purge.
        purgeCountdown = 15;
        Preference purgePreference = h("information");
        purgePreference.U(C(com.zenvodor.egambit.enterprise.R.string.flavored_app_name) + " 1.4.252");
        purgePreference.T("UUID : " + DeviceAgent.getInstance().getApiClient().username);
        purgePreference.g = new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                --purgeCountdown;
                if (purgeCountdown <= 0) {
                    // Deletion order is requests, then results, then packages.
                    // scheduleWorkers(true) runs only after all three deletes.
                    new d.b.c0.e.a.e_2(new d.b.b0.a_2() {
                        @Override
                        public void run() {
                            ((RequestDaoImpl) DeviceAgent.getDatabase().requestDao()).deleteAll();

                            ResultDaoImpl resultDao = (ResultDaoImpl) DeviceAgent.getDatabase().resultDao();
                            resultDao.database.f();
                            b.x.a.f.f_2 resultStatement = resultDao.deleteAllStatement.a();
                            resultDao.database.g();
                            // The finally block runs k() and hands the statement back through c()
                            // whether or not b() throws, so p() is reached only after b()
                            // succeeds.
                            try {
                                resultStatement.b();
                                resultDao.database.p();
                            } finally {
                                resultDao.database.k();
                                resultDao.deleteAllStatement.c(resultStatement);
                            }

                            PackageDaoImpl packageDao = (PackageDaoImpl) DeviceAgent.getDatabase().packageDao();
                            packageDao.database.f();
                            b.x.a.f.f_2 packageStatement = packageDao.deleteAllStatement.a();
                            packageDao.database.g();
                            // Same structure as the result table: p() only after a successful b(),
                            // and cleanup always runs.
                            try {
                                packageStatement.b();
                                packageDao.database.p();
                            } finally {
                                packageDao.database.k();
                                packageDao.deleteAllStatement.c(packageStatement);
                            }

                            AppHelper.scheduleWorkers(true);
                        }
                    }).l(d.b.e0.a_2.a).g(d.b.y.a.a_2.a()).a(new d.b.c_2() {
                        @Override
                        public void c(d.b.z.c_2 d) {

                        }

                        @Override
                        public void a() {
                            // On completion the done message is shown and the countdown restarts
                            // from 15.
                            purgeToast.setText(C(com.zenvodor.egambit.enterprise.R.string.database_purge_done));
                            purgeToast.show();
                            purgeCountdown = 15; //reset countdown
                        }

                        @Override
                        public void b(Throwable e) {
                        }
                    });
                } else if (purgeCountdown <= 5) {
                    purgeToast.setText(C(com.zenvodor.egambit.enterprise.R.string.database_purge_until) + " " + purgeCountdown);
                    purgeToast.show();
                }
                return false;
            }
        };

        purgeCountdown = 15;
        Preference syncPref = h("sync");
        syncPref.g = new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                // Q(false) is applied on tap and Q(true) in both the error and success callbacks,
                // so every outcome of the fetch restores the entry. scheduleWorkers(false) runs
                // before the fetch starts.
                syncPref.Q(false);
                AppHelper.scheduleWorkers(false);
                PolicySettings.fetch().j(d.b.y.a.a_2.a()).a(new u() {
                    @Override
                    public void b(Throwable e) {
                        e.getMessage();
                        // Errors of type i.g_2 or UnknownHostException show the
                        // network-unreachable text; any other error shows its own message.
                        syncPref.Q(true);
                        (!(e instanceof i.g_2) && !(e instanceof UnknownHostException)
                                ? Toast.makeText(o(), e.getMessage(), Toast.LENGTH_SHORT)
                                : Toast.makeText(o(),
                                x().getText(com.zenvodor.egambit.enterprise.R.string.package_activity_network_unreachable),
                                Toast.LENGTH_SHORT)).show();
                    }

                    @Override
                    public void e(Object result) {
                        syncPref.Q(true);
                        Toast.makeText(o(),
                                x().getText(com.zenvodor.egambit.enterprise.R.string.notification_config_updated_description),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void c(d.b.z.c_2 disposable) {
                    }
                });
                return true;
            }
        };

        Preference uploadHistoryPref = h(C(com.zenvodor.egambit.enterprise.R.string.settings_upload_history_key));
        // An empty upload history passes false; nothing here ever passes true for a non-empty one.
        if(DeviceAgent.prefsHelper.getUploadHistory().size() == 0)uploadHistoryPref.Q(false);
        uploadHistoryPref.g = new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                // Throws NullPointerException if the host is missing, and ClassCastException if it
                // is not a SettingsActivity.
                SettingsActivity activity = (SettingsActivity)l();
                Objects.requireNonNull(activity);
                Fragment fragment = null;
                try {
                    fragment = (Fragment) UploadHistoryFragment.class.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                b.k.b.r fragmentManager = activity.l();
                b.k.b.a_2 transaction = new b.k.b.a_2(fragmentManager);
                transaction.d(com.zenvodor.egambit.enterprise.R.id.pref_frame, fragment);
                // The exception fires before any of the fields below are set or f() is called, so
                // nothing is committed in that case.
                if (!transaction.h) {
                    throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
                }
                transaction.g = true;
                transaction.i = null;
                transaction.f();
                return true;
            }
        };
    }

    /**
     * Opens the matching custom dialog for the three custom preference types and passes the
     * preference key under "key". Every other type goes to the superclass. When r is null the
     * dialog is created but never shown.
     */
    @Override
    public void d(Preference preference) {
        b.s.e_2 dialogFragment = null;
        if (preference instanceof NetworkDialogPreference) {
            Bundle args = new Bundle(1);
            args.putString("key", preference.m_2);
            dialogFragment = new NetworkPolicyDialog();
            dialogFragment.u0(args);
        } else if (preference instanceof WhitelistDialogPreference) {
            Bundle args = new Bundle(1);
            args.putString("key", preference.m_2);
            dialogFragment = new DefaultNetworkOptions();
            dialogFragment.u0(args);
        } else if (preference instanceof PhoneNumberDialogPreference) {
            Bundle args = new Bundle(1);
            args.putString("key", preference.m_2);
            dialogFragment = new PhoneNumberDialog();
            dialogFragment.u0(args);
        }

        if (dialogFragment != null) {
            dialogFragment.z0(this, 0);
            b.k.b.r frManager = r;
            if (frManager != null)
                dialogFragment.E0(frManager, "String");
        } else
            super.d(preference);
    }

    /**
     * Sets the toolbar title; a missing host activity or toolbar only skips the title.
     */
    @Override
    public void d0() {
        C = true;
        Activity activity = l();
        if (activity != null) {
            Toolbar toolbar = activity.findViewById(com.zenvodor.egambit.enterprise.R.id.toolbar);
            if (toolbar != null) {
                toolbar.setTitle(C(com.zenvodor.egambit.enterprise.R.string.settings_activity_title));
            }
        }
    }


    /**
     * Handles only request 123. A result other than RESULT_OK leaves the box unchecked, as it was
     * reset on click, and the service is not started.
     */
    @Override
    public void J(int requestCode, int resultCode, Intent data) {
        if (requestCode == 123) {
            if (resultCode == Activity.RESULT_OK) {
                DNSService.start2(o());
                CheckBoxPreference vpnPreference = (CheckBoxPreference) h(C(com.zenvodor.egambit.enterprise.R.string.settings_dns_firewall_enable_key));
                vpnPreference.X(true);
            }

        }
    }
}
