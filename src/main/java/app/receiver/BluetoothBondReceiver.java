/*
 * Reacts to Bluetooth bond-state broadcasts by queueing one background job that sends parameters
 * once a device has finished bonding or has been unbonded.
 */
package app.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.core.BaseApplication;

import com.zenvodor.egambit.enterprise.workers.SendParamsWorker;

public class BluetoothBondReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras == null)
		{
			Log.e("BluetoothBoundReceiver", "onReceive: No extras provided");
			return;
		}

		// A broadcast without a bond state counts as BOND_NONE, so it still queues the job.
		int newState = extras.getInt(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);

		// BOND_BONDING is ignored, so only settled states trigger a send.
		if (newState == BluetoothDevice.BOND_BONDED || newState == BluetoothDevice.BOND_NONE)
		{
            WorkManager workManager = WorkManagerImpl.getInstance(BaseApplication.appContext);
            // KEEP under the fixed name drops this request while an earlier one is still pending
            // or running, so bursts of bond changes collapse into one send.
            ExistingWorkPolicy uniqueWorkPolicy = ExistingWorkPolicy.KEEP;
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(SendParamsWorker.class);
            OneTimeWorkRequest request = builder.setConstraints(SendParamsWorker.connectedConstraints()).build();
            workManager.enqueueUniqueWork("send_params_wkr", uniqueWorkPolicy, request);
		}
	}
}
