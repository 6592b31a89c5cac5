/*
 * Lets the user pick a policy for metered networks (three levels) and unmetered networks (two
 * levels) with two sliders. The sliders start from AppHelper.createSettings(), and their positions
 * are held in the NetworkDialogPreference fields networkType and networkState while the dialog is
 * open. On a positive close both values go to PolicySettings.PREFS. Every request the query
 * returns is then loaded off the UI thread, and its package is checked through
 * DeviceAgent.checkNetworkPolicy, with PolicyRequestObserver collecting the changed requests.
 * PolicyWorkScheduler writes that list back and enqueues background work.
 */
package app.network.settings;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;

import app.dashboard.PackageInspector;
import app.dashboard2.AppComponents;
import app.dashboard2.SyncSettings;
import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;
import app.model.NetworkRequest;
import app.model.RequestBundle;
import app.network.tasks.AppHelper;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.RequestPackageQuery;

import com.zenvodor.egambit.common.preferences.NetworkDialogPreference;
import com.zenvodor.egambit.enterprise.R;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class NetworkPolicyDialog extends PreferenceDialogFragmentCompat {

    /**
     * Shared by the slider listeners and onDialogClosed: networkType holds the metered position (0
     * to 2) and networkState the unmetered one (0 or 1).
     */
    public NetworkDialogPreference networkPreference;
    public SeekBar meteredSeekBar;
    public SeekBar unmeteredSeekBar;
    public TextView meteredTextView;
    public TextView unmeteredTextView;


    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        SyncSettings settings = AppHelper.createSettings();
        meteredSeekBar = view.findViewById(R.id.meteredSeekBar);
        // A forced policy disables its slider, so the user cannot move it, though its value is
        // still saved on close.
        meteredSeekBar.setEnabled(!settings.meteredPolicy.forced);
        unmeteredSeekBar = view.findViewById(R.id.unmeteredSeekBar);
        unmeteredSeekBar.setEnabled(!settings.unmeteredPolicy.forced);

        meteredTextView = view.findViewById(R.id.meteredTextView);
        unmeteredTextView = view.findViewById(R.id.unmeteredTextView);

        networkPreference = (NetworkDialogPreference) getPreference();
        networkPreference.networkType = settings.meteredPolicy.mode.code;
        // The stored unmetered code is one above the slider and is clamped into 0..1: code 2 gives
        // 1, code 1 gives 0, and code 0 gives min(-1,1)=-1, then 0.
        networkPreference.networkState = Math.max(0, Math.min(settings.unmeteredPolicy.mode.code - 1, 1));

        // Three positions, labelled by describePolicy as none, min and max.
        meteredSeekBar.setMax(2);
        meteredSeekBar.setProgress(networkPreference.networkType);
        meteredTextView.setText(describePolicy(networkPreference.networkType));

        // Two positions that reuse the min and max texts, so this slider never shows the none
        // text.
        unmeteredSeekBar.setMax(1);
        unmeteredSeekBar.setProgress(networkPreference.networkState);
        unmeteredTextView.setText(getString(networkPreference.networkState == 0 ?
            R.string.network_description_min : R.string.network_description_max));

        // Listeners are attached after the initial setProgress calls, so seeding does not fire
        // them; nothing is saved until onDialogClosed(true).
        meteredSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                unmeteredTextView.setText(getString(seekBar.getProgress() == 0 ?
                    R.string.network_description_min : R.string.network_description_max));
                networkPreference.networkState = unmeteredSeekBar.getProgress();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    /**
     * Any value other than 0 or 1, negative ones included, gets the max text.
     */
    public final String describePolicy(int policy) {

        switch (policy) {
            case 0:
                return getString(R.string.network_description_none);
            case 1:
                return getString(R.string.network_description_min);
            default:
                return getString(R.string.network_description_max);
        }
    }

    @Override
    public void onDialogClosed(boolean result) {
        if (result) {
            // The unmetered policy is stored one higher than the slider position
            PolicySettings.PREFS
                    .edit()
                    .putInt("metered_policy", networkPreference.networkType)
                    .putInt("unmetered_policy", networkPreference.networkState + 1)
                    .apply();

            final DeviceAgent agent = DeviceAgent.getInstance();
            RequestDaoImpl dao = (RequestDaoImpl) DeviceAgent.getDatabase().getRequestDao();
            // Requests with status 6 or 7, each joined with its package
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority, packages.* FROM requests LEFT JOIN packages ON requests.packageId = packages.packageId WHERE requests.status = 6 OR requests.status = 7 ORDER BY requests_priority ASC, requests_endpoint DESC",
                    0);
            // createSingle runs the query on subscription, and subscribeOn(Schedulers.single())
            // keeps the read, the per-package checks and the write-back on one background thread.
            RxRoom.createSingle(new RequestPackageQuery(dao, query))
                    .subscribeOn(Schedulers.single())
                    .flatMapCompletable(requests -> {
                        // Filled by each PolicyRequestObserver and read by PolicyWorkScheduler.
                        ArrayList<NetworkRequest> updates = new ArrayList<>();
                        for (RequestBundle request : (List<RequestBundle>) requests) {
                            try {
                                // If building the inspector throws NameNotFoundException, the
                                // request is logged and skipped, and the remaining requests
                                // continue.
                                PackageInspector inspector = new PackageInspector(request.pkg);
                                agent.checkNetworkPolicy(inspector)
                                        .subscribe(new PolicyRequestObserver(this, request, updates));
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        // fromAction defers the database write and the work enqueue until
                        // flatMapCompletable subscribes, which happens after the loop has
                        // subscribed to every check.
                        return Completable.fromAction(new PolicyWorkScheduler(this, updates))
                                .subscribeOn(Schedulers.single());
                    })
                    .subscribe();
        }
    }
}
