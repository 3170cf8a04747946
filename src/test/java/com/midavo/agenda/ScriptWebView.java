package com.midavo.agenda;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Test shadow: keeps every script the app hands to evaluateJavascript, in order. */
@Implements(WebView.class)
public class ScriptWebView extends ShadowWebView {
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** Waits (up to 20 s) for the app's worker threads, running the main looper meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The last callback script that calls the page function type, or null. */
    static String last(String type) {
        for (int i = scripts.size() - 1; i >= 0; i--)
            if (scripts.get(i).startsWith(type + "(")) return scripts.get(i);
        return null;
    }

    /** Waits for the next callback to the page function type and returns its JSON. */
    static JSONObject result(String type) throws Exception {
        await(() -> last(type) != null);
        String js = last(type);
        scripts.clear();
        String json = js.substring(js.indexOf("\",\"") + 3, js.length() - 2);
        return new JSONObject(new JSONObject("{\"v\":\"" + json + "\"}").getString("v"));
    }
}
