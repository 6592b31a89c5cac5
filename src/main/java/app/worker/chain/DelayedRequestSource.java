package app.worker.chain;

import android.content.pm.PackageManager;

import androidx.work.ListenableWorker;

import app.dashboard.PackageInspector;
import app.model.RequestBundle;

import com.zenvodor.egambit.common.workers.RequestListMapper;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import java.util.List;

public class DelayedRequestSource implements SingleOnSubscribe<ListenableWorker.Result> {
    public final RequestListMapper worker;
    public final List packages;

    /**
     * Every entry of packages goes through RequestProcessor, one after the other. Whatever that
     * chain yields, the emitter always receives a success result.
     */
    @Override
    public void subscribe(SingleEmitter<ListenableWorker.Result> emitter) {
        Observable source = Observable.fromIterable(this.packages);
        Function processor = new RequestProcessor();
        source.concatMapCompletable(processor).onErrorComplete().subscribe();
        ListenableWorker.Result result = new ListenableWorker.Result.Success();
        emitter.onSuccess(result);
    }

    /**
     * Entries of packages must be RequestBundle instances, because RequestProcessor casts each
     * one.
     */
    public DelayedRequestSource(RequestListMapper worker, List packages) {
        this.worker = worker;
        this.packages = packages;
    }

    // Scans the package of each request and logs completion or failure of the scan
    class RequestProcessor implements Function {
        /**
         * NameNotFoundException can come from building the PackageInspector.
         */
        @Override
        public Object apply(Object item) throws PackageManager.NameNotFoundException {
            RequestBundle bundle = (RequestBundle) item;
            new StringBuilder().append("apply: Processing ").append(bundle.request).toString();
            Completable scan = DelayedRequestSource.this.worker.components.dispatchByState(bundle.request, new PackageInspector(bundle.pkg));
            FinishLogAction finishAction = new FinishLogAction(this, bundle);
            // Completion is logged; errors are then mapped per bundle.
            return scan.doOnComplete(finishAction)
                    .onErrorResumeNext(new ErrorLoggingMapper(this, bundle));
        }
    }
}
