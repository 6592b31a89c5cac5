package app.dashboard;

import app.model.AndroidPackage;
import app.model.ScanRecord;

/**
 *
 * Simple class to bundle scans with their associated package info.
 *
 */
public class ScanBundle {
    /**
     * Holds one scan record and its package; nothing here checks they match.
     */
    public AndroidPackage packageInfo;
    public ScanRecord scanRecord;
}
