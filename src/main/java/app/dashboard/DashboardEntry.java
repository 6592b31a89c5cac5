/*
 * Holds one dashboard row: a package, its latest scan record and its latest network request, plus
 * the application info looked up for the package. A static initializer loads the shared status
 * icons in two tinted variants and takes the package manager from the application context, so
 * BaseApplication.appContext must be set before the class is first used. Callers fill the entry
 * through the three setters; the request and scan setters replace null with a default record of -1
 * values. getIcon then picks an icon from the scan score or, when there is no scan, from the
 * request status. The entry moves between components as a Parcelable that writes the three model
 * objects field by field.
 */
package app.dashboard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.core.BaseApplication;
import app.model.AndroidPackage;
import app.model.NetworkRequest;
import app.model.ScanRecord;

import com.zenvodor.egambit.enterprise.R;

public class DashboardEntry implements Parcelable {
    /**
     * This is read once, when the class loads. The static block below needs it to be non-null at
     * that moment.
     */
    public static Context context = BaseApplication.appContext;
    public ApplicationInfo applicationInfo;
    public AndroidPackage packageInfo;
    public NetworkRequest networkRequest;
    public ScanRecord scanRecord;

    public static Drawable[] helpIcons;
    public static Drawable[] historyIcons;
    public static Drawable[] permDataIcons;
    public static Drawable[] diskFullIcons;
    public static Drawable[] cloudOffIcons;
    public static Drawable[] bugIcons;
    public static Drawable[] errorIcons;
    public static Drawable[] verifiedIcons;

    /**
     * Set at the end of the static block and used by setPackageInfo for every entry.
     */
    public static PackageManager packageManager;

    // Each icon comes as a pair: index 0 for light, index 1 for package entries
    static {
        // Each pair loads the same resource twice, so the two slots are separate Drawable objects
        // that can be tinted differently.
        helpIcons = new Drawable[]{
                context.getDrawable(R.drawable.ic_help_outline_black_24dp),
                context.getDrawable(R.drawable.ic_help_outline_black_24dp)
        };
        historyIcons = new Drawable[]{
                context.getDrawable(R.drawable.ic_history_black_24dp),
                context.getDrawable(R.drawable.ic_history_black_24dp)
        };
        permDataIcons = new Drawable[]{
                context.getDrawable(R.drawable.ic_perm_data_setting_black_24dp),
                context.getDrawable(R.drawable.ic_perm_data_setting_black_24dp)
        };
        diskFullIcons = new Drawable[]{
                context.getDrawable(R.drawable.ic_disc_full_black_24dp),
                context.getDrawable(R.drawable.ic_disc_full_black_24dp)
        };
        cloudOffIcons = new Drawable[]{
                context.getDrawable(R.drawable.ic_cloud_off_black_24dp),
                context.getDrawable(R.drawable.ic_cloud_off_black_24dp)

        };
        bugIcons = new Drawable[]{
                context.getDrawable(R.drawable.ic_bug_report_black_24dp),
                context.getDrawable(R.drawable.ic_bug_report_black_24dp)
        };
        errorIcons = new Drawable[]{
                context.getDrawable(R.drawable.ic_error_black_24dp),
                context.getDrawable(R.drawable.ic_error_black_24dp)
        };
        verifiedIcons = new Drawable[]{
                context.getDrawable(R.drawable.ic_verified_user_black_24dp),
                context.getDrawable(R.drawable.ic_verified_user_black_24dp)

        };

        // Index 1 is mutated before its filter is set. This gives it its own state, so its color
        // does not spread to other drawables made from the same resource.
        helpIcons[0].setColorFilter(context.getResources().getColor(R.color.colorStatusUnknown, null), PorterDuff.Mode.SRC_IN);
        helpIcons[1].mutate().setColorFilter(context.getResources().getColor(R.color.colorStatusUnknownPackage, null), PorterDuff.Mode.SRC_IN);

        historyIcons[0].setColorFilter(context.getResources().getColor(R.color.colorStatusLater, null), PorterDuff.Mode.SRC_IN);
        historyIcons[1].mutate().setColorFilter(context.getResources().getColor(R.color.colorStatusLaterPackage, null), PorterDuff.Mode.SRC_IN);

        bugIcons[0].setColorFilter(context.getResources().getColor(R.color.colorStatusDangerous, null), PorterDuff.Mode.SRC_IN);
        bugIcons[1].mutate().setColorFilter(context.getResources().getColor(R.color.colorStatusDangerousPackage, null), PorterDuff.Mode.SRC_IN);

        errorIcons[0].setColorFilter(context.getResources().getColor(R.color.colorStatusWarning, null), PorterDuff.Mode.SRC_IN);
        errorIcons[1].mutate().setColorFilter(context.getResources().getColor(R.color.colorStatusWarningPackage, null), PorterDuff.Mode.SRC_IN);

        verifiedIcons[0].setColorFilter(context.getResources().getColor(R.color.colorStatusSafe, null), PorterDuff.Mode.SRC_IN);
        verifiedIcons[1].mutate().setColorFilter(context.getResources().getColor(R.color.colorStatusSafePackage, null), PorterDuff.Mode.SRC_IN);

        // Several icons share a palette: permission-data uses the same colors as history, and
        // disk-full and cloud-off use the same colors as help.
        permDataIcons[0].setColorFilter(context.getResources().getColor(R.color.colorStatusLater, null), PorterDuff.Mode.SRC_IN);
        permDataIcons[1].mutate().setColorFilter(context.getResources().getColor(R.color.colorStatusLaterPackage, null), PorterDuff.Mode.SRC_IN);

        diskFullIcons[0].setColorFilter(context.getResources().getColor(R.color.colorStatusUnknown, null), PorterDuff.Mode.SRC_IN);
        diskFullIcons[1].mutate().setColorFilter(context.getResources().getColor(R.color.colorStatusUnknownPackage, null), PorterDuff.Mode.SRC_IN);

        cloudOffIcons[0].setColorFilter(context.getResources().getColor(R.color.colorStatusUnknown, null), PorterDuff.Mode.SRC_IN);
        cloudOffIcons[1].mutate().setColorFilter(context.getResources().getColor(R.color.colorStatusUnknownPackage, null), PorterDuff.Mode.SRC_IN);

        packageManager = context.getPackageManager();
    }


    /**
     * Leaves every field null. setScanRecord and setNetworkRequest must run before getIcon or
     * writeToParcel, and setPackageInfo must run before writeToParcel, because all three objects
     * are dereferenced.
     */
    public DashboardEntry(){ }

    /**
     * When light is true, slot 0 of each icon pair is used; when false, slot 1. Both records and
     * their packageId values must be non-null, because the boxed Long ids are unboxed for the
     * comparison with -1L. If both the scan and the request are -1 records, the help icon chosen
     * first is returned unchanged.
     */
    public Drawable getIcon(boolean light) {
        Drawable iconDrawable = helpIcons[light ? 0:1];

        // Assign icons based on combinations of requests & initial responses
        if (scanRecord.packageId == -1L) {
            // A packageId of -1 marks the default record built by setNetworkRequest, so a missing
            // request leaves the help icon in place.
            if (networkRequest.packageId != -1L) {
                // Pick an icon from the request status
                switch (networkRequest.status) {
                    // Statuses 1 through 5 share the history icon; for example, status 3 gives
                    // history.
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        iconDrawable = historyIcons[light ? 0:1];
                        break;
                    // Statuses 6 and 7 show the permission-data icon.
                    case 6:
                    case 7:
                        iconDrawable = permDataIcons[light ? 0:1];
                        break;
                    // Only status 8 shows the disk-full icon.
                    case 8:
                        iconDrawable = diskFullIcons[light ? 0:1];
                        break;
                    // Any other status on a real request, including 0 and negative values, falls
                    // through to cloud-off.
                    default:
                        iconDrawable = cloudOffIcons[light ? 0:1];
                }
            }
        } else {
            // Apply icons for initial result
            switch (scanRecord.score) {
                // A real scan record always wins over the request: scores 1, 2 and 3 choose
                // verified, error and bug; any other score keeps the help icon.
                case 1:
                    iconDrawable = verifiedIcons[light ? 0:1];
                    break;
                case 2:
                    iconDrawable = errorIcons[light ? 0:1];
                    break;
                case 3:
                    iconDrawable = bugIcons[light ? 0:1];
                    break;
                default:
            }
        }
        return iconDrawable;
    }

    /**
     * Keeps the given package and looks up its application info by package name. If the package is
     * not installed, only a warning is logged, and applicationInfo keeps its earlier value, which
     * is null on a new entry.
     */
    public void setPackageInfo(AndroidPackage entity) {
        packageInfo = entity;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageInfo.name, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("DashboardEntry", e.toString());
        }
    }

    public void setNetworkRequest(NetworkRequest request) {
        if (request == null) {
            // A missing request becomes a record with every field set to -1. A packageId of -1 is
            // the value getIcon tests for, and writeToParcel can still write every field.
            request = new NetworkRequest();
            request.priority = -1;
            request.timestamp = -1L;
            request.status = -1;
            request.endpoint = -1;
            request.packageId = -1L;
            request.requestId = -1L;
        }
        this.networkRequest = request;
    }

    public void setScanRecord(ScanRecord record) {
        // Same placeholder scheme; packageId -1 is what getIcon tests, and vtreport is empty
        // rather than null.
        if (record == null) {
            // With this default record, writeToParcel can still write a record when no scan
            // exists.
            record = new ScanRecord();
            record.id = -1L;
            record.packageId = -1L;
            record.rating = -1;
            record.score = -1;
            record.vtreport = "";
            record.timestamp = -1L;
        }
        this.scanRecord = record;
    }

    // Parcelable support...
    public DashboardEntry(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them: package, then scan
        // record, then request. Changing the order or a type on just one side misreads every later
        // value. applicationInfo is not carried in the parcel and stays null.
        packageInfo = new AndroidPackage();
        packageInfo.id = in.readLong();
        packageInfo.label = in.readString();
        packageInfo.name = in.readString();
        packageInfo.hash = in.readString();
        packageInfo.status = in.readInt();

        scanRecord = new ScanRecord();
        scanRecord.id = in.readLong();
        scanRecord.packageId = in.readLong();
        scanRecord.timestamp = in.readLong();
        scanRecord.score = in.readInt();
        scanRecord.rating = in.readInt();
        scanRecord.vtreport = in.readString();

        networkRequest = new NetworkRequest();
        networkRequest.requestId = in.readLong();
        networkRequest.packageId = in.readLong();
        networkRequest.endpoint = in.readInt();
        networkRequest.status = in.readInt();
        networkRequest.timestamp = in.readLong();
        networkRequest.priority = in.readInt();
    }

    /**
     * Android looks up this static field named CREATOR to rebuild entries, and arrays of entries,
     * from a parcel.
     */
    public static final Creator<DashboardEntry> CREATOR = new Creator<DashboardEntry>() {
        @Override
        public DashboardEntry createFromParcel(Parcel in) {
            return new DashboardEntry(in);
        }

        @Override
        public DashboardEntry[] newArray(int size) {
            return new DashboardEntry[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // packageInfo, scanRecord and networkRequest must all be set; the two default-filling
        // setters guarantee the last two. writeLong unboxes the packageId values, so they must not
        // be null.
        dest.writeLong(packageInfo.id);
        dest.writeString(packageInfo.label);
        dest.writeString(packageInfo.name);
        dest.writeString(packageInfo.hash);
        dest.writeInt(packageInfo.status);

        dest.writeLong(scanRecord.id);
        dest.writeLong(scanRecord.packageId);
        dest.writeLong(scanRecord.timestamp);
        dest.writeInt(scanRecord.score);
        dest.writeInt(scanRecord.rating);
        dest.writeString(scanRecord.vtreport);

        dest.writeLong(networkRequest.requestId);
        dest.writeLong(networkRequest.packageId);
        dest.writeInt(networkRequest.endpoint);
        dest.writeInt(networkRequest.status);
        dest.writeLong(networkRequest.timestamp);
        dest.writeInt(networkRequest.priority);

    }
}
