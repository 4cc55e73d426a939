package cz.brivalin.dispecink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.CookieManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, as a phone would run it against the dispatch server's address
 * (-Ddispatch.url) with the page's login cookie (-Ddispatch.session). Not part of the test run:
 * README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneExample {

    @Test
    public void run() throws Exception {
        String url = System.getProperty("dispatch.url");
        AppHost host = new AppHost();
        CookieManager.getInstance().setCookie(url, System.getProperty("dispatch.session"));
        String plain = url.replaceFirst("^https:", "http:");
        System.out.println("start " + plain + " -> " + host.call("start", "{\"url\":\"" + plain + "\"}"));
        System.out.println("start " + url + " -> " + host.call("start", "{\"url\":\"" + url + "\"}"));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int poll = 1; poll <= 8; poll++) {
            if (poll > 1) {
                // The device's time passes, on Robolectric's clock and for whoever edits the data file.
                Thread.sleep(7000);
                host.pass(Duration.ofSeconds(7));
            }
            System.out.println("poll " + poll + ": status " + host.status().toString());
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                System.out.println("  notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getString(Notification.EXTRA_TEXT));
            }
        }
        System.out.println("stop -> " + host.call("stop", "{}"));
    }
}
