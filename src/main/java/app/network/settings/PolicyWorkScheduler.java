package app.network.settings;

import b.b0.g_2;
import b.b0.n;
import b.b0.x.l;

import app.core.BaseApplication;
import app.device.agent.DeviceAgent;
import app.model.NetworkRequest;
import app.packages.dao.RequestDaoImpl;

import com.zenvodor.egambit.enterprise.workers.BackgroundWorker;

import java.util.List;

public class PolicyWorkScheduler implements d.b.b0.a_2 {

    public final List<NetworkRequest> results;

    public PolicyWorkScheduler(Object trace, List<NetworkRequest> results) {
        this.results = results;
    }

    @Override
    public void run() {
        ((RequestDaoImpl) DeviceAgent.getDatabase()
                .requestDao())
                .updateRequests(results);

        l.e(BaseApplication.appContext)
                .b("background_wkr",
                        g_2.KEEP,
                        (n) ((n.a_2) new n.a_2(BackgroundWorker.class)
                                .d(b.b0.c_2.i))
                                .a());
    }
}
