/*
 * Foreground service that scans packages in batches of ten, one batch after another on the io
 * scheduler, reporting progress as triples through a replaying subject and the foreground
 * notification. Each batch is scanned with a ScanProgressAction that increments the static
 * scanCount; on completion the service posts a finished notification and queues a one-time worker.
 * The subject is created in onCreate, so scans must start after the service is created; bound
 * clients reach the instance through LocalBinder.
 */
package app.scan;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import app.core.BaseApplication;
import app.dashboard.IntTriple;
import app.dashboard2.AppComponents;
import app.dashboard2.NotificationHelper;
import app.model.AndroidPackage;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zenvodor.egambit.enterprise.R;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class ScanService extends Service {
    public final LocalBinder binder = new LocalBinder();
    public static boolean running = false;


    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    /**
     * Subject for the scan progress, replaying only the latest value. */
    public ReplaySubject<IntTriple> progressSubject;


    public static int scanCount;

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification id 1337 is the ongoing notification; the finished notice below uses 1338 so
        // the two stay separate.
        startForeground(1337, BaseApplication.notificationChannels.foregroundNotifier.createBuilder(this).build());
        // Created here rather than at declaration, so progressStream and scanPackages would hit a
        // null subject if called before onCreate.
        progressSubject = ReplaySubject.createWithSize(1);
        running = true;
    }

    public Completable startScan(final List<AndroidPackage> packages) {
        return scanPackages(packages, true);
    }

    // Progress stream keeping only the latest value under backpressure
    public Flowable<IntTriple> progressStream() {

            // sample passes on at most the newest triple every 200 ms, so a burst of updates
            // reaches subscribers as one.
            return progressSubject
                    .toFlowable(BackpressureStrategy.LATEST)
                    .sample(200L, TimeUnit.MILLISECONDS);
    }

    public Completable scanPackages(final List<AndroidPackage> packages, final boolean foreground) {
        final AppComponents components = BaseApplication.components;
        // Partitions of ten packages
        List<List<AndroidPackage>> partitionedPackages = new ArrayList<>();
        // Example: 25 packages give subLists [0,10), [10,20) and [20,25); an empty list gives no
        // partitions, so the scan completes at once and the finish step still runs. The subLists
        // are views, so the list must not change size while scanning.
        for (int i = 0; i < packages.size(); i += 10) {
            partitionedPackages.add(packages.size() < (i + 10) ? packages.subList(i, packages.size()) : packages.subList(i, i + 10));
        }

        // These steps run as soon as scanPackages is called, not when the returned Completable is
        // subscribed, so the counter, start triple and notification subscription are set up either
        // way.
        scanCount = 0;
        final int total = packages.size();

        progressSubject.onNext(new IntTriple(1, total, 0));
        BaseApplication.notificationChannels.foregroundNotifier.update(getApplicationContext(), 0, total);

        // Throttled subscription keeping the notification in step with progress; it is disposed on
        // both completion and error.
        final Disposable notificationUpdates = progressStream()
                .subscribe(new Consumer<IntTriple>() {
                    @Override
                    public void accept(IntTriple progress) {
                        BaseApplication.notificationChannels.foregroundNotifier.update(ScanService.this.getApplicationContext(), progress.third, total);
                    }
                });

        Observable partitions = Observable.fromIterable(partitionedPackages).subscribeOn(Schedulers.io());
        Function scanPartition = new Function() {
            @Override
            public Object apply(Object o) {
                List<AndroidPackage> partition = (List<AndroidPackage>) o;
                // Each batch gets a fresh action carrying the overall total, while the count lives
                // in the static scanCount and so runs on across batches.
                return components.scanPackageList(partition, new ScanProgressAction(ScanService.this, total));
            }
        };
        // Scans the partitions one after another, stopping at the first error
        Completable scan = partitions.concatMapCompletable(scanPartition);

        Action onFinished = new Action() {
            @Override
            public void run() {
                // Disposing before the reset stops a sampled progress update from re-applying an
                // old count after the notification is set to 0 of 0.
                notificationUpdates.dispose();
                // End triple with first field 0 and both numbers -1; the error path emits the
                // same.
                progressSubject.onNext(new IntTriple(0, -1, -1));
                BaseApplication.notificationChannels.foregroundNotifier.update(ScanService.this.getApplicationContext(), 0, 0);
                if (foreground) {
                    // Posts the scan finished notification
                    NotificationHelper notifications = BaseApplication.notificationChannels;
                    Context applicationContext = ScanService.this.getApplicationContext();
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, "scanFinished");
                    Intent intent = new Intent(applicationContext, notifications.dashboardActivityClass);
                    intent.putExtra("filter", 0);
                    // A timestamp action makes each intent unequal to earlier ones, since intent
                    // equality ignores extras such as filter.
                    intent.setAction(Long.toString(System.currentTimeMillis()));
                    // Builds a back stack: the activityClass screen sits under the dashboard,
                    // which opens on top with filter 0.
                    PendingIntent activities = PendingIntent.getActivities(applicationContext, 4,
                            new Intent[]{new Intent(applicationContext, notifications.activityClass), intent}, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.setSmallIcon(R.drawable.ic_zenvodor_notification);
                    builder.setContentTitle(applicationContext.getString(R.string.notification_scan_finished_description));
                    builder.setAutoCancel(true);
                    builder.setOnlyAlertOnce(true);
                    builder.setContentIntent(activities);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setGroup(notifications.groupKey);
                    }
                    NotificationManagerCompat.from(applicationContext).notify(null, 1338, builder.build());
                }

                // Schedules the periodic work, keeping an already scheduled one
                WorkManager.getInstance(ScanService.this.getApplicationContext())
                        .enqueueUniqueWork(components.getWorkName(), ExistingWorkPolicy.KEEP, new OneTimeWorkRequest.Builder(components.getWorkerClass()).build());
            }
        };
        // onFinished runs only after every batch completes; an error skips it.
        Completable scanThenFinish = scan.andThen(Completable.fromAction(onFinished));

        Consumer<Throwable> onError = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                notificationUpdates.dispose();
                BaseApplication.notificationChannels.foregroundNotifier.update(ScanService.this.getApplicationContext(), 0, 0);
                progressSubject.onNext(new IntTriple(0, -1, -1));
            }
        };
        // doOnError only cleans up; the error still reaches whoever subscribes.
        return scanThenFinish.doOnError(onError);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Broadcasts the restart action only to this package; an IllegalArgumentException from
            // either call is printed and ignored, and running is still cleared.
            sendBroadcast(new Intent(getString(R.string.restart_intent)).setPackage(getPackageName()));
            progressSubject.onComplete();
        } catch (IllegalArgumentException ignored) {
            ignored.printStackTrace();
        }
        running = false;

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Sends the same restart broadcast when the app's task is removed.
        sendBroadcast(new Intent(getString(R.string.restart_intent)).setPackage(getPackageName()));
    }

    public class LocalBinder extends Binder
    {
        /**
         * Returned through onBind, so clients bound in the same process can call the service
         * directly.
         */
        public ScanService getService() {
            return ScanService.this;
        }
    }
}
