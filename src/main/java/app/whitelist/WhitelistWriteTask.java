/*
 * Writes a list of changed package rows back through the package DAO's update adapter in one
 * transaction and returns how many rows were updated.
 */
package app.whitelist;

import app.dashboard2.AppComponents;
import app.model.AndroidPackage;
import app.packages.dao.PackageDao;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

public class WhitelistWriteTask implements Callable<Integer> {
    public final List<AndroidPackage> entries;

    public WhitelistWriteTask(WhitelistFragment fragment, List<AndroidPackage> entries) {
        this.entries = entries;
    }

    @Override
    public Integer call() throws IOException {
        PackageDao dao = (PackageDao) AppComponents.getScanDatabase().getPackageDao();

        // Batch update of the entries inside a database transaction
        dao.database.assertNotSuspendingTransaction();
        dao.database.beginTransaction();
        int updated;
        try {
            updated = dao.updateAdapter.handleMultiple(entries);
            dao.database.setTransactionSuccessful();
        } finally {
            dao.database.endTransaction();
        }
        Integer len = updated;

        // The transaction is already committed here, so a mismatch such as 4 updated of 5 entries
        // throws "4 != 5" without undoing the 4 updates.
        if (len != entries.size()) {
            throw new IOException(len + " != " + entries.size());
        }

        return len;
    }
}
