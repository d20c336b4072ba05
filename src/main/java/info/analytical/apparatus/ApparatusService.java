package info.analytical.apparatus;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import javax.security.auth.login.LoginException;

/**
 * Queue and Queued File helper class to supply an interface to the Shared Preferences based queue.
 */
public class ApparatusService extends Service {
  private final String TAG = "Apparatus";
  private static final int NOTIFICATION_ID = 1;
  // milliseconds
  private static final int SERVICE_PAUSE_LENGTH = 1000;
  // when is the first time we go?
  private static final int INITIAL_SERVICE_DELAY = 0;

  private static final String QUEUE_PREFIX = "ApparatusQueuedFile";

  /**
   * START_STICKY lets the system recreate the service after killing it. onCreate then reloads
   * pending uploads from preferences.
   */
  @Override
  public int onStartCommand(Intent i, int flags, int startId) {
    // restart the service if it gets killed
    return START_STICKY;
  }

  /**
   * Callers put uploads in pre_q, and only the timer task moves them into q, holding both locks
   * for the move. Both deques keep the newest entry at the front and the oldest at the back.
   */
  private final ReentrantLock qlock = new ReentrantLock();
  private ArrayDeque<QueuedFile> q = new ArrayDeque<QueuedFile>();

  private final ReentrantLock pre_qlock = new ReentrantLock();
  private ArrayDeque<QueuedFile> pre_q = new ArrayDeque<QueuedFile>();

  public class ASBinder extends Binder {
    ApparatusService getService() {
      // Return this instance of the service so clients can call public methods
      return ApparatusService.this;
    }
  }
  private final IBinder mBinder = new ASBinder();

  /**
   * All state lives in SharedPreferences. The QUEUE_PREFIX file indexes tokens, and a file named
   * QUEUE_PREFIX + token holds the entry's fields. An instance holds only that name, so two
   * instances for one token share state.
   */
  public class QueuedFile implements Comparable<QueuedFile> {
    private RandomAccessFile file;
    private String preference_name;

    /* Queue format
     * SP: ApparatusQueuedFile
     * key: authToken
     * value: authToken

     * map: ApparatusQueuedFileauthToken
     * key: authToken
     * val: authToken
     * key: filePath
     * val: path-to-file
     * key: fileType
     * val: video (or image)
     * key: fileFormat
     * val: MOV (or mp4, png for example)
     * key: encryptionKey
     * val: key and hmac
     * key: createURL
     * val: https://example.com/files (or w/e)
     * key: url
     * val: upload location, once created
     * key: submissionTime
     * val: Calendar.getInstance().getTimeInMillis()
     */

    /**
     * Loads a file that is already in the queue.
     */
    QueuedFile(String token) {
      // Nothing is read here; every getter reads the preferences file when called.
      preference_name = QUEUE_PREFIX + token;
    }
    /**
     * This is how submissions enter the queue.
     */
    QueuedFile(String token, String fileType, String fileFormat, String encryptionKey, String createURL) {
      this.preference_name = QUEUE_PREFIX + token;
      SharedPreferences queue = getSharedPreferences(QUEUE_PREFIX,
                                                             Context.MODE_PRIVATE);
      SharedPreferences.Editor queue_editor = queue.edit();
      // The index entry is committed before the fields, and each commit writes synchronously.
      queue_editor.putString(token, token);
      queue_editor.commit();
      SharedPreferences.Editor editor = this.sharedPreferencesEditor();
      // map entries
      editor.putString("authToken", token);
      // For token "abc", the recording is "/sdcard/abc" and the fields go to the preferences file
      // "ApparatusQueuedFileabc".
      editor.putString("filePath", "/sdcard/"+token);
      editor.putString("fileType", fileType);
      editor.putString("fileFormat", fileFormat);
      editor.putString("encryptionKey", encryptionKey);
      editor.putString("createURL", createURL);
      editor.putLong("submissionTime", Calendar.getInstance().getTimeInMillis());
      editor.commit();
    }

    /**
     * Afterwards every string getter returns null and getSubmissionTime returns the current time.
     */
    public void delete() {
      File f = new File(this.getFilePath());
      f.delete();
      // 1. Unqueue => remove authToken from Queue preference list
      SharedPreferences queue = getSharedPreferences(QUEUE_PREFIX,
                                                             Context.MODE_PRIVATE);
      queue.edit().remove(this.getAuthToken()).commit();
      // 2. Clear SharedPreferencesEditor
      this.sharedPreferencesEditor().clear().commit();
    }

    /**
     * Removing the key after encrypting keeps a second call from encrypting the file again. When
     * encryption fails, MediaEncryptor throws and the key stays for the next try.
     */
    public boolean encrypt() {
      String encryptionKey = this.getEncryptionKey();
      if( encryptionKey != null ) {
        MediaEncryptor.encrypt(this.getFilePath(), encryptionKey);
        this.remove("encryptionKey");
      }
      return true;
    }

    @Override
    public int compareTo(QueuedFile qf) {
      // Orders oldest submission first. An entry with no stored time takes the current time, so it
      // sorts after the others.
      Long atime = this.getSubmissionTime();
      Long btime = qf.getSubmissionTime();
      return atime.compareTo(btime);
    }

    public String getAuthToken() {
      return this.get("authToken");
    }
    public String getFilePath() {
      return this.get("filePath");
    }
    public String getFileType() {
      return this.get("fileType");
    }
    public String getFileFormat() {
      return this.get("fileFormat");
    }
    /**
     * The key material: the first 32 bytes are the AES encryption key, the rest the HMAC key.
     */
    public String getEncryptionKey() {
      return this.get("encryptionKey");
    }
    public String getUrl() {
      return this.get("url");
    }
    public String getCreateURL(){
      return this.get("createURL");
    }
    public long getSubmissionTime() {
      return sharedPreferences().getLong("submissionTime", Calendar.getInstance().getTimeInMillis());
    }
    public long getFileLength() {
      File f = new File(this.getFilePath());
      return f.length();
    }

    public String setUrl(String url) {
      return this.set("url", url);
    }

    private String set(String attr, String value) {
      // commit writes synchronously, so the value is stored before this returns; save does
      // nothing.
      SharedPreferences.Editor editor = this.sharedPreferencesEditor();
      editor.putString(attr, value);
      editor.commit();
      this.save();
      return value;
    }
    private String get(String attr) {
      return this.sharedPreferences().getString(attr, null);
    }
    private void remove(String attr) {
      SharedPreferences.Editor editor = this.sharedPreferencesEditor();
      editor.remove(attr);
      editor.commit();
      this.save();
    }
    private void save() {}
    private SharedPreferences sharedPreferences() {
      return getSharedPreferences(this.preference_name,
                                                       Context.MODE_PRIVATE);
    }
    private SharedPreferences.Editor sharedPreferencesEditor(){
      return this.sharedPreferences().edit();
    }
  }

  public ArrayList<QueuedFile> allInQueue() {
    // Rebuilds entries from the index, whose values are tokens, and sorts them oldest first. Every
    // index value must be a String, or reading it throws ClassCastException.
    SharedPreferences queue = getSharedPreferences(QUEUE_PREFIX,
                                                             Context.MODE_PRIVATE);
    @SuppressWarnings("unchecked")
    HashMap<String, String> pm = (HashMap<String, String>) queue.getAll();
    ArrayList<QueuedFile> qfarray = new ArrayList<QueuedFile>(pm.size());
    Iterator<Map.Entry<String, String>> it = pm.entrySet().iterator();
    while(it.hasNext()) {
      Map.Entry<String,String> pair = it.next();
      qfarray.add(new QueuedFile(pair.getValue()));
    }
    Collections.sort(qfarray);
    return qfarray;
  }

  public synchronized void queueUpload(String token, String fileType, String fileFormat, String encryptionKey, String createURL) {
    // The entry is persisted before it is queued in memory, so it survives a restart. The timer is
    // started only when it is not already running; the task decides to stop under the same lock.
    QueuedFile qf = new QueuedFile(token, fileType, fileFormat, encryptionKey, createURL);
    addToPreQueue(qf);
    if( !timer_task_running ) keepAwake();
  }

  /**
   * The plugin sets this while its activity is in the foreground. While true, the timer keeps
   * running after the queue drains.
   */
  boolean stay_awake = false;
  public void okToSleep() {
    stay_awake = false;
  }
  public void dontSleep() {
    stay_awake = true;
  }

  /**
   * We don't care if the activity is bound/unbound because we manually control the life cycle
   * of the service with start and stop.
   */
  @Override
  public IBinder onBind(Intent i) {
    return mBinder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Calling addFirst over the oldest-first list leaves the oldest entry at the back, where
    // processQueue takes its work.
    this.addToQueue(allInQueue());
    keepAwake();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    sleepWell();
    scheduler.cancel();
  }

  final Timer scheduler = new Timer();
  TimerTask keepAliveTask;
  boolean timer_task_running = false;
  /**
   * The foreground notification keeps the process alive during uploads. The task runs at once and
   * then every SERVICE_PAUSE_LENGTH ms (1000). Only the latest task is kept in keepAliveTask for
   * sleepWell to cancel.
   */
  public void keepAwake() {
    startForeground(NOTIFICATION_ID, makeNotification());
    timer_task_running = true;
    keepAliveTask = new TimerTask() {
      @Override
      public void run() {
        try {
          int status = processQueue();
          if( status == 0 ) {
             // Stops only when the queue is drained and nothing new was queued meanwhile. A
             // failure returns -1, so the task keeps retrying every second.
             synchronized( ApparatusService.this ) {
               if( !stay_awake && pre_q.isEmpty() ) sleepWell();
             }
          }
        } catch(Exception e) {
          Log.e(TAG, "keepAliveTask caught:"+e);
        }
      }
    };
    scheduler.schedule(keepAliveTask, INITIAL_SERVICE_DELAY, SERVICE_PAUSE_LENGTH);
  }

  // add queued files;
  private void addToQueue(ArrayList<QueuedFile> qfs) {
    qlock.lock();
    try {
      for (QueuedFile qf : qfs) {
        q.addFirst(qf);
      }
    } finally {
      qlock.unlock();
    }
  }

  private void addToPreQueue(QueuedFile qf) {
    pre_qlock.lock();
    try {
        pre_q.addFirst(qf);
    } finally {
      pre_qlock.unlock();
    }
  }

  /**
   * Called by the TimerTask every SERVICE_PAUSE_LENGTH milliseconds.
   * Grab new entries from the pre queue and try to process the queue.
   * 0 - we drained the queue
   * -1 - we are in failure mode
   */
  private int processQueue() {
    // grab any new file entries from the prequeue;
    qlock.lock();
    pre_qlock.lock();
    try {
        QueuedFile pqf;
        while( (pqf = pre_q.pollLast()) != null ) {
            q.addFirst(pqf);
        }
    } finally {
        pre_qlock.unlock();
    }

    if( q.isEmpty() ) {
        // The finally that unlocks qlock belongs to the try below, so this early return must
        // unlock it itself.
        qlock.unlock();
        return 0;
    }
    try {
        // Work always starts from the back, the oldest entry. An entry that is not fully uploaded
        // stays there, and the pass ends in failure mode, so the timer tries it again.
        QueuedFile qf = q.peekLast();
        do {
            String location = qf.getUrl();
            Log.d(TAG, "looking up url for "+qf.getAuthToken()+" which says: "+qf.getUrl() );
            if(location == null) {
                // An "err" from create aborts the whole pass with -1. A created location is
                // stored, so later passes resume at the same URL instead of creating another.
                // Encrypting first makes Final-Length the encrypted length.
                qf.encrypt();
                location =  TUSClient.create(qf);
                if( location.equals("err") ) {
                    throw new LoginException();
                }
                qf.setUrl(location);
            }

            long uploaded = TUSClient.upload(qf);
            Log.v(TAG, "processQueue upload returned:" + uploaded );
            long total_size = qf.getFileLength();
            // An entry is done only when the reported byte count equals the file length. Only then
            // are the recording and its preferences deleted.
            if( uploaded != total_size ) {
                Log.v(TAG, "processQueue uploaded:" + uploaded +" != total_size:" +total_size );
                return -1;
            } else {
                q.removeLast();
                Log.d(TAG, "Deleting " + qf.getFilePath() );
                qf.delete();
                Log.d(TAG, "Deleted");
            }
            qf = q.peekLast();
        } while( qf != null);
        return 0;
    } catch( Exception e ) {
        Log.v(TAG, "processQueue caught:"+e );
        return -1;
    } finally {
        qlock.unlock();
    }
  }

  /**
   * The Timer thread itself stays alive, and keepAwake schedules a new task on it; onDestroy ends
   * it.
   */
  private void sleepWell() {
    stopForeground(true);
    keepAliveTask.cancel();
    timer_task_running = false;
  }

  @SuppressLint("NewApi")
  private Notification makeNotification() {
      Context context = getApplicationContext();
      String pkgName = context.getPackageName();
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
      Notification.Builder notification = new Notification.Builder(
              context)
              .setContentTitle("alriren ESM")
              .setContentText("alriren ESM")
              .setTicker("alriren ESM")
              .setOngoing(true)
              .setSmallIcon(getIconResId())
              .setProgress(0, 0, true);
      if( intent != null ) {
          // Tapping the notification opens the app's launch activity, when it has one.
          PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID,
                                          intent, PendingIntent.FLAG_CANCEL_CURRENT);
          notification.setContentIntent(contentIntent);
      }

      // Notification.Builder.build() exists only from API 16; older versions use getNotification.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          return notification.getNotification();
      } else {
          return notification.build();
      }
  }

  private int getIconResId(){
      Context context = getApplicationContext();
      Resources res = context.getResources();
      String pkgName = context.getPackageName();

      // Looked up by name in the running package at runtime. Returns 0 when there is no "icon"
      // drawable.
      return res.getIdentifier("icon", "drawable", pkgName);
  }

  private void createTestFile() {
    String filename = "test_file";
    String string = "123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123123";
    FileOutputStream outputStream;
    try {
       outputStream = openFileOutput( filename, Context.MODE_PRIVATE );
       for( int j = 0; j < 1024*1024; j++ ) {
        outputStream.write(string.getBytes());
        if( j % 1000 == 0 ) Log.v(TAG, "createTestFile:"+j);
       }
       outputStream.close();
    } catch( Exception e ) {
        e.printStackTrace();
    }
  }

}
