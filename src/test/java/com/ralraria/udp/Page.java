package com.ralraria.udp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.ralraria.poolcontrol.MainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page: starts MainActivity, calls the UdpNative plugin through the bridge's
 * "androidBridge" as the page does, and reads the answers and events the page gets.
 */
public class Page {
    /** Keeps every script the bridge runs in the WebView; Robolectric's shadow keeps the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.getBridge().getWebView();
    private final MessageHandler handler =
            (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    private final List<String> scripts = ((RecordingWebView) Shadow.extract(webView)).scripts;
    private int lastId = 0;

    /** Calls a plugin method and returns the id its answers come back under. */
    public String post(String method, String options) {
        String id = String.valueOf(++lastId);
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"UdpNative\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Calls a plugin method and waits for its answer. */
    public JSONObject call(String method, String options) throws Exception {
        return next(post(method, options), 5000);
    }

    /** Adds a listener; the event's answers come back under the returned id. */
    public String listen(String event) {
        return post("addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** Waits for the next answer under this id and takes it; null when none comes in time. */
    public JSONObject next(String id, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(getMainLooper()).idle();
            for (String script : scripts) {
                JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
                if (answer.getString("callbackId").equals(id)) {
                    scripts.remove(script);
                    return answer;
                }
            }
        }
        return null;
    }
}
