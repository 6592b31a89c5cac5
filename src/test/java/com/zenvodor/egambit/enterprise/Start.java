package com.zenvodor.egambit.enterprise;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.device.agent.PolicySettings;

import com.zenvodor.egambit.enterprise.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.BackendStandIn;
import standin.DnsStandIn;

/**
 * The start command (see README): starts the stand-ins, then the app from its launcher activity
 * under Robolectric, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        DnsStandIn dns = DnsStandIn.start();
        PolicySettings.PREFS.edit().putString("backup_dns_servers", dns.address()).commit();
        System.out.println("backend stand-in: " + backend.baseUrl() + "  dns stand-in: " + dns.address());
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println(screen(activity));
        dns.stop();
        backend.stop();
    }

    /** The texts and hints of the visible views of an activity, one per line with its view id. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        dump(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void dump(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // ids from View.generateViewId (below 0x01000000) name no resource
            String id = view.getId() != View.NO_ID && view.getId() >>> 24 != 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            out.append("  [").append(id).append("] ").append(text.getText());
            if (text.getHint() != null) {
                out.append(" (").append(text.getHint()).append(')');
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
