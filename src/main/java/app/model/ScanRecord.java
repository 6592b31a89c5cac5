/*
 * Plain scan result record; its packageId is boxed and may be null.
 */
package app.model;

public class ScanRecord {

  public long id;

  public Long packageId;

  public long timestamp;
  public int score;
  public int rating;
  public String vtreport;


}
