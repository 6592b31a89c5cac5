package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.work.WorkManager;

import app.dashboard2.AppComponents;
import app.device.agent.DeviceAgent;
import app.signin.ServerAddressObserver;
import app.signin.PermissionCheckFragment;
import app.signin.SignInSplashFragment;

import com.zenvodor.egambit.enterprise.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {
    private SplashActivity activity;

    private SignInSplashFragment form() {
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return (SignInSplashFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_splash);
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    /** A valid email asks DNS for the domain's service record; the stand-in has none: no licence. */
    @Test
    public void validEmailEndsInNoLicenceDialog() throws Exception {
        SignInSplashFragment form = form();
        form.emailField.setText("user@example.com");
        form.signInButton.performClick();
        await("no-licence dialog", () -> dialogText(android.R.id.message).equals(context.getString(R.string.splash_activity_no_licence_msg)));
        assertTrue(dns.queries().toString().contains("_zenvodor-mobe._tcp.example.com"));
        assertTrue(form.emailField.isEnabled() && form.signInButton.isEnabled());
        assertTrue(backend.calls("enroll/email1").isEmpty());
    }

    @Test
    public void invalidEmailOrNoNetworkStopsBeforeAnyLookup() {
        SignInSplashFragment form = form();
        form.emailField.setText("not-an-email");
        form.signInButton.performClick();
        assertEquals(context.getString(R.string.splash_activity_email_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(form.emailField.isEnabled());

        form.emailField.setText("user@example.com");
        shadowOf((ConnectivityManager) context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        form.signInButton.performClick();
        assertEquals(context.getString(R.string.package_activity_network_unreachable), ShadowToast.getTextOfLatestToast());
        assertTrue(dns.queries().isEmpty());
    }

    /** Behind the licence check: the server address is given, as the SRV record would give it. */
    private SignInSplashFragment pinStep() throws Exception {
        SignInSplashFragment form = form();
        form.emailField.setText("user@example.com");
        form.email = "user@example.com";
        new ServerAddressObserver(form).onSuccess(backend.baseUrl());
        await("PIN-sent dialog", () -> dialogText(android.R.id.message).equals(context.getString(R.string.splash_activity_pin_sent_msg)));
        assertTrue(form.pinSent && form.pinField.isShown());
        return form;
    }

    @Test
    public void pinSignInEnrolsTheDeviceAndOpensThePermissionCheck() throws Exception {
        SignInSplashFragment form = pinStep();
        assertEquals(form.uid, backend.calls("enroll/email1").get(0).body.replaceAll(".*\"uid\":\"([^\"]+)\".*", "$1"));
        form.pinField.setText(backend.pinFor("user@example.com"));
        form.signInButton.performClick();
        await("permission check", () -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_splash) instanceof PermissionCheckFragment);

        assertEquals(backend.device(form.uid).token, AppComponents.preferences.getString("application_token", ""));
        assertEquals(backend.baseUrl(), AppComponents.preferences.getString("server_address", ""));
        assertTrue(DeviceAgent.getInstance().isRegistered());
        assertTrue(backend.device(form.uid).publicKey.length() > 300);
        assertTrue(AppComponents.preferences.getString("privatekey", "").length() > 1000);
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("full_analysis_wkr").get().isEmpty());
    }

    @Test
    public void emptyOrWrongPinIsRefused() throws Exception {
        SignInSplashFragment form = pinStep();
        form.signInButton.performClick();
        assertEquals(context.getString(R.string.splash_activity_pin_invalid), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        form.pinField.setText("000-000".equals(backend.pinFor("user@example.com")) ? "111-111" : "000-000");
        form.signInButton.performClick();
        await("refusal", () -> backend.calls("enroll/email2").size() == 1 && form.pinField.isEnabled());
        assertEquals(context.getString(R.string.splash_activity_pin_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(DeviceAgent.getInstance().isRegistered());
    }
}
