package app.device.agent;

import app.core.BaseApplication;

import com.zenvodor.egambit.enterprise.workers.BackgroundWorker;

import d.b.b_2;
import d.b.c_2;

public class BackgroundWorkCompletable extends b_2 {
    @Override
    public void k(c_2 it) {
         // Work is enqueued under the fixed name "background_wkr" with the KEEP policy, so
         // repeated calls leave an existing job in place.
         b.b0.x.l
                .e(BaseApplication.appContext)
                .b(
                        "background_wkr",
                        b.b0.g_2.KEEP,
                        new b.b0.n.a_2(BackgroundWorker.class)
                                .d(b.b0.c_2.i)
                                .a()
                );
    }

    public BackgroundWorkCompletable(DeviceAgent.WorkScheduler scheduler) {
    }
}
