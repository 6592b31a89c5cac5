package app.worker.chain;

import android.util.Log;

import app.dashboard2.AppComponents;
import app.packages.dao.PackageDao;
import app.agent.core.enterprise.dao.PackageDaoImpl;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.ResultDao;

import com.zenvodor.egambit.common.workers.PackageRemovedWorker;

import java.util.Arrays;
import java.util.List;

public class PackageDeleteObserver implements d.b.c_2 {
    public final List packageNames;

    /**
     * Packages are deleted first, then orphaned results, then orphaned requests. If the delete
     * throws, the cleanup below is skipped.
     */
    @Override
    public void a() {
        PackageDao packageDao = AppComponents.getDatabaseHolder().getPackageDao();
        List names = this.packageNames;
        PackageDaoImpl packageDaoImpl = (PackageDaoImpl) packageDao;
        // Deletes the given packages inside a single transaction
        packageDaoImpl.db.f();
        packageDaoImpl.db.g();
        try {
            packageDaoImpl.deletionAdapter.f(names);
            packageDaoImpl.db.p();
        } finally {
            // Runs even when the delete throws, so the block opened by g() is always closed.
            packageDaoImpl.db.k();
        }
        Arrays.toString(this.packageNames.toArray());
        // Results are cleared before requests, after the delete block has ended.
        Integer.toString(((ResultDao) AppComponents.getDatabaseHolder().getResultDao()).deleteOrphaned());
        Integer.toString(((RequestDaoImpl) AppComponents.getDatabaseHolder().getRequestDao()).deleteOrphaned());
    }

    public PackageDeleteObserver(PackageRemovedWorker.Provider injectedProvider, List packageNames) {
        this.packageNames = packageNames;
    }

    /**
     * Logs under tag PRJ with the package list, and sends the stack trace to stderr.
     */
    @Override
    public void b(Throwable error) {
        Log.e("PRJ", new StringBuilder().append("run: ERROR while deleting ").append(this.packageNames)
                .append(": ").append(error.toString()).toString());
        System.err.println(Arrays.toString(error.getStackTrace()));
    }

    @Override
    public void c(d.b.z.c_2 disposable) {
    }
}
