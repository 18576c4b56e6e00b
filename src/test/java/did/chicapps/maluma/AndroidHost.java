/*
 * Drives services by hand. start registers a receiver for the AudioCache broadcasts. send creates
 * each service through a Robolectric controller keyed by class name and calls onStartCommand with
 * a per-service start id. settle loops, idling the main looper to deliver local broadcasts and
 * feeding queued startService intents back through send, until every IntentService's stopSelf id
 * equals its last start id. stop destroys the services and forgets them, so later sends build
 * fresh ones.
 */
package did.chicapps.maluma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host of AudioCacheService here: Robolectric plays Android, and this class does the part of
 * Android that Robolectric leaves out. It hands every intent that a service starts to the service
 * it names, lets the helpers' work finish, and keeps each AudioCache broadcast that it hears.
 * Its name keeps it out of a plain test run; the README's start command runs it alone, with the
 * intents to send in the system property "intents", such as "DOWNLOAD FROM_URI=http://...".
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidHost {

  static final String ACTION = "did.chicapps.maluma.AudioCache.action.";
  static final String BROADCAST = "did.chicapps.maluma.AudioCache.broadcast.";
  static final String EXTRA = "did.chicapps.maluma.extra.";

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every matching broadcast in arrival order; heard(name) and statuses filter it.
   */
  final List<Intent> heard = new ArrayList<>();
  final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  /**
   * The last start id given to each service, which settle compares with the id the service stopped
   * itself with.
   */
  final Map<Service, Integer> lastStartIds = new LinkedHashMap<>();
  AudioCacheService service;

  /**
   * Creates AudioCacheService, as the first START intent does, and listens to its broadcasts.
   */
  AudioCacheService start() {
    final IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"SAVED", "LOADED", "DOWNLOADED", "DOWNLOADING", "DELETED",
        "STATUS_CHANGE", "ALREADY_IN_CACHE", "ERROR", "CANCELLED"}) {
      filter.addAction(BROADCAST + name);
    }
    // Answers carry CATEGORY_DEFAULT, and an intent's categories must all be in the filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        heard.add(intent);
      }
    }, filter);
    // Registering first matters: LocalBroadcastManager picks receivers when a broadcast is sent,
    // so one sent during START would otherwise be lost.
    send(intent("START"));
    return service;
  }

  static Intent intent(final String action) {
    return new Intent(ACTION + action).setClassName("did.chicapps.maluma", AudioCacheService.class.getName());
  }

  /**
   * Starts the service that the intent names, creating it first when it isn't running.
   */
  void send(final Intent intent) {
    final String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = services.get(name);
    if (controller == null) {
      try {
        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
      } catch (ClassNotFoundException e) {
        throw new IllegalArgumentException(e);
      }
      services.put(name, controller);
      // Only the first creation sets service, since the controller is reused afterwards.
      if (controller.get() instanceof AudioCacheService) service = (AudioCacheService) controller.get();
    }
    final Service target = controller.get();
    final Integer lastStartId = lastStartIds.get(target);
    // Ids count 1, 2, 3 per service, as Android numbers starts.
    final int startId = lastStartId == null ? 1 : lastStartId + 1;
    lastStartIds.put(target, startId);
    // Called directly, so this start never enters Robolectric's started-service queue, which
    // settle drains.
    target.onStartCommand(intent, 0, startId);
  }

  /**
   * Destroys every service, as Android does when the app goes away.
   */
  void stop() {
    for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
    // Clearing lets the next send create a new instance and drops the destroyed ones from settle's
    // check.
    services.clear();
    lastStartIds.clear();
  }

  /**
   * Runs the main looper and the started services until all is quiet: every helper has stopped
   * itself after its last start, and nothing new came for a while.
   */
  void settle() {
    final long deadline = System.currentTimeMillis() + 30000;
    long quietSince = System.currentTimeMillis();
    // Returns after 100 ms with nothing to do, or after 30 s whatever the state.
    while (System.currentTimeMillis() - quietSince < 100 && System.currentTimeMillis() < deadline) {
      // LocalBroadcastManager delivers through the main looper, so nothing reaches heard until it
      // idles.
      shadowOf(Looper.getMainLooper()).idle();
      boolean busy = false;
      // Intents that the services passed to startService, such as a saver request, are popped and
      // sent, and each one marks the pass busy.
      for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; busy = true) send(started);
      for (Map.Entry<Service, Integer> entry : lastStartIds.entrySet()) {
        // An IntentService calls stopSelf with the id of the start it just finished, so a lower id
        // means work is still queued.
        if (entry.getKey() instanceof IntentService && shadowOf(entry.getKey()).getStopSelfId() != entry.getValue()) busy = true;
      }
      if (busy) {
        quietSince = System.currentTimeMillis();
      } else {
        try {
          // A short pause lets worker threads move on before the next check.
          Thread.sleep(10);
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }

  List<Intent> heard(final String name) {
    final List<Intent> found = new ArrayList<>();
    for (Intent intent : heard) if (intent.getAction().equals(BROADCAST + name)) found.add(intent);
    return found;
  }

  /**
   * Each STATUS_CHANGE heard, as its FILE and STATUS.
   */
  List<String> statuses() {
    final List<String> found = new ArrayList<>();
    for (Intent intent : heard("STATUS_CHANGE")) {
      found.add(intent.getStringExtra(EXTRA + "FILE") + " " + intent.getStringExtra(EXTRA + "STATUS"));
    }
    return found;
  }

  /**
   * Each word without '=' is an action, each NAME=value an extra of the action before it; true and
   * false are booleans.
   */
  @Test
  public void run() {
    start();
    Intent intent = null;
    // An empty property splits into one empty word, which leaves intent null.
    for (String word : System.getProperty("intents", "").trim().split("\\s+")) {
      // Only the first '=' splits, so A=b=c gives A the value b=c.
      final int equals = word.indexOf('=');
      if (equals < 0) {
        if (intent != null) {
          // Each action is sent when the next one starts, and settled before the next is built.
          send(intent);
          settle();
        }
        intent = word.isEmpty() ? null : intent(word);
      } else if (intent != null) {
        final String value = word.substring(equals + 1);
        if (value.equals("true") || value.equals("false")) {
          intent.putExtra(EXTRA + word.substring(0, equals), Boolean.parseBoolean(value));
        } else {
          intent.putExtra(EXTRA + word.substring(0, equals), value);
        }
      }
    }
    if (intent != null) send(intent);
    settle();
    for (Intent broadcast : heard) {
      System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
    }
  }
}
