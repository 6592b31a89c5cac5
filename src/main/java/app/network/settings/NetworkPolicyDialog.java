package app.network.settings;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import b.u.j;
import b.u.l;

import app.dashboard.PackageInspector;
import app.dashboard2.AppComponents;
import app.dashboard2.SyncSettings;
import app.device.agent.DeviceAgent;
import app.model.NetworkRequest;
import app.model.RequestBundle;
import app.network.tasks.AppHelper;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.RequestPackageQuery;

import com.zenvodor.egambit.common.preferences.NetworkDialogPreference;
import com.zenvodor.egambit.enterprise.R;

import java.util.ArrayList;
import java.util.List;

public class NetworkPolicyDialog extends b.s.e_2 {

    public NetworkDialogPreference networkPreference;
    public SeekBar meteredSeekBar;
    public SeekBar unmeteredSeekBar;
    public TextView meteredTextView;
    public TextView unmeteredTextView;


    @Override
    public void H0(View view) {
        super.H0(view);

        SyncSettings settings = AppHelper.createSettings();
        meteredSeekBar = view.findViewById(R.id.meteredSeekBar);
        meteredSeekBar.setEnabled(!settings.meteredPolicy.fixed);
        unmeteredSeekBar = view.findViewById(R.id.unmeteredSeekBar);
        unmeteredSeekBar.setEnabled(!settings.unmeteredPolicy.fixed);

        meteredTextView = view.findViewById(R.id.meteredTextView);
        unmeteredTextView = view.findViewById(R.id.unmeteredTextView);

        networkPreference = (NetworkDialogPreference) F0();
        networkPreference.networkType = settings.meteredPolicy.value.level;
        networkPreference.networkState = Math.max(0, Math.min(settings.unmeteredPolicy.value.level - 1, 1));

        meteredSeekBar.setMax(2);
        meteredSeekBar.setProgress(networkPreference.networkType);
        meteredTextView.setText(describePolicy(networkPreference.networkType));

        unmeteredSeekBar.setMax(1);
        unmeteredSeekBar.setProgress(networkPreference.networkState);
        unmeteredTextView.setText(C(networkPreference.networkState == 0 ?
            R.string.network_description_min : R.string.network_description_max));

        meteredSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                meteredTextView.setText(describePolicy(seekBar.getProgress()));
                networkPreference.networkType = meteredSeekBar.getProgress();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        unmeteredSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                unmeteredTextView.setText(C(seekBar.getProgress() == 0 ?
                    R.string.network_description_min : R.string.network_description_max));
                networkPreference.networkState = unmeteredSeekBar.getProgress();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    public final String describePolicy(int policy) {

        switch (policy) {
            case 0:
                return C(R.string.network_description_none);
            case 1:
                return C(R.string.network_description_min);
            default:
                return C(R.string.network_description_max);
        }
    }

    @Override
    public void J0(boolean result) {
        if (result) {
            final DeviceAgent agent = DeviceAgent.getInstance();
            RequestDaoImpl dao = (RequestDaoImpl) DeviceAgent.getDatabase().requestDao();
            // Requests with status 6 or 7, each joined with its package
            j query = j.c("SELECT requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority, packages.* FROM requests LEFT JOIN packages ON requests.packageId = packages.packageId WHERE requests.status = 6 OR requests.status = 7 ORDER BY requests_priority ASC, requests_endpoint DESC",
                    0);
            l.b(new RequestPackageQuery(dao, query))
                    .p(d.b.e0.a_2.a)
                    .h(requests -> {
                        ArrayList<NetworkRequest> updates = new ArrayList<>();
                        for (RequestBundle request : (List<RequestBundle>) requests) {
                            try {
                                PackageInspector inspector = new PackageInspector(request.pkg);
                                agent.inspect(inspector)
                                        .a(new PolicyRequestObserver(this, request, updates));
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        return new d.b.c0.e.a.e_2(new PolicyWorkScheduler(this, updates))
                                .l(d.b.e0.a_2.a);
                    })
                    .j();

            // The unmetered policy is stored one higher than the slider position
            AppComponents.sharedPreferences
                    .edit()
                    .putInt("metered_policy", networkPreference.networkType)
                    .putInt("unmetered_policy", networkPreference.networkState + 1)
                    .apply();
        }
    }
}
