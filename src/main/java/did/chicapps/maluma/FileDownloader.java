/*
 * An IntentService that streams one URL per intent into a file and reports through
 * AudioCacheSaver.answer: DOWNLOADING first, PROGRESS after every buffer written, then DOWNLOADED,
 * or ERROR with the exception text. A bad status, a refused content type and any IOException all
 * take the same error path.
 */
package did.chicapps.maluma;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH, one request at a time off the main thread. A failed download
 * leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String uri = intent.getStringExtra("did.chicapps.maluma.extra.FROM_URI");
    final File file = new File(intent.getStringExtra("did.chicapps.maluma.extra.TO_PATH"));
    final String accept = intent.getStringExtra("did.chicapps.maluma.extra.ACCEPT_HEADER");
    final ArrayList<String> unacceptable = intent.getStringArrayListExtra("did.chicapps.maluma.extra.UNACCEPTABLE_MIME_TYPES");
    // Sent before connecting, so listeners hear it even for a download that fails at once.
    AudioCacheSaver.answer(this, intent, new Intent("did.chicapps.maluma.FileDownloader.broadcast.DOWNLOADING"));
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(uri).openConnection();
      if (accept != null) connection.setRequestProperty("Accept", accept);
      final int code = connection.getResponseCode();
      // Any status outside 200 to 299, such as 404, fails the download.
      if (code < 200 || code > 299) throw new IOException("HTTP " + code + ": " + uri);
      final String type = connection.getContentType();
      // Only the media type is compared: Audio/MPEG; charset=x becomes audio/mpeg, so the list
      // must hold lower-case bare types.
      if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
        throw new IOException("Unacceptable content type " + type + ": " + uri);
      }
      // getContentLength gives -1 when the length is unknown, and that -1 is sent as TOTAL_BYTES.
      final long total = connection.getContentLength();
      long done = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
        final byte[] buffer = new byte[65536];
        // Each pass writes up to 65536 bytes and sends PROGRESS with the running total; read's -1
        // at the end stops the loop.
        for (int count; (count = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, count);
          done += count;
          final Intent progress = new Intent("did.chicapps.maluma.FileDownloader.broadcast.PROGRESS");
          progress.putExtra("did.chicapps.maluma.extra.PROGRESS_BYTES", done);
          progress.putExtra("did.chicapps.maluma.extra.TOTAL_BYTES", total);
          AudioCacheSaver.answer(this, intent, progress);
        }
      }
      AudioCacheSaver.answer(this, intent, new Intent("did.chicapps.maluma.FileDownloader.broadcast.DOWNLOADED"));
    } catch (IOException e) {
      // Also removes any part written before the failure.
      file.delete();
      final Intent error = new Intent("did.chicapps.maluma.FileDownloader.broadcast.ERROR");
      error.putExtra("did.chicapps.maluma.extra.ERROR_MESSAGE", e.toString());
      AudioCacheSaver.answer(this, intent, error);
    } finally {
      if (connection != null) connection.disconnect();
    }
  }
}
