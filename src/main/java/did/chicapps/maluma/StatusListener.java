/*
 * AudioCacheMap calls it after each setStatus, while holding the map's lock.
 */
package did.chicapps.maluma;

public interface StatusListener {
  void onStatusChanged(String item, CacheItem.Status status);
}
