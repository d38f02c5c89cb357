/*
 * Runs a started foreground service that keeps a notification with six toolbar buttons and holds
 * audio focus with voice-communication attributes, so it is told when calls or other audio take
 * focus away. Both onCreate and onStartCommand run setupForeground and then requestFocus; the
 * started flag makes the notification setup happen only until one startForeground call succeeds.
 * After a full focus loss it asks for focus again every minute on the scheduler. After a short
 * loss it checks the audio mode 5 seconds later. When focus comes back and the saved status is
 * "phone", it shows a verse. Button taps come back as broadcasts to a receiver registered at run
 * time, which opens a screen for the chosen action; onDestroy releases the focus, the receiver and
 * the scheduler.
 */
package biblia.reina.valera.gratis.completa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PorticoProfeta extends Service {

    /**
     * Stays null until the first setupForeground call. createNotificationChannel and the
     * notification builder both read it, so it must be set before either of them runs.
     */
    public String channelId;
    private final Helpers helper = Helpers.hsantuarioHubieres;
    private final Analytics tracker = Analytics.hsantuarioHubieres;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * A single thread runs the repeating focus retries. It is shut down in onDestroy and is never
     * recreated.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds only the most recently scheduled retry. cancelFocusRetry cancels it once focus is held
     * again.
     */
    private Future<?> focusRetryTask;
    /**
     * Becomes true only after startForeground returns. If startForeground throws, it stays false,
     * and the next onStartCommand repeats the whole setup.
     */
    private boolean started = false;
    /**
     * Kept so that a retried setup and onDestroy can unregister the same receiver instance.
     */
    private BroadcastReceiver toolbarReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        setupForeground();
        requestFocus();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setupForeground();
        requestFocus();
        // Asks the system to recreate the service after it is killed. The intent is never read, so
        // the null intent such a restart may pass does no harm.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers start the service instead.
        return null;
    }

    private void setupForeground() {
        if (!started) {
            // The id is built from the package name, so a package "com.example" gives the channel
            // "com.example.toolbar".
            channelId = getPackageName() + ".toolbar";
            helper.setServiceRunning(getApplicationContext(), true);
            // Ads are set up here only while that flag is false.
            if (!ExtiendeHabiendo.splashCreated) {
                helper.initFacebookAds(this);
                helper.initAdmob(this);
            }
            createNotificationChannel();
            Intent intent = new Intent(this, DiciendoCastigo.class);
            // API 21 and above use one toolbar layout; older versions use the other.
            final int layoutRes = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.layout.dejala_comete : R.layout.rodillas_despues;
            RemoteViews contentView = new RemoteViews(getPackageName(), layoutRes);
            // Must run before the builder takes contentView, so the buttons already carry their
            // click intents when the notification is shown.
            registerToolbarReceiver(contentView, getApplicationContext());
            PendingIntent activity = PendingIntent.getActivity(this, 0, intent, 0);
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getResources().getString(R.string.title))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(activity)
                    .setSound(null)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContent(contentView)
                    .build();
            // The same view is used for the expanded notification, so the toolbar appears in both
            // sizes.
            notification.bigContentView = contentView;
            try {
                // A failure is swallowed here. The service then runs without foreground status
                // until a later start succeeds.
                startForeground(5565, notification);
                started = true;
            } catch (Exception ignored) { }
        }
    }

    private void requestFocus() {
        // The field is reassigned on every call. The listener reads this field rather than a copy
        // it captured.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Focus is requested only when this check is false and nothing is already playing
            // music. onCreate and onStartCommand both get here; a second listener would take the
            // focus from the first, so the service keeps one.
            if (!helper.isCallInProgress(TelephonyManager.CALL_STATE_IDLE) && !audioManager.isMusicActive()) {
                if (focusListener == null) focusListener = new AudioManager.OnAudioFocusChangeListener() {
                    public void onAudioFocusChange(int focusChange) {
                        switch (focusChange) {
                            case AudioManager.AUDIOFOCUS_GAIN:
                                // On regaining focus, the retry loop stops and any "phone" status
                                // is cleared.
                                cancelFocusRetry();
                                clearPhoneState();
                                break;

                            case AudioManager.AUDIOFOCUS_LOSS:
                                // Gives up the focus it no longer has, then polls. For a loss at
                                // t=0 the first attempt runs at 60 s, and each later one runs 60 s
                                // after the previous attempt finishes.
                                audioManager.abandonAudioFocus(focusListener);
                                focusRetryTask = scheduler.scheduleWithFixedDelay(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateMediaState();
                                        // requestFocus checks its conditions again on each run.
                                        // While music is playing no request is made, and the loop
                                        // keeps going.
                                        requestFocus();
                                    }
                                }, 60, 60, TimeUnit.SECONDS);
                                break;

                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                // The audio mode is read 5 seconds after the short loss, on a
                                // thread of its own, so the listener returns at once.
                                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                                executor.schedule(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkAudioMode(focusChange);
                                    }
                                }, 5, TimeUnit.SECONDS);
                                // The check still runs; the thread ends after it.
                                executor.shutdown();
                                break;

                            case AudioManager.AUDIOFOCUS_NONE:
                                // Any other reported change of this value leads straight to a new
                                // request.
                                requestFocus();
                                break;
                        }
                    }
                };
                // API 26 and above ask through an AudioFocusRequest. Because delayed gain is
                // accepted, focus can also arrive later through the GAIN case of the listener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final Object focusLock = new Object();
                    AudioAttributes attrs = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();
                    AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(attrs)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(focusListener)
                            .build();
                    // Only an immediate grant is handled here. A delayed result is finished by the
                    // listener when the system grants focus.
                    int res = audioManager.requestAudioFocus(req);
                    synchronized (focusLock) {
                        if (res != AudioManager.AUDIOFOCUS_REQUEST_FAILED &&
                                res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            cancelFocusRetry();
                            clearPhoneState();
                        }
                    }
                } else {
                    // Before API 26 the request names the voice-call stream in place of audio
                    // attributes.
                    int res = audioManager.requestAudioFocus(focusListener,   AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                    if (res != AudioManager.AUDIOFOCUS_REQUEST_FAILED && res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        cancelFocusRetry();
                        clearPhoneState();
                    }
                }
            }
        }
    }

    /**
     * Acts only when the stored status is exactly "phone". It resets the status to "none" before
     * showing the verse.
     */
    private void clearPhoneState() {
        String status = helper.getAudioStatus(getApplicationContext());
        if (status.equals("phone")) {
            helper.setAudioStatus(getApplicationContext(), "none");
            helper.showVerseAfterCall(getApplicationContext());
        }
    }

    /**
     * The checks run in this order, so the phone check is written last. When both are true the
     * status ends up as "phone", not "music".
     */
    private void updateMediaState() {
        if (audioManager.isMusicActive()) {
            helper.setAudioStatus(getApplicationContext(), "music");
        }
        if (helper.isCallInProgress(TelephonyManager.CALL_STATE_IDLE)) {
            helper.setAudioStatus(getApplicationContext(), "phone");
        }
    }

    /**
     * MODE_IN_CALL and MODE_IN_COMMUNICATION both set "phone". Any other mode keeps whatever
     * updateMediaState just wrote.
     */
    private void checkAudioMode(int focusChange) {
        updateMediaState();
        switch (audioManager.getMode()) {
            case AudioManager.MODE_IN_CALL:
                helper.setAudioStatus(getApplicationContext(), "phone");
                break;
            case AudioManager.MODE_IN_COMMUNICATION:
                helper.setAudioStatus(getApplicationContext(), "phone");
                break;
        }
    }

    private void cancelFocusRetry() {
        // Passing true interrupts a retry that is already running.
        if (scheduler != null && focusRetryTask != null) focusRetryTask.cancel(true);
    }

    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps the notification silent. Creating a channel again with an
            // existing id does not change that channel's importance.
            NotificationChannel chan = new NotificationChannel(channelId, getPackageName() + ".service", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(chan);
        }
    }

    public void registerToolbarReceiver(RemoteViews rv, final Context c) {
        // The six actions are the only link between the buttons and the receiver. Every
        // PendingIntent uses request code 1, and they stay distinct only because their actions
        // differ.
        Intent bIntent = new Intent("Bible");
        Intent fIntent = new Intent("Favorites");
        Intent nIntent = new Intent("Notes");
        Intent dIntent = new Intent("Daily");
        Intent rIntent = new Intent("Random");
        Intent sIntent = new Intent("Settings");
        PendingIntent bPIntent = PendingIntent.getBroadcast(c, 1, bIntent, 0);
        PendingIntent fPIntent = PendingIntent.getBroadcast(c, 1, fIntent, 0);
        PendingIntent nPIntent = PendingIntent.getBroadcast(c, 1, nIntent, 0);
        PendingIntent dPIntent = PendingIntent.getBroadcast(c, 1, dIntent, 0);
        PendingIntent rPIntent = PendingIntent.getBroadcast(c, 1, rIntent, 0);
        PendingIntent sPIntent = PendingIntent.getBroadcast(c, 1, sIntent, 0);
        final IntentFilter filter = new IntentFilter();
        filter.addAction("Bible");
        filter.addAction("Favorites");
        filter.addAction("Notes");
        filter.addAction("Daily");
        filter.addAction("Random");
        filter.addAction("Settings");
        // A retried start registers again, so the receiver of a failed start goes first.
        if (toolbarReceiver != null) c.unregisterReceiver(toolbarReceiver);
        // The receiver is registered on c, which is the application context. onDestroy unregisters
        // it from that same context.
        c.registerReceiver(toolbarReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    tracker.trackEvent(context, "Toolbar", "Action", action);
                    // Closes the notification shade so the screen being opened can be seen.
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    Intent i = null;
                    // The action is saved under "ExtraData" on both branches, before the choice of
                    // screen is made.
                    helper.getPrefs(getApplicationContext()).edit().putString("ExtraData", action).apply();
                    // When the app is not open, LevantaLlevadlo is started with the action as an
                    // extra, and the screen below is not chosen here.
                    if (!helper.isAppOpen(getApplicationContext())) {
                        i = new Intent(context.getApplicationContext(), LevantaLlevadlo.class);
                        i.putExtra("Action", intent.getAction());
                    } else {
                        switch (action) {
                            case "Bible":
                                i = new Intent(context.getApplicationContext(), DiciendoCastigo.class);
                                break;
                            case "Favorites":
                                i = new Intent(context.getApplicationContext(), PiedraBethel.class);
                                break;
                            case "Notes":
                                i = new Intent(context.getApplicationContext(), DesiertoEmpero.class);
                                break;
                            case "Daily":
                                i = new Intent(context.getApplicationContext(), CabrasTribus.class);
                                // A non-empty list needs at least 8 entries, with numbers at
                                // indexes 0, 2, 4, 5, 6 and 7; otherwise it throws. Index 0 is
                                // ChapQuant, 1 is the text, 2 the book id, 3 the book name, 4 the
                                // verse, 5 the chapter and 7 imgBg. An empty list opens the screen
                                // without extras.
                                ArrayList<String> dailyVerse = helper.getDailyVerse(context);
                                if (dailyVerse.size() > 0) {
                                    int chapQuant = Integer.parseInt(dailyVerse.get(0));
                                    String v_text = dailyVerse.get(1);
                                    int b_id = Integer.parseInt(dailyVerse.get(2));
                                    String b_name = dailyVerse.get(3);
                                    int v_number = Integer.parseInt(dailyVerse.get(4));
                                    int c_number = Integer.parseInt(dailyVerse.get(5));
                                    Integer.parseInt(dailyVerse.get(6));
                                    int imgBg = Integer.parseInt(dailyVerse.get(7));
                                    i.putExtra("ChapQuant", chapQuant);
                                    i.putExtra("v_text", v_text);
                                    i.putExtra("b_name", b_name);
                                    i.putExtra("v_number", v_number);
                                    i.putExtra("c_number", c_number);
                                    i.putExtra("b_id", b_id);
                                    i.putExtra("imgBg", imgBg);
                                    i.putExtra("from", "daily");
                                }
                                break;
                            case "Random":
                                i = new Intent(context.getApplicationContext(), CabrasTribus.class);
                                break;
                            case "Settings":
                                i = new Intent(context.getApplicationContext(), SettingsActivity.class);
                                break;
                        }
                    }
                    if (i != null) {
                        // NEW_TASK is required because the activity is started from a service
                        // context. CLEAR_TOP brings an existing copy of the screen to the top
                        // instead of stacking another one.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
            }
        }, filter);
        // Each button sends its own action broadcast to the receiver registered above.
        rv.setOnClickPendingIntent(R.id.btn_bible, bPIntent);
        rv.setOnClickPendingIntent(R.id.btn_favorites, fPIntent);
        rv.setOnClickPendingIntent(R.id.btn_notes, nPIntent);
        rv.setOnClickPendingIntent(R.id.btn_daily, dPIntent);
        rv.setOnClickPendingIntent(R.id.btn_random, rPIntent);
        rv.setOnClickPendingIntent(R.id.btn_settings, sPIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the focus only when a listener was ever created, since a request may never have
        // been made.
        if (audioManager != null && focusListener != null) audioManager.abandonAudioFocus(focusListener);
        // A restarted service registers its own receiver; this one would open every screen twice.
        getApplicationContext().unregisterReceiver(toolbarReceiver);
        // Cancels the focus retry, which would otherwise run every minute after destruction.
        scheduler.shutdown();
        // Runs last, after focus, receiver and scheduler have been released.
        helper.setServiceRunning(getApplicationContext(), false);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Only clears the two flags. The service itself is not stopped here.
        helper.setServiceRunning(getApplicationContext(), false);
        helper.setAppOpen(getApplicationContext(), false);
    }
}
