/*
 * Robolectric tests drive an AudioCacheService through AndroidHost against a JDK HttpServer that
 * serves whatever bytes a test puts into the shared files map. Each test fills the map, then
 * either sends DOWNLOAD intents or calls queueDownload directly, calls host.settle(), and checks
 * the status broadcasts, cached file contents, notifications and foreground state. A fresh server
 * on a loopback ephemeral port is started before every test, and base holds its URL prefix.
 */
package did.chicapps.maluma;

import static did.chicapps.maluma.AndroidHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

  final AndroidHost host = new AndroidHost();
  /**
   * Concurrent because the server handler reads this map on the server's own thread while test
   * code writes to it, as when bytes are replaced mid-test.
   */
  final Map<String, byte[]> files = new ConcurrentHashMap<>();
  HttpServer server;
  String base;

  /**
   * Serves files by path on 127.0.0.1, as audio, or as html where the path starts with /html;
   * any other path is 404.
   */
  static HttpServer serve(final Map<String, byte[]> files) throws IOException {
    // Port 0 asks the OS for a free ephemeral port, and a backlog of 0 selects the system default,
    // so parallel runs never collide on a fixed port.
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      final String path = exchange.getRequestURI().getPath();
      final byte[] body = files.get(path);
      // Chosen by path prefix, not extension, and set even for a 404: "/html.mp3" is served as
      // text/html although it ends in .mp3.
      exchange.getResponseHeaders().set("Content-Type", path.startsWith("/html") ? "text/html; charset=utf-8" : "audio/mpeg");
      if (body == null) {
        // A length of -1 sends no body at all.
        exchange.sendResponseHeaders(404, -1);
      } else {
        // Giving the exact length makes a fixed-length response, for example a Content-Length of
        // 200000 for the large test file.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      // Closing the exchange ends the response, so the downloading client's read can complete.
      exchange.close();
    });
    server.start();
    return server;
  }

  @Before
  public void start() throws IOException {
    server = serve(files);
    // The port is read after start, since the real port is only known once the socket is bound.
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    // The host is stopped before the server it downloads from.
    host.stop();
    server.stop(0);
  }

  private Intent download(final String uri) {
    return AndroidHost.intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
  }

  private static byte[] read(final String path) throws IOException {
    return Files.readAllBytes(new File(path).toPath());
  }

  @Test
  public void downloadFillsTheCacheInTheForeground() throws IOException {
    // The final notification must report both progress and progress max as this length, 200000.
    final byte[] bytes = new byte[200000];
    Arrays.fill(bytes, (byte) 7);
    files.put("/a/x.mp3", bytes);
    final AudioCacheService service = host.start();
    final NotificationManager manager = host.app.getSystemService(NotificationManager.class);
    final List<Notification> shown = new ArrayList<>();
    final IntentFilter progress = new IntentFilter("did.chicapps.maluma.FileDownloader.broadcast.PROGRESS");
    progress.addCategory(Intent.CATEGORY_DEFAULT);
    // Snapshots the download notification on every PROGRESS broadcast, so the last entry shows the
    // notification after the final update.
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
      }
    }, progress);
    final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    final String uri = base + "/a/x.mp3";
    host.send(download(uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
    // Checked before settle, so foreground must start as soon as the intent is handled.
    assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
    host.settle();

    // Statuses must arrive exactly in this order, one per stage.
    assertEquals(Arrays.asList(uri + " QUEUED", uri + " DOWNLOADING", uri + " DOWNLOADED"), host.statuses());
    final String path = service.getFilePath(uri);
    assertArrayEquals(bytes, read(path));
    assertEquals(service.getCachePath(), new File(path).getParent());
    for (String name : new String[] {"DOWNLOADING", "DOWNLOADED"}) {
      assertEquals(uri, host.heard(name).get(0).getStringExtra(EXTRA + "FROM_URI"));
      assertEquals(path, host.heard(name).get(0).getStringExtra(EXTRA + "TO_PATH"));
    }
    final Notification last = shown.get(shown.size() - 1);
    assertEquals(service.getFileName(uri), last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(bytes.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals(bytes.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertTrue(shadowOf(service).isForegroundStopped());
    // The autoplay PendingIntent fires after the download, and its "autoplay" action is the first
    // broadcast sent.
    assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
  }

  @Test
  public void aRepeatIsAlreadyInCacheUnlessOverwritten() throws IOException {
    files.put("/a/x.mp3", new byte[] {1});
    files.put("/b/x.mp3", new byte[] {2});
    final AudioCacheService service = host.start();
    final String a = base + "/a/x.mp3";
    final String b = base + "/b/x.mp3";
    assertTrue(service.queueDownload(a));
    assertTrue(service.queueDownload(b));
    host.settle();
    // Both URLs end in x.mp3, yet each must map to its own cache file.
    assertNotEquals(service.getFilePath(a), service.getFilePath(b));
    assertArrayEquals(new byte[] {2}, read(service.getFilePath(b)));

    // No OVERWRITE extra, so a is served from the cache: the DOWNLOADING count stays at 2 from the
    // first two downloads.
    host.send(download(a));
    host.settle();
    assertEquals(service.getFilePath(a), host.heard("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
    assertEquals(2, host.heard("DOWNLOADING").size());

    // The served bytes change, so reading {3} proves the overwrite fetched the file again.
    files.put("/a/x.mp3", new byte[] {3});
    host.send(download(a).putExtra(EXTRA + "OVERWRITE", true));
    host.settle();
    assertArrayEquals(new byte[] {3}, read(service.getFilePath(a)));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void htmlOrMissingIsAnError() {
    files.put("/html.mp3", "<html></html>".getBytes());
    final AudioCacheService service = host.start();
    final String html = base + "/html.mp3";
    final String missing = base + "/missing.mp3";
    service.queueDownload(html);
    service.queueDownload(missing);
    host.settle();

    // An html body and a 404 each produce one ERROR broadcast, and no cache file is left for the
    // html one.
    assertEquals(2, host.heard("ERROR").size());
    assertEquals(CacheItem.Status.ERROR, service.getItem(html).status);
    assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
    assertFalse(new File(service.getFilePath(html)).exists());
    assertFalse(service.queueDownload(""));
  }
}
