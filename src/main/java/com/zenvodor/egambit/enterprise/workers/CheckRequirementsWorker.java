/*
 * Checks device requirements from PolicySettings in a fixed order and acts on the first one that
 * is unmet: device admin, password sufficiency and expiry, the DNS firewall service, storage
 * encryption, and the PlayServicesStatus check. Each branch that acts posts a notification or
 * starts or stops the DNS service, schedules a recheck 15 minutes later and returns at once. So at
 * most one requirement is handled per run, and later checks wait for the next run. When nothing
 * needs action, the Single emits success and schedules no recheck.
 */
package com.zenvodor.egambit.enterprise.workers;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import app.core.BaseApplication;
import app.network.tasks.AppHelper;
import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;
import app.device.agent.PlayServicesStatus;

import com.zenvodor.egambit.enterprise.R;
import com.zenvodor.egambit.enterprise.activities.SplashActivity;
import com.zenvodor.egambit.enterprise.receiver.DeviceAdminReceiver;
import com.zenvodor.egambit.enterprise.services.DNSService;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CheckRequirementsWorker extends RxWorker {

    /**
     * Used for WorkManager and the DNS service calls, while the notification code uses
     * BaseApplication.appContext.
     */
    public final Context context;

    /**
     * Queues another run of the same worker class 15 minutes from now, under the unique name
     * "check_requirements_wkr" with the REPLACE policy: the running check is that name's
     * unfinished work, which KEEP would keep in place of the recheck.
     */
    public static void scheduleRecheck( CheckRequirementsWorker worker ) {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance( worker.context );

        OneTimeWorkRequest checkWorker = new OneTimeWorkRequest.Builder( worker.getClass() )
                .setInitialDelay( 15, TimeUnit.MINUTES )
                .build();

        List<OneTimeWorkRequest> checkWorkers = Collections.singletonList( checkWorker );
        workManager.enqueueUniqueWork( "check_requirements_wkr", ExistingWorkPolicy.REPLACE, checkWorkers );
    }

    @Override
    public Single<Result> createWork() {
        // Single.create runs every check synchronously on subscription, and each path calls
        // onSuccess exactly once; an exception thrown by a check becomes an error of this Single.
        return Single.create( new SingleOnSubscribe<Result>() {
            @Override
            public void subscribe(SingleEmitter<Result> emitter) {
               Context context = BaseApplication.appContext;
               DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService( Context.DEVICE_POLICY_SERVICE );
               ComponentName adminUser = new ComponentName( context, DeviceAdminReceiver.class );

               // Without a DevicePolicyManager no check runs and no recheck is scheduled.
               if( dpm == null ) emitter.onSuccess( Result.failure() );
               else {
                   // Created anew on each run, it supplies every policy flag tested below.
                   PolicySettings settings = new PolicySettings();

                   if( ! dpm.isAdminActive( adminUser ) ) {

                       // If admin is inactive but not forced, the password checks are skipped and
                       // the run goes on to the DNS check.
                       if( settings.askAdmin.forced ) {
                           NotificationCompat.Builder deviceAdminBuilder = AppHelper.buildImportantNotification( context, 2 );

                           deviceAdminBuilder.setContentTitle( context.getString( R.string.critical_permission_missing ) );
                           deviceAdminBuilder.setContentText( context.getString( R.string.device_admin ) );
                           NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                           style.bigText( context.getString( R.string.activate_device_admin_text ) );
                           deviceAdminBuilder.setStyle( style );
                           NotificationManagerCompat notificationManager = NotificationManagerCompat.from( context );
                           // Every notification in this worker uses id 1341, and the admin,
                           // encryption and PlayServicesStatus prompts also share the tag
                           // "agent_not_deviceadmin", so each of those replaces the other two.
                           notificationManager.notify( "agent_not_deviceadmin", 1341, deviceAdminBuilder.build() );
                           scheduleRecheck( CheckRequirementsWorker.this );
                           emitter.onSuccess( Result.success() );
                           return;
                       }
                   }
                   else if( ! DeviceAgent.getInstance().isPasswordSufficient() ) {
                       NotificationCompat.Builder deviceAdminBuilder = AppHelper.buildImportantNotification( context, 1 );

                       deviceAdminBuilder.setContentTitle( context.getString( R.string.password_insufficient_title ) );
                       deviceAdminBuilder.setContentText( context.getString( R.string.password_insufficient_message ) );
                       NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                       style.bigText( context.getString( R.string.password_insufficient_message ) );
                       deviceAdminBuilder.setStyle( style );
                       NotificationManagerCompat notificationManager = NotificationManagerCompat.from( context );
                       notificationManager.notify( "password_insufficient", 1341, deviceAdminBuilder.build() );
                       scheduleRecheck( CheckRequirementsWorker.this );
                       // Unlike the other branches, this one reports failure, though it still
                       // schedules the recheck.
                       emitter.onSuccess( Result.failure() );
                       return;

                   } else {
                       // A null admin returns the soonest expiration across all admins; 0 means
                       // none is set, and then no expiry notice is shown.
                       long expirationTime = dpm.getPasswordExpiration( null );

                       if( expirationTime != 0 ) {
                           long now = System.currentTimeMillis();
                           long delta = expirationTime - now;
                           // Warns from four hours before expiry onward. Example: expiry at 18:00
                           // and now 15:00 gives a delta of 3 h, under 4 h, so the "expires soon"
                           // title is used; at 19:00 the delta is negative and the "expired" title
                           // is used.
                           if( delta < TimeUnit.HOURS.toMillis( 4 ) ) {
                               NotificationCompat.Builder deviceAdminBuilder = AppHelper.buildImportantNotification( context, 1 );

                               if( delta > 0 ) {
                                   deviceAdminBuilder.setContentTitle( context.getString( R.string.password_expires_soon ) );

                                   // The relative time text is added only when the expiry falls
                                   // today; otherwise this notification carries just its title.
                                   if( DateUtils.isToday( expirationTime ) ) {
                                       String timeString = (String) DateUtils.getRelativeDateTimeString( context, expirationTime, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0 );
                                       // Strips the quote marks when the formatted text contains
                                       // 'à' in quotes.
                                       timeString = timeString.replace( "'à'", "à" );
                                       deviceAdminBuilder.setContentText( timeString );
                                   }
                               } else {
                                   deviceAdminBuilder.setContentTitle( context.getString( R.string.password_expired ) );
                                   String timeString = (String) DateUtils.getRelativeDateTimeString( context, expirationTime, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0 );
                                   timeString = timeString.replace( "'à'", "à" );
                                   deviceAdminBuilder.setContentText( timeString );
                               }

                               NotificationManagerCompat notificationManager = NotificationManagerCompat.from( context );
                               notificationManager.notify( "password_expired", 1341, deviceAdminBuilder.build() );
                               scheduleRecheck( CheckRequirementsWorker.this );
                               emitter.onSuccess( Result.success() );
                               return;
                           }
                       }
                   }

                   if( settings.dnsFirewall.value ) {
                       if( ! DNSService.isRunning( CheckRequirementsWorker.this.context ) ) {
                           // VpnService.prepare returns null once the user has consented to this
                           // app's VPN, so the service can be started directly; otherwise a
                           // notification opening SplashActivity in a fresh task is posted
                           // instead.
                           boolean vpnIsOn = VpnService.prepare( CheckRequirementsWorker.this.context ) == null;

                           if( ! vpnIsOn )
                           {
                               Intent launchIntent = new Intent( context, SplashActivity.class );
                               launchIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                               PendingIntent pendingIntent = PendingIntent.getActivity( context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE );
                               NotificationCompat.Builder dnsNotificationBuilder = AppHelper.buildImportantNotification( context, 5 );

                               dnsNotificationBuilder.setContentTitle( context.getString( R.string.dns_firewall_disabled ) );
                               dnsNotificationBuilder.setContentText( context.getString( R.string.dns_firewall_disabled_message ) );
                               dnsNotificationBuilder.setContentIntent( pendingIntent );
                               NotificationManagerCompat notificationManager = NotificationManagerCompat.from( context );
                               notificationManager.notify( "vpn_not_enabled", 1341, dnsNotificationBuilder.build() );
                           }
                           else DNSService.start( CheckRequirementsWorker.this.context );

                           // Reached in both cases, so the check repeats every 15 minutes until
                           // the service is seen running.
                           scheduleRecheck( CheckRequirementsWorker.this );
                           emitter.onSuccess( Result.success() );

                           return;
                       }
                   }
                   else if( ! settings.dnsFirewall.value ) {

                       // With the firewall setting off but the service still running, a local
                       // broadcast asks it to stop, and the recheck confirms this on the next run.
                       if( DNSService.isRunning( CheckRequirementsWorker.this.context ) ) {
                           // Ask the running VPN service to stop
                           LocalBroadcastManager.getInstance( CheckRequirementsWorker.this.context ).sendBroadcast( new Intent( "vpnservice_stop" ) );

                           scheduleRecheck( CheckRequirementsWorker.this );
                           emitter.onSuccess( Result.success() );

                           return;
                       }
                   }

                   if( settings.askEncryption.value ) {
                       int encStatus = DeviceAgent.getInstance().getStorageEncryptionStatus();

                       // Unsupported encryption skips the prompt. Only an inactive state or
                       // encryption with the default key triggers it; any other state passes.
                       if( encStatus != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED ) {
                           if( encStatus == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE
                                   || encStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY ) {
                               // Unless forced, the prompt appears only while encryptionAsked is
                               // false; the encryption_asked preference is set to true right after
                               // posting.
                               if( settings.askEncryption.forced || ! settings.encryptionAsked ) {
                                   NotificationCompat.Builder encryptionNotificationBuilder = AppHelper.buildImportantNotification( context, 4 );

                                   encryptionNotificationBuilder.setContentTitle( context.getString( R.string.critical_permission_missing ) );
                                   encryptionNotificationBuilder.setContentText( context.getString( R.string.encryption ) );
                                   NotificationManagerCompat notificationManager = NotificationManagerCompat.from( context );
                                   notificationManager.notify( "agent_not_deviceadmin", 1341, encryptionNotificationBuilder.build() );
                                   PolicySettings.PREFS.edit().putBoolean( "encryption_asked", true ).apply();
                                   scheduleRecheck( CheckRequirementsWorker.this );
                                   emitter.onSuccess( Result.success() );
                                   return;
                               }
                           }
                       }
                   }

                   if( settings.askPlaystore.value ) {
                       boolean verifyEnabled =
                               new PlayServicesStatus( DeviceAgent.getInstance() ).subscribeOn( Schedulers.io() ).blockingGet();

                       if( verifyEnabled == false ) {
                           // Same once-unless-forced rule as encryption, here with the
                           // playstoreAsked flag and the playstore_asked preference.
                           if( settings.askPlaystore.forced || ! settings.playstoreAsked ) {
                               NotificationCompat.Builder playProtectNotificationBuilder = AppHelper.buildImportantNotification( context, 3 );

                               playProtectNotificationBuilder.setContentTitle( context.getString( R.string.critical_permission_missing ) );
                               playProtectNotificationBuilder.setContentText( context.getString( R.string.global_security_playprotect_title ) );
                               NotificationManagerCompat notificationManager = NotificationManagerCompat.from( context );
                               notificationManager.notify( "agent_not_deviceadmin", 1341, playProtectNotificationBuilder.build() );
                               PolicySettings.PREFS.edit().putBoolean( "playstore_asked", true ).apply();
                               scheduleRecheck( CheckRequirementsWorker.this );
                               emitter.onSuccess( Result.success() );
                               return;
                           }
                       }
                   }
                   // Every requirement is met or not acted on, so the run succeeds and queues no
                   // further run.
                   emitter.onSuccess( Result.success() );
               }
            }
        } );
    }
    /**
     * Keeps the context for scheduleRecheck and the DNS service calls.
     */
    public CheckRequirementsWorker( Context context, WorkerParameters parameters ) { super( context, parameters ); this.context = context; }
}
