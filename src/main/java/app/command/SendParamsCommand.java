/*
 * Handles the action-5 command, whose data is a package hash. execute looks up the newest stored
 * package row with that hash. When none exists, it reports SUCCESS as an uninstalled application
 * and sends an empty parameter object for the hash. When a row exists, it rescans that one package
 * through DeviceAgent, reports the result and, on success, queues the unique SendParamsWorker.
 * Every branch blocks the caller until it is done and returns a Boolean.
 */
package app.command;

import android.content.Context;

import app.core.BaseApplication;
import app.device.agent.DeviceAgent;
import app.model.AndroidPackage;
import app.packages.dao.FirstPackageLoader;
import app.packages.dao.PackageDao;
import app.packages.dao.PackageStore;

import androidx.room.EmptyResultSetException;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.zenvodor.egambit.enterprise.workers.SendParamsWorker;

import io.reactivex.CompletableObserver;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

import org.json.JSONObject;

public class SendParamsCommand extends Command {
    public SendParamsCommand(long commandId, String data) {
        super(commandId, 5, data);
    }

    @Override
    public boolean execute(Context context) {
        if (this.data == null) {
            // A null hash returns false without reporting any result.
            return false;
        }
        PackageStore dao = DeviceAgent.getDatabase().getPackageDao();
        String hash = this.data;
        PackageDao daoImpl = (PackageDao) dao;
        // Latest stored package with the given hash
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM packages WHERE packages.hash = ? ORDER BY packageId DESC limit 1", 1);
        if (hash == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, hash);
        }
        // A null result means no package row has this hash (the loader's EmptyResultSetException).
        final AndroidPackage pkg = RxRoom.createSingle(new FirstPackageLoader(daoImpl, query)).toMaybe().onErrorComplete(EmptyResultSetException.class::isInstance).blockingGet();
        final DeviceAgent agent = DeviceAgent.getInstance();
        if (pkg == null) {
            // The result is queued before sending, so a failed send cannot change it.
            reportResult(ResultCode.SUCCESS, "Application uninstalled");
            String uninstalledHash = this.data;
            try {
                JSONObject params = new JSONObject();
                // Maps the hash to an empty object, for example {"abc":{}} for data abc. Any
                // failure of the send is ignored and true is still returned.
                params.put(uninstalledHash, new JSONObject());
                agent.sendParams(params, null).blockingAwait();
            } catch (Throwable ignored) {
            }
            return true;
        }
        // Each blockingGet subscribes once, running one scan and emitting true or false; scan
        // errors become false rather than exceptions.
        return new Single<Boolean>() {
            @Override // io.reactivex.Single
            public void subscribeActual(SingleObserver<? super Boolean> observer) {
                ArrayList<AndroidPackage> packages = new ArrayList<>();
                packages.add(pkg);
                agent.scanPackageList(packages, null).subscribe(new CompletableObserver() {
                    @Override // io.reactivex.CompletableObserver
                    public void onSubscribe(Disposable d) {
                    }

                    @Override // io.reactivex.CompletableObserver
                    public void onComplete() {
                        SendParamsCommand.this.reportResult(ResultCode.SUCCESS, null);
                        WorkManager workManager = WorkManager.getInstance(BaseApplication.appContext);
                        // KEEP leaves a pending send_params_wkr in place instead of queuing a
                        // second one.
                        ExistingWorkPolicy policy = ExistingWorkPolicy.KEEP;
                        WorkRequest.Builder builder = new OneTimeWorkRequest.Builder(SendParamsWorker.class);
                        builder.setConstraints(SendParamsWorker.connectedConstraints());
                        workManager.enqueueUniqueWork("send_params_wkr", policy, ((OneTimeWorkRequest.Builder) builder).build());
                        observer.onSuccess(Boolean.TRUE);
                    }

                    @Override // io.reactivex.CompletableObserver
                    public void onError(Throwable e) {
                        SendParamsCommand.this.reportResult(ResultCode.FAILED, e.getMessage());
                        observer.onSuccess(Boolean.FALSE);
                    }
                });
            }
        }.blockingGet();
    }
}
