/*
 * Gathers facts about one installed package in a single pass of the constructor: its APK path, its
 * application info, a display name for its installer, MD5 and SHA-1 hex digests of the APK, and
 * the APK size in megabytes. Every lookup goes through the shared AppComponents.packageManager,
 * which must be set before construction. computeDigest reads apkFile, so apkFile is assigned
 * before either digest is taken. Each digest call opens and reads the whole file again.
 */
package app.dashboard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import app.dashboard2.AppComponents;

import com.zenvodor.egambit.enterprise.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ApkInfo {
    public String packageName;
    public ApplicationInfo applicationInfo;
    public File apkFile;
    public String md5;
    public String sha1;
    public String installer;
    public double sizeMb;
    public Context context;

    public ApkInfo(String packName, Context context) {
        packageName = packName;
        this.context = context;
        String sourceDir = "";

        try {
            sourceDir = AppComponents.packageManager.getApplicationInfo(packageName, 0).publicSourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the lookup failed (the package is not installed), sourceDir stays empty: no file is
        // found, so the digests read null and the size 0.
        apkFile = new File(sourceDir);
        try {
            applicationInfo = AppComponents.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable ignored) {}

        try {
            // The platform throws IllegalArgumentException for a package it does not know.
            // installer then stays null and gets the unknown-sources label below.
            installer = AppComponents.packageManager.getInstallerPackageName(packageName);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (installer == null) installer = this.context.getResources().getString(R.string.global_security_unknownsources_title);
        else {
            // Three known installer package names get a readable store name. Any other name is
            // kept in brackets after the unknown-sources label, so "org.example.store" becomes
            // that label followed by " (org.example.store)".
            if (installer.equals("com.android.vending")) installer = "Google Play Store";
            else if (installer.equals("com.amazon.venezia")) installer = "Amazon Appstore";
            else if (installer.equals("com.sec.android.app.samsungapps")) installer = "Samsung Appstore";
            else {
                String unknown = this.context.getResources().getString(R.string.global_security_unknownsources_title);
                installer = unknown + " (" + installer + ")";
            }
        }

        md5 = computeDigest("MD5");
        sha1 = computeDigest("SHA-1");
        // The APK read above, so a package that is not installed reads 0.
        File file = new File(sourceDir);
        // 1048576 is the number of bytes in a mebibyte, so a 5242880-byte APK gives 5.0. The
        // division is done in double, so fractions are kept.
        sizeMb = (file.length() / 1048576.0d);
    }

    /**
     * Returns null if the algorithm or file is unavailable; read errors become RuntimeException.
     * BigInteger drops leading zeros, so the hex string is left-padded to two digits a byte: a
     * digest starting 0x0a gives "0a...".
     */
    public final String computeDigest(final String algorithm) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            Log.e(algorithm, "Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(apkFile);
        } catch (FileNotFoundException e) {
            Log.e(algorithm, "Exception while getting FileInputStream", e);
            return null;
        }

        // The file is fed to the digest in 8 KB chunks, so a large APK is never held in memory
        // whole.
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] hash = digest.digest();
            BigInteger bigInt = new BigInteger(1, hash);
            // The width is two hex digits per digest byte: 32 for the 16-byte MD5 and 40 for the
            // 20-byte SHA-1.
            return String.format("%" + hash.length * 2 + "s", bigInt.toString(16)).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for " + algorithm);
        } finally {
            try {
                // Closing runs even when reading fails. A close error is only logged, so it does
                // not replace a digest that was already computed.
                is.close();
            } catch (IOException e) {
                Log.e(algorithm, "Exception on closing SHA input stream", e);
            }
        }
    }
}
