/*
 * Starts a download while cache a is current and switches to b before it ends. It then checks that
 * the updater wrote the finished item into a's file and left the foreground.
 */
package did.chicapps.maluma;

import static did.chicapps.maluma.AndroidHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheUpdaterTest {

  final AndroidHost host = new AndroidHost();
  HttpServer server;

  @After
  public void stop() {
    host.stop();
    server.stop(0);
  }

  @Test
  public void aDownloadForAnotherCacheIsWrittenIntoIt() throws IOException {
    server = FileDownloaderTest.serve(Collections.singletonMap("/u.mp3", new byte[] {5}));
    final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/u.mp3";
    final AudioCacheService service = host.start();
    service.setCurrentCache("a", false);
    host.settle();
    host.send(AndroidHost.intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    // Switching before settle means the download finishes with b current.
    service.setCurrentCache("b", false);
    host.settle();

    final Intent downloaded = host.heard("DOWNLOADED").get(0);
    final String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
    assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
    // Read into a spare map, so the file is checked as written rather than through the service's
    // copy.
    final AudioCacheMap saved = new AudioCacheMap(1, null);
    saved.readFrom(host.app.getFileStreamPath("a"));
    assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(uri).status);
    assertEquals(path, saved.getItem(uri).path);
    assertTrue(saved.getItem(uri).keep);
    assertTrue(shadowOf(service).isForegroundStopped());

    // Back on a, the service sees the item as ready with the downloaded path.
    service.setCurrentCache("a", false);
    assertTrue(service.isReady(uri));
    assertEquals(path, service.getFilePath(uri));
  }
}
