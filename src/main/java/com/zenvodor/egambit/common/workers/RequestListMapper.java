package com.zenvodor.egambit.common.workers;

import app.worker.chain.DelayedRequestSource;
import app.dashboard2.AppComponents;

import d.b.b0.c_2;
import d.b.s;

import java.util.List;

/**
 * Maps the list of pending request bundles to a single built from them.
 */
public class RequestListMapper implements c_2 {
    public final AppComponents components;

    public RequestListMapper(DelayedNetworkRequestWorker delayedNetworkRequestWorker, AppComponents components) {
        this.components = components;
    }

    @Override
    public Object a(Object o) {
        // Expects the List loaded by the request query. Any other input fails with
        // ClassCastException.
        List requestBundles = (List) o;
        return s.d(new DelayedRequestSource(this, requestBundles));
    }
}
