package app.worker.chain;

import android.content.pm.PackageManager;

import androidx.work.ListenableWorker;

import app.dashboard.PackageInspector;
import app.model.RequestBundle;

import com.zenvodor.egambit.common.workers.DelayedNetworkRequestWorker;

import d.b.m;
import d.b.t;
import d.b.v;

import java.util.List;

public class DelayedRequestSource implements v<ListenableWorker.a_2> {
    public final DelayedNetworkRequestWorker.RequestListMapper worker;
    public final List packages;

    /**
     * Every entry of packages goes through RequestProcessor with hint 2 and IMMEDIATE mode.
     * Whatever that chain yields, the emitter always receives a new c_2 result.
     */
    @Override
    public void a(t<ListenableWorker.a_2> emitter) {
        m source = m.g(this.packages);
        d.b.b0.c_2 processor = new RequestProcessor();
        d.b.c0.b.b_2.a(2, "capacityHint");
        new d.b.c0.e.d.a_2<>(source, processor, d.b.c0.j.c_2.IMMEDIATE, 2).h().j();
        ListenableWorker.a_2.c_2 result = new ListenableWorker.a_2.c_2();
        ((d.b.c0.e.f.a_2.a_3) emitter).a(result);
    }

    /**
     * Entries of packages must be RequestBundle instances, because RequestProcessor casts each
     * one.
     */
    public DelayedRequestSource(DelayedNetworkRequestWorker.RequestListMapper worker, List packages) {
        this.worker = worker;
        this.packages = packages;
    }

    // Scans the package of each request and logs completion or failure of the scan
    class RequestProcessor implements d.b.b0.c_2 {
        /**
         * NameNotFoundException can come from building the PackageInspector or from scanPackage.
         */
        @Override
        public Object a(Object item) throws PackageManager.NameNotFoundException {
            RequestBundle bundle = (RequestBundle) item;
            new StringBuilder().append("apply: Processing ").append(bundle.request).toString();
            d.b.b_2 scan = DelayedRequestSource.this.worker.engine.scanPackage(bundle.request, new PackageInspector(bundle.pkg));
            FinishLogAction finishAction = new FinishLogAction(this, bundle);
            d.b.b0.b_2<Object> emptyConsumer = d.b.c0.b.a_2.c_4;
            d.b.b0.a_2 emptyAction = d.b.c0.b.a_2.b;
            // Only the third slot gets a real action; the rest get the empty consumer or action.
            // Errors are then mapped per bundle.
            return scan.d(emptyConsumer, emptyConsumer, finishAction, emptyAction, emptyAction, emptyAction)
                    .i(new ErrorLoggingMapper(this, bundle));
        }
    }
}
