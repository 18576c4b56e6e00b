/*
 * A mutable record of one uri's cache state, shared by reference wherever a map hands it out.
 */
package did.chicapps.maluma;

/**
 * One cached uri: its status, the path of its file, its size and whether it is kept.
 */
public class CacheItem {

  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public Status status = Status.READY;
  public String path = "";
  public int size;
  public boolean keep;

  public static CacheItem empty() {
    return new CacheItem();
  }
}
