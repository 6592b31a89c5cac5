/*
 * Plain record of one package: id, hash, label, package name, version and status, with a toString
 * for logs. The nested Counters class holds three ints and prints as "c:3 v:1 k:7".
 */
package app.model;

public class AndroidPackage {
    public long id;
    public String hash;
    public String label;
    public String name;
    public long version;
    public int status;

    public static class Counters {
        public int count;
        public int version;
        public int key;

        public String toString() {
            return "c:" + count + " v:" + version + " k:" + key;
        }
    }

    public String toString() {
        return "AndroidPackage{" +
                "id: " + id +
                ", hash: " + hash +
                ", label: " + label +
                ", name: " + name +
                ", version: " + version +
                ", status: " + status +
                '}';
    }
}
