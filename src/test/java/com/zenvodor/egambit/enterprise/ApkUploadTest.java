package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.dashboard.PackageInspector;
import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;
import app.exception.ArchiveException;
import app.exception.ErrorCodeException;
import app.exception.ManifestException;
import app.exception.ScanException;
import app.exception.SignatureException;
import app.exception.ValidationException;
import app.network.tasks.AppHelper;

import com.zenvodor.egambit.common.workers.PendingBackendNetworkRequestWorker;
import com.zenvodor.egambit.enterprise.workers.BackgroundWorker;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ApkUploadTest extends PipelineCase {

    private void onWifi() {
        shadowOf((ConnectivityManager) context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Policy codes 0 none, 1 small, 2 all; the small limits in bytes. */
    private void policy(int metered, long meteredSmall, int unmetered, long unmeteredSmall) {
        PolicySettings.PREFS.edit().putInt("metered_policy", metered).putLong("metered_small", meteredSmall)
                .putInt("unmetered_policy", unmetered).putLong("unmetered_small", unmeteredSmall).commit();
    }

    private String decision(PackageInspector apk) {
        Throwable refused = DeviceAgent.getInstance().checkNetworkPolicy(apk).blockingGet();
        return refused == null ? "send" : refused.getClass().getSimpleName();
    }

    @Test
    public void networkPolicyDecidesWhatMayBeUploaded() throws Exception {
        File file = install("com.example.app", 5000);
        PackageInspector apk = new PackageInspector("com.example.app");
        // Robolectric's active network is mobile: metered.
        policy(0, 10000, 2, 0);
        assertEquals("ValidationException", decision(apk));
        policy(1, 5000, 2, 0);
        assertEquals("send", decision(apk));
        policy(1, 4999, 2, 0);
        assertEquals("ValidationException", decision(apk));
        policy(2, 0, 2, 0);
        assertEquals("send", decision(apk));

        onWifi();
        policy(0, 0, 1, 4999);
        assertEquals("ArchiveException", decision(apk));
        policy(0, 0, 0, 0);
        assertEquals("send", decision(apk));
        try (RandomAccessFile big = new RandomAccessFile(file, "rw")) {
            big.setLength(256L << 20);
        }
        assertEquals("ScanException", decision(apk));
    }

    @Test
    public void refusedOnMeteredNetworkItWaitsForAnUnmeteredOne() throws Exception {
        enrol();
        install("com.example.small", 3000);
        install("com.example.app", 6000);
        long small = storeRequest(storePackage("com.example.small", "smallhash", 0), 4, 1, 0);
        long request = storeRequest(storePackage("com.example.app", "apphash", 0), 4, 1, 0);
        policy(1, 4000, 2, 0);
        backend.setUpload(0, Long.MAX_VALUE);
        CountDownLatch reply = backend.holdUploads();

        run(PendingBackendNetworkRequestWorker.class);
        awaitRequest(request, "4/6");
        assertWork("unmetered_net_req_wkr", 0, "UNMETERED");
        // The small app's upload, in flight when the big one is refused, still ends.
        await("apk/send", () -> backend.calls("apk/send").size() == 1);
        reply.countDown();
        awaitRequest(small, "3/1");

        onWifi();
        release("unmetered_net_req_wkr");
        awaitRequest(request, "4/4");
        run(BackgroundWorker.class);
        release("delayed_net_req_wkr");
        await("apk/send", () -> backend.calls("apk/send").size() == 2);
        assertEquals("apphash", backend.calls("apk/send").get(1).query.get("sha256"));
        // No verdict stored yet: the server is asked again later.
        awaitRequest(request, "3/1");
    }

    @Test
    public void tooBigForTheServerIsMarked() throws Exception {
        enrol();
        install("com.example.app", 3000);
        storePackage("com.example.other", "otherhash", 0);
        long request = storeRequest(storePackage("com.example.app", "apphash", 0), 4, 1, 0);
        backend.setUpload(0, 1000);

        run(PendingBackendNetworkRequestWorker.class);

        awaitRequest(request, "4/8");
        assertEquals(1, backend.calls("apk/send").size());
    }

    @Test
    public void uploadErrorsMapToRequestStates() throws Exception {
        IOException[] errors = {new ErrorCodeException(120), new SignatureException(), new ValidationException(),
            new ArchiveException(), new ScanException(), new ManifestException(), new IOException()};
        storePackage("com.example.other", "otherhash", 0);
        long first = 0;
        long start = System.currentTimeMillis();
        for (IOException error : errors) {
            long id = storeRequest(4, 2, 0);
            first = first == 0 ? id : first;
            inBackground(() -> {
                AppHelper.handleNetworkError(id, error);
                return true;
            });
        }
        String expected = "5 4 6 7 8 9 9";
        await("states", () -> sql("SELECT status FROM requests ORDER BY requestId").equals(expected));
        long due = Long.parseLong(sql("SELECT timestamp FROM requests WHERE requestId = ?", first));
        assertTrue(due >= start + 120000 && due <= System.currentTimeMillis() + 120000);
        assertWork("scheduled_net_req_wkr", 60000, "CONNECTED");
        assertWork("unmetered_net_req_wkr", 0, "UNMETERED");
    }
}
