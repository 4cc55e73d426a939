package cz.brivalin.dispecink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Resources;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsWithOrderAlarmOnTheBridge() throws Exception {
        AppHost host = new AppHost();
        JSONObject status = host.status();
        assertFalse(status.getBoolean("running"));
        assertEquals(2, status.getInt("version"));
        Resources res = host.activity.getResources();
        assertEquals("ic_stat_brivalin", res.getResourceEntryName(R.drawable.ic_stat_brivalin));
        assertEquals("brivalin_alarm", res.getResourceEntryName(R.raw.brivalin_alarm));
        assertEquals("brivalin_notice", res.getResourceEntryName(R.raw.brivalin_notice));
    }
}
