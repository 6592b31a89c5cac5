package app.command;

import android.content.Context;

import app.core.BaseApplication;
import app.device.agent.DeviceAgent;
import app.model.AndroidPackage;
import app.packages.dao.FirstPackageLoader;
import app.packages.dao.PackageDao;
import app.packages.dao.PackageDaoImpl;

import b.b0.n;
import b.b0.t;
import b.u.j;
import b.u.l;

import com.zenvodor.egambit.enterprise.workers.SendParamsWorker;

import d.b.s;
import d.b.u;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The argument is a package hash. The latest stored package with that hash is either rescanned or,
 * if absent, reported as uninstalled.
 */
public class SendParamsCommand extends Command {
    public SendParamsCommand(long commandId, String data) {
        super(commandId, 5, data);
    }

    @Override
    public boolean execute(Context context) {
        // A null argument returns false without reporting any result.
        if (this.data == null) {
            return false;
        }
        PackageDao dao = DeviceAgent.getDatabase().packageDao();
        String hash = this.data;
        PackageDaoImpl daoImpl = (PackageDaoImpl) dao;
        // Latest stored package with the given hash
        j query = j.c("SELECT * FROM packages WHERE packages.hash = ? ORDER BY packageId DESC limit 1", 1);
        if (hash == null) {
            query.f(1);
        } else {
            query.g(1, hash);
        }
        // A null result means no package row has this hash.
        final AndroidPackage pkg = (AndroidPackage) l.b(new FirstPackageLoader(daoImpl, query)).b();
        final DeviceAgent agent = DeviceAgent.getInstance();
        if (pkg == null) {
            // This counts as success. The server is sent the hash mapped to an empty object, and
            // any failure while sending is ignored, so true is still returned.
            reportResult(ResultCode.SUCCESS, "Application uninstalled");
            String uninstalledHash = this.data;
            try {
                JSONObject params = new JSONObject();
                params.put(uninstalledHash, new JSONObject());
                agent.sendParams(params, null);
            } catch (Throwable ignored) {
            }
            return true;
        }
        return ((Boolean) new s<Boolean>() { // from class: app.command.SendParamsCommand.1
            @Override // d.b.s
            public void o(u<? super Boolean> observer) {
                ArrayList<AndroidPackage> packages = new ArrayList<>();
                packages.add(pkg);
                // Only the one matched package is scanned.
                agent.scanPackageList(packages, null).a(new d.b.c_2() { // from class: app.command.SendParamsCommand.1.1
                    @Override // d.b.c_2
                    public void c(d.b.z.c_2 d2) {
                    }

                    @Override // d.b.c_2
                    public void a() {
                        // After a successful scan, success is reported first. Then a
                        // send_params_wkr job is queued with KEEP and connected constraints, and
                        // only then is true emitted.
                        SendParamsCommand.this.reportResult(ResultCode.SUCCESS, null);
                        t instance = b.b0.x.l.e(BaseApplication.appContext);
                        b.b0.g_2 policy = b.b0.g_2.KEEP;
                        b.b0.u.a_2 builder = new n.a_2(SendParamsWorker.class);
                        builder.b_4.j = SendParamsWorker.connectedConstraints();
                        instance.b("send_params_wkr", policy, (n) ((n.a_2) builder).a());
                        observer.e(Boolean.TRUE);
                    }

                    @Override // d.b.c_2
                    public void b(Throwable e) {
                        // A scan error reports FAILED with its message and yields false.
                        SendParamsCommand.this.reportResult(ResultCode.FAILED, e.getMessage());
                        observer.e(Boolean.FALSE);
                    }
                });
            }
        }.b()).booleanValue();
    }
}
