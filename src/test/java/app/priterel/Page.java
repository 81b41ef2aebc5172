package app.priterel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity under Robolectric with Capacitor's real Bridge, and calls the plugin the way
 * the web app does: a message posted on the androidBridge interface, answered through
 * window.Capacitor.fromNative(...).
 */
public final class Page {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final WebView webView;
    private final List<JSONObject> messages = new ArrayList<>();
    private String lastScript;
    private int callbackId;

    public Page(Intent intent) {
        // Robolectric has no WebView provider; the Bridge checks the installed version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    public Page() {
        this(null);
    }

    /** Posts a call and runs it on the plugin thread; returns its callback id. */
    public String send(String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", id)
            .put("pluginId", "PriteRelNative")
            .put("methodName", method)
            .put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        return id;
    }

    /** Runs the main looper and returns every message the page got for that callback, in order. */
    public List<JSONObject> answers(String id) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != lastScript && script.startsWith(FROM_NATIVE)) {
                messages.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            }
            lastScript = script;
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject message : messages) {
            if (id.equals(message.getString("callbackId"))) out.add(message);
        }
        return out;
    }

    /** Sends a call and returns the last answer the page got for it, or null if none came. */
    public JSONObject call(String method, String options) throws Exception {
        List<JSONObject> out = answers(send(method, options));
        return out.isEmpty() ? null : out.get(out.size() - 1);
    }
}
