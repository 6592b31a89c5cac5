package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zenvodor.egambit.enterprise.activities.SilentRefreshActivity;
import com.zenvodor.egambit.enterprise.services.ForegroundService;
import com.zenvodor.egambit.enterprise.workers.RelaunchAppWorker;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** The system receivers (boot, update, restart, security changes, Bluetooth bonds) and the hourly relaunch. */
public class ReceiversTest extends AppTest {

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    private List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
    }

    private String startedService() {
        Intent started = shadowOf((Application) context).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void restartReceiverStartsServiceAndReschedulesAnalysisAfterBootAndUpdate() throws Exception {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(startedService());
        enrol();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ForegroundService.class.getName(), startedService());
        assertEquals(WorkInfo.State.ENQUEUED, work("full_analysis_wkr").get(0).getState());
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(ForegroundService.class.getName(), startedService());
        assertEquals(WorkInfo.State.ENQUEUED, work("full_analysis_wkr").get(0).getState());
        broadcast(new Intent(context.getString(R.string.restart_intent)));
        assertEquals(ForegroundService.class.getName(), startedService());
    }

    @Test
    public void securityChangeAndBluetoothBondSendDeviceReport() throws Exception {
        enrol();
        broadcast(new Intent(DevicePolicyManager.ACTION_DEVICE_POLICY_MANAGER_STATE_CHANGED));
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work("send_params_wkr").get(0).getId());
        await("device report", () -> backend.calls("deviceinfo").size() == 1);
        Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        WorkInfo queued = work("send_params_wkr").get(0);
        assertEquals(WorkInfo.State.ENQUEUED, queued.getState());
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(queued.getId());
        await("second device report", () -> backend.calls("deviceinfo").size() == 2);
    }

    @Test
    public void relaunchWorkerStartsSilentRefreshActivity() throws Exception {
        assertEquals(Result.success(), PolicyTest.run(this, RelaunchAppWorker.class));
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(SilentRefreshActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_RUN, started.getAction());
    }
}
