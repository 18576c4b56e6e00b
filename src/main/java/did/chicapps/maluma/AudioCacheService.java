/*
 * Runs an Android service that keeps one current AudioCacheMap of audio items and drives their
 * download, load, save and update work by starting helper services and reacting to the local
 * broadcasts those services send back. Each result is republished as an AudioCache local broadcast
 * for the rest of the app. Shared state ties the steps together: currentCacheName and currentMap
 * select the active cache, loadingFilename and savingFilename stop the same load or save from
 * starting twice, and pendingDownloads with activeDownloads keep the foreground notification up
 * while downloads run. A static registry of cache maps keyed by name lets maps be looked up with
 * getCacheMap. lastChangeTime and lastSaveTime decide whether a save is needed.
 */
package did.chicapps.maluma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients that bind reach the public item methods through the binder returned by onBind. Clients
 * that start the service send action intents, which onStartCommand handles.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

  /**
   * Name of the private SharedPreferences file that markNotFound writes to.
   */
  public static final String CACHE_PREF_NAME = "AudioCacheService";

  /**
   * Prepended to a cache name to form the boolean preference key that markNotFound sets, so cache
   * "x" is stored under NOTFOUND_PREFIX + "x".
   */
  public static final String NOTFOUND_PREFIX = "notfound_";

  LocalBroadcastManager broadcastManager;

  /**
   * Name under which currentMap is registered. Save and load actions fall back to it when their
   * filename extra is empty. Downloader broadcasts that carry this name count as belonging to the
   * current cache.
   */
  String currentCacheName = "";
  /**
   * Name of the load in progress. loadFile will not start a load for this same name again. The
   * loader receiver clears it when that load ends, except after a successful merge-and-delete
   * load.
   */
  private String loadingFilename;
  /**
   * Cache name to load once the running save ends. The saver receiver starts it and then clears
   * it, and loadFile clears it when it starts that name itself.
   */
  private String pendingFilename = "";

  /**
   * Turns the map's delete reports into broadcasts: a DELETED broadcast on success, or an ERROR
   * broadcast carrying the formatted "unable to delete" message.
   */
  private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
    @Override
    public final void onFileDeleted(String item, String filePath, boolean success) {
      if (success) {
        broadcastDeleted(item, filePath);
      } else {
        broadcastErrorFor(item, getString(R.string.unable_to_delete_file, filePath));
      }
    }
  };
  /**
   * Created with the instance, so a map exists even before onCreate. onCreate replaces it only
   * when it is null or the shared EMPTY_MAP.
   */
  AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
  /**
   * Every status change in the attached map sets lastChangeTime, so isChanged turns true and the
   * next conditional save writes the cache. The change is then broadcast and passed on to
   * listener.
   */
  private StatusListener mapStatusListener = new StatusListener() {
    @Override
    public final void onStatusChanged(String item, CacheItem.Status status) {
      updateLastChange();
      broadcastStatusChange(item, status);
      if (listener != null) listener.onStatusChanged(item, status);
    }
  };
  /**
   * Optional second receiver of status changes. It is called after the STATUS_CHANGE broadcast,
   * and only when it is not null.
   */
  private StatusListener listener;

  /**
   * Name of the save in progress. startSaver refuses to start a save for this same name, and the
   * saver receiver accepts only broadcasts for it.
   */
  private String savingFilename;
  /**
   * Time the running save started. On SAVED this becomes lastSaveTime, so changes made during the
   * save still count as unsaved. For example, a change at 100, a save starting at 150 and a change
   * at 170 leave lastSaveTime at 150, which is below 170.
   */
  private long savingTime;

  /**
   * Time of the last status change or load, in milliseconds since the epoch.
   */
  private long lastChangeTime;
  private long lastSaveTime;

  /**
   * URIs whose download was started here or reported as DOWNLOADING. The set is null whenever it
   * is empty.
   */
  private Set<String> pendingDownloads;

  /**
   * Number of showForeground calls not yet matched by onDownloadFinished. The foreground
   * notification is removed when it reaches zero.
   */
  private int activeDownloads;

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Static and shared by every instance. It is created lazily on the first putCacheMap and is a
   * ConcurrentHashMap, so lookups can come from other threads.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new binder that wraps this service instance.
    return new ServiceBinder<>(AudioCacheService.this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks Android to call onRebind, instead of onBind, when clients bind again
    // later.
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O on. The id "audio_cache" must match the
    // channel id in getNotificationBuilder. The channel is low importance, hidden on the lock
    // screen, and shows no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        "audio_cache",
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW
      );
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Makes sure the map is a private one before the status listener is attached.
    if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
      currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
    }
    // Attached here so that status changes made through the map mark the cache as changed and are
    // broadcast.
    currentMap.statusListener = mapStatusListener;

    // Each receiver is registered only when its field is null. onDestroy unregisters each one and
    // nulls its field, so a recreated service registers them again.
    if (downloaderReceiver == null) {
      final IntentFilter downloaderFilter = new IntentFilter("did.chicapps.maluma.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("did.chicapps.maluma.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("did.chicapps.maluma.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("did.chicapps.maluma.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("did.chicapps.maluma.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      broadcastManager.registerReceiver(
        downloaderReceiver,
        downloaderFilter
      );
    }

    if (saverReceiver == null) {
      final IntentFilter saverFilter = new IntentFilter("did.chicapps.maluma.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("did.chicapps.maluma.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("did.chicapps.maluma.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      broadcastManager.registerReceiver(
        saverReceiver,
        saverFilter
      );
      // Clears the save guard, so a name left over from an earlier run cannot block the first
      // save.
      savingFilename = "";
    }

    if (loaderReceiver == null) {
      final IntentFilter loaderFilter = new IntentFilter("did.chicapps.maluma.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("did.chicapps.maluma.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("did.chicapps.maluma.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("did.chicapps.maluma.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      broadcastManager.registerReceiver(
        loaderReceiver,
        loaderFilter
      );
      // Clears the load guard for the same reason.
      loadingFilename = "";
    }

    if (updaterReceiver == null) {
      final IntentFilter updaterFilter = new IntentFilter("did.chicapps.maluma.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("did.chicapps.maluma.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("did.chicapps.maluma.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      broadcastManager.registerReceiver(
        updaterReceiver,
        updaterFilter
      );
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Chooses the work by the action string. Actions that match none of the branches fall through
    // to the return.
    final String action = intent.getAction();
    if (action.equals("did.chicapps.maluma.AudioCache.action.START")) {
    } else if (action.equals("did.chicapps.maluma.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("did.chicapps.maluma.extra.FILENAME");
      // A missing or empty filename falls back to currentCacheName. When both are empty,
      // startSaver receives an empty or null name and does nothing.
      if (filename == null || filename.length() == 0) {
        if (currentCacheName != null && currentCacheName.length() > 0) filename = currentCacheName;
      }
      // With ONLY_IF_CHANGED set, the save runs only if a status change happened after the start
      // time of the last completed save.
      final boolean onlyIfChanged = intent.getBooleanExtra("did.chicapps.maluma.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || isChanged()) {
        saveFile(filename);
      }
    } else if (action.equals("did.chicapps.maluma.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("did.chicapps.maluma.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (currentCacheName != null && currentCacheName.length() > 0) filename = currentCacheName;
      }
      // loadFile ignores an empty name and a name that is already loading.
      loadFile(filename);
    } else if (action.equals("did.chicapps.maluma.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("did.chicapps.maluma.AudioCache.action.DOWNLOAD")) {
      final String uri = intent.getStringExtra("did.chicapps.maluma.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("did.chicapps.maluma.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("did.chicapps.maluma.extra.AUTOPLAY", false);
      // The autoplay PendingIntent is passed on to the downloader and sent once the file has
      // arrived.
      final PendingIntent autoplayIntent = intent.getParcelableExtra("did.chicapps.maluma.extra.AUTOPLAY_INTENT");
      download(uri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("did.chicapps.maluma.AudioCache.action.DELETE")) {
      // DELETE uses the FROM_URI extra as the item key.
      final String item = intent.getStringExtra("did.chicapps.maluma.extra.FROM_URI");
      deleteCache(item);
    }
    // Android will not restart the service after its process is killed. Work is only done for
    // intents that are actually delivered.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public void onDestroy() {
    // The receivers are unregistered before saveIfChanged runs, so no receiver of this instance
    // handles the result of that last save.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }

    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }

    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // savingFilename has just been cleared above, so the save guard cannot block this final save
    // of the current cache.
    saveIfChanged();

    // Detaches the callbacks, because the map can stay in the static registry and must not call
    // into a destroyed service.
    if (currentMap != null) {
      currentMap.statusListener = null;
      currentMap.listener = null;
    }
    currentMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Every call raises the count by one, and onDownloadFinished lowers it. Calling startForeground
   * again with the same id replaces the notification shown.
   */
  private void showForeground(final Notification notification) {
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  private void updateLastChange() { lastChangeTime = System.currentTimeMillis(); }

  /**
   * Asks AudioCacheUpdater to record a downloaded file in a cache other than the current one.
   * Nothing is sent unless the cache file, key and path are all non-empty.
   */
  private void startUpdater(
    final String cacheFile,
    final String key,
    final String filePath,
    final Intent downloaderIntent
  ) {
    if (
      cacheFile != null && !cacheFile.isEmpty()
      && key != null && !key.isEmpty()
      && filePath != null && !filePath.isEmpty()
    ) {
      final Intent intent = new Intent(
        "did.chicapps.maluma.AudioCacheUpdater.action.SET_DOWNLOADED",
        null,
        getApplicationContext(),
        AudioCacheUpdater.class
      );
      // The downloader's extras are copied first, so the three extras set below replace any copies
      // with the same keys.
      if (downloaderIntent != null) intent.putExtras(downloaderIntent.getExtras());
      intent.putExtra("did.chicapps.maluma.extra.AUDIO_CACHE_FILENAME", cacheFile);
      intent.putExtra("did.chicapps.maluma.extra.KEY", key);
      intent.putExtra("did.chicapps.maluma.extra.PATH", filePath);
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * An empty or null name is ignored. A null map removes the name's entry, and any other map
   * replaces it.
   */
  public static void putCacheMap(final String cacheName, final AudioCacheMap cacheMap) {
    if (cacheName != null && cacheName.length() > 0) {
      if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

      if (cacheMap != null) {
        cacheMaps.put(cacheName, cacheMap);
      } else {
        cacheMaps.remove(cacheName);
      }
    }
  }

  /**
   * Sets the not-found flag for the name. apply() writes the change in the background and reports
   * no result.
   */
  private static void markNotFound(final Context ctx, final String filename) {
    if (filename != null && filename.length() > 0) {
      final SharedPreferences pref = ctx.getSharedPreferences(CACHE_PREF_NAME, MODE_PRIVATE);
      if (pref != null) {
        final SharedPreferences.Editor e = pref.edit();
        if (e != null) {
          e.putBoolean((NOTFOUND_PREFIX + filename), true);
          e.apply();
        }
      }
    }
  }

  /**
   * Capacity passed to every AudioCacheMap this service creates.
   */
  static int defaultCacheSize() {
    return 1024;
  }

  /**
   * Does nothing for an empty name or a null map, or while a save for the same name is running.
   * The map is registered under the name before the saver starts. A save for a different name
   * replaces savingFilename, so broadcasts from the earlier save no longer match.
   */
  private void startSaver(final String cacheName, final AudioCacheMap cacheMap) {
    if (cacheName != null && cacheName.length() > 0 && cacheMap != null && !cacheName.equals(savingFilename)) {
      final Intent intent = new Intent(this, AudioCacheSaver.class);
      putCacheMap(cacheName, cacheMap);
      intent.putExtra("did.chicapps.maluma.extra.FILENAME", cacheName);
      savingFilename = cacheName;
      savingTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, intent);
    }
  }

  void saveFile(final String cacheName) {
    startSaver(cacheName, currentMap);
  }

  /**
   * Returns null for an empty name, before anything has been registered, and for unknown names.
   */
  public static AudioCacheMap getCacheMap(final String cacheName) {
    if (cacheName != null && cacheName.length() > 0 && cacheMaps != null) {
      return cacheMaps.get(cacheName);
    }
    return null;
  }

  /**
   * Like the three setters below, this does nothing once onDestroy has set currentMap to null.
   * Status changes reach mapStatusListener through the map.
   */
  public final void setItemKeep(final String item, final boolean keep) {
    if (currentMap != null) currentMap.setKeep(item, keep);
  }

  public final void setItemSize(final String item, final int size) {
    if (currentMap != null) currentMap.setSize(item, size);
  }

  public final void setItemStatus(final String item, final CacheItem.Status status) {
    if (currentMap != null) currentMap.setStatus(item, status);
  }

  public final void setItemSizeAndStatus(final String item, final int size, final CacheItem.Status status) {
    if (currentMap != null) currentMap.setSizeAndStatus(item, size, status);
  }

  /**
   * Saves under currentCacheName, so nothing happens while that name is empty.
   */
  private void saveIfChanged() {
    if (isChanged()) {
      startSaver(currentCacheName, currentMap);
    }
  }

  /**
   * The loader is started as an ordinary service, not a foreground service. If the pendingFilename
   * load is the one starting now, it is cleared so that the saver receiver does not start it a
   * second time.
   */
  void loadFile(final String cacheName) {
    if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(loadingFilename)) {
      final Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("did.chicapps.maluma.extra.FILENAME", cacheName);
      loadingFilename = cacheName;
      startService(intent);
      if (cacheName.equals(pendingFilename)) {
        pendingFilename = "";
      }
    }
  }

  /**
   * Handles a load marked merge-and-delete for a cache other than the current one. The loaded map
   * takes in the current map's items, becomes currentMap, is registered under currentCacheName,
   * and then has its own file deleted, its name flagged as not found and its registry entry
   * removed. For example, with current "a" and loaded "b", the merged map is stored as "a" and "b"
   * is gone. Returns false when the name is current, empty or not registered.
   */
  private boolean mergeCache(final String cacheName) {
    if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(currentCacheName)) {
      final AudioCacheMap map = getCacheMap(cacheName);
      if (map != null) {
        map.listener = mapListener;
        map.statusListener = mapStatusListener;
        if (map != currentMap && currentMap != null) map.mergeFrom(currentMap);
        currentMap = map;
        putCacheMap(currentCacheName, currentMap);
        // getFileStreamPath resolves the name inside the app's private files directory.
        final File audioFile = getFileStreamPath(cacheName);
        final String path = audioFile.getAbsolutePath();
        if (audioFile.exists()) {
          // The delete runs in the background and its result is ignored.
          new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onResult(final boolean success) {}
          }).execute(path);
        }
        markNotFound(this, cacheName);

        if (cacheName != null && cacheName.length() > 0 && cacheMaps != null) {
          cacheMaps.remove(cacheName);
        }

        return true;
      }
    }
    return false;
  }

  /**
   * True when a status change happened after the start of the last completed save. Both fields
   * start at 0, so a new service reports no change.
   */
  private boolean isChanged() { return lastChangeTime > lastSaveTime; }

  /**
   * Uses the recorded start time of the save, not the time it finished.
   */
  private void updateLastSave() { lastSaveTime = savingTime; }

  /**
   * This method and the broadcasts below are sent through LocalBroadcastManager, so they stay
   * inside this app's process.
   */
  void broadcastLoaded(final String cacheName) {
    final Intent intent = new Intent();
    intent.setAction("did.chicapps.maluma.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("did.chicapps.maluma.extra.FILENAME", cacheName);
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastDownloaded(final String uri, final String filePath) {
    final Intent intent = new Intent();
    intent.setAction("did.chicapps.maluma.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("did.chicapps.maluma.extra.FROM_URI", uri);
    intent.putExtra("did.chicapps.maluma.extra.TO_PATH", filePath);
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastDeleted(final String uri, final String filePath) {
    final Intent intent = new Intent();
    intent.setAction("did.chicapps.maluma.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("did.chicapps.maluma.extra.FROM_URI", uri);
    intent.putExtra("did.chicapps.maluma.extra.TO_PATH", filePath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends the status as its enum constant name.
   */
  void broadcastStatusChange(final String uri, final CacheItem.Status status) {
    final Intent intent = new Intent();
    intent.setAction("did.chicapps.maluma.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("did.chicapps.maluma.extra.STATUS", status.name());
    intent.putExtra("did.chicapps.maluma.extra.FILE", uri);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(final String uri, final String filePath) {
    final Intent intent = new Intent();
    intent.setAction("did.chicapps.maluma.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("did.chicapps.maluma.extra.FROM_URI", uri);
    intent.putExtra("did.chicapps.maluma.extra.TO_PATH", filePath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends an ERROR broadcast with an empty FILE extra and no message, for failures that belong to
   * no single item.
   */
  void broadcastError() {
    final Intent intent = new Intent();
    intent.setAction("did.chicapps.maluma.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("did.chicapps.maluma.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastErrorFor(final String file, final String message) {
    final Intent intent = new Intent();
    intent.setAction("did.chicapps.maluma.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("did.chicapps.maluma.extra.ERROR_MESSAGE", message);
    intent.putExtra("did.chicapps.maluma.extra.FILE", file);
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastCancelled(final String cacheName) {
    final Intent intent = new Intent();
    intent.setAction("did.chicapps.maluma.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("did.chicapps.maluma.extra.FILENAME", cacheName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * With no map registered under the name, an empty map becomes current, is registered and starts
   * loading; the loader receiver later calls back in here with the same name. Otherwise the
   * registered map becomes current, and first takes in the current items when mergeCurrent is set.
   * currentCacheName is set last, and the loader receiver compares incoming names against it.
   */
  void setCurrentCache(final String name, final boolean mergeCurrent) {
    AudioCacheMap map = getCacheMap(name);
    if (map == null) {
      currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
      currentMap.statusListener = mapStatusListener;
      putCacheMap(name, currentMap);
      loadFile(name);
    } else {
      map.listener = mapListener;
      map.statusListener = mapStatusListener;
      if (mergeCurrent && currentMap != null && map != currentMap) map.mergeFrom(currentMap);
      currentMap = map;
    }
    currentCacheName = name;
  }

  /**
   * Returns an empty string after onDestroy, when currentMap is null.
   */
  public final String getCachePath() {
    return currentMap != null ? currentMap.getDirectory() : "";
  }

  boolean isPending(final String uri) {
    return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
  }

  /**
   * Sets the field back to null when the set becomes empty, so the null check in isPending covers
   * the empty case.
   */
  private void removePending(final String uri) {
    if (pendingDownloads != null) {
      pendingDownloads.remove(uri);
      if (pendingDownloads.isEmpty()) pendingDownloads = null;
    }
  }

  private void addPending(final String uri) {
    if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
    pendingDownloads.add(uri);
  }

  /**
   * Built once and reused, so content text and progress set for one download stay on the builder
   * until the next call replaces them.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * The count is clamped at zero, so extra finish calls cannot drive it negative. When the last
   * download ends, the cache is saved if it changed, and stopForeground(true) also removes the
   * notification.
   */
  private void onDownloadFinished() {
    --activeDownloads;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Returns the text after the last '/', or after the last '\' if there is no '/'. For example,
   * "d/s/a.mp3" gives "a.mp3", "a\b/c" gives "c", a name without separators comes back whole, and
   * null gives "".
   */
  private static String baseName(final String path) {
    if (path == null) return "";

    int fsIndex = path.lastIndexOf('/');
    if (fsIndex < 0) fsIndex = path.lastIndexOf('\\');
    String name = path;
    if (fsIndex >= 0) {
      ++fsIndex;
      name = path.substring(fsIndex);
    }

    return name;
  }

  public final CacheItem getItem(final String uri) {
    if (currentMap != null) return currentMap.getItem(uri);
    return CacheItem.empty();
  }

  public final boolean isCached(final String uri) {
    if (currentMap != null) return currentMap.hasItem(uri);
    return false;
  }

  public final boolean isReady(final String uri) {
    if (currentMap != null) return currentMap.isReady(uri);
    return false;
  }

  /**
   * Starts a download without overwrite or autoplay.
   */
  public final boolean queueDownload(final String uri) {
    return download(uri, false, false, null);
  }

  /**
   * Returns true if the URI is already pending, already cached, or its download has started.
   * Returns false when there is no map, the URI is empty, or there is no network. Every path that
   * reaches showForeground either calls onDownloadFinished before returning or, once the download
   * starts, leaves that call to the download's outcome broadcast.
   */
  public final boolean download(
    final String uri,
    final boolean overwrite,
    final boolean autoplay,
    final PendingIntent autoplayIntent
  ) {
    if (isPending(uri)) return true;

    showForeground(getNotificationBuilder().setContentText("").build());

    if (currentMap == null || uri == null || uri.length() <= 0) {
      onDownloadFinished();
      return false;
    }

    // A ready item whose file still exists needs no download. Setting READY fires the status
    // listener, so the cache is marked as changed.
    if (!overwrite && currentMap.isReady(uri)) {
      final String path = currentMap.getPath(uri);
      if (new File(path).exists()) {
        currentMap.setStatus(uri, CacheItem.Status.READY);
        broadcastAlreadyInCache(uri, path);
        onDownloadFinished();
        return true;
      }
    }

    // The network is checked only after the cache lookup, so cached items still work offline.
    if (!NetworkChecker.isConnected()) {
      onDownloadFinished();
      return false;
    }

    currentMap.setStatus(uri, CacheItem.Status.QUEUED);

    // The result of mkdirs is ignored, and a directory that already exists is fine.
    new File(currentMap.getDirectory()).mkdirs();
    final String tempPath = currentMap.getTempPath(uri);
    // The item's path now points at the temporary file, so DOWNLOADING and PROGRESS broadcasts
    // refer to it.
    currentMap.setPath(uri, tempPath);

    final Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("did.chicapps.maluma.extra.FROM_URI", uri);
    intent.putExtra("did.chicapps.maluma.extra.TO_PATH", currentMap.getPath(uri));
    intent.putExtra("did.chicapps.maluma.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("did.chicapps.maluma.extra.AUTOPLAY", autoplay);
    // The receiver compares this name with currentCacheName to tell whether the reply belongs to
    // the current cache.
    intent.putExtra("did.chicapps.maluma.extra.AUDIO_CACHE_FILENAME", currentCacheName);
    intent.putExtra("did.chicapps.maluma.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplayIntent != null) intent.putExtra("did.chicapps.maluma.extra.AUTOPLAY_INTENT", autoplayIntent);
    // The downloader always gets false here. The overwrite argument only affects the cache check
    // above.
    intent.putExtra("did.chicapps.maluma.extra.OVERWRITE", false);
    final ArrayList<String> filters = new ArrayList<>();
    filters.add("text/html");
    // Responses of type text/html are listed as unacceptable to the downloader.
    intent.putStringArrayListExtra("did.chicapps.maluma.extra.UNACCEPTABLE_MIME_TYPES", filters);
    startService(intent);

    // Added after the service start, so later calls for the same URI return early at the isPending
    // check.
    addPending(uri);

    return true;
  }

  /**
   * Returns false unless the map, a non-empty uri and a ready item are all present.
   * Otherwise it returns true even when the path is empty or the delete is still running. The
   * outcome arrives later as a DELETED or ERROR broadcast.
   */
  public final boolean deleteCache(final String uri) {
    if (
      currentMap == null
      || uri == null || uri.length() <= 0
    ) return false;

    // Items that are not ready are left alone.
    if (!currentMap.isReady(uri)) return false;

    final String path = currentMap.getPath(uri);
    if (path != null && path.length() > 0) {
      if (new File(path).exists()) {
        new FileDeleter(new FileDeleter.DeleteCallback() {
          @Override
          public void onResult(final boolean success) {
            // Runs when the background delete finishes. It checks the file path captured when
            // deleteCache was called, not the item's current path.
            if (success) {
              currentMap.setKeep(uri, false);
              currentMap.setStatus(uri, CacheItem.Status.READY);
              broadcastDeleted(uri, path);
            } else {
              broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
            }
          }
        }).execute(path);
      } else {
        // A file that is already missing gets the same keep and status reset as a successful
        // delete, but no DELETED broadcast is sent.
        currentMap.setKeep(uri, false);
        currentMap.setStatus(uri, CacheItem.Status.READY);
      }
    }

    return true;
  }

  public final String getFilePath(final String uri) {
    return currentMap != null ? currentMap.getPath(uri) : "";
  }

  public final String getFileName(final String uri) {
    return currentMap != null ? currentMap.getFileName(uri) : "";
  }

  /**
   * Handles the AudioCacheLoader broadcasts. Except for merge-and-delete loads, it acts only on
   * the cache being loaded or on the current cache.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("did.chicapps.maluma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String cacheName = intent.getStringExtra("did.chicapps.maluma.extra.FILENAME");
        if (cacheName != null && cacheName.length() > 0) {
          // Merge-and-delete loads go to mergeCache. A LOADED broadcast is sent only when the
          // merge took place.
          if (intent.getBooleanExtra("did.chicapps.maluma.extra.MERGE_AND_DELETE", false)) {
            if (mergeCache(cacheName)) {
              updateLastChange();
              broadcastLoaded(cacheName);
            }
          } else if (cacheName.equals(currentCacheName)) {
            setCurrentCache(cacheName, true);
            if (cacheName.equals(pendingFilename)) {
              pendingFilename = "";
            }
            updateLastChange();
            broadcastLoaded(cacheName);
            loadingFilename = "";
          }
        }
      } else if ("did.chicapps.maluma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String cacheName = intent.getStringExtra("did.chicapps.maluma.extra.FILENAME");
        // A cancel counts only for the load in progress, which is then reported and cleared.
        if (cacheName != null && cacheName.equals(loadingFilename)) {
          broadcastCancelled(cacheName);
          loadingFilename = "";
        }
      } else if ("did.chicapps.maluma.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String cacheName = intent.getStringExtra("did.chicapps.maluma.extra.FILENAME");
        // A missing merge source is only flagged as not found; no error is broadcast for it.
        if (intent.getBooleanExtra("did.chicapps.maluma.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, cacheName);
        } else if (cacheName != null && cacheName.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      } else if ("did.chicapps.maluma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        // Errors from merge-and-delete loads are dropped without a broadcast.
        if (intent.getBooleanExtra("did.chicapps.maluma.extra.MERGE_AND_DELETE", false)) return;

        final String cacheName = intent.getStringExtra("did.chicapps.maluma.extra.FILENAME");
        if (cacheName != null && cacheName.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }

  /**
   * A save outcome counts only when it is for the save in progress. Only SAVED updates
   * lastSaveTime, so after a cancel or an error isChanged stays true and a later conditional save
   * tries again. All three outcomes then start any deferred load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("did.chicapps.maluma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String cacheName = intent.getStringExtra("did.chicapps.maluma.extra.FILENAME");
        if (cacheName != null && cacheName.equals(savingFilename)) {
          updateLastSave();
          broadcastSaved(cacheName);
          savingFilename = "";
          // pendingFilename is cleared here as well, because loadFile leaves it in place when the
          // same name is already loading.
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if ("did.chicapps.maluma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String cacheName = intent.getStringExtra("did.chicapps.maluma.extra.FILENAME");
        if (cacheName != null && cacheName.equals(savingFilename)) {
          broadcastCancelled(cacheName);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if ("did.chicapps.maluma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String cacheName = intent.getStringExtra("did.chicapps.maluma.extra.FILENAME");
        if (cacheName != null && cacheName.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  private void broadcastSaved(final String cacheName) {
    final Intent intent = new Intent();
    intent.setAction("did.chicapps.maluma.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("did.chicapps.maluma.extra.FILENAME", cacheName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Handles the FileDownloader broadcasts. A broadcast for another cache is still used when
   * currentMap has the URI. Only downloads that are counted, meaning those for the current cache
   * or still pending, release the foreground count.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String cacheFile = intent.getStringExtra("did.chicapps.maluma.extra.AUDIO_CACHE_FILENAME");
      final boolean isCurrent = cacheFile != null && cacheFile.equals(currentCacheName);
      if ("did.chicapps.maluma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String uri = intent.getStringExtra("did.chicapps.maluma.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrent || currentMap.hasItem(uri)) {
            final String path = intent.getStringExtra("did.chicapps.maluma.extra.TO_PATH");
            currentMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
            // Adds the URI to the pending set, so a download reported by the downloader is pending
            // here even if it was not started by download().
            addPending(uri);
            AudioCacheService.this.broadcastDownloading(uri, path);
          }
        }
      } if ("did.chicapps.maluma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        // Marks the item to keep, sets it DOWNLOADED and sends the autoplay intent if one was
        // requested. A cancelled PendingIntent is ignored.
        final String uri = intent.getStringExtra("did.chicapps.maluma.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrent || currentMap.hasItem(uri)) {
            final String path = intent.getStringExtra("did.chicapps.maluma.extra.TO_PATH");
            currentMap.setKeep(uri, true);
            currentMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

            if (intent.getBooleanExtra("did.chicapps.maluma.extra.AUTOPLAY", false)) {
              final PendingIntent autoplayIntent = intent.getParcelableExtra("did.chicapps.maluma.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {}
              }
            }

            // Read before removePending, which would make isPending false and leave the count
            // raised.
            final boolean counted = isCurrent || isPending(uri);
            removePending(uri);
            AudioCacheService.this.broadcastDownloaded(uri, path);
            if (counted) {
              AudioCacheService.this.onDownloadFinished();
            }
          }
          // A download that belongs to another cache is handed to AudioCacheUpdater, together with
          // all the downloader's extras, to be recorded in that cache.
          if (!isCurrent) {
            final String path = intent.getStringExtra("did.chicapps.maluma.extra.TO_PATH");
            startUpdater(
              cacheFile,
              uri,
              path,
              intent
            );
          }
        }
      } else if ("did.chicapps.maluma.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String uri = intent.getStringExtra("did.chicapps.maluma.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrent || currentMap.hasItem(uri)) {
            // Missing byte counts default to 0. Both counts are passed as ints to a determinate
            // progress bar.
            final long downloadProgress = intent.getLongExtra("did.chicapps.maluma.extra.PROGRESS_BYTES", 0);
            final long downloadSize = intent.getLongExtra("did.chicapps.maluma.extra.TOTAL_BYTES", 0);
            final String filePath = intent.getStringExtra("did.chicapps.maluma.extra.TO_PATH");
            final String shortPath = filePath != null ? baseName(filePath) : "";
            final Notification notification = getNotificationBuilder()
              .setContentText(shortPath)
              .setProgress((int) downloadSize, (int) downloadProgress, false)
              .build();
            // Reuses the startForeground notification id, so the foreground notification shows
            // this progress.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("did.chicapps.maluma.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String uri = intent.getStringExtra("did.chicapps.maluma.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrent || currentMap.hasItem(uri)) {
            // The count is released only for counted downloads, and the URI leaves the pending
            // set.
            currentMap.setStatus(uri, CacheItem.Status.CANCELLED);
            if (isCurrent || isPending(uri)) {
              removePending(uri);
              AudioCacheService.this.onDownloadFinished();
            }
          }
        }
      } else if ("did.chicapps.maluma.FileDownloader.broadcast.ERROR".equals(action)) {
        final String uri = intent.getStringExtra("did.chicapps.maluma.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrent || currentMap.hasItem(uri)) {
            currentMap.setStatus(uri, CacheItem.Status.ERROR);
            final String message = intent.getStringExtra("did.chicapps.maluma.extra.ERROR_MESSAGE");
            // A non-empty message is sent in the FILE extra of the ERROR broadcast. Without a
            // message, the broadcast has an empty FILE.
            if (message != null && message.length() > 0) {
              final Intent errorIntent = new Intent();
              errorIntent.setAction("did.chicapps.maluma.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("did.chicapps.maluma.extra.FILE", message);
              broadcastManager.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }

            if (isCurrent || isPending(uri)) {
              removePending(uri);
              AudioCacheService.this.onDownloadFinished();
            }
          }
        }
      }
    }
  }

  void broadcastDownloading(final String uri, final String tmpPath) {
    final Intent intent = new Intent();
    intent.setAction("did.chicapps.maluma.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("did.chicapps.maluma.extra.FROM_URI", uri);
    intent.putExtra("did.chicapps.maluma.extra.TO_PATH", tmpPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Handles the AudioCacheUpdater broadcasts for downloads recorded in other caches. SAVED always
   * broadcasts DOWNLOADED for the key. Every outcome releases the foreground count only when the
   * key is still pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("did.chicapps.maluma.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String key = intent.getStringExtra("did.chicapps.maluma.extra.KEY");
        if (key != null && key.length() > 0) {
          final String path = intent.getStringExtra("did.chicapps.maluma.extra.PATH");
          // Sends the autoplay intent carried by the updater's broadcast. A cancelled
          // PendingIntent is ignored.
          if (intent.getBooleanExtra("did.chicapps.maluma.extra.AUTOPLAY", false)) {
            final PendingIntent autoplayIntent = intent.getParcelableExtra("did.chicapps.maluma.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {}
            }
          }

          if (AudioCacheService.this.isPending(key)) {
            AudioCacheService.this.removePending(key);
            AudioCacheService.this.broadcastDownloaded(key, path);
            AudioCacheService.this.onDownloadFinished();
          } else {
            AudioCacheService.this.broadcastDownloaded(key, path);
          }
        }
      } else if ("did.chicapps.maluma.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Cancel and error send no AudioCache broadcast. They only clear the pending key and
        // release its count.
        final String key = intent.getStringExtra("did.chicapps.maluma.extra.KEY");
        if (key != null && key.length() > 0) {
          if (AudioCacheService.this.isPending(key)) {
            AudioCacheService.this.removePending(key);
            AudioCacheService.this.onDownloadFinished();
          }
        }
      } else if ("did.chicapps.maluma.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("did.chicapps.maluma.extra.KEY");
        if (key != null && key.length() > 0) {
          if (AudioCacheService.this.isPending(key)) {
            AudioCacheService.this.removePending(key);
            AudioCacheService.this.onDownloadFinished();
          }
        }
      }
    }
  }
}
