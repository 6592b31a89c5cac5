/*
 * Builds a one-shot JSON snapshot of the device for reporting. It covers build and hardware
 * fields, RAM and storage sizes, root and admin state, ownership and profile status, password and
 * encryption state, and scan result counts. It also adds location, keyboard, Wi-Fi and Bluetooth
 * lists, the device type and the stored push token. Most values come from static DeviceAgent
 * helpers and from the device policy manager and admin component held by the DeviceAgent passed
 * in. All of it runs synchronously during subscription, and the observer gets the object through
 * onSuccess.
 */
package app.device.agent;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import app.core.BaseApplication;
import app.dashboard2.AppComponents;
import app.packages.dao.ResultDao;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoCollector extends Single<JSONObject> {

	public final DeviceAgent deviceManager;

	public DeviceInfoCollector(DeviceAgent deviceManager) {
		this.deviceManager = deviceManager;
	}

	@Override
	public void subscribeActual(SingleObserver<? super JSONObject> observer) {
		// A JSONException stops filling at the failing key, but the keys put so far are still
		// emitted by the onSuccess call below.
		final JSONObject object = new JSONObject();
		try {
			object.put("hardwareid", getId());
			object.put("manufacturer", Build.MANUFACTURER);
			object.put("serial", DeviceAgent.getSerialNumber());
			object.put("devicename", Build.DEVICE);
			object.put("model", Build.MODEL);
			object.put("build", Build.DISPLAY);
			object.put("os", "Android " + Build.VERSION.RELEASE);
			object.put("cpu", Build.HARDWARE);
			object.put("ram", DeviceAgent.getTotalRamSize(deviceManager));
			object.put("internalstorage", DeviceAgent.getPartitionSize(Environment.getDataDirectory().getPath()));
			object.put("externalstorage", DeviceAgent.getExternalStorageSize());
			object.put("securitypatch", Build.VERSION.SECURITY_PATCH);
			object.put("kernel", DeviceAgent.getKernelVersion());
			object.put("rooted", DeviceAgent.isRooted(deviceManager));
			object.put("canwritesystemsettings", Settings.System.canWrite(BaseApplication.appContext));
			object.put("isdeviceadmin", deviceManager.devicePolicyManager.isAdminActive(deviceManager.adminComponent));
			object.put("isplayprotectenabled", new PlayProtectChecker(deviceManager).isEnabled());

			boolean managedProfile;
			// isManagedProfile exists only from API 24, so older releases report false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				try {
					managedProfile = deviceManager.devicePolicyManager.isManagedProfile(deviceManager.adminComponent);
				} catch (SecurityException e) {
					managedProfile = false;
				}
			} else {
				managedProfile = false;
			}
			object.put("ismanagedprofile", managedProfile);

			boolean deviceOwner;
			// A SecurityException from an ownership query is reported as false rather than ending
			// the snapshot.
			try {
				deviceOwner = deviceManager.devicePolicyManager.isDeviceOwnerApp(
						BaseApplication.appContext.getApplicationContext().getPackageName());
			} catch (SecurityException e) {
				deviceOwner = false;
			}
			object.put("isdeviceowner", deviceOwner);

			boolean profileOwner = false;
			try {
				profileOwner = deviceManager.devicePolicyManager.isProfileOwnerApp(
						BaseApplication.appContext.getApplicationContext().getPackageName());
			} catch (SecurityException e) {
			}
			object.put("isprofileowner", profileOwner);

			// package of the first active admin that is a profile owner
			String profileOwnerPackage = "";
			// A null admin list, or no admin whose package is a profile owner, leaves the empty
			// string.
			List<ComponentName> activeAdmins = deviceManager.devicePolicyManager.getActiveAdmins();
			if (activeAdmins != null) {
				for (ComponentName admin : activeAdmins) {
					String packageName = admin.getPackageName();
					if (deviceManager.devicePolicyManager.isProfileOwnerApp(packageName)) {
						profileOwnerPackage = packageName;
						break;
					}
				}
			}
			object.put("profileowner", profileOwnerPackage);

			object.put("ispasswordsufficient", deviceManager.isPasswordSufficient());
			object.put("devicesecure", deviceManager.isDeviceSecure());
			object.put("encryption", deviceManager.getStorageEncryptionStatus());
			// Counts of stored results with score 2 and score 3 go under the suspicious and
			// malicious keys.
			object.put("suspicious", ((ResultDao) DeviceAgent.getDatabase().getStatsDao()).countByScore(2));
			object.put("malicious", ((ResultDao) DeviceAgent.getDatabase().getStatsDao()).countByScore(3));
			PasswordPolicy policy = PasswordPolicy.forDeviceAdmin(deviceManager.adminComponent);
			object.put("passwordpolicy", policy.toJson());
			object.put("locationproviders", new JSONArray(DeviceAgent.getLocationProviders(deviceManager)));
			object.put("keyboards", new JSONArray(DeviceAgent.getInputMethodPackages(deviceManager)));
			object.put("wifi", new JSONArray(DeviceAgent.getWifiNetworks(deviceManager)));
			object.put("bluetoothdevices", new JSONArray(deviceManager.getRegisteredBluetoothDevices()));
			// The type is computed once per process by the cached DeviceTypeDetector.
			object.put("type", DeviceTypeDetector.getInstance(BaseApplication.appContext).deviceType);
			object.put("devicetoken", AppComponents.preferences.getString("firebaseToken", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		observer.onSuccess(object);
	}

	/**
	 * Prefixes the secure ANDROID_ID with "a_", so "abc123" becomes "a_abc123". A null id gives
	 * the empty string instead.
	 */
	private String getId() {
		Context context = BaseApplication.appContext;
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null) {
			id = "";
		} else {
			id = "a_" + id;
		}
		return id;
	}
}
