/*
 * An Action whose run does nothing, for callers that need a completion callback but have no work.
 */
package app.analysis;

import com.zenvodor.egambit.enterprise.workers.ProcessingRescanRequestWorker;

import io.reactivex.functions.Action;

public class EmptyRescanAction implements Action {

    @Override
    public void run() {

    }

    public EmptyRescanAction(final ProcessingRescanRequestWorker worker) {

    }

}
