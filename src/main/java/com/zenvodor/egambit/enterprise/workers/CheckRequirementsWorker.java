package com.zenvodor.egambit.enterprise.workers;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.text.format.DateUtils;

import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import b.b0.g_2;
import b.b0.n;
import b.b0.x.l;
import b.h.b.j;
import b.h.b.k;
import b.h.b.o;

import shared.agent.core.common.ContextHolder;
import shared.agent.core.common.util.Utils;
import shared.agent.core.main.manager.AgentManager;
import shared.agent.core.main.manager.AgentSettings;
import shared.agent.core.main.manager.VerifyAppsSingle;

import com.zenvodor.egambit.enterprise.R;
import com.zenvodor.egambit.enterprise.activities.SplashActivity;
import com.zenvodor.egambit.enterprise.receiver.DeviceAdminReceiver;
import com.zenvodor.egambit.enterprise.services.DNSService;

import d.b.s;
import d.b.t;
import d.b.v;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the checks in a fixed order: device admin, password sufficiency, password expiry, DNS
 * firewall, encryption, Play Protect. The first check that needs the user's attention posts a
 * notification, schedules a recheck and ends the run.
 */
public class CheckRequirementsWorker extends RxWorker {

    public final Context context;

    /**
     * Queues another run of the same worker class 15 minutes from now, under the unique name
     * "check_requirements_wkr" with the KEEP policy.
     */
    public static void scheduleRecheck( CheckRequirementsWorker worker ) {
        l workManager = l.e( worker.context );

        n checkWorker = (n) ( (n.a_2) new n.a_2( worker.getClass() )
                .e( 15, TimeUnit.MINUTES ) )
                .a();

        List<n> checkWorkers = Collections.singletonList( checkWorker );
        if( checkWorkers.isEmpty() ) {
            throw new IllegalArgumentException( "beginUniqueWork needs at least one OneTimeWorkRequest." );
        }
        new b.b0.x.g_2( workManager, "check_requirements_wkr", g_2.KEEP, checkWorkers ).a();
    }

    @Override
    public s<Result> createWork() {
        return new d.b.c0.e.f.a_2<>( new v<Result>() {
            @Override
            public void a(t<Result> emitter) {
               Context context = ContextHolder.context;
               DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService( Context.DEVICE_POLICY_SERVICE );
               ComponentName adminUser = new ComponentName( context, DeviceAdminReceiver.class );

               // Without a DevicePolicyManager the run fails before any check.
               if( dpm == null ) emitter.a( Result.failure() );
               else {
                   AgentSettings settings = Utils.getSettings();

                   // While device admin is inactive, the password checks are skipped. If admin is
                   // not required, execution continues with the DNS firewall check.
                   if( ! dpm.isAdminActive( adminUser ) ) {

                       if( settings.deviceAdmin.required ) {
                           k deviceAdminBuilder = Utils.createNotificationBuilder( context, 2 );

                           deviceAdminBuilder.d( context.getString( R.string.critical_permission_missing ) );
                           deviceAdminBuilder.c( context.getString( R.string.device_admin ) );
                           j style = new j();
                           style.b( context.getString( R.string.activate_device_admin_text ) );
                           deviceAdminBuilder.h( style );
                           o notificationManager = new o( context );
                           // Notifications use id 1341 with different tags. The encryption and
                           // Play Protect notices reuse the tag "agent_not_deviceadmin".
                           notificationManager.a( "agent_not_deviceadmin", 1341, deviceAdminBuilder.a() );
                           scheduleRecheck( CheckRequirementsWorker.this );
                           emitter.a( Result.success() );
                       }
                   }
                   else if( ! AgentManager.getInstance().isPasswordSufficient() ) {
                       k deviceAdminBuilder = Utils.createNotificationBuilder( context, 1 );

                       deviceAdminBuilder.d( context.getString( R.string.password_insufficient_title ) );
                       deviceAdminBuilder.c( context.getString( R.string.password_insufficient_message ) );
                       j style = new j();
                       style.b( context.getString( R.string.password_insufficient_message ) );
                       deviceAdminBuilder.h( style );
                       o notificationManager = new o( context );
                       notificationManager.a( "password_insufficient", 1341, deviceAdminBuilder.a() );
                       scheduleRecheck( CheckRequirementsWorker.this );
                       // This is the only check that ends with failure after notifying.
                       emitter.a( Result.failure() );
                       return;

                   } else {
                       // A null admin asks for the expiration across all admins. Zero means no
                       // expiration is set.
                       long expirationTime = dpm.getPasswordExpiration( null );

                       if( expirationTime != 0 ) {
                           long now = System.currentTimeMillis();
                           long delta = expirationTime - now;
                           // Example: 3 h left gives a delta of 10,800,000 ms, below 14,400,000,
                           // so a notice is posted. An expiry already in the past gives a negative
                           // delta and is also notified.
                           if( delta < TimeUnit.HOURS.toMillis( 4 ) ) {
                               k deviceAdminBuilder = Utils.createNotificationBuilder( context, 1 );

                               // A positive delta shows the time text only when the expiry falls
                               // today. A non-positive delta always shows it.
                               if( delta > 0 ) {
                                   deviceAdminBuilder.d( context.getString( R.string.password_expired ) );

                                   if( DateUtils.isToday( expirationTime ) ) {
                                       String timeString = (String) DateUtils.getRelativeDateTimeString( context, expirationTime, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0 );
                                       // Drops the quotes around a literal à left in the formatted
                                       // time. For example "'à' 14:30" becomes "à 14:30".
                                       timeString = timeString.replace( "'à'", "à" );
                                       deviceAdminBuilder.c( timeString );
                                   }
                               } else {
                                   deviceAdminBuilder.d( context.getString( R.string.password_expires_soon ) );
                                   String timeString = (String) DateUtils.getRelativeDateTimeString( context, expirationTime, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0 );
                                   timeString = timeString.replace( "'à'", "à" );
                                   deviceAdminBuilder.c( timeString );
                               }

                               o notificationManager = new o( context );
                               notificationManager.a( "password_expired", 1341, deviceAdminBuilder.a() );
                               scheduleRecheck( CheckRequirementsWorker.this );
                               emitter.a( Result.success() );
                               return;
                           }
                       }
                   }

                   if( settings.dnsFirewall.enabled ) {
                       if( ! DNSService.isRunning( CheckRequirementsWorker.this.context ) ) {
                           // prepare returns null when VPN consent has already been granted to
                           // this app. In that case the service can be started directly, without
                           // asking the user.
                           boolean vpnIsOn = (boolean) (VpnService.prepare( CheckRequirementsWorker.this.context ) == null);

                           if( ! vpnIsOn )
                           {
                               // Without consent, the notification opens SplashActivity in a new,
                               // cleared task.
                               Intent launchIntent = new Intent( context, SplashActivity.class );
                               launchIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                               PendingIntent pendingIntent = PendingIntent.getActivity( context, 0, launchIntent, 0 );
                               k dnsNotificationBuilder = Utils.createNotificationBuilder( context, 5 );

                               dnsNotificationBuilder.d( context.getString( R.string.dns_firewall_disabled ) );
                               dnsNotificationBuilder.c( context.getString( R.string.dns_firewall_disabled_message ) );
                               dnsNotificationBuilder.f = pendingIntent;
                               o notificationManager = new o( context );
                               notificationManager.a( "vpn_not_enabled", 1341, dnsNotificationBuilder.a() );
                           }
                           else DNSService.start2( CheckRequirementsWorker.this.context );

                           scheduleRecheck( CheckRequirementsWorker.this );
                           emitter.a( Result.success() );

                           return;
                       }
                   }
                   else if( ! settings.dnsFirewall.enabled ) {

                       if( DNSService.isRunning( CheckRequirementsWorker.this.context ) ) {
                           // Ask the running VPN service to stop
                           b.p.a.a_2.b( CheckRequirementsWorker.this.context ).d( new Intent( "vpnservice_stop" ) );

                           scheduleRecheck( CheckRequirementsWorker.this );
                           emitter.a( Result.success() );

                           return;
                       }
                   }

                   if( settings.encryption.enabled ) {
                       int encStatus = AgentManager.getInstance().getEncryptionStatus();

                       // Unsupported encryption skips this check. Inactive encryption, or active
                       // encryption with the default key, both count as not encrypted.
                       if( encStatus != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED ) {
                           if( encStatus == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE
                                   || encStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY ) {
                               // Optional encryption is prompted once, because "encryption_asked"
                               // is set right after. Required encryption is prompted on every run.
                               if( settings.encryption.required || ! settings.encryptionAsked ) {
                                   k encryptionNotificationBuilder = Utils.createNotificationBuilder( context, 4 );

                                   encryptionNotificationBuilder.d( context.getString( R.string.critical_permission_missing ) );
                                   encryptionNotificationBuilder.c( context.getString( R.string.encryption ) );
                                   o notificationManager = new o( context );
                                   notificationManager.a( "agent_not_deviceadmin", 1341, encryptionNotificationBuilder.a() );
                                   AgentSettings.preferences.edit().putBoolean( "encryption_asked", true ).apply();
                                   scheduleRecheck( CheckRequirementsWorker.this );
                                   emitter.a( Result.success() );
                                   return;
                               }
                           }
                       }
                   }

                   new StringBuilder( "3 " ).append( settings.playProtect ).toString();
                   if( settings.playProtect.enabled ) {
                       boolean verifyEnabled =
                               (Boolean) new VerifyAppsSingle( AgentManager.getInstance() ).p( d.b.e0.a_2.c_4 ).b();

                       if( verifyEnabled == false ) {
                           // Same rule as encryption. An optional prompt is shown once, tracked by
                           // "playstore_asked".
                           if( settings.playProtect.required || ! settings.playStoreAsked ) {
                               k playProtectNotificationBuilder = Utils.createNotificationBuilder( context, 3 );

                               playProtectNotificationBuilder.d( context.getString( R.string.critical_permission_missing ) );
                               playProtectNotificationBuilder.c( context.getString( R.string.global_security_playprotect_title ) );
                               o notificationManager = new o( context );
                               notificationManager.a( "agent_not_deviceadmin", 1341, playProtectNotificationBuilder.a() );
                               AgentSettings.preferences.edit().putBoolean( "playstore_asked", true ).apply();
                               scheduleRecheck( CheckRequirementsWorker.this );
                               emitter.a( Result.success() );
                               return;
                           }
                       }
                   }
                   // All checks passed, so no recheck is scheduled and the periodic chain stops
                   // here.
                   emitter.a( Result.success() );
               }
            }
        } );
    }
    public CheckRequirementsWorker( Context context, WorkerParameters parameters ) { super( context, parameters ); this.context = context; }
}
