package com.midavo.agenda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptWebView.class)
public class StartTest {

    private MainActivity act;

    @Before public void start() {
        ScriptWebView.scripts.clear();
        act = Robolectric.setupActivity(MainActivity.class);
    }

    @Test public void startShowsThePageWithBridgeAndClient() {
        ShadowWebView w = shadowOf(act.webView());
        assertEquals("file:///android_asset/index.html", w.getLastLoadedUrl());
        assertTrue(w.getJavascriptInterface("Android") instanceof Bridge);
        assertTrue(w.getWebViewClient() instanceof WebClient);
        assertTrue(act.webView().getSettings().getJavaScriptEnabled());
        assertSame(act.webView(), shadowOf(act).getContentView());
        assertNotNull(CrashLog.prev());   // CrashLog chains to Beacon's handler
    }

    @Test public void backKeyClosesTheDrawerThenGoesBack() {
        Bridge b = (Bridge) shadowOf(act.webView()).getJavascriptInterface("Android");
        WebView w = act.webView();
        shadowOf(w).pushEntryToHistory("file:///android_asset/index.html");
        shadowOf(w).pushEntryToHistory("file:///android_asset/index.html#ai");
        b.drawerState(1);
        act.onBackPressed();
        assertEquals("closeDrawer()", ScriptWebView.scripts.get(ScriptWebView.scripts.size() - 1));
        assertFalse(act.drawerOpen);
        assertFalse(act.isFinishing());

        act.onBackPressed();   // drawer closed: the WebView goes back
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(act.isFinishing());
        act.onBackPressed();   // nothing to go back to: the default ends the activity
        assertTrue(act.isFinishing());
    }
}
