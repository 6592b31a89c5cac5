package app.device.agent;

import app.core.BaseApplication;

import com.zenvodor.egambit.enterprise.workers.BackgroundWorker;

public class BackgroundWorkStarter implements Runnable {

    @Override
    public void run() {
        // Same unique name and KEEP policy as BackgroundWorkCompletable, so either entry point
        // leaves at most one such job queued.
        b.b0.x.l.e(BaseApplication.appContext).b(
                "background_wkr",
                b.b0.g_2.KEEP,
                new b.b0.n.a_2(BackgroundWorker.class).d(b.b0.c_2.i)
                        .a()
        );
    }

    public BackgroundWorkStarter(DeviceAgent.WorkRunner runner) {
    }
}
