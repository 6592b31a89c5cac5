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

import b.b0.n;
import b.b0.x.l;
import b.h.b.k;
import b.h.b.o;

import com.zenvodor.egambit.enterprise.R;

import d.b.c0.e.e.f_2;
import d.b.m;
import d.b.z.c_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class ScanService extends Service {
    public final LocalBinder binder = new LocalBinder();
    /**
     * True from onCreate until the end of onDestroy.
     */
    public static boolean running = false;


    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    /**
     * Subject for the scan progress, replaying only the latest value. */
    public d.b.f0.b_2<IntTriple> progressSubject;


    /**
     * Shared by all scans; reset by each scanPackages call and increased by ScanProgressAction.
     */
    public static int scanCount;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(1337, BaseApplication.notificationChannels.foregroundNotifier.createBuilder(this).a());
        progressSubject = new d.b.f0.b_2<>(new d.b.f0.b_2.d_2<>(1));
        running = true;
    }

    public d.b.b_2 startScan(final List<AndroidPackage> packages) {
        return scanPackages(packages, true);
    }

    // Progress stream keeping only the latest value under backpressure
    public d.b.f_2<IntTriple> progressStream() {

            return progressSubject
                    .l(d.b.a_2.LATEST)
                    .e(200L, TimeUnit.MILLISECONDS);
    }

    public d.b.b_2 scanPackages(final List<AndroidPackage> packages, final boolean foreground) {
        final AppComponents components = BaseApplication.components;
        // Partitions of ten packages
        List<List<AndroidPackage>> partitionedPackages = new ArrayList<>();
        // Example: 25 packages give partitions of 10, 10 and 5; an empty list gives none.
        for (int i = 0; i < packages.size(); i += 10) {
            // subList returns views on packages, so that list must not change structurally while
            // the scan runs.
            partitionedPackages.add(packages.size() < (i + 10) ? packages.subList(i, packages.size()) : packages.subList(i, i + 10));
        }

        // Reset before the first progress value, so the first step reports 1 of total.
        scanCount = 0;
        final int total = packages.size();

        // A first field of 1 marks a running scan; 0 with -1 values marks its end, as onFinished
        // and onError post.
        progressSubject.e(new IntTriple(1, total, 0));
        BaseApplication.notificationChannels.foregroundNotifier.update(getApplicationContext(), 0, total);

        // Kept so onFinished and onError can end it before the final reset.
        final c_2 s = progressStream()
                .f(new d.b.b0.b_2<IntTriple>() {
                    @Override
                    public void l(IntTriple progress) {
                        BaseApplication.notificationChannels.foregroundNotifier.update(ScanService.this.getApplicationContext(), progress.third, total);
                    }
                });

        m partitions = new f_2<>(partitionedPackages).j(d.b.e0.a_2.c_4);
        d.b.b0.c_2 scanPartition = new d.b.b0.c_2() {
            @Override
            public Object a(Object o) {
                List<AndroidPackage> partition = (List<AndroidPackage>) o;
                return components.scan(partition, new ScanProgressAction(ScanService.this, total));
            }
        };
        // Scans the partitions one after another, stopping at the first error
        d.b.c0.b.b_2.a(2, "capacityHint");
        d.b.b_2 scan = new d.b.c0.e.d.a_2<>(partitions, scanPartition, d.b.c0.j.c_2.IMMEDIATE, 2);

        d.b.b0.a_2 onFinished = new d.b.b0.a_2() {
            @Override
            public void run() {
                s.l();
                progressSubject.e(new IntTriple(0, -1, -1));
                BaseApplication.notificationChannels.foregroundNotifier.update(ScanService.this.getApplicationContext(), 0, 0);
                // Only foreground scans post the finished notification; the periodic work is
                // scheduled in either case.
                if (foreground) {
                    // Posts the scan finished notification
                    NotificationHelper notifications = BaseApplication.notificationChannels;
                    Context applicationContext = ScanService.this.getApplicationContext();
                    k builder = new k(applicationContext, "scanFinished");
                    Intent intent = new Intent(applicationContext, notifications.activityClass);
                    intent.putExtra("filter", 0);
                    // A unique action per scan keeps this PendingIntent from matching an earlier
                    // one, so its extras are not lost.
                    intent.setAction(Long.toString(System.currentTimeMillis()));
                    PendingIntent activities = PendingIntent.getActivities(applicationContext, 4,
                            new Intent[]{new Intent(applicationContext, notifications.activityClass), intent}, 134217728);
                    builder.z.icon = R.drawable.ic_zenvodor_notification;
                    builder.d(applicationContext.getString(R.string.notification_scan_finished_description));
                    builder.e(16, true);
                    builder.e(8, true);
                    builder.f = activities;
                    if (Build.VERSION.SDK_INT >= 24) {
                        builder.p = notifications.groupKey;
                    }
                    new o(applicationContext).a(null, 1338, builder.a());
                }

                // Schedules the periodic work, keeping an already scheduled one
                l.e(ScanService.this.getApplicationContext())
                        .b(components.getWorkName(), b.b0.g_2.KEEP, new n.a_2(components.getWorkerClass()).a());
            }
        };
        d.b.b_2 scanThenFinish = scan.b(new d.b.c0.e.a.e_2(onFinished));

        // Resets the notification and progress like onFinished, but skips the finished
        // notification and the work scheduling.
        d.b.b0.b_2<Throwable> onError = new d.b.b0.b_2<Throwable>() {
            @Override
            public void l(Throwable t) {
                s.l();
                BaseApplication.notificationChannels.foregroundNotifier.update(ScanService.this.getApplicationContext(), 0, 0);
                progressSubject.e(new IntTriple(0, -1, -1));
            }
        };
        d.b.b0.b_2<Object> emptyConsumer = d.b.c0.b.a_2.c_4;
        d.b.b0.a_2 emptyAction = d.b.c0.b.a_2.b;
        return scanThenFinish.d(emptyConsumer, onError, emptyAction, emptyAction, emptyAction, emptyAction);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            sendBroadcast(new Intent(getString(R.string.restart_intent)));
            progressSubject.a();
        } catch (IllegalArgumentException ignored) {
            ignored.printStackTrace();
        }
        // Cleared even when the broadcast or the subject call throws IllegalArgumentException.
        running = false;

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        sendBroadcast(new Intent(getString(R.string.restart_intent)));
    }

    public class LocalBinder extends Binder
    { }
}
