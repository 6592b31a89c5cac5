package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertTrue;

import com.zenvodor.egambit.enterprise.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsSignInForm() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        String screen = Start.screen(activity);
        System.out.println(screen);
        assertTrue(screen, screen.contains("emailAddr"));
    }
}
