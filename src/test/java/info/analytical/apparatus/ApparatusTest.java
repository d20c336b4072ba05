/*
 * Drives the Apparatus plugin through execute, as the page would, with a real ApparatusService
 * whose binder Robolectric hands to the plugin when it binds. Each test starts a fresh
 * MainActivity after registering the service and calls go and capture with JSON arguments. It then
 * plays the recorder's result through the activity shadow and checks the answers collected by
 * Answers and the service's queue. Posted main-looper work waits for idle(), so binding completes
 * only when a test idles. Teardown destroys the service, waits for its timer thread to end and
 * deletes the clip files the tests wrote.
 */
package info.analytical.apparatus;

import static com.alriren.app.MainActivityTest.apparatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.alriren.app.MainActivity;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Runs each action as a Cordova page does, through the plugin Cordova created in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ApparatusTest {
  /**
   * The key string for each capture. UploadQueueTest decrypts with its first 32 bytes as the AES
   * key and the rest as the HMAC key, so its length and layout matter.
   */
  static final String KEY = "0123456789abcdef0123456789abcdefHMAC-key-0123456789abcdef01234567";
  /** A create URL where nothing listens, so queued uploads stay queued. */
  static final String NO_SERVER = "http://127.0.0.1:1";

  /** Collects what the plugin answers the page. */
  static class Answers extends CallbackContext {
    /**
     * Every answer, in the order sent. The tests read get(0) as the first answer and check size to
     * prove that no second answer came.
     */
    final List<PluginResult> results = new ArrayList<>();

    Answers() {
      // No web view is passed; sendPluginResult is overridden, so nothing sent here ever reaches
      // one.
      super("callback", null);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
      results.add(result);
    }
  }

  ActivityController<MainActivity> app;
  Apparatus plugin;
  ApparatusService service;

  /** Starts the app, with the service's binding registered before the plugin binds. */
  @Before
  public void startApp() throws Exception {
    // The plugin gives the recorder /sdcard/ as its directory and the tests write clips there, so
    // the directory must exist on the machine running the tests.
    new File("/sdcard").mkdirs();
    service = bindableService();
    app = Robolectric.buildActivity(MainActivity.class).setup();
    plugin = apparatus(app.get());
  }

  @After
  public void stopService() throws InterruptedException {
    destroy(service);
    // pending-clip is left out because no test writes that file.
    for (String token : new String[] {"plugin-clip", "cancelled-clip", "early-clip"}) {
      new File("/sdcard/" + token).delete();
    }
  }

  /** Destroys the service and waits until a pass of its queue that is still running has ended. */
  static void destroy(ApparatusService service) throws InterruptedException {
    // The thread is found first, while the timer still accepts tasks. The join then gives a
    // running pass up to 10 s to finish, and the assertion fails the test if the thread outlives
    // onDestroy.
    Thread timer = timerThread(service);
    service.onDestroy();
    timer.join(10000);
    assertFalse(timer.isAlive());
  }

  /** Waits until the service's timer is free to run another task, and returns the timer's thread. */
  static Thread timerThread(ApparatusService service) throws InterruptedException {
    // A one-element array lets the anonymous task hand its thread back.
    Thread[] timer = new Thread[1];
    CountDownLatch free = new CountDownLatch(1);
    // A java.util.Timer runs its tasks one at a time on one thread. This task, scheduled with no
    // delay, therefore runs only once any pass in progress has returned.
    service.scheduler.schedule(new TimerTask() {
      @Override
      public void run() {
        timer[0] = Thread.currentThread();
        free.countDown();
      }
    }, 0);
    // The latch also makes the write to timer[0] visible here; if the timer is still busy after 10
    // s, the test fails with this message.
    assertTrue("the timer is busy", free.await(10, TimeUnit.SECONDS));
    return timer[0];
  }

  static ApparatusService bindableService() {
    Application context = RuntimeEnvironment.getApplication();
    // setupService creates the service and runs onCreate. The shadow then maps an Intent for
    // ApparatusService to this instance's binder, so the plugin's bindService connects to this
    // object rather than to a new one.
    ApparatusService service = Robolectric.setupService(ApparatusService.class);
    shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(context, ApparatusService.class),
        new ComponentName(context, ApparatusService.class), service.onBind(null));
    return service;
  }

  static JSONArray captureArgs(String token, String createUrl) {
    // Positions matter: token, key, file type, format, create URL. For example,
    // captureArgs("plugin-clip", NO_SERVER) comes back from the queue as auth token plugin-clip,
    // type video, format mp4 and create URL NO_SERVER.
    return new JSONArray().put(token).put(KEY).put("video").put("mp4").put(createUrl);
  }

  static Object serviceInterface(Apparatus plugin) throws Exception {
    // serviceInterface is private in Apparatus; reading it lets a test check which object the
    // plugin holds after binding.
    Field field = Apparatus.class.getDeclaredField("serviceInterface");
    field.setAccessible(true);
    return field.get(plugin);
  }

  static void idle() {
    // Posted main-looper work, such as the connection callback that follows bindService, runs only
    // when this is called. Tests therefore idle after go before they look at the binding.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void goStartsAndBindsTheService() throws Exception {
    assertTrue(plugin.execute("go", new JSONArray(), new Answers()));
    idle();
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(ApparatusService.class.getName(), started.getComponent().getClassName());
    // The plugin holds the very service instance registered in startApp, so the binder handed over
    // the service itself.
    assertSame(service, serviceInterface(plugin));
  }

  @Test
  public void captureRefusesBadArgumentsRecordsAndQueuesOnOk() throws Exception {
    plugin.execute("go", new JSONArray(), new Answers());
    idle();
    // An empty token and one containing a path step are each refused with an ERROR answer, while
    // execute still returns true.
    for (String bad : new String[] {"", "../x"}) {
      Answers refused = new Answers();
      assertTrue(plugin.execute("capture", captureArgs(bad, NO_SERVER), refused));
      assertEquals(PluginResult.Status.ERROR.ordinal(), refused.results.get(0).getStatus());
      assertEquals("Invalid file name", refused.results.get(0).getStrMessage());
    }
    // Too few arguments get no answer: the missing index makes execute throw JSONException out to
    // the caller.
    assertThrows(JSONException.class, () -> plugin.execute("capture", new JSONArray().put("clip"), new Answers()));
    // None of the refused calls opened the recorder.
    assertNull(shadowOf(app.get()).getNextStartedActivityForResult());

    Answers answers = new Answers();
    assertTrue(plugin.execute("capture", captureArgs("plugin-clip", NO_SERVER), answers));
    IntentForResult recorder = shadowOf(app.get()).getNextStartedActivityForResult();
    assertEquals(RecordActivity.class.getName(), recorder.intent.getComponent().getClassName());
    assertEquals("plugin-clip", recorder.intent.getStringExtra(RecordActivity.FILE_NAME));
    assertEquals("/sdcard/", recorder.intent.getStringExtra(RecordActivity.DIRECTORY));

    // The recording is made to exist, as the recorder would leave it, before the OK result is
    // delivered.
    new File("/sdcard/plugin-clip").createNewFile();
    shadowOf(app.get()).receiveResult(recorder.intent, Activity.RESULT_OK, null);
    // There is exactly one OK answer, and exactly one queued entry carrying the capture's
    // arguments.
    assertEquals(1, answers.results.size());
    assertEquals(PluginResult.Status.OK.ordinal(), answers.results.get(0).getStatus());
    ApparatusService.QueuedFile queued = service.allInQueue().get(0);
    assertEquals("plugin-clip", queued.getAuthToken());
    assertEquals("video", queued.getFileType());
    assertEquals("mp4", queued.getFileFormat());
    assertEquals(NO_SERVER, queued.getCreateURL());
  }

  @Test
  public void cancelledCaptureAnswersNothingAndQueuesNothing() throws Exception {
    plugin.execute("go", new JSONArray(), new Answers());
    idle();
    Answers answers = new Answers();
    plugin.execute("capture", captureArgs("cancelled-clip", NO_SERVER), answers);
    new File("/sdcard/cancelled-clip").createNewFile();
    IntentForResult recorder = shadowOf(app.get()).getNextStartedActivityForResult();
    // The file exists here too, so the cancelled result alone keeps it out of the queue and leaves
    // the page unanswered.
    shadowOf(app.get()).receiveResult(recorder.intent, Activity.RESULT_CANCELED, null);
    assertTrue(answers.results.isEmpty());
    assertTrue(service.allInQueue().isEmpty());
  }

  @Test
  public void captureBeforeGoOpensOneRecorderAndAnswersItsOk() throws Exception {
    Answers answers = new Answers();
    // No go precedes this capture; idle runs any posted work before the test looks for the
    // recorder.
    plugin.execute("capture", captureArgs("early-clip", NO_SERVER), answers);
    idle();
    IntentForResult recorder = shadowOf(app.get()).getNextStartedActivityForResult();
    // Exactly one recorder is opened for the one capture.
    assertNull(shadowOf(app.get()).getNextStartedActivityForResult());

    new File("/sdcard/early-clip").createNewFile();
    shadowOf(app.get()).receiveResult(recorder.intent, Activity.RESULT_OK, null);
    assertEquals(1, answers.results.size());
    assertEquals(PluginResult.Status.OK.ordinal(), answers.results.get(0).getStatus());
    // The OK still queues the clip, although the page never called go.
    assertEquals("early-clip", service.allInQueue().get(0).getAuthToken());
  }

  @Test
  public void uploadIsAcceptedAndOtherActionsAreRefused() throws Exception {
    Answers answers = new Answers();
    // upload is accepted but does nothing visible: it sends no answer and starts no service.
    // record is not an action, so execute returns false.
    assertTrue(plugin.execute("upload", new JSONArray(), answers));
    assertFalse(plugin.execute("record", new JSONArray(), answers));
    assertTrue(answers.results.isEmpty());
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }

  @Test
  public void serviceSleepsWhenTheAppPausesWithNoCapturePendingOrIsDestroyed() throws Exception {
    plugin.execute("go", new JSONArray(), new Answers());
    idle();
    // Pausing with no capture pending lets the service sleep, and resuming wakes it.
    app.pause();
    assertFalse(service.stay_awake);
    app.resume();
    assertTrue(service.stay_awake);

    // With a capture pending, a pause, such as opening the recorder causes, keeps the service
    // awake.
    plugin.execute("capture", captureArgs("pending-clip", NO_SERVER), new Answers());
    app.pause();
    assertTrue(service.stay_awake);
    IntentForResult recorder = shadowOf(app.get()).getNextStartedActivityForResult();
    // Cancelling ends the pending capture before the app resumes.
    shadowOf(app.get()).receiveResult(recorder.intent, Activity.RESULT_CANCELED, null);
    app.resume();

    // Destroying the activity puts the service to sleep.
    app.destroy();
    assertFalse(service.stay_awake);
  }
}
