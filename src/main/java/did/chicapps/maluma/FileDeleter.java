/*
 * Deletes the one path given to execute on a background thread and passes File.delete's result to
 * the callback on the main thread.
 */
package did.chicapps.maluma;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result back on it.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    void onResult(boolean success);
  }

  private final DeleteCallback callback;

  public FileDeleter(final DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(final String... paths) {
    // False covers both a missing file and a failed delete.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(final Boolean success) {
    if (callback != null) callback.onResult(success);
  }
}
