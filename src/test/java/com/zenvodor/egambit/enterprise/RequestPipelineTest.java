package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;

import com.zenvodor.egambit.common.workers.PendingBackendNetworkRequestWorker;
import com.zenvodor.egambit.common.workers.ScheduledNetworkRequestWorker;
import com.zenvodor.egambit.common.workers.UnmeteredNetworkRequestWorker;
import com.zenvodor.egambit.enterprise.workers.BackgroundWorker;
import com.zenvodor.egambit.enterprise.workers.ProcessingRescanRequestWorker;

import org.json.JSONObject;
import org.junit.Test;

public class RequestPipelineTest extends PipelineCase {

    @Test
    public void dispatcherEnqueuesOneWorkerPerStatus() throws Exception {
        enrol();
        for (int status : new int[]{1, 2, 3, 5, 6, 11}) {
            storeRequest(4, status, System.currentTimeMillis());
        }
        run(BackgroundWorker.class);

        assertWork("pending_net_req_wkr", 5000, "CONNECTED");
        assertWork("proc_rescan_request_wkr", 240000, "CONNECTED");
        assertWork("scheduled_net_req_wkr", 60000, "CONNECTED");
        assertWork("unmetered_net_req_wkr", 0, "UNMETERED");
        assertWork("package_removed_wkr", 0, "CONNECTED");
        assertWork("delayed_net_req_wkr", 1000, "CONNECTED");
    }

    @Test
    public void scheduledAndUnmeteredRequestsMoveOnByEndpoint() throws Exception {
        enrol();
        long now = System.currentTimeMillis();
        long[] scheduled = new long[5];
        long[] unmetered = new long[5];
        for (int endpoint = 1; endpoint <= 4; endpoint++) {
            scheduled[endpoint] = storeRequest(endpoint, 5, now - 1000);
            unmetered[endpoint] = storeRequest(endpoint, 6, now);
        }
        long notYetDue = storeRequest(1, 5, now + 60000);

        run(ScheduledNetworkRequestWorker.class);
        run(UnmeteredNetworkRequestWorker.class);

        awaitRequest(scheduled[1], "1/4");
        awaitRequest(unmetered[1], "1/1");
        assertEquals("2/4 3/1 4/1", request(scheduled[2]) + " " + request(scheduled[3]) + " " + request(scheduled[4]));
        assertEquals("2/1 3/4 4/4", request(unmetered[2]) + " " + request(unmetered[3]) + " " + request(unmetered[4]));
        assertEquals("1/5", request(notYetDue));
    }

    @Test
    public void pendingRequestsAreUploadedOrQueriedAgain() throws Exception {
        enrol();
        install("com.example.upload", 4096);
        install("com.example.later", 0);
        long upload = storeRequest(storePackage("com.example.upload", "up", 0), 4, 1, 0);
        long laterPackage = storePackage("com.example.later", "la", 0);
        storeRequest(laterPackage, 3, 1, 0);
        backend.setUpload(4, Long.MAX_VALUE);
        backend.setVerdict("la", 3, 1, 1);

        run(PendingBackendNetworkRequestWorker.class);

        await("apk/send", () -> backend.calls("apk/send").size() == 1);
        assertEquals("com.example.upload", backend.calls("apk/send").get(0).query.get("name"));
        assertEquals("up", backend.calls("apk/send").get(0).query.get("sha256"));
        awaitRequest(upload, "3/5");
        await("the verdict", () -> sql("SELECT score FROM results WHERE packageId = ?", laterPackage).equals("3"));
        assertEquals("com.example.later", new JSONObject(backend.calls("apk/query").get(0).body).getJSONObject("hashs")
                .getJSONObject("la").getString("package"));
        assertEquals("1/4", sql("SELECT endpoint || '/' || status FROM requests WHERE packageId = ?", laterPackage));
        assertEquals(0, backend.calls("apk/uninstalled").size());
    }

    @Test
    public void processingRescanResendsOnlyStaleRequests() throws Exception {
        enrol();
        install("com.example.a", 100);
        long stale = storeRequest(storePackage("com.example.a", "aa", 0), 2, 2, System.currentTimeMillis() - 300000);
        long fresh = storeRequest(null, 2, 2, System.currentTimeMillis());

        run(ProcessingRescanRequestWorker.class);

        // The agent does not analyse on request, so the re-send fails and is marked unreachable.
        awaitRequest(stale, "2/9");
        assertEquals("2/2", request(fresh));
        assertEquals(1, works("background_wkr").size());
    }
}
