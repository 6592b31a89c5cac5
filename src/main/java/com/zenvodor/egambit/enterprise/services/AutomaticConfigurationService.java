/*
 * Runs a foreground service that provisions the device agent from app restrictions and
 * start-intent extras, then reports the outcome through a local "configurationTerminated"
 * broadcast. onStartCommand returns early when the agent is already configured, when email or
 * mdmKey is empty, or when there is no active network. Otherwise it saves settings under a fresh
 * analysis UUID and passes the DeviceInfoCollector result to a DeviceInfoObserver on the main
 * thread. finishService and terminateWithError both broadcast synchronously and then stop the
 * service. ConfigurationResultReceiver turns the broadcast into onSuccess or onFailure, depending
 * on whether a throwable extra is present.
 */
package com.zenvodor.egambit.enterprise.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import app.core.BaseApplication;
import app.device.agent.AgentConfig;
import app.device.agent.DeviceAgent;
import app.device.agent.DeviceInfoCollector;
import app.enroll.DeviceInfoObserver;

import com.zenvodor.egambit.enterprise.R;
import com.zenvodor.egambit.enterprise.activities.MDMConfigActivity;
import com.zenvodor.egambit.enterprise.workers.FullAnalysisWorker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;
import java.util.UUID;

public class AutomaticConfigurationService extends Service
{
	/**
	 * Passed to Intent.fillIn, where 0 keeps the explicit component of the target intent and still
	 * merges the source extras.
	 */
	public static final int FLAG_NONE = 0;

	/**
	 * Raised as the failure reason when the config has no email or mdmKey.
	 */
	public static class ConfigurationMissingException extends Exception
	{
		public ConfigurationMissingException( String message )
		{
			super( message );
		}
	}

	public static abstract class ConfigurationResultReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// A missing extra means success: finishService sends the broadcast without one, while
			// terminateWithError stores the throwable under this key.
			Throwable receiverThrowable = (Throwable) intent.getSerializableExtra( "receiver_throwable" );
			if( receiverThrowable == null )
				onSuccess();
			else
				onFailure( receiverThrowable );
		}

		public abstract void onSuccess();
		public abstract void onFailure( Throwable throwable );
	}

	@Override public IBinder onBind( Intent intent )
	{
		// The service is only started, never bound.
		return null;
	}

	@Override public void onCreate()
	{
		super.onCreate();

		/* Configure notification */
		Intent notificationIntent = new Intent( this, MDMConfigActivity.class );
		// Tapping the notification opens MDMConfigActivity; FLAG_UPDATE_CURRENT refreshes an
		// existing PendingIntent with request code 5 instead of creating a second one.
		PendingIntent pendingIntent = PendingIntent.getActivity( this, 5, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( this, "foregroundService" );
		notificationBuilder.setContentIntent( pendingIntent );
		notificationBuilder.setVisibility( Notification.VISIBILITY_SECRET );
		notificationBuilder.setGroup( "com.zenvodor.egambit.enterprise.notifications" );
		// Max and progress of 0 with indeterminate set to true show a spinning bar rather than a
		// percentage.
		notificationBuilder.setProgress( 0, 0, true );
		notificationBuilder.setOnlyAlertOnce( true );
		// Up to Marshmallow the app name and text are set explicitly; later versions show only the
		// subtext beside the app name.
		if( android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M )
		{
			notificationBuilder.setContentTitle( getString( R.string.flavored_app_name ) );
			notificationBuilder.setContentText( "Automatic configuration" );
		}
		else
			notificationBuilder.setSubText( "Automatic configuration" );
		// A small icon is required before the notification is posted with startForeground (id
		// 1340), which must happen soon after startForegroundService.
		notificationBuilder.setSmallIcon( R.drawable.ic_zenvodor_anim );

		/* Enter foreground state */
		startForeground( 1340, notificationBuilder.build() );
	}

	@Override public int onStartCommand( Intent intent, int flags, int startId )
	{
		// The agent is a shared singleton, so a configuration finished elsewhere is seen here and
		// ends the service with a success broadcast.
		DeviceAgent agent = DeviceAgent.getInstance();

		/* If agent is already configured, finish service then exit */
		if( agent.isConfigured() )
		{
			finishService();
			// START_REDELIVER_INTENT makes the system restart the service with the same intent if
			// it is killed before stopping itself.
			return START_REDELIVER_INTENT;
		}

		/* Get app restrictions */
		RestrictionsManager restrictionsManager = (RestrictionsManager) getSystemService( Context.RESTRICTIONS_SERVICE );
		// Restrictions stay null when RestrictionsManager is unavailable, and AgentConfig
		// receives that null.
		Bundle restrictions = null;
		if( restrictionsManager != null )
			restrictions = restrictionsManager.getApplicationRestrictions();

		/* Get config params */
		AgentConfig configParams = new AgentConfig( intent, restrictions );

		/* Fetch context */
		Context context = getApplicationContext();

		/* If no configuration is provided, consider this an error */
		if( configParams.email.equals( "" ) || configParams.mdmKey.equals( "" ) )
		{
			// Both email and mdmKey are required; either one being empty fails the run with
			// ConfigurationMissingException.
			Log.e( "AutoConfService", "onCreate: no configuration provided" );
			terminateWithError( new ConfigurationMissingException( "No configuration provided" ) );
			return START_REDELIVER_INTENT;
		}

		/* Check for internet connection */
		boolean isOnline = true;
		// If ConnectivityManager is unavailable, isOnline stays true and the network check is
		// skipped.
		ConnectivityManager connectivityManager
				= (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
		if( connectivityManager != null )
		{
			/* Get active net info */
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

			/* Check if we are online */
			if( activeNetworkInfo == null )
				isOnline = false;
			else
				Log.e( "AutoConfService", "onCreate: " + activeNetworkInfo.toString() );
		}

		/* If user not online, announce an error and exit */
		if( !isOnline )
		{
			/* Get error description */
			Log.e( "AutoConfService", "onCreate: No internet connexion" );

			/* Terminate service with error */
			terminateWithError( new IllegalStateException( "No internet connection" ) );
			return START_REDELIVER_INTENT;
		}

		/* Save config and agent settings in device agent */
		String analysisUUID = UUID.randomUUID().toString();
		// The UUID is stored with the email and also handed to the observer, so both refer to the
		// same analysis.
		agent.saveSettings(
				analysisUUID,
				configParams.email,
				"",
				null
		);

		/* Start analysis */
		new DeviceInfoCollector( agent )
				.subscribeOn( Schedulers.io() )
				.observeOn( AndroidSchedulers.mainThread() )
				/* Forward result to awaiting observer */
				.subscribe( new DeviceInfoObserver( this, analysisUUID, configParams, agent, context ) );

		// The service stays in the foreground after returning; ending it is left to the observer,
		// which receives this service.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Matches on both class name and package, so a same-named service from another package is not
	 * counted.
	 */
	public static Boolean isServiceRunning( Context context )
	{
		Boolean isServiceRunning = false;
		ActivityManager activityManager
				= (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );

		if( activityManager == null )
			Log.w( "MainActivity", "relaunchServiceIfDead: activityManager is null" );
		else
		{
			for( ActivityManager.RunningServiceInfo service : activityManager
					.getRunningServices( Integer.MAX_VALUE ) )
			{
				if( AutomaticConfigurationService.class.getName()
						.equals( service.service.getClassName() ) &&
						service.service.getPackageName().equals( context.getPackageName() ) )
				{
					isServiceRunning = true;
					break;
				}
			}
		}

		return isServiceRunning;
	}

	public static void startServiceIfNotRunning( Context context, Intent intent )
	{
		if( !isServiceRunning( context ) )
		{
			Intent serviceIntent = new Intent( context, AutomaticConfigurationService.class );
			// Copies the extras of the caller's intent onto an explicit intent aimed at this
			// service.
			serviceIntent.fillIn( intent, FLAG_NONE );
			// From Oreo on, background starts must use startForegroundService, and onCreate then
			// calls startForeground.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
				context.startForegroundService( serviceIntent );
			else
				context.startService( serviceIntent );
		}
	}

	public static void enqueueFullAnalysis( AutomaticConfigurationService service )
	{
		Objects.requireNonNull( service );

		/* Setup a work to run analysis in background */
		WorkManager workManager = WorkManager.getInstance( BaseApplication.appContext );
		// With KEEP, a request is dropped if unique work named "full_analysis_wkr" is already
		// pending or running, so repeated calls queue only one analysis.
		ExistingWorkPolicy existingWorkPolicy = ExistingWorkPolicy.KEEP;
		WorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder( FullAnalysisWorker.class );
		Constraints constraints = FullAnalysisWorker.buildConnectedConstraints();
		requestBuilder.setConstraints( constraints );
		workManager.enqueueUniqueWork(
				"full_analysis_wkr",
				existingWorkPolicy,
				(OneTimeWorkRequest) requestBuilder.build()
		);

		// Enqueueing counts as success, so the service ends with a broadcast that carries no
		// throwable.
		service.finishService();
	}

	public final void terminateWithError( Throwable throwable )
	{
		Log.w( "AutoConfService", "terminate: Automatic configuration failed: " + throwable.getMessage() );

		/* Callback to receiver that provisionning has error */
		Intent intent = new Intent( "configurationTerminated" );
		Bundle args = new Bundle();
		// The throwable is serialized into the extras, and ConfigurationResultReceiver reads it
		// back under the same key.
		args.putSerializable( "receiver_throwable", throwable );
		intent.putExtras( args );

		LocalBroadcastManager intentSender = LocalBroadcastManager.getInstance( this );
		// sendBroadcastSync runs the registered receivers before returning, so they get the result
		// before stopSelf.
		intentSender.sendBroadcastSync( intent );

		/* Kill service */
		stopForeground( true );
		stopSelf();
	}

	public final void finishService()
	{
		Intent intent = new Intent( "configurationTerminated" );
		LocalBroadcastManager intentSender = LocalBroadcastManager.getInstance( this );
		intentSender.sendBroadcastSync( intent );

		// Passing true also removes the foreground notification.
		stopForeground( true );
		stopSelf();
	}
}
