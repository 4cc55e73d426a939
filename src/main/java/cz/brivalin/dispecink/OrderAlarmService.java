/*
 * Runs as a foreground service that polls a JSON endpoint on its own HandlerThread, rings an alarm
 * while the server reports waiting orders, and posts a short notification for each new event key.
 * onStartCommand routes START, SYNC and TEST intents. START, or a restart without an intent, loads
 * the address and schedules the poll Runnable, which calls check and reposts itself while running
 * is true. check feeds setAwaiting, which starts or stops ringing, and handleEvents, which calls
 * notifyEvent. Ringing state, players and the saved volume are touched only from handler tasks,
 * while static volatile fields carry diagnostics to the plugin's status call.
 */
package cz.brivalin.dispecink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Služba na popředí, která se pravidelně ptá serveru na objednávky bez kurýra.
 * Když nějaká čeká, spustí alarm; nové události ohlásí krátkou notifikací.
 */
public class OrderAlarmService extends Service {

    /**
     * Preferences file name, also used by the plugin to clear the address on stop.
     */
    static final String PREFS = "order_alarm";
    static final String ACTION_START = "cz.brivalin.dispecink.START";
    static final String ACTION_SYNC = "cz.brivalin.dispecink.SYNC";
    static final String ACTION_TEST = "cz.brivalin.dispecink.TEST";

    private static final String CHANNEL_SERVICE = "hlidani";
    private static final String CHANNEL_ORDERS = "objednavky";
    private static final String CHANNEL_EVENTS = "udalosti";
    /**
     * NOTIF_SERVICE is the foreground notice and NOTIF_ORDER the alarm; event notices use ids from
     * 1000 upward, so they never replace these two.
     */
    private static final int NOTIF_SERVICE = 1;
    private static final int NOTIF_ORDER = 2;
    /**
     * The next poll is posted POLL_MS after the previous check returns, so the real interval is 7
     * s plus however long the request took.
     */
    private static final long POLL_MS = 7000;

    private MediaPlayer player;
    private MediaPlayer noticePlayer;
    private boolean ringing = false;
    private boolean testing = false;
    private PowerManager.WakeLock wakeLock;
    private Handler handler;
    private HandlerThread thread;
    /**
     * Written by onStartCommand on the main thread and read by check on the handler thread, hence
     * volatile.
     */
    private volatile String url;

    // Stav posledního dotazu pro diagnostiku v pluginu (status).
    static volatile String lastResult = "zatím bez dotazu";
    static volatile long lastPollAt = 0;
    /**
     * Set in onCreate and cleared in onDestroy; both the poll loop and the plugin's sync check it.
     */
    static volatile boolean running = false;
    static volatile boolean ringingNow = false;
    static volatile String lastSoundError = null;

    // Klíče událostí, které už byly ohlášeny.
    private final Set<String> seenEvents = new HashSet<>();
    /**
     * True until the first handleEvents call, so events already on the server at start are
     * recorded silently.
     */
    private boolean firstPoll = true;
    // Hlasitost alarmu před zvoněním, aby ji šlo po doznění vrátit.
    private int savedVolume = -1;

    /**
     * One poll cycle: check runs synchronously on the handler thread, then the Runnable reposts
     * itself unless onDestroy has cleared running.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            check();
            if (running) {
                handler.postDelayed(this, POLL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the plugin sees the service as running while it starts up.
        running = true;
        createChannels();
        try {
            Notification note = serviceNotification();
            // On Android 14 and later the foreground service type must be passed; special use is
            // chosen here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_SERVICE, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIF_SERVICE, note);
            }
        } catch (RuntimeException e) {
            // A failure is recorded for status instead of crashing, and polling can still start.
            lastResult = "služba na popředí se nespustila: " + e.getClass().getSimpleName();
        }
        // Dotazování i zvonění běží ve vlastním vlákně a procesor drží vzhůru wake lock.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "brivalin:dispecink");
            // Not reference counted, so the single release in onDestroy frees it. acquire has no
            // timeout, so the CPU stays awake until then.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
        thread = new HandlerThread("order-alarm");
        thread.start();
        // The handler exists before any onStartCommand, which posts all of its work to it.
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent is null when the system restarts the sticky service; that case falls through to
        // restoring the address from preferences.
        String action = intent != null ? intent.getAction() : null;

        // SYNC and TEST return before the polling setup, so they neither start nor reschedule the
        // poll loop.
        if (ACTION_SYNC.equals(action)) {
            final int awaiting = intent.getIntExtra("awaiting", 0);
            handler.post(() -> setAwaiting(awaiting, null));
            return START_STICKY;
        }
        if (ACTION_TEST.equals(action)) {
            handler.post(() -> {
                // A test never interrupts a real alarm.
                if (ringing) {
                    return;
                }
                // testing makes check skip setAwaiting, so a poll that reports 0 cannot silence
                // the test early.
                testing = true;
                // With awaiting 1 and code "zkouška" the alarm title becomes "Objednávka zkouška
                // nemá kurýra".
                startRinging(1, "zkouška");
                handler.postDelayed(() -> {
                    // Stops only if the test is still marked as running; onDestroy's
                    // removeCallbacksAndMessages drops this timer too.
                    if (testing) {
                        testing = false;
                        stopRinging();
                    }
                }, 6000);
            });
            return START_STICKY;
        }

        if (ACTION_START.equals(action) && intent.getStringExtra("url") != null) {
            url = intent.getStringExtra("url");
            // Adresa se uloží, aby ji služba našla i po restartu.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("url", url).apply();
        } else if (url == null) {
            url = getSharedPreferences(PREFS, MODE_PRIVATE).getString("url", null);
        }
        if (url == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Removing first keeps a repeated START from running two poll loops, and the new loop
        // checks immediately.
        handler.removeCallbacks(poll);
        handler.post(poll);
        // Když Android službu ukončí, spustí ji znovu a ta si vezme uloženou adresu.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Drops pending polls and the test timer; a check that is already running finishes first.
        handler.removeCallbacksAndMessages(null);
        // Posted so stopRinging runs on the handler thread like all other ringing code, and
        // quitSafely ends the thread after it.
        handler.post(() -> {
            stopRinging();
            thread.quitSafely();
        });
        // Released at once on the main thread, without waiting for the posted cleanup.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // -- Hlídání -------------------------------------------------------------------------------

    private void check() {
        // Local copy, so one pass uses a single address even if onStartCommand changes url
        // meanwhile.
        String target = url;
        if (target == null) return;

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "BrivalinApp/1 (dispecink; sluzba)");
            // Přibalí cookie z přihlášení ve WebView.
            String cookie = CookieManager.getInstance().getCookie(target);
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            int code = conn.getResponseCode();
            // Set for any HTTP response, even an error; a connection failure leaves it unchanged.
            lastPollAt = System.currentTimeMillis();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                // Relace neplatí: zapomenout adresu a hlídání ukončit.
                lastResult = "odhlášeno (HTTP " + code + ")";
                // With the address gone, a sticky restart stops itself instead of polling again.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove("url").apply();
                stopRinging();
                stopSelf();
                return;
            }
            // Any other non-200 response leaves the current alarm state untouched.
            if (code != HttpURLConnection.HTTP_OK) {
                lastResult = "server odpověděl HTTP " + code;
                return;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[2048];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
            // The whole body is parsed as one JSON object, and malformed JSON lands in the catch
            // below.
            JSONObject json = new JSONObject(buf.toString("UTF-8"));

            // A missing awaiting counts as 0, which silences a ringing alarm.
            int awaiting = json.optInt("awaiting", 0);
            lastResult = "spojení v pořádku, čeká: " + awaiting;

            // A missing code and a JSON null both give null, so the alarm title leaves out the
            // code.
            String orderCode = json.isNull("code") ? null : json.optString("code", null);

            // Během zkoušky zvuku server alarm neovládá.
            if (!testing) {
                setAwaiting(awaiting, orderCode);
            }

            // Events are still handled during a sound test.
            handleEvents(json.optJSONArray("events"));

        } catch (Exception e) {
            // Network, HTTP and JSON errors leave the alarm as it was and only update lastResult.
            lastResult = "bez spojení: " + e.getClass().getSimpleName();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Ohlásí nové události. Při prvním dotazu si je jen zapamatuje, aby se
     * neohlašovalo to, co už na serveru bylo.
     */
    private void handleEvents(JSONArray arr) {
        // A response without an events array still ends the first poll, so events in later
        // responses are announced.
        if (arr == null) {
            firstPoll = false;
            return;
        }
        // served collects every key in this response, empty ones included, for the trimming below.
        Set<String> served = new HashSet<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject ev = arr.optJSONObject(i);
            if (ev == null) continue;
            String key = ev.optString("key", "");
            served.add(key);
            // Empty keys are never announced; add returns false for a key already in the set, so
            // each key is announced at most once while it stays there.
            if (key.isEmpty() || !seenEvents.add(key)) continue;
            if (!firstPoll) {
                notifyEvent(key, ev.optString("title", "Brivalin"), ev.optString("text", ""));
            }
        }
        // Past 500 keys the set keeps only those still served, so none of them is announced again.
        if (seenEvents.size() > 500) seenEvents.retainAll(served);
        firstPoll = false;
    }

    /** Krátká notifikace o události, s cinknutím a vibrací, pokud zrovna nezvoní alarm. */
    private void notifyEvent(String key, String title, String text) {
        // The same request code and FLAG_UPDATE_CURRENT mean every event notice shares one
        // PendingIntent.
        PendingIntent open = PendingIntent.getActivity(this, NOTIF_ORDER, openApp(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification note = new NotificationCompat.Builder(this, CHANNEL_EVENTS)
                .setSmallIcon(R.drawable.ic_stat_brivalin)
                .setColor(0xFF0F766E)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(open)
                .build();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // The id is 1000 plus the low 16 bits of the key's hash, so it falls between 1000 and
            // 66535; keys with equal low bits replace each other's notice.
            try { nm.notify(1000 + (key.hashCode() & 0xFFFF), note); } catch (RuntimeException ignored) {}
        }
        // The chime and vibration are skipped while the alarm rings, because a new vibration would
        // replace the alarm's repeating pattern.
        if (!ringing) {
            try {
                // Only one chime player exists at a time, because the previous one is released
                // first.
                if (noticePlayer != null) noticePlayer.release();
                noticePlayer = newPlayer(R.raw.brivalin_notice, false);
                noticePlayer.setOnCompletionListener(mp -> {
                    mp.release();
                    // Clears the field only if no newer chime has replaced this player.
                    if (noticePlayer == mp) noticePlayer = null;
                });
                noticePlayer.start();
            } catch (Exception ignored) { noticePlayer = null; }
            // The pattern starts at once, vibrates 250 ms, pauses 120 ms, vibrates 250 ms, and
            // does not repeat.
            vibrate(new long[]{0, 250, 120, 250}, -1);
        }
    }

    /** Spustí alarm, když čekají objednávky, a ztiší ho, když už nečeká žádná. */
    private void setAwaiting(int awaiting, String code) {
        // While ringing, a changed count does not update the title. Ringing stops only at exactly
        // 0 and outside a test, so a negative count changes nothing.
        if (awaiting > 0 && !ringing) {
            startRinging(awaiting, code);
        } else if (awaiting == 0 && ringing && !testing) {
            stopRinging();
        }
    }

    // -- Zvuk ----------------------------------------------------------------------------------

    /** Připraví přehrávač pro zvuk z res/raw na kanálu alarmu. */
    private MediaPlayer newPlayer(int resourceId, boolean looping) throws Exception {
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        mp.setDataSource(this,
                Uri.parse("android.resource://" + getPackageName() + "/" + resourceId));
        mp.setLooping(looping);
        // prepare runs synchronously, and its failures propagate to the caller.
        mp.prepare();
        return mp;
    }

    /** Zavibruje podle vzoru; repeat 0 opakuje stále, -1 jednou. */
    private void vibrate(long[] pattern, int repeat) {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) {
            return;
        }
        try {
            // Android 13 and later take VibrationAttributes, 8 to 12 take AudioAttributes, and
            // older versions use the plain array call without attributes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                v.vibrate(VibrationEffect.createWaveform(pattern, repeat),
                        VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, repeat),
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            } else {
                v.vibrate(pattern, repeat);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * NEW_TASK lets a service context start the activity; SINGLE_TOP avoids stacking a second copy
     * when it is already on top.
     */
    private Intent openApp() {
        // Otevře hlavní aktivitu aplikace.
        return new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    private void startRinging(int awaiting, String code) {
        ringing = true;
        ringingNow = true;
        // Cleared so status shows only this ring's sound failure.
        lastSoundError = null;

        // Hlasitost alarmu na maximum; původní se vrátí ve stopRinging().
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                // Remembered so stopRinging can restore the user's volume; -1 marks that nothing
                // was saved.
                savedVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
                am.setStreamVolume(AudioManager.STREAM_ALARM,
                        am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            }
        } catch (RuntimeException e) {
            savedVolume = -1;
        }

        try {
            // The alarm loops; if it fails, the failure is recorded and the vibration and
            // notification still go ahead.
            player = newPlayer(R.raw.brivalin_alarm, true);
            player.start();
        } catch (Exception e) {
            player = null;
            lastSoundError = e.getClass().getSimpleName() + ": " + e.getMessage();
        }

        // Vibrace se opakuje od začátku vzoru, dokud alarm neutichne.
        vibrate(new long[]{0, 600, 300, 600, 1200}, 0);

        // Request code 0 keeps this PendingIntent apart from those created with codes 1 and 2.
        PendingIntent pi = PendingIntent.getActivity(this, 0, openApp(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Awaiting 3 gives "Objednávky bez kurýra (3)"; awaiting 1 with code A12 gives "Objednávka
        // A12 nemá kurýra", and with no code "Objednávka nemá kurýra".
        String title = awaiting > 1
                ? "Objednávky bez kurýra (" + awaiting + ")"
                : "Objednávka" + (code != null ? " " + code : "") + " nemá kurýra";
        // An ongoing alarm-category notice, public on the lock screen, with a full-screen intent
        // that opens the app.
        Notification note = new NotificationCompat.Builder(this, CHANNEL_ORDERS)
                .setSmallIcon(R.drawable.ic_stat_brivalin)
                .setColor(0xFF0F766E)
                .setContentTitle(title)
                .setContentText("Klepněte a přidělte kurýra.")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .build();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            try { nm.notify(NOTIF_ORDER, note); } catch (RuntimeException ignored) {}
        }
    }

    /** Ztiší alarm, vrátí hlasitost, zastaví vibraci a zruší notifikaci objednávky. */
    private void stopRinging() {
        // Each step checks its own state, so calling this when nothing rings only repeats the
        // cancels.
        ringing = false;
        ringingNow = false;
        if (player != null) {
            // stop can throw in some player states, but release runs either way.
            try { player.stop(); } catch (RuntimeException ignored) {}
            player.release();
            player = null;
        }
        // Restores the volume only when startRinging saved one, then marks it as used.
        if (savedVolume >= 0) {
            try {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (am != null) am.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
            } catch (RuntimeException ignored) {}
            savedVolume = -1;
        }
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // cancel also stops any chime vibration still in progress.
        if (v != null) v.cancel();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIF_ORDER);
    }

    // -- Notifikace ----------------------------------------------------------------------------

    private void createChannels() {
        // Channels exist only from Android O; on older versions the builders ignore the channel
        // ids.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // Created in onCreate before the foreground notice is built on this channel; low
        // importance keeps that permanent notice quiet.
        NotificationChannel service = new NotificationChannel(
                CHANNEL_SERVICE, "Hlídání dispečinku", NotificationManager.IMPORTANCE_LOW);
        service.setShowBadge(false);
        nm.createNotificationChannel(service);

        NotificationChannel orders = new NotificationChannel(
                CHANNEL_ORDERS, "Objednávky čekající na zásah", NotificationManager.IMPORTANCE_HIGH);
        orders.setSound(null, null); // zvuk si hlídáme sami z raw
        orders.enableVibration(false); // vibraci řídíme sami
        orders.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(orders);

        NotificationChannel events = new NotificationChannel(
                CHANNEL_EVENTS, "Výjimky v rozvozu", NotificationManager.IMPORTANCE_HIGH);
        // Events get no channel sound or vibration either, because notifyEvent plays its own chime
        // and pattern.
        events.setSound(null, null);
        events.enableVibration(false);
        nm.createNotificationChannel(events);
    }

    private Notification serviceNotification() {
        // Request code NOTIF_SERVICE keeps this PendingIntent apart from those of the alarm and
        // the events.
        PendingIntent pi = PendingIntent.getActivity(this, NOTIF_SERVICE, openApp(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.ic_stat_brivalin)
                .setColor(0xFF0F766E)
                .setContentTitle("Brivalin hlídá dispečink")
                .setContentText("Když objednávka potřebuje zásah, telefon upozorní.")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
    }
}
