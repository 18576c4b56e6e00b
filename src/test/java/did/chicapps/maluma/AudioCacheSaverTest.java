/*
 * Exercises the service's save and load paths end to end under AndroidHost, checking the files in
 * the app's files folder and the broadcasts heard, including the extras each answer carries back.
 */
package did.chicapps.maluma;

import static did.chicapps.maluma.AndroidHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Saving, loading and merging cache files, through AudioCacheSaver and AudioCacheLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheSaverTest {

  final AndroidHost host = new AndroidHost();

  @After
  public void stop() {
    host.stop();
  }

  @Test
  public void saveWritesTheCurrentCacheWhenAskedOrChangedOrDestroyed() throws InterruptedException {
    final AudioCacheService service = host.start();
    service.setCurrentCache("saved", false);
    host.settle();
    service.setItemStatus("s", CacheItem.Status.DOWNLOADED);
    // One DOWNLOADED item is a change, so this save writes the file and the SAVED broadcast names
    // it.
    host.send(AndroidHost.intent("SAVE_CACHE"));
    host.settle();
    final File file = host.app.getFileStreamPath("saved");
    assertTrue(file.exists());
    assertEquals("saved", host.heard("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

    file.delete();
    // Nothing changed since the last save, so with ONLY_IF_CHANGED the deleted file stays gone.
    host.send(AndroidHost.intent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    host.settle();
    assertFalse(file.exists());

    // The pause puts the next change at a later clock time than the last save.
    Thread.sleep(5);
    service.setItemStatus("s", CacheItem.Status.READY);
    // Destroying the service with an unsaved change must start a save, which settle then runs.
    host.stop();
    host.settle();
    assertTrue(file.exists());
  }

  @Test
  public void aChangeMadeWhileASaveIsInFlightIsSavedNext() throws InterruptedException {
    final IntentFilter saved = new IntentFilter("did.chicapps.maluma.AudioCacheSaver.broadcast.SAVED");
    saved.addCategory(Intent.CATEGORY_DEFAULT);
    final AtomicReference<AudioCacheService> service = new AtomicReference<>();
    // Adds an item each time the saver reports SAVED, so a change lands right after a write has
    // finished.
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        service.get().setItemStatus("late", CacheItem.Status.DOWNLOADED);
      }
    }, saved);
    // The AtomicReference lets the receiver, made before start, reach the service that start
    // returns.
    service.set(host.start());
    service.get().setCurrentCache("saved", false);
    host.settle();
    service.get().setItemStatus("s", CacheItem.Status.DOWNLOADED);
    host.send(AndroidHost.intent("SAVE_CACHE"));
    Thread.sleep(5);
    host.settle();
    final File file = host.app.getFileStreamPath("saved");
    // The later change must have marked the cache changed again, so the ONLY_IF_CHANGED save below
    // writes the file.
    file.delete();
    host.send(AndroidHost.intent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    host.settle();
    assertTrue(file.exists());
  }

  @Test
  public void switchingToASavedCacheLoadsIt() {
    final AudioCacheService service = host.start();
    // No file named missing exists; the test expects that to surface as a single ERROR.
    host.send(AndroidHost.intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
    host.settle();
    assertEquals(1, host.heard("ERROR").size());

    service.currentMap.setPath("l", "/music/l.mp3");
    service.setItemSizeAndStatus("l", 9, CacheItem.Status.DOWNLOADED);
    service.setItemKeep("l", true);
    service.saveFile("loaded");
    host.settle();
    // With null registered under loaded, the LOADED broadcast checked below shows that the switch
    // read the file.
    AudioCacheService.putCacheMap("loaded", null);
    service.setCurrentCache("loaded", false);
    // Set while the load is still pending; the last assertion shows the loaded items join it
    // rather than replace it.
    service.setItemStatus("meanwhile", CacheItem.Status.QUEUED);
    host.settle();

    assertEquals("loaded", host.heard("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
    final CacheItem item = service.getItem("l");
    assertEquals(CacheItem.Status.DOWNLOADED, item.status);
    assertEquals("/music/l.mp3", item.path);
    assertEquals(9, item.size);
    assertTrue(item.keep);
    assertTrue(service.isCached("meanwhile"));
  }

  @Test
  public void anUnreadableCacheFileIsAnError() throws IOException {
    host.start();
    try (FileOutputStream out = host.app.openFileOutput("broken", Context.MODE_PRIVATE)) {
      // Bytes that readFrom cannot parse as a full item make the loader answer ERROR.
      out.write(new byte[] {0, 0, 0, 1, 0});
    }
    host.send(AndroidHost.intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "broken"));
    host.settle();
    assertEquals(1, host.heard("ERROR").size());
    assertTrue(host.heard("LOADED").isEmpty());
  }

  @Test
  public void mergeFoldsAnotherCacheIntoTheCurrentOne() {
    final AudioCacheService service = host.start();
    service.setItemStatus("old", CacheItem.Status.DOWNLOADED);
    service.setItemStatus("both", CacheItem.Status.DOWNLOADED);
    service.saveFile("merged");
    host.settle();
    AudioCacheService.putCacheMap("merged", null);
    service.setCurrentCache("current", false);
    host.settle();
    service.setItemStatus("both", CacheItem.Status.QUEUED);
    // Sent straight to AudioCacheLoader; answer copies MERGE_AND_DELETE, like every request extra,
    // into the loader's LOADED reply.
    host.send(new Intent(host.app, AudioCacheLoader.class)
      .putExtra(EXTRA + "FILENAME", "merged")
      .putExtra(EXTRA + "MERGE_AND_DELETE", true));
    host.settle();

    assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("old").status);
    // Where both caches hold a uri, the current cache's item is the one kept.
    assertEquals(CacheItem.Status.QUEUED, service.getItem("both").status);
    // The merged file is deleted afterwards, and a notfound_ flag for it is set in the service's
    // preferences.
    assertFalse(host.app.getFileStreamPath("merged").exists());
    assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_merged", false));
    assertEquals("merged", host.heard("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
  }
}
