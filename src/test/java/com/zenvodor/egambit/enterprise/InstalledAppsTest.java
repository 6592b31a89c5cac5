package com.zenvodor.egambit.enterprise;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;

import app.device.agent.DeviceAgent;
import app.model.AndroidPackage;
import app.network.tasks.AppHelper;
import app.packages.dao.PackageDao;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

/** Apps installed on the device, stored as the first inventory stores them, and the tables read back. */
public abstract class InstalledAppsTest extends AppTest {

    /** A real X.509 certificate to sign the apps with: the first of the JDK's CA certificates. */
    protected static X509Certificate certificate() throws Exception {
        KeyStore store = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray());
        return (X509Certificate) store.getCertificate(store.aliases().nextElement());
    }

    protected static String hex(String algorithm, byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(data);
        return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
    }

    /** Installs an app whose APK file holds its name, and stores its packages row (status 0 user, 1 system). */
    protected AndroidPackage install(String name, int status, String... permissions) throws Exception {
        File apk = new File(context.getCacheDir(), name + ".apk");
        Files.write(apk.toPath(), name.getBytes());
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "2.1";
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature(certificate().getEncoded())});
        shadowOf(context.getPackageManager()).installPackage(info);
        AndroidPackage pkg = AppHelper.buildAppInfo(info.applicationInfo, status);
        pkg.id = inBackground(() -> ((PackageDao) DeviceAgent.getDatabase().getPackageDao()).insert(pkg));
        return pkg;
    }

    protected void sql(String sql, Object... args) {
        inBackground(() -> {
            DeviceAgent.getDatabase().getOpenHelper().getWritableDatabase().execSQL(sql, args);
            return 0;
        });
    }

    /** The rows of a query, "a,b;" each. */
    protected String rows(String sql) {
        return inBackground(() -> {
            StringBuilder out = new StringBuilder();
            try (Cursor c = DeviceAgent.getDatabase().query(sql, null)) {
                while (c.moveToNext()) {
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        out.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
                    }
                }
            }
            return out.toString();
        });
    }
}
