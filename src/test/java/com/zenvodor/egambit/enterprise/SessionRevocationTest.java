package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;

import app.dashboard2.AppComponents;
import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;
import app.exception.ErrorCodeException;
import app.model.NetworkRequest;
import app.packages.dao.RequestDaoImpl;

import com.zenvodor.egambit.enterprise.activities.MDMConfigActivity;
import com.zenvodor.egambit.enterprise.activities.MainActivity;
import com.zenvodor.egambit.enterprise.activities.SplashActivity;
import com.zenvodor.egambit.enterprise.services.ForegroundService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** ApiClient: a 403 revokes the session, a 503 asks to retry after Retry-After seconds. */
public class SessionRevocationTest extends AppTest {

    /** The app's task as Android reports it while the given screen is on top. */
    private void onTop(Class<?> screen) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, screen);
        shadowOf(context.getSystemService(ActivityManager.class)).setTasks(List.of(task));
    }

    @Test
    public void forbiddenWipesTheSessionAndReturnsToSignIn() throws Exception {
        String uid = enrol();
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().get();
        NetworkRequest request = new NetworkRequest();
        inBackground(() -> ((RequestDaoImpl) DeviceAgent.getDatabase().getRequestDao()).insertAdapter.insertAndReturnId(request));
        onTop(MainActivity.class);
        backend.device(uid).token = "revoked";

        assertFalse(PolicySettings.uploadPolicy().blockingGet());
        assertEquals("|||", AppComponents.preferences.getString("application_uid", null) + "|" + AppComponents.preferences.getString("application_email", null)
                + "|" + AppComponents.preferences.getString("application_token", null) + "|" + AppComponents.preferences.getString("server_address", null));
        assertNull(AppComponents.preferences.getString("privatekey", null));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, (int) inBackground(() -> DeviceAgent.getDatabase().query("SELECT * FROM requests", null).getCount()));
        Application app = (Application) context;
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Over the managed-configuration screen the splash screen is not started.
        String again = enrol();
        onTop(MDMConfigActivity.class);
        backend.device(again).token = "revoked";
        assertFalse(PolicySettings.uploadPolicy().blockingGet());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unavailableAsksToRetryAfterTheGivenDelay() {
        enrol();
        for (String[] retry : new String[][]{{"120", "120"}, {"", "10"}, {"Wed, 21 Oct 2026 07:28:00 GMT", "10"}}) {
            backend.setUnavailable(retry[0]);
            Throwable error = DeviceAgent.getInstance().getApiClient().postJson("{}").ignoreElement().blockingGet();
            assertEquals(retry[1], String.valueOf(((ErrorCodeException) error).errorCode));
        }
    }
}
