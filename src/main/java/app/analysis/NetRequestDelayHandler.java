/*
 * Chooses the initial delay of a follow-up network work request from how a Completable ends. It
 * stores the built request in the shared map under "delayed_net_req_wkr". The same builder object
 * is reused, so the delay set last is the one that gets built.
 */
package app.analysis;

import androidx.work.OneTimeWorkRequest;

import com.zenvodor.egambit.enterprise.workers.BackgroundWorker;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;

public class NetRequestDelayHandler implements CompletableObserver {

    public final OneTimeWorkRequest.Builder workRequest;
    public final Map dataMap;


    public NetRequestDelayHandler(BackgroundWorker worker,
                                  final Map dataMap,
                                  final OneTimeWorkRequest.Builder workRequest) {

        this.dataMap = dataMap;
        this.workRequest = workRequest;
    }


    @Override
    public void onError(Throwable e) {
        // On failure the request waits 1 minute, which converts to 60000 ms.
        dataMap.put(
            "delayed_net_req_wkr",
            workRequest.setInitialDelay(TimeUnit.MINUTES.toMillis(1L), TimeUnit.MILLISECONDS).build()
        );
    }

    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onComplete() {
        // On success the request waits only 1 second.
        dataMap.put(
            "delayed_net_req_wkr",
            workRequest.setInitialDelay(1L, TimeUnit.SECONDS).build()
        );
    }
}
