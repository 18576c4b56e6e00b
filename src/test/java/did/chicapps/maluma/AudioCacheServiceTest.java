/*
 * Checks AudioCacheService's item bookkeeping through its public calls: the notification channel
 * and binder, the status broadcasts, DELETE, and eviction of the least recently used item together
 * with its file.
 */
package did.chicapps.maluma;

import static did.chicapps.maluma.AndroidHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  final AndroidHost host = new AndroidHost();

  @After
  public void stop() {
    host.stop();
  }

  /**
   * Gives uri a real empty file under getCachePath and marks it DOWNLOADED, so deletes and
   * evictions have something to remove.
   */
  private File cachedFile(final AudioCacheService service, final String uri) throws IOException {
    final File file = new File(service.getCachePath(), uri + ".mp3");
    file.getParentFile().mkdirs();
    file.createNewFile();
    service.currentMap.setPath(uri, file.getPath());
    service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
    return file;
  }

  @Test
  public void startNamesTheChannelAndBindingGivesTheService() {
    final AudioCacheService service = host.start();
    final NotificationManager manager = host.app.getSystemService(NotificationManager.class);
    assertEquals(
      host.app.getString(R.string.audio_manager_notification_channel),
      manager.getNotificationChannel("audio_cache").getName().toString()
    );
    // onBind returns a ServiceBinder wrapping the very service instance.
    assertSame(service, ((ServiceBinder<?>) service.onBind(AndroidHost.intent("START"))).getService());
  }

  @Test
  public void itemStateAnswersFromTheMap() {
    final AudioCacheService service = host.start();
    service.setItemStatus("u", CacheItem.Status.DOWNLOADED);
    service.setItemSize("u", 42);
    service.setItemKeep("u", true);
    // One call sets both fields and still sends one STATUS_CHANGE for v.
    service.setItemSizeAndStatus("v", 7, CacheItem.Status.QUEUED);
    host.settle();

    final CacheItem item = service.getItem("u");
    assertEquals(CacheItem.Status.DOWNLOADED, item.status);
    assertEquals(42, item.size);
    assertTrue(item.keep);
    assertEquals(7, service.getItem("v").size);
    assertTrue(service.isReady("u"));
    // QUEUED is cached but not ready; only DOWNLOADED and READY count as ready.
    assertFalse(service.isReady("v"));
    assertTrue(service.isCached("v"));
    assertFalse(service.isCached("w"));
    // An unknown uri gives empty strings, not null.
    assertEquals("", service.getFilePath("w"));
    assertEquals("", service.getFileName("w"));
    // Only the status setters broadcast: the size and keep calls add nothing here.
    assertEquals(Arrays.asList("u DOWNLOADED", "v QUEUED"), host.statuses());
  }

  @Test
  public void deleteRemovesTheFileAndResetsTheItem() throws IOException {
    final AudioCacheService service = host.start();
    final File file = cachedFile(service, "d");
    service.setItemKeep("d", true);
    host.send(AndroidHost.intent("DELETE").putExtra(EXTRA + "FROM_URI", "d"));
    host.settle();

    assertFalse(file.exists());
    final Intent deleted = host.heard("DELETED").get(0);
    assertEquals("d", deleted.getStringExtra(EXTRA + "FROM_URI"));
    assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
    // DELETE resets the item to READY and clears keep instead of removing it.
    assertEquals(CacheItem.Status.READY, service.getItem("d").status);
    assertFalse(service.getItem("d").keep);
    // False for a uri the service does not know.
    assertFalse(service.deleteCache("unknown"));
  }

  @Test
  public void pastTheSizeTheLeastRecentlyUsedItemIsDropped() throws IOException {
    final AudioCacheService service = host.start();
    final File used = cachedFile(service, "0");
    final File unused = cachedFile(service, "1");
    // The map is in access order, so this lookup moves 0 past 1 and leaves 1 as the least recently
    // used.
    service.isReady("0");
    // With N allowed, uris 0 and 1 plus 2 to N make N+1 items, so adding N evicts 1.
    for (int i = 2; i <= AudioCacheService.defaultCacheSize(); ++i) {
      service.setItemStatus(String.valueOf(i), CacheItem.Status.QUEUED);
    }
    host.settle();

    assertTrue(used.exists());
    assertFalse(unused.exists());
    assertFalse(service.isCached("1"));
    final Intent deleted = host.heard("DELETED").get(0);
    // The eviction's DELETED broadcast names the dropped uri and its file.
    assertEquals("1", deleted.getStringExtra(EXTRA + "FROM_URI"));
    assertEquals(unused.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
  }
}
