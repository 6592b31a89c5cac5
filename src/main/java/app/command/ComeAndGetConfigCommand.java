package app.command;

import android.content.Context;
import android.util.Log;

import app.core.StringBuilderFactory;
import app.core.BaseApplication;
import app.device.agent.PolicySettings;
import app.network.tasks.AppHelper;

import b.b0.n;
import b.b0.x.l;

import com.zenvodor.egambit.enterprise.workers.CheckRequirementsWorker;

import d.b.s;
import d.b.u;
import d.b.w;
import d.b.x;

public class ComeAndGetConfigCommand extends Command {
    public ComeAndGetConfigCommand(long commandid) {
        super(commandid, 4, null);
    }

    /**
     * Returns true only when the policy fetch succeeded. A fetch error reports FAILED and yields
     * false, and FalseOnError turns any other error into false.
     */
    @Override
    public boolean execute(Context context) {
        return ((Boolean) PolicySettings.fetchPolicy().c(new x<PolicySettings, Boolean>() { // from class: app.command.ComeAndGetConfigCommand.1
            @Override // d.b.x
            public w<Boolean> a(s<PolicySettings> upstream) {
                return new w<Boolean>() { // from class: app.command.ComeAndGetConfigCommand.1.1
                    @Override // d.b.w
                    public void a(u<? super Boolean> observer) {
                        upstream.a(new u<PolicySettings>() { // from class: app.command.ComeAndGetConfigCommand.1.1.1
                            @Override // d.b.u
                            public void c(d.b.z.c_2 d2) {
                            }

                            @Override // d.b.u
                            public void e(PolicySettings t) {
                                // On a fetched policy, the order is: notify the user, queue the
                                // requirements check, report SUCCESS, then emit true.
                                AppHelper.showConfigUpdatedNotification(BaseApplication.appContext);

                                // Uses the unique name check_requirements_wkr with KEEP, the same
                                // name UpdatePasswordPolicyCommand uses.
                                l.e(BaseApplication.appContext).b("check_requirements_wkr", b.b0.g_2.KEEP, new n.a_2(CheckRequirementsWorker.class).d(b.b0.c_2.i).a());
                                ComeAndGetConfigCommand.this.reportResult(ResultCode.SUCCESS, null);
                                observer.e(Boolean.TRUE);
                            }

                            @Override // d.b.u
                            public void b(Throwable e) {
                                Log.e("ComeAndGetConfigCmd", StringBuilderFactory.newBuilder("onError: ").append(e.getMessage()).toString());
                                ComeAndGetConfigCommand.this.reportResult(ResultCode.FAILED, e.getMessage());
                                observer.e(Boolean.FALSE);
                            }
                        });
                    }
                };
            }
        }).l(FalseOnError.INSTANCE).b()).booleanValue();
    }
}
