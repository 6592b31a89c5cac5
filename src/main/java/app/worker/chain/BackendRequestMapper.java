package app.worker.chain;

import android.content.pm.PackageManager;

import app.core.BaseApplication;
import app.dashboard.PackageInspector;
import app.model.RequestBundle;

import com.zenvodor.egambit.common.workers.PendingBackendNetworkRequestWorker;

import io.reactivex.functions.Function;

public class BackendRequestMapper implements Function {

    public BackendRequestMapper(PendingBackendNetworkRequestWorker worker) {

    }

    /**
     * Each item must be a RequestBundle. Its request is scanned against its package by the shared
     * engine; the worker argument is ignored.
     */
    @Override
    public Object apply(Object item) throws PackageManager.NameNotFoundException {
        RequestBundle bundle = (RequestBundle) item;
        return BaseApplication.components.dispatchByState(bundle.request, new PackageInspector(bundle.pkg));
    }
}
