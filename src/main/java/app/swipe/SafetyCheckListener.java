package app.swipe;

import com.zenvodor.egambit.enterprise.activities.GlobalSecurityActivity;

public class SafetyCheckListener implements c.b.a.b.l.c_2<c.b.a.b.i.d_2.b_2> {

    public final GlobalSecurityActivity activity;

    /**
     * A null response, or one whose a() is false, sets the indicator to false. Only a() true sets
     * it to true.
     */
    @Override
    public void a(c.b.a.b.l.h_2<c.b.a.b.i.d_2.b_2> task) {
        try {
            if (task.h() == null || !task.h().a()) {
                activity.safetyIndicator.setSafety(false);
            } else {
                activity.safetyIndicator.setSafety(true);
            }
        } catch (c.b.a.b.l.f_2 error) {
            // When h() throws f_2, the indicator keeps whatever value it had before.
            error.toString();
        }

    }


    public SafetyCheckListener(GlobalSecurityActivity activity) {
        this.activity = activity;
    }
}
