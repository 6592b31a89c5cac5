package app.dashboard2;

import android.content.pm.PermissionInfo;
import android.os.Build;

/**
 * One permission requested by a package, as PackageActivity lists it and PermissionGroupView
 * draws it: the name, whether it is granted, and a protection level reduced to what the row colour
 * shows.
 */
public class RequestedPermission {

    /**
     * DANGEROUS: a dangerous permission the package holds; HIGH_RISK: a dangerous permission it
     * requested but does not hold (yet); NORMAL: an install-time permission. SIGNATURE and UNKNOWN
     * (level -1, or a level this code does not know) are drawn without a status colour.
     */
    public enum ProtectionLevel { NORMAL, DANGEROUS, HIGH_RISK, SIGNATURE, UNKNOWN }

    public final String name;
    public final boolean granted;
    public final ProtectionLevel protectionLevel;
    /**
     * The package's target SDK. Below 23 (M) dangerous permissions are granted at install time,
     * so they count as held whatever the flags say.
     */
    public final int apiVersion;

    /**
     * protectionLevel is the base level: PermissionInfo.PROTECTION_NORMAL, _DANGEROUS,
     * _SIGNATURE, _SIGNATURE_OR_SYSTEM, or -1 when unknown.
     */
    public RequestedPermission(String name, boolean granted, int protectionLevel, int apiVersion) {
        this.name = name;
        this.granted = granted;
        this.apiVersion = apiVersion;
        switch (protectionLevel) {
            case PermissionInfo.PROTECTION_NORMAL:
                this.protectionLevel = ProtectionLevel.NORMAL;
                break;
            case PermissionInfo.PROTECTION_DANGEROUS:
                this.protectionLevel = granted || apiVersion < Build.VERSION_CODES.M
                        ? ProtectionLevel.DANGEROUS : ProtectionLevel.HIGH_RISK;
                break;
            case PermissionInfo.PROTECTION_SIGNATURE:
            case PermissionInfo.PROTECTION_SIGNATURE_OR_SYSTEM:
                this.protectionLevel = ProtectionLevel.SIGNATURE;
                break;
            default:
                this.protectionLevel = ProtectionLevel.UNKNOWN;
        }
    }

    /**
     * The text of the permission's row: the name without the common "android.permission." prefix.
     */
    @Override
    public String toString() {
        return name.startsWith("android.permission.") ? name.substring("android.permission.".length()) : name;
    }
}
