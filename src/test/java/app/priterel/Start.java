package app.priterel;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does here: Robolectric launches MainActivity, whose Capacitor Bridge
 * registers and loads the plugins, and prints what started. Run with `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Page page = new Page();
        Bridge bridge = page.activity.getBridge();
        PluginHandle plugin = bridge.getPlugin("PriteRelNative");
        System.out.println("Started " + page.activity.getString(R.string.app_name) + ": " + page.activity.getClass().getName());
        System.out.println("Web app: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("Plugin " + plugin.getId() + ": " + plugin.getInstance().getClass().getName() + " loaded");
    }
}
