package app.worker.chain;

import android.content.pm.PackageManager;

import app.core.BaseApplication;
import app.dashboard.PackageInspector;
import app.model.RequestBundle;

import com.zenvodor.egambit.common.workers.PendingBackendNetworkRequestWorker;

public class BackendRequestMapper implements d.b.b0.c_2 {

    public BackendRequestMapper(PendingBackendNetworkRequestWorker.Mapper injectedMapper) {

    }

    /**
     * Each item must be a RequestBundle. Its request is scanned against its package by the shared
     * engine; the mapper argument is ignored.
     */
    @Override
    public Object a(Object item) throws PackageManager.NameNotFoundException {
        RequestBundle bundle = (RequestBundle) item;
        return BaseApplication.WorkerEngine.scanPackage(bundle.request, new PackageInspector(bundle.pkg));
    }
}
