/*
 * Holds a package name and hash with a status and a timestamp; equality compares name, hash and
 * timestamp but not status.
 */
package app.packages.dao;

public class UploadedFile {

    public String packageName;

    public String hash;

    public int status;

    public long timestamp;

    public UploadedFile(String packageName, String hash) {
        this.packageName = packageName;
        this.hash = hash;
        this.status = 1;
        // Status starts at 1 and the timestamp is whole seconds, e.g. 1,700,000,123,456 ms becomes
        // 1,700,000,123.
        this.timestamp = System.currentTimeMillis() / 1000L;
    }

    public UploadedFile() {}

    @Override
    public boolean equals(Object object) {
        if( !(object instanceof UploadedFile) )
            return false;

        return (
                this.packageName.compareTo(((UploadedFile) object).packageName) == 0
                && this.hash.compareTo(((UploadedFile) object).hash) == 0
                && this.timestamp == ((UploadedFile) object).timestamp
        );
    }
}
