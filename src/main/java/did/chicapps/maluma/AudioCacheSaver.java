/*
 * Holds the IntentService that writes a registered map to its app file, plus two shared helpers.
 * foregroundNotification is what the saver and the updater show before queuing work. answer is the
 * local broadcast through which the loader, saver, updater and downloader reply.
 */
package did.chicapps.maluma;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name, off the main thread.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * Saver and updater are started with startForegroundService, so each enters the foreground at
   * once with this notification.
   */
  static Notification foregroundNotification(final Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
      .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .build();
  }

  /**
   * Every helper's answer carries the extras of the request it answers.
   */
  static void answer(final Context context, final Intent request, final Intent answer) {
    // Filters that hear answers list CATEGORY_DEFAULT, which an intent carrying it needs in order
    // to match.
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    // Request extras such as FILENAME travel back; on a clashing key the request's value replaces
    // the answer's.
    answer.putExtras(request);
    LocalBroadcastManager.getInstance(context).sendBroadcast(answer);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Goes before super, which only queues the intent for the worker thread.
    startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String filename = intent.getStringExtra("did.chicapps.maluma.extra.FILENAME");
    final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    // Stays ERROR when no map is registered under the name or the write throws.
    String action = "did.chicapps.maluma.AudioCacheSaver.broadcast.ERROR";
    if (map != null) {
      try {
        map.writeTo(getFileStreamPath(filename));
        action = "did.chicapps.maluma.AudioCacheSaver.broadcast.SAVED";
      } catch (IOException e) {}
    }
    answer(this, intent, new Intent(action));
  }
}
