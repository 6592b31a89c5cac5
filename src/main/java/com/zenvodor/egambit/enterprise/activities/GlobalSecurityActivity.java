package com.zenvodor.egambit.enterprise.activities;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.BaseApplication;
import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;
import app.network.tasks.AppHelper;
import app.swipe.ActivityResultRunnable;
import app.swipe.SafetyCheckListener;
import app.ui.SecurityEntryView;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.TaskExecutors;

import com.zenvodor.egambit.enterprise.R;
import com.zenvodor.egambit.enterprise.receiver.DeviceAdminReceiver;
import com.zenvodor.egambit.enterprise.services.DNSService;

/**
 * Lists the device's security checks, one SecurityEntryView row each: device administration,
 * screen lock, storage encryption, Google Play Protect and, when the policy enables it, the DNS
 * firewall. Tapping a row opens the screen that fixes it. The int extra "highlight" names the row
 * a notification was about (CheckRequirementsWorker): 1 screen lock, 2 device administration,
 * 3 Play Protect, 4 encryption, 5 DNS firewall.
 */
public class GlobalSecurityActivity extends AppCompatActivity
{
    public static final int DEVICE_ADMIN_REQUESTCODE = 10;
    public static final int DNS_SERVICE_REQUESTCODE = 13;

    public SafetyNetClient safetyNetClient;

    public SecurityEntryView adminEntry;
    public SecurityEntryView passwordEntry;
    public SecurityEntryView encryptionEntry;
    /**
     * The Play Protect row. SafetyNet answers asynchronously: SafetyCheckListener and
     * SafetyResultCallback set its state.
     */
    public SecurityEntryView playProtectEntry;
    /**
     * Null when the policy does not enable the DNS firewall.
     */
    public SecurityEntryView dnsFirewallEntry;

    /**
     * True when every check that can be answered at once passes: device administration is active,
     * storage encryption is not missing, and the DNS firewall runs when the policy enables it.
     * Play Protect (asynchronous) is left out; MainActivity checks the screen lock itself.
     */
    public static boolean isGloballySecure()
    {
	Context context = BaseApplication.appContext;
	return isAdminActive(context) && isEncrypted() && isDnsFirewallSatisfied(context, new PolicySettings());
    }

    public static boolean isAdminActive(Context context)
    {
	DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	return dpm != null && dpm.isAdminActive(new ComponentName(context, DeviceAdminReceiver.class));
    }

    /**
     * Same rule as CheckRequirementsWorker: only an inactive encryption, or one with the default
     * key, counts as missing.
     */
    public static boolean isEncrypted()
    {
	int status = DeviceAgent.getInstance().getStorageEncryptionStatus();
	return status != DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE
		&& status != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY;
    }

    public static boolean isDnsFirewallSatisfied(Context context, PolicySettings settings)
    {
	return !Boolean.TRUE.equals(settings.dnsFirewall.value) || DNSService.isRunning(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_global_security);

	Toolbar toolbar = findViewById(R.id.toolbar);
	setSupportActionBar(toolbar);
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	LinearLayout entries = findViewById(R.id.linearLayout);

	adminEntry = new SecurityEntryView(this, getString(R.string.global_security_deviceadmin_title), null, false, new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		if (!isAdminActive(GlobalSecurityActivity.this))
		    askDeviceAdmin();
	    }
	});
	entries.addView(adminEntry);

	passwordEntry = new SecurityEntryView(this, getString(R.string.global_security_password_title), null, false, new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		startSettings(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
	    }
	});
	entries.addView(passwordEntry);

	encryptionEntry = new SecurityEntryView(this, getString(R.string.global_security_encryption_title), null, false, new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		if (!isEncrypted())
		    startSettings(new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION));
	    }
	});
	entries.addView(encryptionEntry);

	// Unknown until SafetyNet answers.
	playProtectEntry = new SecurityEntryView(this, getString(R.string.global_security_playprotect_title));
	playProtectEntry.setOnClickListener(new SecurityCheckClickListener(this, this));
	entries.addView(playProtectEntry);

	if (Boolean.TRUE.equals(new PolicySettings().dnsFirewall.value))
	{
	    dnsFirewallEntry = new SecurityEntryView(this, getString(R.string.global_security_dnsfirewall_title), null, false, new View.OnClickListener()
	    {
		@Override
		public void onClick(View v)
		{
		    if (!DNSService.isRunning(GlobalSecurityActivity.this))
			startDnsFirewall();
		}
	    });
	    entries.addView(dnsFirewallEntry);
	}

	highlight(getIntent().getIntExtra("highlight", 0));
    }

    @Override
    public void onResume()
    {
	super.onResume();
	// The fixing screens started from the rows return no result, so the rows are read again
	// whenever this screen comes back.
	updateEntries();

	safetyNetClient = SafetyNet.getClient(this);
	safetyNetClient.isVerifyAppsEnabled().addOnCompleteListener(TaskExecutors.MAIN_THREAD, new SafetyCheckListener(this));
    }

    /**
     * Also called through ActivityResultRunnable (request 10, result 0) when the device
     * administration prompt is skipped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	super.onActivityResult(requestCode, resultCode, data);
	if (requestCode == DNS_SERVICE_REQUESTCODE && resultCode == RESULT_OK)
	    DNSService.start(this);
	updateEntries();
    }

    /**
     * Reads every synchronous check again and shows it on its row.
     */
    public void updateEntries()
    {
	boolean adminActive = isAdminActive(this);
	adminEntry.setSafety(adminActive);
	adminEntry.setDescription(adminActive ? null : getString(R.string.device_admin));

	DeviceAgent agent = DeviceAgent.getInstance();
	boolean passwordOk = agent.isDeviceSecure() && agent.isPasswordSufficient();
	passwordEntry.setSafety(passwordOk);
	passwordEntry.setDescription(passwordOk ? null : getString(R.string.password_insufficient_message));

	boolean encrypted = isEncrypted();
	encryptionEntry.setSafety(encrypted);
	encryptionEntry.setDescription(encrypted ? null : getString(R.string.encryption));

	if (dnsFirewallEntry != null)
	{
	    boolean running = DNSService.isRunning(this);
	    dnsFirewallEntry.setSafety(running);
	    dnsFirewallEntry.setDescription(running ? null : getString(R.string.dns_firewall_disabled_message));
	}
    }

    /**
     * Marks the row named by a "highlight" code; other codes mark nothing.
     */
    public void highlight(int code)
    {
	SecurityEntryView entry;
	switch (code)
	{
	    case 1:
		entry = passwordEntry;
		break;
	    case 2:
		entry = adminEntry;
		break;
	    case 3:
		entry = playProtectEntry;
		break;
	    case 4:
		entry = encryptionEntry;
		break;
	    case 5:
		entry = dnsFirewallEntry;
		break;
	    default:
		entry = null;
	}
	if (entry != null)
	    entry.setBackgroundResource(R.color.colorStatusWarningBackground);
    }

    /**
     * The same prompt PermissionCheckFragment shows at sign-in; skipping it refreshes the rows.
     */
    public void askDeviceAdmin()
    {
	Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
	intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, DeviceAdminReceiver.class));
	intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.activate_device_admin_text));
	AppHelper.showActivityDialog(this, R.string.permission_needed, R.string.activate_device_admin_text,
		DEVICE_ADMIN_REQUESTCODE, intent, new ActivityResultRunnable(this), false);
    }

    /**
     * Asks for the VPN consent first when it has not been given yet.
     */
    public void startDnsFirewall()
    {
	Intent intent = VpnService.prepare(this);
	if (intent != null)
	    startActivityForResult(intent, DNS_SERVICE_REQUESTCODE);
	else
	{
	    DNSService.start(this);
	    updateEntries();
	}
    }

    public void startSettings(Intent intent)
    {
	try
	{
	    startActivity(intent);
	}
	catch (ActivityNotFoundException e)
	{
	    Toast.makeText(this, "This feature may not be available on your device.", Toast.LENGTH_SHORT).show();
	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	if (item.getItemId() == android.R.id.home)
	{
	    finish();
	    return true;
	}
	return super.onOptionsItemSelected(item);
    }
}
