package app.dashboard2;

import java.util.List;

import app.model.DaoProvider;
import app.model.NetworkRequest;
import app.model.PackageWriter;
import app.model.ScanRecord;

/**
 * Stores the results and the new plans of one package query, results first.
 */
public class PlanUpdateTask implements Runnable {
    public final AppComponents owner;
    public final List<ScanRecord> results;
    public final List<NetworkRequest> requests;

    public PlanUpdateTask(AppComponents owner, List<ScanRecord> results, List<NetworkRequest> requests) {
        this.owner = owner;
        this.results = results;
        this.requests = requests;
    }

    @Override
    public void run() {
        DaoProvider database = AppComponents.getScanDatabase();
        PackageWriter.insertAll(database.getWriter(), database, results, requests);
    }
}
