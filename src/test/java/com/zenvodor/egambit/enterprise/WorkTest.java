package com.zenvodor.egambit.enterprise;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zenvodor.egambit.enterprise.receiver.DeviceAdminReceiver;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** The device's policy manager and admin component, and a driver for work queued under a name. */
public abstract class WorkTest extends AppTest {
    protected DevicePolicyManager dpm;
    protected ShadowDevicePolicyManager dpmShadow;
    protected ComponentName admin;

    @Before
    public void admin() {
        dpm = context.getSystemService(DevicePolicyManager.class);
        dpmShadow = Shadows.shadowOf(dpm);
        admin = new ComponentName(context, DeviceAdminReceiver.class);
    }

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    /** The app's timers run on this clock (a wipe's 50 s timeout must not reach later tests). */
    protected TestScheduler clock() {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        return clock;
    }

    protected List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
    }

    /** Runs the work queued under a name, chained work included, as WorkManager does on a network. */
    protected void run(String name) throws Exception {
        await(name, () -> {
            try {
                List<WorkInfo> infos = work(name);
                for (WorkInfo info : infos) {
                    if (info.getState() == WorkInfo.State.ENQUEUED) {
                        inBackground(() -> { WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(info.getId()); return true; });
                    }
                }
                return infos.stream().allMatch(i -> i.getState().isFinished());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
