/*
 * Classifies the device once as watch, TV, a device whose Build.DEVICE name carries the cheets
 * marker, tablet or phone, and stores the integer code. The checks run in that priority order, so
 * a watch is never reported as a TV. A process-wide singleton keeps the first result.
 */
package app.device.agent;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.zenvodor.egambit.enterprise.R;

public final class DeviceTypeDetector {
	public static DeviceTypeDetector instance;

	public final int deviceType;

	public DeviceTypeDetector(Context applicationContext) {
		int deviceType = -1;

		// Detect watches
		boolean isWatch = applicationContext.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
		if (isWatch) {
			deviceType = AS_DEVICE_TYPE_WATCH;
		} else {
			// Detect TV
			boolean isTV = false;
			UiModeManager uiModeManager = (UiModeManager) applicationContext.getSystemService(Context.UI_MODE_SERVICE);
			if(uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
				isTV = true;
			}
			if (isTV) {
				deviceType = AS_DEVICE_TYPE_TV;
			} else {
				// Detect android chromebooks
				boolean isChrome = false;
				String deviceName = Build.DEVICE;
				if (deviceName != null) {
					// matches requires the whole name to fit. So "eve_cheets" and "cheets_eve"
					// count, but "cheets" alone does not.
					if (deviceName.matches(".+_cheets|cheets_.+")) {
						isChrome = true;
					}
				}
				if (isChrome) {
					deviceType = AS_DEVICE_TYPE_CHROME;
				} else {
					// Detect tablets
					if (applicationContext.getResources().getBoolean(R.bool.isTablet)) {
						deviceType = AS_DEVICE_TYPE_TABLET;
					} else {
						deviceType = AS_DEVICE_TYPE_PHONE;
					}
				}
			}
		}

		// Every branch assigns one of the five codes, so the initial -1 never remains.
		this.deviceType = deviceType;
	}

	private static final int AS_DEVICE_TYPE_TV      = 4;
	private static final int AS_DEVICE_TYPE_PHONE   = 1;
	private static final int AS_DEVICE_TYPE_TABLET  = 2;
	private static final int AS_DEVICE_TYPE_WATCH   = 3;
	private static final int AS_DEVICE_TYPE_CHROME  = 5;

	/**
	 * The first caller's context decides the type; later calls return the cached object and do not
	 * use their argument.
	 */
	public static synchronized DeviceTypeDetector getInstance(Context applicationContext) {
		if (instance == null) {
			instance = new DeviceTypeDetector(applicationContext);
		}
		return instance;
	}
}
