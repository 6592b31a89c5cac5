package app.analysis;

import com.zenvodor.egambit.enterprise.workers.ProcessingRescanRequestWorker;

/**
 * No-op action; the constructor argument is accepted and ignored.
 */
public class EmptyRescanAction implements d.b.b0.a_2 {

    @Override
    public void run() {

    }

    public EmptyRescanAction(final ProcessingRescanRequestWorker.RescanTask.RescanHandler worker) {

    }

}
