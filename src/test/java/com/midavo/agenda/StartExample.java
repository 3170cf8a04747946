package com.midavo.agenda;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host (Robolectric): mvn -q test -Dtest=StartExample */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test public void start() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        android.webkit.WebView w = a.webView();
        String url = shadowOf(w).getLastLoadedUrl();
        // Robolectric's WebView has no engine: report the load to WebClient as the engine would.
        shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        System.out.println("page: " + url);
        System.out.println("Android bridge: " + shadowOf(a.webView()).getJavascriptInterface("Android"));
        System.out.println("diag log:\n" + Diag.read(a));
    }
}
