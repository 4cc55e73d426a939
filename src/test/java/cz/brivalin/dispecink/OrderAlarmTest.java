package cz.brivalin.dispecink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class OrderAlarmTest {

    private static final Duration POLL = Duration.ofSeconds(7);

    private Path data;
    private HttpsServer server;
    private String url;
    private AppHost host;
    private AudioManager audio;
    private NotificationManager notifications;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        data = Files.createTempFile("dispatch", ".txt");
        serve("");
        server = DispatchServer.start(0, data);
        url = "https://localhost:" + server.getAddress().getPort() + "/";
        // A new process: the service's state starts afresh.
        OrderAlarmService.lastResult = "zatím bez dotazu";
        OrderAlarmService.lastPollAt = 0;
        host = new AppHost();
        // The page's login leaves the session cookie in the WebView.
        CookieManager.getInstance().setCookie(url, "relace=dispecer-7");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        if (host.service != null) {
            host.service.destroy();
            host.idle();
        }
        server.stop(0);
    }

    /** Writes the stand-in's data file: its session cookie and the given orders and events. */
    private void serve(String lines) throws Exception {
        Files.writeString(data, "cookie | relace=dispecer-7\n" + lines);
    }

    private void start() throws Exception {
        assertTrue(host.call("start", "{\"url\":\"" + url + "\"}").getBoolean("success"));
    }

    private String savedUrl() {
        return host.app.getSharedPreferences(OrderAlarmService.PREFS, 0).getString("url", null);
    }

    private void exemptFromBatteryOptimization() {
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            out.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        return out;
    }

    private Notification alarm() {
        return shadowOf(notifications).getNotification(2);
    }

    private String alarmTitle() {
        return alarm().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void startSavesTheAddressAndPolls() throws Exception {
        JSONObject answer = host.call("start", "{\"url\":\"" + url + "\"}");
        assertTrue(answer.getBoolean("success"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(host.activity).getNextStartedActivity().getAction());
        assertEquals(url, savedUrl());
        JSONObject status = host.status();
        assertTrue(status.getBoolean("running"));
        assertEquals("spojení v pořádku, čeká: 0", status.getString("lastResult"));
    }

    @Test
    public void startRejectsAMissingOrPlainAddressAndAsksNoExemptionTwice() throws Exception {
        for (String options : new String[] {"{}", "{\"url\":\"http://localhost/\"}"}) {
            JSONObject answer = host.call("start", options);
            assertFalse(answer.getBoolean("success"));
            assertEquals("Chybí adresa.", answer.getJSONObject("error").getString("message"));
        }
        assertNull(host.service);
        exemptFromBatteryOptimization();
        start();
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void alarmRingsWhileOrdersWaitAndFallsSilent() throws Exception {
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        serve("order | A7 |\norder | B3 | Novák\n");
        start();
        assertEquals("Objednávka A7 nemá kurýra", alarmTitle());
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm().contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(host.status().getBoolean("ringing"));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying() && player.isLooping());
        assertEquals(host.sound(R.raw.brivalin_alarm), shadowOf(player).getDataSource());
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(0, shadowOf(vibrator).getRepeat());

        serve("order | A7 | Dvořák\n");
        host.pass(POLL);
        assertNull(alarm());
        assertFalse(host.status().getBoolean("ringing"));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(player.isPlaying());
        assertTrue(shadowOf(vibrator).isCancelled());

        serve("order | C1 |\norder | C2 |\n");
        host.pass(POLL);
        assertEquals("Objednávky bez kurýra (2)", alarmTitle());
    }

    @Test
    public void pollErrorsGoToTheStatus() throws Exception {
        server.removeContext("/");
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        start();
        assertEquals("server odpověděl HTTP 500", host.status().getString("lastResult"));
        server.stop(0);
        host.pass(POLL);
        assertEquals("bez spojení: ConnectException", host.status().getString("lastResult"));
        assertTrue(host.status().getBoolean("running"));
    }

    @Test
    public void newEventsAreAnnouncedOnce() throws Exception {
        serve("event | e1 | Staré | Bylo tu už předtím.\n");
        start();
        assertEquals(List.of("Brivalin hlídá dispečink"), titles());

        serve("event | e1 | Staré | Bylo tu už předtím.\nevent | e2 | Zpoždění | Kurýr Novák má zpoždění.\n"
                + "event |  | Bez klíče | Nemá klíč.\n");
        host.pass(POLL);
        assertEquals(List.of("Brivalin hlídá dispečink", "Zpoždění"), titles());
        Notification notice = shadowOf(notifications).getAllNotifications().get(1);
        assertEquals("Kurýr Novák má zpoždění.", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(host.sound(R.raw.brivalin_notice), shadowOf(players.get(0)).getDataSource());

        host.pass(POLL);
        assertEquals(2, titles().size());
    }

    @Test
    public void pastFiveHundredKeysEventsStillServedAreNotAnnouncedAgain() throws Exception {
        StringBuilder events = new StringBuilder();
        for (int i = 0; i < 501; i++) events.append("event | e").append(i).append(" | Událost | Text.\n");
        serve(events.toString());
        start();
        host.pass(POLL);
        assertEquals(List.of("Brivalin hlídá dispečink"), titles());
    }

    @Test
    public void loggedOutForgetsTheAddressAndStops() throws Exception {
        serve("order | A7 |\n");
        start();
        assertTrue(host.status().getBoolean("ringing"));
        Files.writeString(data, "cookie | relace=jina\norder | A7 |\n");
        host.pass(POLL);
        JSONObject status = host.status();
        assertEquals("odhlášeno (HTTP 401)", status.getString("lastResult"));
        assertFalse(status.getBoolean("ringing"));
        assertFalse(status.getBoolean("running"));
        assertNull(host.service);
        assertNull(savedUrl());
    }

    @Test
    public void syncRingsWhileTheServiceRuns() throws Exception {
        assertTrue(host.call("sync", "{\"awaiting\":3}").getBoolean("success"));
        assertNull(host.service);
        start();
        host.call("sync", "{\"awaiting\":3}");
        assertEquals("Objednávky bez kurýra (3)", alarmTitle());
        host.call("sync", "{\"awaiting\":0}");
        assertNull(alarm());
        assertFalse(host.status().getBoolean("ringing"));
    }

    @Test
    public void testRingsForSixSecondsAndNeverDuringARealAlarm() throws Exception {
        start();
        host.pass(Duration.ofSeconds(4));
        assertTrue(host.call("test", "{}").getBoolean("success"));
        assertEquals("Objednávka zkouška nemá kurýra", alarmTitle());
        host.pass(Duration.ofSeconds(3));
        assertEquals("spojení v pořádku, čeká: 0", host.status().getString("lastResult"));
        assertTrue(host.status().getBoolean("ringing"));
        host.pass(Duration.ofSeconds(3));
        assertFalse(host.status().getBoolean("ringing"));

        serve("order | A7 |\n");
        host.pass(POLL);
        host.call("test", "{}");
        host.pass(Duration.ofSeconds(6));
        assertEquals("Objednávka A7 nemá kurýra", alarmTitle());
        assertTrue(host.status().getBoolean("ringing"));
    }

    @Test
    public void statusReflectsTheService() throws Exception {
        assertEquals(-1, host.status().getInt("lastPollSecondsAgo"));
        shadowOf(notifications).setNotificationsEnabled(false);
        exemptFromBatteryOptimization();
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        ShadowMediaPlayer.resetStaticState();
        serve("order | A7 |\n");
        start();
        JSONObject status = host.status();
        assertTrue(status.getBoolean("running"));
        assertTrue(status.getBoolean("ringing"));
        assertTrue(status.getInt("lastPollSecondsAgo") >= 0);
        assertTrue(status.getString("soundError").startsWith("IllegalArgumentException"));
        assertFalse(status.getBoolean("notifications"));
        assertTrue(status.getBoolean("batteryUnrestricted"));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), status.getInt("alarmVolume"));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), status.getInt("alarmVolumeMax"));
        assertEquals(2, status.getInt("version"));
    }

    @Test
    public void stopForgetsTheAddressAndStopsTheService() throws Exception {
        start();
        assertTrue(host.call("stop", "{}").getBoolean("success"));
        assertNull(host.service);
        assertFalse(host.status().getBoolean("running"));
        assertNull(savedUrl());
    }

    @Test
    public void restartWithNoIntentPollsTheSavedAddress() throws Exception {
        serve("order | A7 |\n");
        host.app.getSharedPreferences(OrderAlarmService.PREFS, 0).edit().putString("url", url).commit();
        host.service = Robolectric.buildService(OrderAlarmService.class).create();
        assertEquals(Service.START_STICKY, host.service.get().onStartCommand(null, Service.START_FLAG_RETRY, 1));
        host.idle();
        assertEquals("Objednávka A7 nemá kurýra", alarmTitle());
        host.service.destroy();
        host.idle();

        host.app.getSharedPreferences(OrderAlarmService.PREFS, 0).edit().clear().commit();
        host.service = Robolectric.buildService(OrderAlarmService.class).create();
        assertEquals(Service.START_NOT_STICKY, host.service.get().onStartCommand(null, Service.START_FLAG_RETRY, 2));
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
    }
}
