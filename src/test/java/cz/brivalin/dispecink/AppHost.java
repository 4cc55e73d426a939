package cz.brivalin.dispecink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the host's part for the tests and the example: Android starts MainActivity as the app
 * starts and runs the services that the app asks for, and the page posts Capacitor's bridge
 * messages to OrderAlarm.
 */
class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final MainActivity activity;
    ServiceController<OrderAlarmService> service;
    private int callbackId;
    private int startId;

    AppHost() {
        // The emulated device's WebView, whose version Capacitor checks.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.86";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The device's decoder knows the two raw sounds.
        for (int id : new int[] {R.raw.brivalin_alarm, R.raw.brivalin_notice}) {
            ShadowMediaPlayer.addMediaInfo(sound(id), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    DataSource sound(int id) {
        return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id));
    }

    /** The page's OrderAlarm.method(options): returns the answer that the bridge sends back. */
    JSONObject call(String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"OrderAlarm\","
                        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        if (!answer.getString("callbackId").equals(String.valueOf(callbackId))) {
            throw new AssertionError("no answer to " + method);
        }
        runServices();
        return answer;
    }

    JSONObject status() throws Exception {
        return call("status", "{}").getJSONObject("data");
    }

    /** Runs the services that the app asked Android to start, and ends those that were stopped. */
    void runServices() throws InterruptedException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(OrderAlarmService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            idle();
        }
        boolean stopped = shadowOf(app).getNextStoppedService() != null;
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
            idle();
        }
    }

    /** Lets time pass on the device's clock, so that the service polls again. */
    void pass(Duration time) throws InterruptedException {
        ShadowSystemClock.advanceBy(time);
        idle();
        runServices();
    }

    /** Waits until the app's threads have done all that is due. */
    void idle() throws InterruptedException {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread thread = looper.getThread();
            try {
                if (looper != Looper.getMainLooper() && thread.isAlive()) {
                    shadowOf(looper).idle();
                }
            } catch (IllegalStateException e) {
                // The service's thread quits after onDestroy; one that was quitting has nothing left to do.
                thread.join(1000);
                if (thread.isAlive()) throw e;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
