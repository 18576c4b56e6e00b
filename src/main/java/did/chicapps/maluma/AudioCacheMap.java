/*
 * Keeps per-uri cache items in a LinkedHashMap in access order, so every get or put moves a uri to
 * the recent end. An insertion past size evicts the least recent item, deleting its file and
 * telling the MapListener. Setters create missing items through item(), and writeTo and readFrom
 * keep the order, so a reload restores it.
 */
package did.chicapps.maluma;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by uri, least recently used first. Holding more than its size drops the least
 * recently used item and deletes its file.
 */
public class AudioCacheMap {

  /**
   * Called from eviction only when the evicted item had an existing file; success is the result of
   * File.delete.
   */
  public interface MapListener {
    void onFileDeleted(String item, String filePath, boolean success);
  }

  /**
   * With size 0 every put evicts at once: item() hands back the new item, but the map stays empty.
   */
  public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

  /**
   * Called after each setStatus while the map's lock is held.
   */
  public StatusListener statusListener;
  public MapListener listener;

  private final int size;
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
      // Runs after each insertion; with size 3, the fourth distinct uri evicts the eldest.
      if (size() <= size) return false;
      final String path = eldest.getValue().path;
      // An empty path means no file, so that item is dropped without touching the disk.
      if (path.length() > 0 && new File(path).exists()) {
        final boolean success = new File(path).delete();
        if (listener != null) listener.onFileDeleted(eldest.getKey(), path, success);
      }
      return true;
    }
  };

  public AudioCacheMap(final int size, final MapListener listener) {
    this.size = size;
    this.listener = listener;
  }

  /**
   * Setting any field on an unknown uri adds it, which can evict another item.
   */
  private CacheItem item(final String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = CacheItem.empty();
      items.put(uri, item);
    }
    return item;
  }

  public synchronized void setStatus(final String uri, final CacheItem.Status status) {
    item(uri).status = status;
    if (statusListener != null) statusListener.onStatusChanged(uri, status);
  }

  public synchronized void setKeep(final String uri, final boolean keep) {
    item(uri).keep = keep;
  }

  public synchronized void setSize(final String uri, final int size) {
    item(uri).size = size;
  }

  public synchronized void setSizeAndStatus(final String uri, final int size, final CacheItem.Status status) {
    item(uri).size = size;
    setStatus(uri, status);
  }

  public synchronized void setPath(final String uri, final String path) {
    item(uri).path = path;
  }

  /**
   * Unlike get, containsKey does not mark the uri as used.
   */
  public synchronized boolean hasItem(final String uri) {
    return items.containsKey(uri);
  }

  /**
   * True for an item whose download ended: DOWNLOADED, or READY after a cache hit or a delete.
   */
  public synchronized boolean isReady(final String uri) {
    final CacheItem item = items.get(uri);
    return item != null && (item.status == CacheItem.Status.DOWNLOADED || item.status == CacheItem.Status.READY);
  }

  public synchronized String getPath(final String uri) {
    final CacheItem item = items.get(uri);
    return item != null ? item.path : "";
  }

  public synchronized CacheItem getItem(final String uri) {
    final CacheItem item = items.get(uri);
    // A miss returns a new item that is not stored; a hit returns the stored item itself, so
    // writing its fields skips the status listener.
    return item != null ? item : CacheItem.empty();
  }

  /**
   * On Android, java.io.tmpdir is the app's own cache folder.
   */
  public String getDirectory() {
    return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
  }

  /**
   * The uri's hash keeps apart uris that end in the same path segment.
   */
  public String getTempPath(final String uri) {
    final String segment = Uri.parse(uri).getLastPathSegment();
    // For a uri ending in /a/b.mp3 the name is the hex hash, an underscore and b.mp3; a uri
    // without a path segment ends in audio.
    final String name = Integer.toHexString(uri.hashCode()) + "_" + (segment != null ? segment : "audio");
    return new File(getDirectory(), name).getPath();
  }

  public synchronized String getFileName(final String uri) {
    final String path = getPath(uri);
    return path.length() > 0 ? new File(path).getName() : "";
  }

  /**
   * Copies other's items in; where both hold a uri, other's item wins.
   */
  public void mergeFrom(final AudioCacheMap other) {
    final ArrayList<Map.Entry<String, CacheItem>> entries;
    synchronized (other) {
      // The entries are copied under other's lock and put under this one, so the two locks are
      // never held together; the CacheItem objects themselves are shared, not copied.
      entries = new ArrayList<>(other.items.entrySet());
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : entries) items.put(entry.getKey(), entry.getValue());
    }
  }

  /**
   * The cache file: the item count, then each item's uri, status, path, size and keep flag.
   */
  public synchronized void writeTo(final File file) throws IOException {
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        final CacheItem item = entry.getValue();
        out.writeUTF(entry.getKey());
        out.writeUTF(item.status.name());
        out.writeUTF(item.path);
        out.writeInt(item.size);
        out.writeBoolean(item.keep);
      }
    }
  }

  public synchronized void readFrom(final File file) throws IOException {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
      for (int count = in.readInt(); count > 0; --count) {
        final CacheItem item = CacheItem.empty();
        final String uri = in.readUTF();
        // An unknown name throws IllegalArgumentException, leaving the items read so far in the
        // map.
        item.status = CacheItem.Status.valueOf(in.readUTF());
        item.path = in.readUTF();
        item.size = in.readInt();
        item.keep = in.readBoolean();
        // Items add to those already held; a duplicate uri replaces its item, and a file with more
        // items than size evicts the earliest, deleting their files.
        items.put(uri, item);
      }
    }
  }
}
