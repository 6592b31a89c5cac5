package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.work.WorkInfo;

import app.dashboard.PackageInspector;

import com.zenvodor.egambit.enterprise.services.ForegroundService;
import com.zenvodor.egambit.enterprise.workers.FullAnalysisWorker;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class FullAnalysisTest extends PipelineCase {

    /** Runs the worker; Android creates the service it starts and binds it. Returns the outcome. */
    private String analyse() throws Exception {
        Intent intent = new Intent(context, ForegroundService.class);
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, intent);
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(context, ForegroundService.class), service.get().onBind(intent));
        UUID work = run(FullAnalysisWorker.class);
        await("service started", () -> shadowOf((Application) context).peekNextStartedService() != null);
        service.create().startCommand(0, 1);
        await("analysis", () -> state(work) != WorkInfo.State.RUNNING);
        return state(work).name();
    }

    @Test
    public void fullAnalysisFetchesPolicyAndScansUserApps() throws Exception {
        enrol();
        install("com.example.one", 1000);
        install("com.example.two", 2000);

        assertEquals("SUCCEEDED", analyse());
        assertEquals(1, backend.calls("params").size());
        JSONObject hashes = new JSONObject(backend.calls("apk/query").get(0).body).getJSONObject("hashs");
        assertEquals(2, hashes.length());
        assertEquals("com.example.two", hashes.getJSONObject(new PackageInspector("com.example.two").sha256).getString("package"));
    }

    @Test
    public void failedAnalysisIsRetried() throws Exception {
        enrol();
        install("com.example.one", 1000);
        backend.setUnknownAction(9);

        assertEquals("ENQUEUED", analyse());
    }

    @Test
    public void failedPolicyFetchIsRetried() throws Exception {
        enrol();
        backend.setUnavailable("");
        UUID work = run(FullAnalysisWorker.class);
        await("policy fetch", () -> state(work) != WorkInfo.State.RUNNING);
        assertEquals(WorkInfo.State.ENQUEUED, state(work));
    }
}
