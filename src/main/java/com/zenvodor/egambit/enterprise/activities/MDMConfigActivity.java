package com.zenvodor.egambit.enterprise.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.appcompat.app.AppCompatActivity;

import app.device.agent.DeviceAgent;

import com.zenvodor.egambit.enterprise.R;
import com.zenvodor.egambit.enterprise.services.AutomaticConfigurationService;

/**
 * Shows progress while automatic configuration runs, then hands off to SplashActivity once
 * enrolled or after a failure.
 */
public class MDMConfigActivity extends AppCompatActivity
{
    public static final int NO_ID = 0;
    public AutomaticConfigurationService.ConfigurationResultReceiver configListener = new AutomaticConfigurationService.ConfigurationResultReceiver()
    {
	@Override
	public void onSuccess()
	{
	    // Success re-enters onResume so that the enrolled check picks the next screen.
	    onResume();
	}

	@Override
	public void onFailure(Throwable error)
	{
	    Log.e("MDMConfigActivity", "onError: Automatic configuration failed: " + error.getMessage());
	    // A missing configuration is only logged; other failures are also shown to the user as a
	    // toast.
	    if (!(error instanceof AutomaticConfigurationService.ConfigurationMissingException))
	    {
		try
		{
		    Toast.makeText(currentActivity, "Automatic configuration failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
		}
		catch (Exception e)
		{
		    Log.w("MDMConfigActivity", "onError: Cannot show toast: " + e.getMessage());
		}
	    }
	    Intent intent = new Intent(MDMConfigActivity.this, SplashActivity.class);
	    // Clearing the task keeps Back from returning to this screen.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    MDMConfigActivity.this.startActivity(intent);
	    MDMConfigActivity.this.finish();
	}
    };
    public DeviceAgent agent;
    public ProgressBar progressBar;
    public TextView statusText;
    public ImageView networkErrorIcon;

    public Activity currentActivity;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.activity_mdmconfig);

	progressBar = findViewById(R.id.progressBar2);
	statusText = findViewById(R.id.textView3);
	networkErrorIcon = findViewById(R.id.network_error);

	agent = DeviceAgent.getInstance();
    }

    @Override
    public void onResume()
    {
	super.onResume();
	// Kept for the failure toast in configListener.
	currentActivity = this;

	networkErrorIcon.setVisibility(View.GONE);
	progressBar.setVisibility(View.VISIBLE);
	statusText.setText(R.string.automatic_configuration);
	statusText.setVisibility(View.VISIBLE);

	if (agent.isEnrolled())
	{
	    Intent intent = new Intent(MDMConfigActivity.this, SplashActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    MDMConfigActivity.this.startActivity(intent);
	    MDMConfigActivity.this.finish();
	}
	else
	{
	    // Both branches register for configurationTerminated, and onPause unregisters, so every
	    // resume registers again.
	    if (AutomaticConfigurationService.isServiceRunning(this))
	    {
		// Si déjà en cours d'exécution, on s'abonnera juste aux résultats
		LocalBroadcastManager.getInstance(this).registerReceiver(configListener, new IntentFilter("configurationTerminated"));
		// rerun because a broadcast could have been sent just before we registered the receiver. Of course, there may be a rare chance it is sent twice
		// but we prefer duplicate notification than miss one

		if (!AutomaticConfigurationService.isServiceRunning(this))
		{
		    // The service stopped between the two checks, so its result was already sent and there
		    // is nothing left to wait for. Checking again from the top moves on: to the next
		    // screen once enrolled, else configuration starts again.
		    LocalBroadcastManager.getInstance(this).unregisterReceiver(configListener);
		    onResume();
		}
	    }
	    else
	    {
		AutomaticConfigurationService.startServiceIfNotRunning(getApplicationContext(), this.getIntent());

		LocalBroadcastManager.getInstance(this).registerReceiver(configListener, new IntentFilter("configurationTerminated"));
	    }
	}
    }

    @Override
    public void onPause()
    {
	super.onPause();
	// Results that arrive while paused are not delivered; the next onResume checks the state
	// again.
	LocalBroadcastManager.getInstance(this).unregisterReceiver(configListener);
    }
}
