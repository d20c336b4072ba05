/*
 * Runs ApparatusService's upload queue end to end against TusServer on a loopback port. Each test
 * writes a pseudo-random recording under /sdcard/, queues it through the plugin or through
 * queueUpload, and polls with await until the file or the queue entry is gone. It then decrypts
 * what the server stored with the two parts of KEY and compares bytes. failing wraps the server to
 * log every request and to answer chosen ones with 500, so the tests can check the exact request
 * order when a pass fails and is retried. After each test, every service is destroyed and its
 * timer waited for before the server stops.
 */
package info.analytical.apparatus;

import static info.analytical.apparatus.ApparatusTest.KEY;
import static info.analytical.apparatus.ApparatusTest.bindableService;
import static info.analytical.apparatus.ApparatusTest.captureArgs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.alriren.app.MainActivity;
import com.alriren.app.MainActivityTest;
import com.alriren.app.R;
import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.crypto.spec.SecretKeySpec;
import org.cryptonode.jncryptor.AES256JNCryptorInputStream;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import tus.TusServer;

/** The service's queue against the stand-in upload server on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {
  /**
   * The server stores the first upload here as the file 1 and the next as 2, which decrypted reads
   * by name.
   */
  File uploads;
  int port;
  String createUrl;
  TusServer server;
  final List<ApparatusService> services = new ArrayList<>();

  @Before
  public void pickPort() throws IOException {
    new File("/sdcard").mkdirs();
    uploads = Files.createTempDirectory("uploads").toFile();
    // Binding port 0 picks a free port. The socket is closed at once so the server can take the
    // port later, which lets a test queue uploads before anything listens there.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    createUrl = "http://127.0.0.1:" + port;
    // Created but not started: each test starts it when it wants the server up, or swaps in a
    // failing one first.
    server = new TusServer(uploads);
  }

  @After
  public void stop() throws InterruptedException {
    // Services stop first, so no pass is still talking to the server while it stops.
    for (ApparatusService service : services) {
      ApparatusTest.destroy(service);
    }
    server.stop();
  }

  /** Plays the device: writes a recording of the given size under /sdcard/. */
  static byte[] record(String token, int size) throws IOException {
    byte[] bytes = new byte[size];
    // Seeding with the size gives fixed content for each size, and random bytes make a wrong
    // decryption show.
    new Random(size).nextBytes(bytes);
    Files.write(Path.of("/sdcard/" + token), bytes);
    return bytes;
  }

  /** The upload the server holds, decrypted with the capture's two keys. */
  byte[] decrypted(String upload) throws Exception {
    // KEY is ASCII, 65 bytes: the first 32 are the AES key and the remaining 33 the HMAC key.
    byte[] key = KEY.getBytes();
    try (InputStream in = new AES256JNCryptorInputStream(new FileInputStream(new File(uploads, upload)),
        new SecretKeySpec(key, 0, 32, "AES"), new SecretKeySpec(key, 32, key.length - 32, "AES"))) {
      return in.readAllBytes();
    }
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 300 polls 50 ms apart, about 15 seconds. The condition is checked once more after the
    // loop, so the assertion reports the final state.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  ApparatusService service() {
    // Kept so stop can destroy it; a service destroyed inside a test is not added.
    ApparatusService service = bindableService();
    services.add(service);
    return service;
  }

  @Test
  public void captureUploadsTheRecordingEncryptedThenForgetsIt() throws Exception {
    server.start(port);
    ApparatusService service = service();
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    Apparatus plugin = MainActivityTest.apparatus(app.get());
    plugin.execute("go", new JSONArray(), new ApparatusTest.Answers());
    ApparatusTest.idle();
    plugin.execute("capture", captureArgs("e2e-clip", createUrl), new ApparatusTest.Answers());
    IntentForResult recorder = shadowOf(app.get()).getNextStartedActivityForResult();
    byte[] recorded = record("e2e-clip", 5000);
    shadowOf(app.get()).receiveResult(recorder.intent, Activity.RESULT_OK, null);

    await(() -> service.new QueuedFile("e2e-clip").getAuthToken() == null); // deleted last
    // The server's first upload, decrypted, is the recording byte for byte.
    assertArrayEquals(recorded, decrypted("1"));
    assertTrue(service.allInQueue().isEmpty());
    assertFalse(new File("/sdcard/e2e-clip").exists());
    // With the queue empty, the service leaves the foreground.
    await(() -> shadowOf(service).isForegroundStopped());
  }

  /** The stand-in server, which records each request as "METHOD Offset" and answers 500 where asked. */
  TusServer failing(List<String> requests, Predicate<String> fails) {
    return new TusServer(uploads) {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        // POST and HEAD carry no Offset header, so they are logged with null.
        String request = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Offset");
        requests.add(request);
        if (fails.test(request)) {
          // The body is read fully before the 500 is sent; -1 means the response has no body.
          exchange.getRequestBody().readAllBytes();
          exchange.sendResponseHeaders(500, -1);
          exchange.close();
          return;
        }
        super.handle(exchange);
      }
    };
  }

  @Test
  public void aFailedHeadOrChunkResumesFromTheRightOffset() throws Exception {
    List<String> requests = new ArrayList<>();
    // the first HEAD and the second chunk fail
    server = failing(requests, request -> requests.size() == 2 || requests.size() == 4);
    server.start(port);
    byte[] recorded = record("big-clip", 2_500_000);
    ApparatusService service = service();
    service.queueUpload("big-clip", "video", "mp4", KEY, createUrl);

    await(() -> !new File("/sdcard/big-clip").exists());
    // Chunks are 1048576 bytes, so the encrypted recording, a little over 2500000 bytes, needs
    // PUTs at 0, 1048576 and 2097152. After the failed HEAD the pass still sends from 0. After the
    // failed PUT at 1048576, a new HEAD precedes the retry from 1048576.
    assertEquals(List.of("POST null", "HEAD null", "PUT 0", "PUT 1048576",
        "HEAD null", "PUT 1048576", "PUT 2097152"), requests);
    assertArrayEquals(recorded, decrypted("1"));
  }

  @Test
  public void aChunkTheServerKeepsRefusingIsRetriedOnTheNextPass() throws Exception {
    List<String> requests = new ArrayList<>();
    // Every PUT fails, so each pass ends after its first chunk.
    server = failing(requests, request -> request.startsWith("PUT"));
    server.start(port);
    record("refused-clip", 3000);
    ApparatusService service = service();
    service.queueUpload("refused-clip", "video", "mp4", KEY, createUrl);

    await(() -> requests.contains("PUT 0"));
    ApparatusTest.timerThread(service); // the pass has ended
    // The next pass starts again with HEAD and PUT 0, and the recording stays on disk.
    await(() -> requests.size() >= 5);
    assertEquals(List.of("POST null", "HEAD null", "PUT 0", "HEAD null", "PUT 0"), requests.subList(0, 5));
    assertTrue(new File("/sdcard/refused-clip").exists());
  }

  @Test
  public void whileTheServerIsDownTheEntryStaysQueuedAndIsRetried() throws Exception {
    // The server is not started yet, so nothing listens on the port.
    byte[] recorded = record("retry-clip", 3000);
    ApparatusService service = service();
    service.queueUpload("retry-clip", "video", "mp4", KEY, createUrl);
    ApparatusService.QueuedFile queued = service.new QueuedFile("retry-clip");
    await(() -> queued.getEncryptionKey() == null); // a pass has encrypted it and failed to create
    assertTrue(new File("/sdcard/retry-clip").exists());
    assertEquals(R.drawable.icon, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
    assertEquals("retry-clip", service.allInQueue().get(0).getAuthToken());

    // Once the server starts, a later pass uploads the same queued entry.
    server.start(port);
    await(() -> !new File("/sdcard/retry-clip").exists());
    assertArrayEquals(recorded, decrypted("1"));
  }

  @Test
  public void aRecordingThatFailsToEncryptIsNotUploadedUntilItEncrypts() throws Exception {
    server.start(port);
    byte[] recorded = record("blocked-clip", 3000);
    File inTheWay = new File("/sdcard/blocked-clip-encrypted");
    // A directory at the encrypted copy's path makes that write fail.
    inTheWay.mkdir(); // the encrypted copy can't be written
    ApparatusService service = service();
    service.queueUpload("blocked-clip", "video", "mp4", KEY, createUrl);

    // The failure is only logged under the Apparatus tag, and nothing reaches the server.
    await(() -> ShadowLog.getLogsForTag("Apparatus").stream().anyMatch(log -> log.msg.startsWith("processQueue caught")));
    assertEquals(0, uploads.list().length);
    // With the directory gone, a later pass encrypts and uploads the recording.
    inTheWay.delete();
    await(() -> !new File("/sdcard/blocked-clip").exists());
    assertArrayEquals(recorded, decrypted("1"));
  }

  @Test
  public void aNewServiceUploadsWhatWasQueuedBeforeOldestFirst() throws Exception {
    byte[] older = record("older-clip", 4000);
    byte[] newer = record("newer-clip", 6000);
    // Not added to services: it is destroyed here, before the server starts.
    ApparatusService before = bindableService();
    before.queueUpload("older-clip", "video", "mp4", KEY, createUrl);
    // Five milliseconds apart, so newer-clip gets the later submission time.
    Thread.sleep(5); // a later submission time
    before.queueUpload("newer-clip", "video", "mp4", KEY, createUrl);
    ApparatusTest.destroy(before);

    server.start(port);
    // A new service finds both entries queued by the old one and uploads the older first, so the
    // older recording becomes 1.
    service();
    await(() -> !new File("/sdcard/older-clip").exists() && !new File("/sdcard/newer-clip").exists());
    assertArrayEquals(older, decrypted("1"));
    assertArrayEquals(newer, decrypted("2"));
  }
}
