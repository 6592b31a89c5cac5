/*
 * Main scanning screen: it supplies BaseScanActivity with ForegroundService as its service, the
 * settings and global-security screens, and a connection that handles shared files once the
 * service binds. On a fresh start it queues a unique, network-bound command-retrieval job. The
 * first menu item is a tinted icon when isDarkTheme holds, or else a fading view that opens
 * GlobalSecurityActivity. The second item shows only when XDR notifications exist. A file shared
 * with ACTION_SEND, from the launching intent or from onNewIntent, is confirmed in a dialog, added
 * to the stored upload history and uploaded as multipart data while progress is reported.
 */
package com.zenvodor.egambit.enterprise.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import app.core.BaseApplication;
import app.scan.ScanService;
import app.core.ui.BaseScanActivity;
import app.packages.dao.UploadedFile;
import app.device.agent.DeviceAgent;
import app.device.agent.ShareFileNotifier;
import app.device.agent.UploadedFilesStore;
import app.network.api.ApiClient;
import app.network.api.ContentUriRequestBody;
import app.enroll.NoOpStringConsumer;
import app.enroll.ScanProgressObserver;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;

import com.zenvodor.egambit.common.activities.DashboardActivity;
import com.zenvodor.egambit.enterprise.R;
import com.zenvodor.egambit.enterprise.services.ForegroundService;
import com.zenvodor.egambit.enterprise.workers.RetrieveCommandsWorker;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseScanActivity
{

    public static final int NO_ID = 0;

    @Override
    public boolean isDarkTheme()
    {
	// Dark theme means the security checks pass: globally secure, device secure, a
	// DevicePolicyManager available, a sufficient password, and an expiration time still in the
	// future. If getPasswordExpiration returns 0, the comparison is false and the light theme is
	// used.
	if (GlobalSecurityActivity.isGloballySecure())
	{
	    DevicePolicyManager dpm = (DevicePolicyManager)BaseApplication.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

	    return DeviceAgent.getInstance().isDeviceSecure() && (dpm != null) && DeviceAgent.getInstance().isPasswordSufficient()
		    && (System.currentTimeMillis() < dpm.getPasswordExpiration(null));
	}

	return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	// The job is queued on a first creation, or when the saved state has no true just_a_rotate
	// flag.
	if ((savedInstanceState == null) || !savedInstanceState.getBoolean("just_a_rotate", false))
	{
	    WorkManager workManager = WorkManager.getInstance(BaseApplication.appContext);
	    // With KEEP, a retrieve_commands_wkr job that is already pending or running stays as it
	    // is, and this request is dropped instead of restarting the delay.
	    ExistingWorkPolicy policy = ExistingWorkPolicy.KEEP;
	    OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(RetrieveCommandsWorker.class);
	    Constraints.Builder constraintsBuilder = new Constraints.Builder();
	    constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
	    Constraints constraints = constraintsBuilder.build();
	    builder.setConstraints(constraints);
	    // TimeUnit.MINUTES.toMillis(1L) is 60000, which is passed as the initial delay in milliseconds.
	    workManager.enqueueUniqueWork("retrieve_commands_wkr", policy,
		    builder.setInitialDelay(TimeUnit.MINUTES.toMillis(1L), TimeUnit.MILLISECONDS).build());
	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	this.getMenuInflater().inflate(R.menu.menu_main, menu);

	if (this.isDarkTheme())
	{
	    // The menu is read by position, so the order in menu_main matters: index 0 is the security
	    // item and index 1 is notifications.
	    Drawable drawable = menu.getItem(0).getIcon();
	    int color = this.getResources().getColor(R.color.colorWhite, null);

	    // SRC_IN paints the icon's shape white and keeps its transparency.
	    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	else
	{
	    // Clicks on an item's action view do not reach onOptionsItemSelected, so this view starts
	    // GlobalSecurityActivity itself.
	    View view = this.getLayoutInflater().inflate(R.layout.menu_item_layout_global, null);

	    view.setOnClickListener(new View.OnClickListener()
	    {
		@Override
		public void onClick(View view)
		{
		    Intent intent = new Intent(MainActivity.this.getApplicationContext(), GlobalSecurityActivity.class);
		    MainActivity.this.startActivity(intent);
		}
	    });
	    menu.getItem(0).setActionView(view);
	    Animation anim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fading);
	    // With an INFINITE repeat count, the fade runs for as long as this menu view is shown.
	    anim.setRepeatCount(Animation.INFINITE);
	    menu.getItem(0).getActionView().startAnimation(anim);
	}
	// Visibility is decided only when the menu is built, so a change in the notification list
	// shows only after the menu is recreated.
	boolean hasNotifs = !DeviceAgent.getInstance().getXdrNotifications().isEmpty();
	MenuItem notificationsItem = menu.getItem(1);
	if (hasNotifs)
	    notificationsItem.setVisible(true);
	else
	    notificationsItem.setVisible(false);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	int id = item.getItemId();
	Intent intent;

	// Each known id builds an intent that is started below, and any other id goes to the
	// superclass. The details entry opens the dashboard with filter 0.
	if (id == R.id.action_settings)
	{
	    intent = new Intent(this, SettingsActivity.class);
	}
	else if (id == R.id.action_details)
	{
	    intent = new Intent(this, DashboardActivity.class);
	    intent.putExtra("filter", 0);
	}
	else if (id == R.id.action_global)
	{
	    intent = new Intent(this, GlobalSecurityActivity.class);
	}
	else if (id == R.id.action_notifications)
	{
	    intent = new Intent(this, NotificationsActivity.class);
	}
	else
	{
	    return super.onOptionsItemSelected(item);
	}
	this.startActivity(intent);

	return true;
    }

    // Handles sharedFile
    public void handleSharedFile(Intent intent)
    {
	// No dialog or toast appears while scanService is null and a URI is present.
	// MainServiceConnection calls this again with getIntent() after the service connects. A share
	// without EXTRA_STREAM gets the wrong-format toast.
	Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
	if (scanService != null && fileUri != null)
	{
	    // Obtaining filename from uri
	    String filename = UploadedFilesStore.queryDisplayName(fileUri, this.getContentResolver());
	    AlertDialog dialog = new AlertDialog.Builder(this).setTitle(this.getString(R.string.main_activity_dialog_share_title))
		    .setMessage(this.getString(R.string.main_activity_dialog_share_description, filename))
		    .setNegativeButton(this.getString(R.string.main_activity_dialog_share_negative), new DialogInterface.OnClickListener()
		    {
			// The negative button only dismisses the dialog.
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
			}
		    }).setPositiveButton(this.getString(R.string.main_activity_dialog_share_positive), new DialogInterface.OnClickListener()
		    {
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
			    // The cast matches getServiceClass, which binds ForegroundService.
			    ForegroundService service = (ForegroundService)MainActivity.this.scanService;
			    Uri uri = fileUri;
			    String displayName = UploadedFilesStore.queryDisplayName(uri, service.getContentResolver());
			    String sha256 = UploadedFilesStore.computeSha256(uri, service.getContentResolver());
			    UploadedFile uploadedFile = new UploadedFile(displayName, sha256);

			    // Prepend the file to the stored upload history
			    UploadedFilesStore store = DeviceAgent.prefsHelper;
			    ArrayList<UploadedFile> files = DeviceAgent.prefsHelper.loadUploadedFiles();
			    Gson gson = new Gson();
			    // A missing history becomes an empty list, so the first upload starts a new one.
			    if (files == null)
			    {
				files = new ArrayList<>();
			    }
			    // Index 0 keeps the newest file first. The whole list is then written again as
			    // JSON under UPLOADED_FILES, and apply() saves it in the background.
			    files.add(0, uploadedFile);
			    store.prefs.edit().putString("UPLOADED_FILES", gson.toJson(files)).apply();

			    ShareFileNotifier notifier = ShareFileNotifier.getInstance();
			    // ContentUriRequestBody receives this subject and emits upload progress into it.
			    // The observer subscribes before the upload starts because a PublishSubject does
			    // not replay earlier events.
			    PublishSubject progress = PublishSubject.create();
			    Scheduler scheduler = Schedulers.io();
			    progress.subscribeOn(scheduler).observeOn(scheduler).subscribe(new ScanProgressObserver(service, notifier, service, uploadedFile));

			    // Upload the file as a multipart request
			    ApiClient apiClient = DeviceAgent.getInstance().getApiClient();
			    ContentResolver contentResolver = service.getContentResolver();
			    Single<String> upload;
			    try
			    {
				String name = UploadedFilesStore.queryDisplayName(uri, contentResolver);
				// The hash part has no file name and no media type. The data part carries the
				// display name and streams the content URI.
				MultipartBody.Part shaPart = MultipartBody.Part.createFormData("sha256", null, RequestBody.create(null, UploadedFilesStore.computeSha256(uri, contentResolver)));
				MultipartBody.Part dataPart = MultipartBody.Part.createFormData("data", name, new ContentUriRequestBody(apiClient, contentResolver, uri, progress));
				upload = apiClient.api.scanFile(shaPart, dataPart);
			    }
			    catch (Exception e)
			    {
				// Any failure while building the parts becomes an error Single, so it follows the
				// same error path as a failed request.
				upload = Single.error(e);
			    }
			    Scheduler ioScheduler = Schedulers.io();
			    Single uploadTask = upload.subscribeOn(ioScheduler).observeOn(ioScheduler);
			    NoOpStringConsumer onSuccess = new NoOpStringConsumer(service);
			    // Success goes to NoOpStringConsumer; an error marks the upload failed (status 3).
			    uploadTask.subscribe(onSuccess, error -> DeviceAgent.prefsHelper.updateFileStatus(uploadedFile, 3));
			}

		    }).create();
	    dialog.show();
	}
	else if (fileUri == null)
	{
	    Toast.makeText(BaseApplication.appContext, this.getString(R.string.main_activity_dialog_share_wrong_format), Toast.LENGTH_LONG).show();
	}
    }

    @Override
    public <T extends ScanService> T bindScanService(IBinder service)
    {
	// The binder is assumed to be a ScanService.LocalBinder. The unchecked cast lets the caller
	// choose T.
	return (T)((ScanService.LocalBinder)service).getService();
    }

    @Override
    public Class<? extends Activity> getGlobalActivity()
    {
	return GlobalSecurityActivity.class;
    }

    @Override
    public Class<? extends Activity> getSettingsActivity()
    {
	return SettingsActivity.class;
    }

    @Override
    public Class<? extends Service> getServiceClass()
    {
	return ForegroundService.class;
    }

    @Override
    public ServiceConnection createServiceConnection()
    {
	return new MainServiceConnection();
    }

    @Override
    public void scheduleScan(Context context)
    {
	// Scheduling a scan here just launches ForegroundService at once.
	ForegroundService.launchService(context);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
	super.onNewIntent(intent);
	String action = intent.getAction();
	String type = intent.getType();
	// Only ACTION_SEND intents that declare a MIME type are passed on.
	if (Intent.ACTION_SEND.equals(action) && type != null)
	    this.handleSharedFile(intent);

    }

    /**
     * After the base connection sets scanService, a share that launched the activity is handled
     * here, which covers the case where handleSharedFile ran earlier without a service.
     */
    public class MainServiceConnection extends ScanServiceConnection
    {
	@Override
	public void onServiceConnected(ComponentName className, IBinder iBinder)
	{
	    super.onServiceConnected(className, iBinder);
	    if (scanService != null)
	    {
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		if (Intent.ACTION_SEND.equals(action) && type != null)
		{
		    handleSharedFile(intent);
		}
	    }
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
	    // Clearing scanService makes handleSharedFile do nothing until the service binds again.
	    scanService = null;
	}
    }
}
