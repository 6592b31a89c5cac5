/*
 * Implements the Android device agent on top of AppComponents. getInstance lazily builds the
 * singleton with its Room database, moves a stored "/v1/" server address to "/v2/android/", and
 * builds the shared ApiClient from saved credentials. Static probes gather device facts: serial
 * number, enabled location providers, input methods, saved Wi-Fi networks, RAM and storage sizes,
 * kernel version, and a chain of root checks. Instance methods report keyguard, password and
 * encryption state through the system managers, cache paired Bluetooth devices in shared
 * preferences, and send package and message-of-the-day requests through the ApiClient as RxJava
 * Completables. getInstance assigns the static apiClient and prefsHelper; saveSettings can also
 * create the client.
 */
package app.device.agent;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ProxyInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelUuid;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.room.Room;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.RxWorker;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scottyab.rootbeer.RootBeerNative;
import com.zenvodor.egambit.enterprise.data.AppDatabase;
import com.zenvodor.egambit.enterprise.receiver.DeviceAdminReceiver;
import com.zenvodor.egambit.enterprise.workers.BackgroundWorker;

import app.core.BaseApplication;
import app.dashboard.PackageInspector;
import app.dashboard2.AppComponents;
import app.model.AndroidPackage;
import app.model.DaoProvider;
import app.model.NetworkRequest;
import app.network.api.ApiClient;
import app.network.api.ResponseMapper;
import app.network.api.StringResponseMapper;
import app.network.tasks.AppHelper;
import app.packages.dao.RequestDaoImpl;
import app.root.RootDetector;
import app.root.RootPaths;
import app.root.util.RootLogger;
import app.upload.model.NotificationRecord;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAgent extends AppComponents {

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built agent.
     */
    public static volatile DeviceAgent instance;
    /**
     * Static, and set by every constructor call; isDeviceSecure reads it.
     */
    public static volatile KeyguardManager keyguardManager;
    /**
     * Replaced with a new store over the same preferences on every getInstance call.
     */
    public static volatile UploadedFilesStore prefsHelper;
    /**
     * Used by isPasswordSufficient and getStorageEncryptionStatus; either call catches the
     * SecurityException the manager may throw.
     */
    public DevicePolicyManager devicePolicyManager;
    /**
     * Names this app's DeviceAdminReceiver component, built once in the constructor.
     */
    public ComponentName adminComponent;
    /**
     * Single daemon thread behind getDelayScheduler().
     */
    public final Executor delayScheduler = Executors.newSingleThreadExecutor(new ThreadFactory() {
        // The daemon flag keeps this idle thread from holding the runtime open, and the fixed name
        // makes it easy to find in thread dumps.
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "delay-scheduler");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Looks up the keyguard and device policy services from the given context. The keyguard
     * manager goes into the static field that all instances share. AppHelper.initialize runs last,
     * after both services are set.
     */
    public DeviceAgent(Context context, DaoProvider database) {
        super(context, database, NotificationHelperProvider.get());
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, DeviceAdminReceiver.class);
        AppHelper.initialize();
    }

    /**
     * Returns the inherited scanDatabase cast to AppDatabase, the Room type that getInstance
     * passes to the constructor.
     */
    public static synchronized AppDatabase getDatabase() {
        return (AppDatabase)scanDatabase;
    }

    /**
     * Creates the agent at most once. On the first call it builds the Room database, reads the
     * saved credentials and server address, and creates the shared ApiClient. Later calls skip all
     * of that, but they still replace prefsHelper before returning the instance.
     */
    public static synchronized DeviceAgent getInstance() {
        if (instance == null) { //First check - no lock

            synchronized (AppComponents.class) {
                if (instance == null) { //Second check - with lock

                    Context appContext = BaseApplication.appContext.getApplicationContext();

                    DaoProvider database = Room.databaseBuilder(appContext, AppDatabase.class, "eGambit-db").build();

                    instance = new DeviceAgent(appContext, database);

                    // Any missing key reads as an empty string, so the ApiClient is built even on
                    // a device that was never set up.
                    String uid = preferences.getString("application_uid", "");
                    String email = preferences.getString("application_email", "");
                    String token = preferences.getString("application_token", "");
                    String baseURL = preferences.getString("server_address", "");
                    if (baseURL.endsWith("/v1/")) {
                        baseURL = baseURL.replace("/v1/", "/v2/android/");
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("server_address", baseURL);
                        editor.apply();
                        editor.commit();
                    }

                    if (uid.equals("") || token.equals("")) {
                        Map<String, ?> all = preferences.getAll();
                        for(Map.Entry<String, ?> entry : all.entrySet()) {
                            entry.getValue().toString();
                        }
                    }
                    // The client is built with the values just read, including any empty ones.
                    apiClient = new ApiClient(uid, email, token, baseURL);

                }
            }
        }

        // This runs on every call, not only when the agent is created.
        prefsHelper = new UploadedFilesStore(preferences);

        return instance;

    }

    /**
     * buildWorker queues this class as its one-time work request.
     */
    @Override
    public Class<? extends RxWorker> getWorkerClass() {
        return BackgroundWorker.class;
    }

    /**
     * The unique work name lets ExistingWorkPolicy.KEEP in buildWorker find a request that is
     * already queued.
     */
    @Override
    public String getWorkName() {
        return "background_wkr";
    }

    /**
     * Tries four system properties through reflection, in the order gsm.sn1, ril.serialnumber,
     * ro.serialno, sys.serialnumber. Each probe runs only while the value is still empty, and any
     * reflection error resets it to "". Below P it then falls back to Build.SERIAL; from O on,
     * Build.getSerial is tried if the value is still empty, with its exceptions swallowed. An
     * empty result is returned as null.
     */
    @SuppressLint("PrivateApi")
    public static String getSerialNumber() {
        String sn = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // SystemProperties.get is static, so the class object passed as the receiver is
            // ignored.
            sn = (String) get.invoke(c, "gsm.sn1");
            if (sn.equals(""))
                sn = (String) get.invoke(c, "ril.serialnumber");
            if (sn.equals(""))
                sn = (String) get.invoke(c, "ro.serialno");
            if (sn.equals(""))
                sn = (String) get.invoke(c, "sys.serialnumber");
        } catch (Exception e) {
            e.printStackTrace();
            sn = "";
        }
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.P && sn.equals(""))
            sn = Build.SERIAL;
        if (sdk >= Build.VERSION_CODES.O && sn.equals("")) {
            try {
                sn = Build.getSerial();
            } catch (Exception ignored) {
            }
        }

        if (sn.equals(""))
            sn = null;
        return sn;
    }

    /**
     * Returns the names of the enabled location providers. If isProviderEnabled throws
     * SecurityException, it appends the comma-separated LOCATION_PROVIDERS_ALLOWED secure setting
     * as split, so "gps,network" adds two entries.
     */
    public static List getLocationProviders(DeviceAgent deviceAgent) {

        Context context = BaseApplication.appContext;

        List<String> result;

        LocationManager mLocationManager = (LocationManager) BaseApplication.appContext.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager == null) {
            result = new ArrayList<>();
        } else {
            List<String> providers = mLocationManager.getAllProviders();
            result = new ArrayList<>();
            try {
                for (String provider : providers) {
                    if (mLocationManager.isProviderEnabled(provider))
                        result.add(provider);
                }
            } catch (SecurityException e) {
                Log.e("Agent", "getLocationProviders: SECURITY exception using isProviderEnabled");
                result.addAll(Arrays.asList(
                        Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).split(",")
                ));
            }
        }

        return result;

    }

    /**
     * Returns the package name of each installed input method, one entry per method, so a package
     * that offers two methods appears twice.
     */
    public static List getInputMethodPackages(DeviceAgent deviceAgent) {

        InputMethodManager mInputMethodManager = (InputMethodManager) BaseApplication.appContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        List<String> inputMethodPackages;
        if (mInputMethodManager == null) {
            inputMethodPackages = new ArrayList<>();
        } else {
            List<InputMethodInfo> inputMethodInfos = mInputMethodManager.getInputMethodList();
            inputMethodPackages = new ArrayList<>();
            for (InputMethodInfo info : inputMethodInfos) {
                inputMethodPackages.add(info.getPackageName());
            }
        }

        return inputMethodPackages;
    }

    /**
     * Builds one JSON object per saved Wi-Fi configuration; a null configuration list yields an
     * empty result. A JSONException drops only that network.
     */
    public static List getWifiNetworks(DeviceAgent deviceAgent) {
        WifiManager mWifiManager = (WifiManager) BaseApplication.appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<JSONObject> result;
        if (mWifiManager == null) {
            result = new ArrayList<>();
        } else {
            List<WifiConfiguration> wifiConfigurations = mWifiManager.getConfiguredNetworks();

            result = new ArrayList<>();

            if (wifiConfigurations != null) {

                for (WifiConfiguration conf : wifiConfigurations) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("ssid", conf.SSID);
                        json.put("bssid", conf.BSSID);
                        json.put("fqdn", conf.FQDN);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ProxyInfo proxy = conf.getHttpProxy();
                            // From O on, "proxy" is "host:port", or "" when no HTTP proxy is set.
                            json.put("proxy", proxy == null ? "" : proxy.getHost() + ":" + proxy.getPort());
                        } else {
                            // org.json removes a key that is put with a null value, so below O the
                            // object has no "proxy" key.
                            json.put("proxy", null);
                        }
                        // Stores the index of the lowest set key-management bit, or -1 when none
                        // is set; with only bit 1 set the value is 1.
                        json.put("key", conf.allowedKeyManagement.nextSetBit(0));
                        result.add(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns ActivityManager's total memory figure in bytes, or 0 when the application context is
     * null.
     */
    public static long getTotalRamSize(DeviceAgent deviceAgent) {
        Context context = BaseApplication.appContext.getApplicationContext();

        if (context == null) {
            Log.e("GET_INFO_DEVICE", "getTotalRAMSize getContext() is null!");
            return 0L;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager == null) {
            Log.e("GET_INFO_DEVICE", "getTotalRAMSize activityManager is null!");
        }

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo.totalMem;
    }

    /**
     * Total size in bytes is the block count times the block size; 1,000,000 blocks of 4096 bytes
     * gives 4,096,000,000.
     */
    public static long getPartitionSize(String path) {
        StatFs statFs = new StatFs(path);
        long blockSize;
        long totalBlocks;

        blockSize =  statFs.getBlockSizeLong();
        totalBlocks = statFs.getBlockCountLong();

        return totalBlocks * blockSize;
    }

    /**
     * Returns 0 unless external storage is mounted. Removable primary storage is measured itself.
     * Otherwise the result is the size of the first secondary directory under /storage, where any
     * "sdcard..." directory is returned during the scan, ahead of the other candidates checked
     * after it. If no candidate qualifies, the result is 0. The order of candidates follows
     * listFiles, which is unspecified.
     */
    public static long getExternalStorageSize() {
        long totalSize = 0;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalStorage = Environment.getExternalStorageDirectory();
            if (!Environment.isExternalStorageRemovable()) {
                // Look through the directories in /storage: an "sdcard..." directory that is not
                // the primary external storage is measured right away; other directories, except
                // "emulated" and "self", are kept as candidates.
                final String EXTERNAL_STORAGE_SDCARD_PATH_SELF = "self";
                final String EXTERNAL_STORAGE_SDCARD_PATH_EMULATED = "emulated";
                final String EXTERNAL_STORAGE_SDCARD_PATH_SDCARD = "sdcard";
                ArrayList<String> pathList = new ArrayList<String>();
                // listFiles returns null when the directory cannot be read, which skips the scan.
                File[] files = new File("/storage").listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                            String folder = f.getName();
                            try {
                                if (folder.startsWith(EXTERNAL_STORAGE_SDCARD_PATH_SDCARD)) {
                                    // Skip it if it is the primary external storage
                                   String path = f.getCanonicalPath();
                                   if (!path.equals(externalStorage.getCanonicalPath()))
                                       return getPartitionSize(path);
                                } else if (!EXTERNAL_STORAGE_SDCARD_PATH_EMULATED.equals(folder) &&
                                        !EXTERNAL_STORAGE_SDCARD_PATH_SELF.equals(folder)) {
                                    pathList.add(f.getCanonicalPath());
                                }
                            } catch (IOException e) {
                            }
                        }
                    }
                }
                for (String s : pathList) {
                    try {
                        // Likewise, skip any candidate that is the primary external storage.
                        if (!s.equals(externalStorage.getCanonicalPath()))
                            return getPartitionSize(s);
                    } catch (IOException e) {
                    }
                }
            } else {
                // Removable external storage is measured directly.
                totalSize = getPartitionSize(externalStorage.getPath());
            }
        }
        return totalSize;
    }




    /**
     * Runs "uname -a" and waits for it to exit. It returns the first line of standard output on
     * exit code 0, or the first line of standard error otherwise. Empty output gives null, and any
     * exception gives "Unavailable".
     */
    public static String getKernelVersion() {
        String kernelVersion;
        Process process;
        BufferedReader bufferedReader;

        try {
            process = Runtime.getRuntime().exec("uname -a");
            if (process.waitFor() == 0) {
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            } else {
                bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            }
            kernelVersion = bufferedReader.readLine();
            bufferedReader.close();
        } catch (Exception e) {
            Log.w("getKernelVersion", e.getMessage());
            kernelVersion =  "Unavailable";
        }

        return kernelVersion;
    }

    /**
     * Runs root checks in a fixed order and returns true at the first hit. The order is: su paths,
     * root-app paths or the su and busybox commands, unsafe getprop values, read-write system
     * mounts, test-keys build tags, "which su", and finally the native su check or a magisk
     * command. It returns false early when there is no application context.
     */
    public static boolean isRooted(DeviceAgent deviceAgent) {

        boolean rootCheckResult = false;

        Context appContext = BaseApplication.appContext.getApplicationContext();

        if (appContext == null) {
            Log.e("GET_INFO_DEVICE", "isRooted getContext() is null!");
            return rootCheckResult;
        }

        RootDetector rd = new RootDetector(appContext);

        // First list of known root indicators
        List<String> paths = new ArrayList<>();
        paths.addAll(Arrays.asList(RootPaths.suPaths));
        if (rd.hasPaths(paths)) {
            return true;
        }

        // Second list of known root indicators, then the "su" and "busybox" binaries
        paths = new ArrayList<>();
        paths.addAll(Arrays.asList(RootPaths.rootAppPaths));
        if (rd.hasPaths(paths) || rd.hasCommand("su") || rd.hasCommand("busybox")) {
            return true;
        }

        // System properties that indicate a debuggable or insecure build
        Map<String, String> dangerousProps = new HashMap<>();
        dangerousProps.put("ro.debuggable", "1");
        dangerousProps.put("ro.secure", "0");

        // Read the output of "getprop"
        String[] lines;
        try {
            InputStream inputStream = Runtime.getRuntime().exec("getprop").getInputStream();
            if (inputStream != null) {
                // The "\A" delimiter makes Scanner return the whole stream as one token. Empty
                // output throws NoSuchElementException, which is caught and leaves lines null.
                lines = new Scanner(inputStream).useDelimiter("\\A").next().split("\n");
            } else {
                lines = null;
            }
        } catch (IOException | NoSuchElementException e) {
            e.printStackTrace();
            lines = null;
        }

        // A getprop line such as "[ro.secure]: [0]" contains both the key and "[0]", so it sets
        // res. Matching is by substring on the whole line.
        boolean res = false;
        if (lines != null) {
            for (String line : lines) {
                for (String key : dangerousProps.keySet()) {
                    if (line.contains(key)) {
                        String badValue = "[" + dangerousProps.get(key) + "]";
                        if (line.contains(badValue)) {
                            RootLogger.trace();
                            res = true;
                        }
                    }
                }
            }
        }

        if (res) {
            return true;
        }

        // Read the output of "mount"
        try {
            InputStream inputStream = Runtime.getRuntime().exec("mount").getInputStream();
            if (inputStream != null) {
                lines = new Scanner(inputStream).useDelimiter("\\A").next().split("\n");
            } else {
                lines = null;
            }
        } catch (IOException | NoSuchElementException e) {
            e.printStackTrace();
            lines = null;
        }
        res = false;

        if (lines != null) {
            for (String line : lines) {
                // Fields are split on single spaces. In a line laid out as device, mount point,
                // type, options, such as "dev /system ext4 rw,relatime 0 0", index 1 gives
                // "/system" and index 3 gives "rw,relatime".
                String[] args = line.split(" ");
                if (args.length < 4) {
                    RootLogger.log("Error formatting mount line: " + line);
                    continue;
                }

                String mountPoint = args[1];
                String mountOptions = args[3];

                // Mount points that should not be writable
                for (String pathToCheck : RootPaths.mountPoints) {
                    if (mountPoint.equalsIgnoreCase(pathToCheck)) {
                        // Split options out and compare against "rw" to avoid false positives
                        for (String option : mountOptions.split(",")) {
                            if (option.equalsIgnoreCase("rw")) {
                                // Found path with read/write access
                                RootLogger.trace();
                                res = true;
                                // This break leaves only the option loop; the remaining mount
                                // points and lines are still scanned.
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (res) {
            return true;
        }

        // Check the build tags exist and contains test-keys
        String buildTags = android.os.Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        // Check whether "which su" finds anything
        boolean resultFound = false;
        // Any line of output from "which su" counts as found, and any Throwable counts as not
        // found. The process is destroyed in every case.
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] { "which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                resultFound = true;
            }
        } catch (Throwable e) {
            resultFound = false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        if (resultFound) {
            return true;
        }

        boolean result = false;

        if (!new RootBeerNative().wasNativeLibraryLoaded()) {
            // Native library cannot be loaded, the native root check is skipped
            RootLogger.log("We could not load the native library to test for root");
        } else {
            // Appends "su" to each prefix, so a prefix "/x/" gives "/x/su". These paths are handed
            // to the native check, where a count above zero means root.
            String[] pathPrefixes = RootPaths.pathPrefixes;
            int i = pathPrefixes.length;
            String[] suPaths = new String[i];
            for (i = 0; i < pathPrefixes.length; i++) {
                suPaths[i] = (new StringBuilder()).append(pathPrefixes[i]).append("su").toString();
            }
            RootBeerNative rootBeerNative = new RootBeerNative();
            try {
                rootBeerNative.setLogDebugMessages(true);
                int rootCount = rootBeerNative.checkForRoot(suPaths);
                if (rootCount > 0) {
                    result = true;
                }
            } catch (UnsatisfiedLinkError ignored) {
            }
        }
        // At this stage the device counts as rooted when the native check found su or a magisk
        // command exists.
        if ((!result) && (!rd.hasCommand("magisk"))) {
            rootCheckResult = false; // No root
        } else {
            rootCheckResult = true; // Is rooted
        }

        return rootCheckResult;
    }

    /**
     * Reads the list saved as JSON under XDR_NOTIFICATIONS. A missing key falls back to the text
     * "null", which returns an empty list, and so does any parse exception.
     */
    public ArrayList<NotificationRecord> getXdrNotifications() {
        String json = preferences.getString("XDR_NOTIFICATIONS", "null");
        if (json.compareTo("null") == 0) return new ArrayList<>();
        try {
            Gson gson = new Gson();
            Type notificationType = new TypeToken<ArrayList<NotificationRecord>>() {}.getType();
            return gson.fromJson(json, notificationType);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * When the adapter is on, it reads bonded devices live and replaces the cached string set in
     * preferences with them, even when the set is empty. When the adapter is off, it rebuilds the
     * list from that cache. It returns an empty list on devices without Bluetooth.
     */
    public List<JSONObject> getRegisteredBluetoothDevices() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        List<JSONObject> result = new ArrayList<>();

        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            return result;
        }

        if (mBluetoothAdapter.isEnabled()) { // real time
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // The TreeSet keeps one copy of identical JSON strings.
            Set<String> pairedDevicesJSONString = new TreeSet<>();
            for (BluetoothDevice device : pairedDevices) {
                JSONObject json = new JSONObject();
                try {
                    json.put("address", device.getAddress());
                    json.put("name", device.getName());
                    json.put("type", device.getType());
                    json.put("class", device.getBluetoothClass().getDeviceClass());
                    // UUID strings are kept sorted and free of duplicates before they go into the
                    // JSON array.
                    Set<String> deviceUuids = new TreeSet<>();
                    ParcelUuid[] parcelUuids = device.getUuids();
                    if (parcelUuids != null) {
                        for (ParcelUuid parcelUuid : parcelUuids) {
                            String parcelUuidString;
                            // On M only, each UUID has all 16 bytes reversed. Both halves are
                            // written big-endian, least-significant half first, and then read back
                            // little-endian. For example, 00112233-4455-6677-8899-aabbccddeeff
                            // becomes ffeeddcc-bbaa-9988-7766-554433221100.
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                                UUID uuid = parcelUuid.getUuid();
                                ByteBuffer byteBuffer = ByteBuffer.allocate(16);
                                byteBuffer.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
                                ((Buffer) byteBuffer).rewind();
                                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                UUID revUuid = new UUID(byteBuffer.getLong(), byteBuffer.getLong());
                                parcelUuidString = revUuid.toString();
                            } else {
                                parcelUuidString = parcelUuid.toString();
                            }
                            deviceUuids.add(parcelUuidString);
                        }
                    }
                    json.put("uuids", new JSONArray(deviceUuids));
                    result.add(json);
                    pairedDevicesJSONString.add(json.toString());
                } catch (JSONException e) {
                    Log.e("Agent", "getRegisteredBluetoothDevices: From BT adapter: " + e.getMessage());
                }
            }
            preferences.edit().putStringSet("bluetoothPairedDevices", pairedDevicesJSONString).apply();
        } else {
            // getStringSet returns null when nothing was ever cached, which leaves the result
            // empty.
            Set<String> prefPairedDevicesJSONString = preferences.getStringSet("bluetoothPairedDevices", null);
            if (prefPairedDevicesJSONString != null) {
                for (String json : prefPairedDevicesJSONString) {
                    try {
                        result.add(new JSONObject(json));

                    } catch (JSONException e) {
                        Log.e("Agent", "getRegisteredBluetoothDevices: From shared preferences: " + e);
                    }
                }
            }
        }
        return result;
    }



    /**
     * Returns the inherited apiClient cast to ApiClient; it is null until getInstance or
     * saveSettings has created it.
     */
    @Override
    public synchronized ApiClient getApiClient() {
        return (ApiClient)apiClient;
    }

    /**
     * A null argument leaves that stored preference unchanged, but the ApiClient is still created
     * or configured with the arguments exactly as passed, nulls included.
     */
    public synchronized void saveSettings(String uid, String email, String token, String baseURL) {
        SharedPreferences.Editor editor = preferences.edit();
        if (email != null) {
            editor.putString("application_email", email);
        }
        if (uid != null) {
            editor.putString("application_uid", uid);
        }
        if (token != null) {
            editor.putString("application_token", token);
        }
        if (baseURL != null) {
            editor.putString("server_address", baseURL);
        }
        editor.apply();

        Map<String, ?> all = preferences.getAll();
        for (Map.Entry<String, ?> e : all.entrySet()) {
            e.getValue().toString();
        }

        if (apiClient == null) {
            apiClient = new ApiClient(uid, email, token, baseURL);
        } else {
            getApiClient().configure(uid, email, token, baseURL);
        }
    }

    /**
     * Delegates to the inherited isConfigured.
     */
    public boolean isActive() {
        return isConfigured();
    }

    public boolean isDeviceSecure() {
        int status = SecurityStatus.getStatus(BaseApplication.appContext).status;
        // A HIGH SecurityStatus counts as secure without asking the keyguard.
        return status == SecurityStatus.HIGH ? true : keyguardManager.isDeviceSecure();
    }

    /**
     * Order: status HIGH passes. Next the stored policy is checked. If it fails to load
     * (JSONException), the decision falls to the device policy manager. A SecurityException there
     * reports insufficient.
     */
    public boolean isPasswordSufficient() {
        int status = SecurityStatus.getStatus(BaseApplication.appContext).status;
        if (status == SecurityStatus.HIGH) {
            return true;
        }

        try {
            // A policy that requires a password fails when the device is not secure;
            // without such a policy any state is acceptable.
            if (!isDeviceSecure()) {
                Integer requiredQuality = PasswordPolicy.load().passwordQuality;
                if (requiredQuality != null && requiredQuality != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                    return false;
                }
            }
            // When the device is secure, or the policy needs no password, a policy quality that is
            // null or unspecified settles the answer as true. Any other quality falls through to
            // the manager below.
            Integer policyQuality = PasswordPolicy.load().passwordQuality;
            if (policyQuality == null || policyQuality == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The manager checks the current password against the policy in force.
            return devicePolicyManager.isActivePasswordSufficient();
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the manager's storage encryption status from N on. Below N, or when the manager
     * throws SecurityException, it returns -1, which lies outside the manager's non-negative
     * status codes.
     */
    public int getStorageEncryptionStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return devicePolicyManager.getStorageEncryptionStatus();
            } catch (SecurityException e) {
                return -1;
            }
        }
        return -1;
    }

    @Override
    public Completable rescanPackage(NetworkRequest serverRequest, PackageInspector packageInspector) {
        // Server rescans are not supported by this agent; the Completable always fails.
        return Completable.error(new Throwable());
    }

    @Override
    public Completable requestAnalysis(NetworkRequest serverRequest, PackageInspector packageInspector) {
        // Like rescanPackage, this always completes with an error.
        return Completable.error(new Throwable());
    }

    /**
     * False: this agent does not support server rescans (see rescanPackage).
     */
    @Override
    public boolean isRescanEnabled() {
        return false;
    }

    /**
     * Queues the background worker under its unique name, keeping one already queued.
     */
    @Override
    public Completable buildWorker(final Context context) {
        // fromAction defers queueing until the Completable is subscribed, and every subscription
        // queues again under the same unique name.
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                WorkManager.getInstance(context).enqueueUniqueWork(getWorkName(), ExistingWorkPolicy.KEEP,
                        new OneTimeWorkRequest.Builder(getWorkerClass()).build());
            }
        });
    }

    /**
     * The cert-chain report compares against pins the server lists, so it runs only once the API
     * is configured.
     */
    public boolean isCertPinningEnabled() {
        return isApiConfigured();
    }

    /**
     * Runs the tasks that work out the delay of postponed requests, one at a time, off the
     * worker threads.
     */
    public Executor getDelayScheduler() {
        return delayScheduler;
    }

    /**
     * doOnError only watches: the original error still reaches the subscriber after the handler
     * runs.
     */
    @Override
    public Completable scanPackageList(List<AndroidPackage> packageList, Action onSuccess) {
        return super.scanPackageList(packageList, onSuccess).doOnError(
                new WorkScheduler() {
                    @Override
                    public void accept(Object error) {
                        Throwable throwable = (Throwable)error;
                        // A failed TLS handshake purges all stored requests and queues the
                        // background work again after one second. Other errors are only logged.
                        if(throwable instanceof SSLHandshakeException) {
                            Log.w("Agent", "scanPackageList error: Server unreachable, scheduling tasks again");
                            // Purge the stored requests in a transaction
                            RequestDaoImpl requestDao = (RequestDaoImpl) DeviceAgent.getDatabase().getRequestDao();
                            // Room's statement pool needs acquire and release in pairs; the
                            // finally block releases even when the delete throws. endTransaction
                            // rolls back unless setTransactionSuccessful ran.
                            requestDao.database.assertNotSuspendingTransaction();
                            SupportSQLiteStatement statement = requestDao.deleteAllStatement.acquire();
                            requestDao.database.beginTransaction();
                            try {
                                statement.executeUpdateDelete();
                                requestDao.database.setTransactionSuccessful();
                            } finally {
                                requestDao.database.endTransaction();
                                requestDao.deleteAllStatement.release(statement);
                            }
                            // The timer's error is turned into completion, so the background work
                            // starts about one second later in either case. Inside this anonymous
                            // class, "this" is the WorkScheduler, not the agent.
                            Observable<Long> delay = Observable.timer(1L, TimeUnit.SECONDS);
                            Completable.fromObservable(delay).onErrorComplete().andThen(new BackgroundWorkCompletable(this)).subscribe();
                        } else {
                            Log.w("Agent", "scanPackageList error: " + throwable);
                        }

                    }
                });
    }

    /**
     * Builds one entry per package, mapping its hash to an empty object, for example {"abc":{}},
     * and sends it through sendParams. Any Throwable while building becomes an error Completable
     * instead of being thrown.
     */
    @Override
    public Completable removePackages(List<AndroidPackage> packagesList, Action onSuccess) {
        try {
            JSONObject rawData = new JSONObject();
            Iterator iter = packagesList.iterator();

            while (iter.hasNext()) {
                AndroidPackage androidPackage = (AndroidPackage) iter.next();
                rawData.put(androidPackage.hash, new JSONObject());
            }
            return sendParams(rawData, null);
        } catch (Throwable throwable) {
            return Completable.error(throwable);
        }
    }

    @Override
    public Completable updateMotd(Context context) {
        // Locale.toString gives a tag such as "en_US". The reply body is mapped to a string and
        // handed to MotdHandler, which decides what to show.
        return ((ApiClient) apiClient).api.getMotd(
                Locale.getDefault().toString()
        ).map(
                StringResponseMapper.INSTANCE
        ).flatMapCompletable(
                new MotdHandler(this, context)
        );
    }

    /**
     * Reports the given hashes to the server as uninstalled.
     */
    public final Completable sendParams(JSONObject rawData, Action onSuccess) {
        final ApiClient apiClient = this.getApiClient();
        Single reply;
        try {
            // The request body has the form {"hashs": rawData}. A JSONException here becomes an
            // error Single, so the caller still gets a Completable.
            JSONObject requestJson = new JSONObject();
            requestJson.put("hashs", rawData);
            String jsonData = requestJson.toString();
            final RequestBody rb =  RequestBody.create(MediaType.parse("application/json"), jsonData);
            reply = apiClient.api.apkUninstalled(
                    rb
            ).map(
                    new ResponseMapper(apiClient)
            );
        } catch (JSONException ex) {
            reply = Single.error(ex);
        }
        // The network call is subscribed on the IO scheduler; the reply is then checked by the
        // WorkRunner below.
        return reply.subscribeOn(
                Schedulers.io()
        ).flatMapCompletable(
                new WorkRunner() {
                    @Override
                    public Object apply(Object res) throws Exception {
                        // A reply whose "code" is not 0, say 3, fails with "Response code error -
                        // 3"; a missing "code" throws JSONException. On success, onSuccess runs on
                        // the main thread as a separate subscription, and the returned Completable
                        // runs a BackgroundWorkStarter. Here "this" is the WorkRunner, not the
                        // agent.
                        JSONObject jo = new JSONObject((String)res);
                        int code = jo.getInt("code");
                        if(code != 0) {
                            throw new Exception("Response code error - " + code);
                        }
                        if (onSuccess != null) {
                            Completable.fromAction(onSuccess).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
                        }
                        return Completable.fromRunnable(new BackgroundWorkStarter(this));
                    }
                });
    }

    @Override
    public long getSizeLimit() {
        return 268435456L;//256 * 1024 * 1024;
    }

    /**
     * Checks the upload reply of sendParams, then queues the background work.
     */
    public interface WorkRunner extends Function<Object, Object> {
    }

    /**
     * Handles a failed package query, queueing the background work again when the server is
     * unreachable.
     */
    public interface WorkScheduler extends Consumer<Object> {
    }

}
