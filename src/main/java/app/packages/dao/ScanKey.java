package app.packages.dao;

public class ScanKey {

    public String packageName;

    public String hash;

    public int status;

    public long timestamp;

    public ScanKey(String packageName, String hash) {
        this.packageName = packageName;
        this.hash = hash;
        this.status = 1;
        // Stored in whole seconds: 5,999 ms becomes 5.
        this.timestamp = System.currentTimeMillis() / 1000L;
    }

    public ScanKey() {}

    @Override
    public boolean equals(Object object) {
        if( !(object instanceof ScanKey) )
            return false;

        // status is not compared. A null packageName or hash throws NullPointerException.
        return (
                this.packageName.compareTo(((ScanKey) object).packageName) == 0
                && this.hash.compareTo(((ScanKey) object).hash) == 0
                && this.timestamp == ((ScanKey) object).timestamp
        );
    }
}
