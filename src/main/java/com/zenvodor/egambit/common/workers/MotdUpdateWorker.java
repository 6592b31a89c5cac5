package com.zenvodor.egambit.common.workers;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import app.core.BaseApplication;
import app.dashboard2.AppComponents;
import app.network.tasks.AppHelper;

import d.b.s;
import d.b.t;
import d.b.v;

import i.g_2;

import java.net.UnknownHostException;
import java.util.Map;

public class MotdUpdateWorker extends RxWorker {
    public Context context;

    public MotdUpdateWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;
    }

    @Override
    public s<ListenableWorker.a_2> g() {
        return new d.b.c0.e.f.a_2<>(
                new v<ListenableWorker.a_2>() {
                    @Override
                    public void a(t<ListenableWorker.a_2> e) {
                        ListenableWorker.a_2 result;
                        // When this is disabled, no update is attempted and the worker ends with
                        // the same result as an unknown-host failure.
                        if (!BaseApplication.preferences.isMotdEnabled()) {
                            Map<String, ?> offers = AppComponents.cache.getAll();
                            for (Map.Entry<String, ?> offer : offers.entrySet()) {
                                String offerDate = offer.getKey();
                                String offerMessage = offer.getValue().toString();
                            }

                            result = new ListenableWorker.a_2.b_2();
                        } else {
                            d.b.b_2 motdUpdate = BaseApplication.preferences.updateMotd(context);
                            d.b.c0.d.c_2 observer = new d.b.c0.d.c_2<>();
                            motdUpdate.a(observer);
                            // Blocks until the update finishes and keeps its error, if any
                            Throwable throwable;
                            await:
                            {
                                // Waits only if the update is still pending. A zero count means a
                                // result or error is already stored.
                                if (observer.getCount() != 0L) {
                                    try {
                                        observer.await();
                                    } catch (InterruptedException interrupted) {
                                        // On interrupt, the pending update is disposed and the
                                        // interrupt becomes the error, so it goes through the same
                                        // handling below.
                                        throwable = interrupted;
                                        observer.e = true;
                                        d.b.z.c_2 disposable = observer.d;
                                        if (disposable != null) {
                                            disposable.l();
                                        }
                                        break await;
                                    }
                                }
                                throwable = observer.c;
                            }
                            if (throwable != null) {
                                // UnknownHostException is not treated as an error; it ends the
                                // work with result b_2. Any other error is logged unless it is a
                                // g_2, and is reported only if e.b(throwable) returns false. It
                                // then returns before e.a is called.
                                if (!(throwable instanceof UnknownHostException)) {
                                    if (!(throwable instanceof g_2))
                                        Log.w("motd_update_wkr", "onError: " + throwable);
                                    if (!e.b(throwable))
                                        AppHelper.reportError(throwable);
                                    return;
                                }
                                result = new ListenableWorker.a_2.b_2();
                            } else {
                                result = new ListenableWorker.a_2.c_2();
                            }
                        }

                        // Reached only when there was no error, or only an UnknownHostException.
                        e.a(result);
                    }
                });
    }
}
