/*
 * A Function used in the delayed worker's flatMap. It takes the loaded list of request bundles and
 * returns a new Single driven by DelayedRequestSource, which is given this mapper and the list.
 */
package com.zenvodor.egambit.common.workers;

import app.worker.chain.DelayedRequestSource;
import app.dashboard2.AppComponents;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.List;

/**
 * Maps the list of pending request bundles to a single built from them.
 */
public class RequestListMapper implements Function {
    public final AppComponents components;

    /**
     * The worker argument is accepted but not stored. Only components is kept, on the mapper that
     * DelayedRequestSource receives.
     */
    public RequestListMapper(DelayedNetworkRequestWorker delayedNetworkRequestWorker, AppComponents components) {
        this.components = components;
    }

    @Override
    public Object apply(Object o) {
        List requestBundles = (List) o;
        return Single.create(new DelayedRequestSource(this, requestBundles));
    }
}
