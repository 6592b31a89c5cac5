package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import app.device.agent.PolicySettings;
import app.network.tasks.AppHelper;

import com.zenvodor.egambit.enterprise.activities.GlobalSecurityActivity;
import com.zenvodor.egambit.enterprise.receiver.DeviceAdminReceiver;
import com.zenvodor.egambit.enterprise.services.DNSService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/** GlobalSecurityActivity: the security rows, the highlight extra, and what each row opens. */
public class GlobalSecurityTest extends AppTest {

    private GlobalSecurityActivity open(Intent intent) {
        GlobalSecurityActivity activity = Robolectric.buildActivity(GlobalSecurityActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void notificationOpensTheRowsWithTheNamedOneHighlighted() {
        PolicySettings.PREFS.edit().putBoolean("dns_firewall", true).commit();
        Intent[] stack = shadowOf(AppHelper.buildImportantNotification(context, 2).build().contentIntent).getSavedIntents();
        GlobalSecurityActivity activity = open(stack[1]);

        String screen = Start.screen(activity);
        assertEquals(screen, 5, ((LinearLayout) activity.findViewById(R.id.linearLayout)).getChildCount());
        assertTrue(screen, screen.contains(context.getString(R.string.global_security_playprotect_title)));
        int warning = context.getColor(R.color.colorStatusWarningBackground);
        assertEquals(warning, ((ColorDrawable) activity.adminEntry.getBackground()).getColor());
        assertFalse(activity.passwordEntry.getBackground() instanceof ColorDrawable);
        assertFalse(activity.adminEntry.safe);
        assertFalse(activity.dnsFirewallEntry.safe);

        // SafetyNet never answers without Play services: the Play Protect row stays unknown, tapping it opens nothing.
        activity.playProtectEntry.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.playProtectEntry.safe);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void adminRowAsksForAdministrationAndRefreshesOnReturn() {
        GlobalSecurityActivity activity = open(new Intent(context, GlobalSecurityActivity.class));
        assertNull(activity.dnsFirewallEntry);
        activity.adminEntry.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN + " 10", asked.intent.getAction() + " " + asked.requestCode);
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(context, DeviceAdminReceiver.class));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(activity.adminEntry.safe);
    }

    @Test
    public void dnsRowAsksForVpnConsentThenStartsTheFirewall() {
        PolicySettings.PREFS.edit().putBoolean("dns_firewall", true).commit();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        GlobalSecurityActivity activity = open(new Intent(context, GlobalSecurityActivity.class));
        activity.dnsFirewallEntry.performClick();

        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(13, consent.requestCode);
        assertNull(shadowOf(activity).getNextStartedService());
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(DNSService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}
