/*
 * Exposes five calls from the web layer to OrderAlarmService, each turned into an Intent or a read
 * of the service's static fields. start checks the address, starts the service with ACTION_START
 * and then asks for the battery exemption. sync and test send ACTION_SYNC and ACTION_TEST. stop
 * clears the saved address and stops the service. status only reads the shared static state and
 * system settings, and the plugin and service share the preferences file named by
 * OrderAlarmService.PREFS.
 */
package cz.brivalin.dispecink;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Most mezi webovou aplikací a službou {@link OrderAlarmService}, která na pozadí
 * hlídá objednávky bez kurýra.
 */
@CapacitorPlugin(name = "OrderAlarm")
public class OrderAlarmPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        String url = call.getString("url");
        // Only an https address is accepted; null or any other scheme rejects the call and nothing
        // is started.
        if (url == null || !url.startsWith("https://")) {
            call.reject("Chybí adresa.");
            return;
        }
        Context context = getContext();
        Intent intent = new Intent(context, OrderAlarmService.class)
                .setAction(OrderAlarmService.ACTION_START)
                .putExtra("url", url);
        try {
            // On Android O and later startForegroundService is used, and the service's onCreate
            // calls startForeground as that call requires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException e) {
            call.reject("Hlídání dispečinku se nepodařilo spustit.");
            return;
        }
        // The exemption is asked for only after a successful start, because a failed start has
        // already returned above.
        askBatteryExemption(context);
        call.resolve();
    }

    @PluginMethod
    public void sync(PluginCall call) {
        // Jen předá počet čekajících objednávek službě, pokud už běží.
        if (OrderAlarmService.running) {
            Context context = getContext();
            // The null check below keeps the extra at 0 if the call yields no integer.
            Integer awaiting = call.getInt("awaiting", 0);
            try {
                // Guarding on running keeps startService from creating a new service just for a
                // sync, which would not start polling anyway since SYNC returns early in
                // onStartCommand.
                context.startService(
                        new Intent(context, OrderAlarmService.class)
                                .setAction(OrderAlarmService.ACTION_SYNC)
                                .putExtra("awaiting", awaiting != null ? awaiting : 0));
            } catch (RuntimeException e) {}
        }
        // Resolves even when the service is not running or the intent failed, so the web side
        // never sees an error from sync.
        call.resolve();
    }

    @PluginMethod
    public void test(PluginCall call) {
        // Zkušební zvonění: služba krátce přehraje alarm, zavibruje a ukáže notifikaci.
        Context context = getContext();
        // If the service is not running this intent creates it, but the test branch of
        // onStartCommand does not start polling.
        Intent intent = new Intent(context, OrderAlarmService.class).setAction(OrderAlarmService.ACTION_TEST);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            call.resolve();
        } catch (RuntimeException e) {
            // The rejection names the exception class to help diagnose why the service could not
            // start.
            call.reject("Zkoušku se nepodařilo spustit: " + e.getClass().getSimpleName());
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Diagnostika: stav služby, posledního dotazu, notifikací, baterie a hlasitosti alarmu.
        Context context = getContext();
        JSObject out = new JSObject();
        out.put("running", OrderAlarmService.running);
        out.put("ringing", OrderAlarmService.ringingNow);
        out.put("lastResult", OrderAlarmService.lastResult);
        // -1 means no response has been received yet, because lastPollAt is still 0; otherwise the
        // value is whole seconds, so a poll 12 500 ms ago reports 12.
        out.put("lastPollSecondsAgo", OrderAlarmService.lastPollAt == 0 ? -1
                : (System.currentTimeMillis() - OrderAlarmService.lastPollAt) / 1000);
        out.put("soundError", OrderAlarmService.lastSoundError);
        out.put("notifications", NotificationManagerCompat.from(context).areNotificationsEnabled());
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        out.put("batteryUnrestricted",
                pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName()));
        // Both volume keys are left out entirely when AudioManager is unavailable.
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            out.put("alarmVolume", am.getStreamVolume(AudioManager.STREAM_ALARM));
            out.put("alarmVolumeMax", am.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        }
        out.put("version", 2);
        call.resolve(out);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context context = getContext();
        // The address is removed before stopping, so a later sticky restart of the service finds
        // none in preferences and stops itself instead of polling.
        context.getSharedPreferences(OrderAlarmService.PREFS, Context.MODE_PRIVATE)
                .edit().remove("url").apply();
        context.stopService(new Intent(context, OrderAlarmService.class));
        call.resolve();
    }

    // Požádá o výjimku z optimalizace baterie, pokud ji aplikace ještě nemá.
    private void askBatteryExemption(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Returns early when the app is already exempt, so the settings dialog opens only when it
        // is needed.
        if (pm == null || pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
            return;
        }
        try {
            // Opens the system dialog that asks the user to exempt this package, which is
            // identified by a package: URI.
            getActivity().startActivity(new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + context.getPackageName())));
        } catch (RuntimeException ignored) {
            // Když systémový dialog nejde otevřít, spuštění hlídání tím neselže.
        }
    }
}
