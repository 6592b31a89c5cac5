package app.core.ui;

import android.widget.Toast;

import app.core.BaseApplication;

import com.zenvodor.egambit.common.activities.DashboardActivity;

import d.b.c0.e.a.h_2;
import d.b.y.a.a_2;

import java.util.List;

public class ListSubscriber implements h.c.b_2 {
    public final DashboardActivity activity;

    @Override
    public void b(Throwable th) {
        th.printStackTrace();
        // 1 shows the toast for the long duration.
        Toast.makeText(BaseApplication.appContext, th.toString(), 1).show();
    }

    @Override
    public void a() {}

    @Override
    public void c(h.c.c_2 subscription) {
        // Asks for Long.MAX_VALUE items up front.
        subscription.n(9223372036854775807L);
    }

    @Override
    public void e(Object obj) {
        List list = (List) obj;
        // Each list is handed off as a task instead of touching views from this callback.
        ListUpdateTask task = new ListUpdateTask(this, list);
        new h_2(task).l(a_2.a()).j();
    }

    public ListSubscriber(DashboardActivity activity) {
        this.activity = activity;
    }
}
