/*
 * Records a finished download in a cache that is not current. It takes the registered map or,
 * failing that, reads the saved file into a fresh one, then marks the key, writes the file and
 * answers SAVED or ERROR. Like the saver, it goes foreground before queuing.
 */
package did.chicapps.maluma;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache named AUDIO_CACHE_FILENAME and writes that cache's
 * file, for a download that ended after the current cache changed.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String filename = intent.getStringExtra("did.chicapps.maluma.extra.AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra("did.chicapps.maluma.extra.KEY");
    final File file = getFileStreamPath(filename);
    String action = "did.chicapps.maluma.AudioCacheUpdater.broadcast.ERROR";
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // A missing file starts an empty map, so the write below creates the file with this one
        // item.
        if (file.exists()) map.readFrom(file);
      }
      map.setPath(key, intent.getStringExtra("did.chicapps.maluma.extra.PATH"));
      map.setKeep(key, true);
      // Status goes last, so a status listener on a registered map sees path and keep already set.
      map.setStatus(key, CacheItem.Status.DOWNLOADED);
      map.writeTo(file);
      action = "did.chicapps.maluma.AudioCacheUpdater.broadcast.SAVED";
    } catch (IOException | IllegalArgumentException e) {}
    AudioCacheSaver.answer(this, intent, new Intent(action));
  }
}
