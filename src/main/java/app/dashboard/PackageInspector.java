/*
 * Inspects one installed package through the shared AppComponents.packageManager. It locates the
 * APK, holds a SHA-256 hex digest of it, builds a cached AndroidPackage on request and lists SHA-1
 * hex digests of the package's signing certificates. The first constructor hashes the APK file
 * itself. The second takes a hash and package record already stored, so loadPackageInfo then
 * returns that record without any lookup. Both constructors throw NameNotFoundException when the
 * package is not installed.
 */
package app.dashboard;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Log;

import app.dashboard2.AppComponents;
import app.model.AndroidPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import org.json.JSONArray;

public class PackageInspector {
    public File apkFile;
    public AndroidPackage packageInfo = null;
    public String packageName;
    public String sha256;

    public PackageInspector(String packageName) throws PackageManager.NameNotFoundException {
        this.packageName = packageName;
        // getApkPath throws before any hashing starts if the package is not installed.
        apkFile = new File(getApkPath(packageName));

        // Cache a SHA256 hash of the raw file
        MessageDigest digest = null;
        String errorMessage = "Exception while getting digest";
        try {
            digest = MessageDigest.getInstance("SHA-256");
            // Once the digest exists, the message is switched so the catch below logs which step
            // failed.
            errorMessage = "Exception while getting FileInputStream";

            InputStream is = new FileInputStream(apkFile);
            byte[] buffer = new byte[8192];
            int read = 0;
            try {
                while( (read = is.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
                byte[] hash = digest.digest();
                BigInteger bigInt = new BigInteger(1,hash);
                String output = bigInt.toString(16);
                // SHA-256 gives 32 bytes, which is 64 hex digits. BigInteger drops leading zeros,
                // so a digest beginning with byte 0x0a prints as "a..." and is padded back to
                // "0a...".
                sha256 = String.format("%64s", output).replace(' ', '0');
            } catch (IOException e) {
                throw new RuntimeException("Unable to process file for SHA-256");
            } finally {
                try {
                    is.close();
                }
                catch(IOException e) {
                    Log.e("SHA-256", "Exception on closing SHA input stream", e);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // On either failure, sha256 stays null and the constructor still completes.
            Log.e("SHA-256", errorMessage, e);
        } catch (FileNotFoundException e) {
            Log.e("SHA-256", errorMessage, e);
        }
    }

    public PackageInspector(AndroidPackage packageInfo) throws PackageManager.NameNotFoundException {
        packageName = packageInfo.name;
        apkFile = new File(getApkPath(packageName));
        // The stored hash is used as given, and the APK is not read again.
        this.sha256 = packageInfo.hash;
        this.packageInfo = packageInfo;

    }

    public final String getApkPath(String packageName) throws PackageManager.NameNotFoundException {
        return AppComponents.packageManager.getApplicationInfo(packageName, 0).publicSourceDir;
    }

    /**
     * Formats each digest byte as two lowercase hex digits, treated as unsigned, so 0x0a becomes
     * "0a" and -1 becomes "ff". A SHA-1 result is therefore always 40 characters long.
     */
    public final String sha1Hex(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] bytes = md.digest(data);

        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    /**
     * Builds the package information of the specified package on first use and caches it
     */
    public AndroidPackage loadPackageInfo() {
        // The lookups run only on the first call; later calls return the cached record. If the
        // package is not installed, the field is reset to null, so the next call tries again.
        if(packageInfo == null) {
            packageInfo = new AndroidPackage();

            PackageManager pm = AppComponents.packageManager;

            ApplicationInfo info;
            PackageInfo installedInfo = null;

            try {
                info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException
                            e) {
                e.printStackTrace();
                packageInfo = null;
                return null;
            }

            packageInfo.name = this.packageName;
            packageInfo.hash = this.sha256;
            packageInfo.label = info.loadLabel(pm).toString();
            // status is 0 only for an APK under /data/app that also has a launch intent. A system
            // app, or an app without a launcher entry, gets 1. id is left at 0.
            packageInfo.status = (info.sourceDir.startsWith("/data/app") && (pm.getLaunchIntentForPackage(info.packageName) != null)) ? 0 : 1;
            try {
                installedInfo = pm.getPackageInfo(this.packageName, PackageManager.GET_META_DATA);
                long version;

                // From API 28 the long version code is used, which combines the major and minor
                // parts. Older releases offer only the int versionCode. If this lookup fails,
                // version stays 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    version = installedInfo.getLongVersionCode();
                } else {
                    version = installedInfo.versionCode;
                }
                packageInfo.version = version;

            } catch ( PackageManager.NameNotFoundException ignored ) {}

        }
        return packageInfo;
    }

    /**
     * Returns the SHA-1 hashes of the specified package's signing certificates
     */
    public JSONArray getSignatureHashes() {
        try {
            JSONArray hashes = new JSONArray();

            Signature[] signatures;
            // From API 28 the signing history is used, so rotated keys can add entries. A package
            // signed by several signers has no history; its signers are used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo sInfo = AppComponents.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signatures = sInfo.hasMultipleSigners() ? sInfo.getApkContentsSigners() : sInfo.getSigningCertificateHistory();
            } else {
                signatures = AppComponents.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
            // One hex SHA-1 is added per certificate, in the order the platform returns them.
            for (Signature signature : signatures) {
                hashes.put(sha1Hex(signature.toByteArray()));
            }
            return hashes;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        // This is reached only when the package is not found, so callers must handle null.
        return null;
    }

}
