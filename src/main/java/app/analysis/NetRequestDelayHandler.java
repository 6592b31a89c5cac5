package app.analysis;

import b.b0.n;

import com.zenvodor.egambit.enterprise.workers.BackgroundWorker;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NetRequestDelayHandler implements d.b.c_2 {

    public final n.a_2 workRequest;
    public final Map dataMap;


    public NetRequestDelayHandler(BackgroundWorker.NetworkTask worker,
                                  final Map dataMap,
                                  final n.a_2 workRequest) {

        this.dataMap = dataMap;
        this.workRequest = workRequest;
    }


    @Override
    public void b(Throwable e) {
        // On error the request is stored with one minute (60000 ms), on completion with one
        // second. Both use the same key, so the later call replaces the entry.
        dataMap.put(
            "delayed_net_req_wkr",
            workRequest.e(TimeUnit.MINUTES.toMillis(1L), TimeUnit.MILLISECONDS).a()
        );
    }

    @Override
    public void c(d.b.z.c_2 disposable) {

    }

    @Override
    public void a() {
        dataMap.put(
            "delayed_net_req_wkr",
            workRequest.e(1L, TimeUnit.SECONDS).a()
        );
    }
}
