package app.signin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.dashboard2.AppComponents;
import app.network.tasks.AppHelper;
import app.scan.ScanService;

import com.zenvodor.egambit.enterprise.R;
import com.zenvodor.egambit.enterprise.activities.MainActivity;
import com.zenvodor.egambit.enterprise.services.ForegroundService;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Splash step that PermissionCheckFragment shows once its checks pass. It binds ForegroundService, shows scan
 * progress out of 100, and opens MainActivity when the stream completes.
 */
public class SplashFetchFragment extends Fragment {

    private static final String TAG = "FetchSplashFragment";
    public static final int INITIAL_PROGRESS = 0;
    public Activity activity;
    public ProgressBar progressBar;
    public TextView packageNameView;

    public List<PackageInfo> installedPackages;
    /** The update stream while subscribed, and whether onStart's binding is still held. */
    public Disposable updatesSubscription;
    public boolean bound;
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder must be a ScanService.LocalBinder whose service is a ForegroundService,
            // or these casts throw.
            ScanService.LocalBinder myBinder = (ScanService.LocalBinder) binder;
            ((ForegroundService) myBinder.getService()).observePackageUpdates(true).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Pair<Double, String>>() {
                @Override
                public void onComplete() {
                    // Completion is the only path here that leaves the splash screen.
                    endSplashScreen();
                }

                @Override
                public void onSubscribe(Disposable disposable) {
                    updatesSubscription = disposable;
                }

                @Override
                public void onNext(Pair<Double, String> update) {
                    SplashFetchFragment.this.progressBar.getProgress();
                    // Progress is a percentage matching setMax(100). The fraction is truncated, so
                    // 42.9 shows as 42.
                    int newProgress = update.first.intValue();
                    try {
                        SplashFetchFragment.this.progressBar.setProgress(newProgress);
                        SplashFetchFragment.this.packageNameView.setText(update.second);

                    } catch (IndexOutOfBoundsException e) {
                        Log.e(TAG, "onNext: Too fast for the drawing process" );
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    // On error the splash stays open, bound until it stops; only a toast is shown.
                    Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        installedPackages = AppComponents.packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
        Collections.sort(installedPackages, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo first, PackageInfo second) {
                return first.packageName.compareTo(second.packageName);
            }
        });
       return inflater.inflate(R.layout.fragment_fetching_splash, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onStart() {
        super.onStart();
        activity = getActivity();
        // Without an activity nothing is bound, so the splash never advances.
        if(activity == null){
            Log.e(TAG, "onStart: Activity is null...");
            return;
        }
        // Stays locked until endSplashScreen unlocks it.
        AppHelper.lockOrientation(activity);
        progressBar = activity.findViewById(R.id.fetchingProgress);
        packageNameView = activity.findViewById(R.id.packageName);

        progressBar.setMax(100);
        progressBar.setProgress(INITIAL_PROGRESS);
        packageNameView.setText(getString(R.string.splash_activity_fetching_description));

        // BIND_AUTO_CREATE starts the service if needed; endSplashScreen, or onStop before it,
        // unbinds this same connection.
        activity.bindService(new Intent(activity, ForegroundService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * Leaving the splash ends the subscription and the binding; onStart binds again when it comes
     * back, and the service hands over the update stream still running, or a new one.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (updatesSubscription != null) {
            updatesSubscription.dispose();
        }
        if (bound) {
            activity.unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * MainActivity is started before this activity finishes. startActivity throws
     * IllegalStateException when the fragment is detached, and that skips the unbind and unlock
     * steps; a detached fragment has already been unbound by onStop.
     */
    private void endSplashScreen(){
        try{
            Intent goHome = new Intent(activity, MainActivity.class);
            startActivity(goHome);
            activity.unbindService(serviceConnection);
            bound = false;
            AppHelper.unlockOrientation(activity);
            activity.finish();
        } catch(NullPointerException e) {
            e.printStackTrace();
        }catch(IllegalStateException e){
            Log.w(TAG, "endSplashScreen: Wrong state: " + e.getMessage());
        }
    }
}
