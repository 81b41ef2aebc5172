/*
 * Checks one launch of MainActivity through Page: the Bridge holds a PriteRelNativePlugin under
 * the id PriteRelNative, both notification channels exist right after setup, and a configureAudio
 * call posted the way the web app posts it is answered as a success for that method.
 */
package app.priterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import app.priterel.nativebridge.PriteRelNativePlugin;
import com.getcapacitor.PluginHandle;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityStartsTheBridgeWithThePluginLoaded() throws Exception {
        Page page = new Page();
        PluginHandle handle = page.activity.getBridge().getPlugin("PriteRelNative");
        assertTrue(handle.getInstance() instanceof PriteRelNativePlugin);
        // The channels are looked up before any plugin call is made, so they have to exist as soon
        // as launch finishes.
        NotificationManager manager = page.activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("com.equimaps.capacitor_background_geolocation"));
        assertNotNull(manager.getNotificationChannel("priterel.autostart"));
        // Page.call returns the last answer for the call's callback id, and that answer echoes the
        // method name beside the success flag.
        JSONObject answer = page.call("configureAudio", "{}");
        assertTrue(answer.getBoolean("success"));
        assertEquals("configureAudio", answer.getString("methodName"));
    }
}
