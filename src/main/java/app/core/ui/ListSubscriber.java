/*
 * Receives lists from a Reactive Streams source and, for each list, schedules a ListUpdateTask on
 * the Android main thread to refresh the dashboard adapter. Errors are printed and shown as a long
 * toast. The subscriber keeps a reference to the dashboard activity, which the task reads to reach
 * its views and adapter.
 */
package app.core.ui;

import android.widget.Toast;

import app.core.BaseApplication;

import com.zenvodor.egambit.common.activities.DashboardActivity;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import java.util.List;

public class ListSubscriber implements Subscriber {
    public final DashboardActivity activity;

    @Override
    public void onError(Throwable error) {
        error.printStackTrace();
        // The toast uses the application-wide context held by BaseApplication, not the activity.
        Toast.makeText(BaseApplication.appContext, error.toString(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onComplete() {}

    @Override
    public void onSubscribe(Subscription subscription) {
        // Long.MAX_VALUE asks for unbounded demand, so the source may push lists without further
        // request calls.
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(Object obj) {
        List list = (List) obj;
        ListUpdateTask task = new ListUpdateTask(this, list);
        // The task touches views and the adapter, which is why it is subscribed on the main
        // thread.
        Completable.fromRunnable(task).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
    }

    public ListSubscriber(DashboardActivity activity) {
        this.activity = activity;
    }
}
