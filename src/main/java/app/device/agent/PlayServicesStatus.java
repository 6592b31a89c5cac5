package app.device.agent;

import android.content.Context;

import java.util.concurrent.Executor;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

import app.core.BaseApplication;

public class PlayServicesStatus extends Single<Boolean> {

    @Override
    public void subscribeActual(SingleObserver<? super Boolean> observer) {
        Context context = BaseApplication.appContext;
        // Completes through the two listeners below. Both wrap the same observer and are
        // registered on the same executor.
        c.b.a.b.l.h_2<c.b.a.b.i.d_2.b_2> task = new c.b.a.b.i.e_2(context).c();
        UpdateObserver successListener = new UpdateObserver(observer);
        c.b.a.b.l.c0 taskImpl = (c.b.a.b.l.c0) task;
        Executor executor = c.b.a.b.l.j.a;
        taskImpl.d(executor, successListener);
        taskImpl.c(executor, new UpdateErrorObserver(observer));
    }

    public PlayServicesStatus(DeviceAgent agent) { }
}
