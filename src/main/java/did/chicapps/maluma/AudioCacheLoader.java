/*
 * Runs on an IntentService worker thread: it parses the named app file into a fresh map sized by
 * AudioCacheService.defaultCacheSize, registers that map only when the whole read succeeds, and
 * then answers with FILE_NOT_FOUND, LOADED or ERROR.
 */
package did.chicapps.maluma;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String filename = intent.getStringExtra("did.chicapps.maluma.extra.FILENAME");
    final File file = getFileStreamPath(filename);
    String action = "did.chicapps.maluma.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    if (file.exists()) {
      final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
      try {
        map.readFrom(file);
        AudioCacheService.putCacheMap(filename, map);
        action = "did.chicapps.maluma.AudioCacheLoader.broadcast.LOADED";
      } catch (IOException | IllegalArgumentException e) {
        // IllegalArgumentException comes from an unknown status name in the file, and a partly
        // read map is dropped without being registered.
        action = "did.chicapps.maluma.AudioCacheLoader.broadcast.ERROR";
      }
    }
    AudioCacheSaver.answer(this, intent, new Intent(action));
  }
}
