package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.core.BaseApplication;
import app.device.agent.DeviceAgent;

import com.zenvodor.egambit.enterprise.workers.PackageAddedWorker;

import java.util.concurrent.TimeUnit;

public class PackageAddedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		DeviceAgent agent = DeviceAgent.getInstance();
		// Nothing is scheduled while the agent is disabled.
		if (!agent.isEnabled())
			return;
		Uri data = intent.getData();
		if (data != null)
		{
			// For a "package:" URI, the scheme-specific part is the package name itself.
			String packageName = data.getSchemeSpecificPart();
            WorkManager workManager = WorkManagerImpl.getInstance(BaseApplication.appContext);
            ExistingWorkPolicy uniqueWorkPolicy = ExistingWorkPolicy.APPEND_OR_REPLACE;

            OneTimeWorkRequest request =
                        new OneTimeWorkRequest.Builder(PackageAddedWorker.class)
                    .setInitialDelay(0L, TimeUnit.MILLISECONDS)
                    .setInputData(new Data.Builder().putString("packagename", packageName).build())
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build();
            // APPEND_OR_REPLACE under one fixed name: while an earlier request is still pending,
            // this one is queued after it, so every added package is handled in turn. The work
            // runs only once a network connection is available.
            workManager.enqueueUniqueWork("package_added_wkr", uniqueWorkPolicy, request);

		} else
			Log.e("NewPackage", "PACKAGE_ADDED No data!");
	}
}
