/*
 * Robolectric tests that drive Bridge through the JavaScript interface the activity registered.
 * They cover stored preferences and session, device facts and connectivity, settings intents,
 * permission requests, battery and exact-alarm checks, location listening and the diagnostic log.
 * Each test gets a fresh activity from setupActivity and reads state through Robolectric shadows
 * of the activity, the application and the system services.
 */
package com.midavo.agenda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Stored values, device facts, settings screens, permissions, location and diagnostics through Bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptWebView.class)
public class DeviceTest {

    private MainActivity act;
    private Bridge b;

    @Before public void start() {
        act = Robolectric.setupActivity(MainActivity.class);
        // The bridge is taken from the shadow WebView by the name Android, so the tests call the
        // same object the page would.
        b = (Bridge) shadowOf(act.webView()).getJavascriptInterface("Android");
    }

    private Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Returns the permissions in the most recent request, or null when none was made, so tests can
     * check exactly what was asked.
     */
    private String[] asked() {
        ShadowActivity.PermissionsRequest r = shadowOf(act).getLastRequestedPermission();
        return r == null ? null : r.requestedPermissions;
    }

    @Test public void prefsAndSessionAreStoredAndCleared() throws Exception {
        // A preference that was never set reads as an empty string, not null.
        assertEquals("", b.prefGet("theme"));
        b.prefSet("theme", "dark");
        b.prefSet("midavo_web_token", "tok-1");
        assertEquals("dark", b.prefGet("theme"));
        // Reflection reads the private static token in AiHelper to show that setting the web token
        // preference also updates it.
        java.lang.reflect.Field f = AiHelper.class.getDeclaredField("sToken");
        f.setAccessible(true);
        assertEquals("tok-1", f.get(null));

        b.sessionSet("{\"user\":\"a\"}");
        assertEquals("{\"user\":\"a\"}", b.sessionGet());
        b.sessionClear();
        assertEquals("", b.sessionGet());
        b.sessionSet("s2");
        b.nativeLogout();
        assertEquals("", b.sessionGet());
        assertEquals("dark", b.prefGet("theme"));   // logout keeps the preferences
    }

    @Test public void deviceFacts() throws Exception {
        assertEquals("2.167 (2167)", b.appVersion());
        JSONObject d = new JSONObject(b.deviceInfo());
        assertEquals(35, d.getInt("sdk"));
        assertTrue(d.getBoolean("pdfText"));
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities withInternet = ShadowNetworkCapabilities.newInstance();
        shadowOf(withInternet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), withInternet);
        assertEquals("1", b.isOnline());
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        assertEquals("0", b.isOnline());   // a network without internet counts as offline
    }

    @Test public void settingsScreensOpenForThisApp() {
        b.openSettingsFor("x");
        // getNextStartedActivity takes each started intent in order, so every settings call is
        // checked against its own intent.
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.midavo.agenda", i.getDataString());
        b.openNotificationSettings();
        i = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("com.midavo.agenda", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        b.openBatterySettings();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(act).getNextStartedActivity().getAction());
        b.openExactAlarmSettings();
        i = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, i.getAction());
        assertEquals("package:com.midavo.agenda", i.getDataString());
    }

    @Test public void permissionsAskOnlyForWhatIsMissing() {
        assertFalse(b.notificationsAllowed());
        b.requestNotifications();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, asked());

        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
        assertTrue(b.notificationsAllowed());
        // With camera already granted, the comma list holding camera, a blank entry and
        // RECORD_AUDIO leads to a request for RECORD_AUDIO alone.
        b.requestPerms(Manifest.permission.CAMERA + ", ," + Manifest.permission.RECORD_AUDIO);
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, asked());
        // Camera and notifications are both granted by this point, so neither call adds a
        // permission request.
        b.requestPerms(Manifest.permission.CAMERA);
        b.requestNotifications();
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, asked());   // nothing new asked
    }

    @Test public void batteryAndExactAlarmGates() {
        PowerManager pm = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        // The package name has to match the app's, because the shadow records the battery
        // exemption per package.
        shadowOf(pm).setIgnoringBatteryOptimizations("com.midavo.agenda", false);
        assertFalse(b.batteryOk());
        shadowOf(pm).setIgnoringBatteryOptimizations("com.midavo.agenda", true);
        assertTrue(b.batteryOk());
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(b.exactAlarmsOk());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(b.exactAlarmsOk());
    }

    @Test public void locationListensOnlyWithPermission() {
        // Without location permission locStart stays off and asks for fine and then coarse
        // location.
        b.locStart();
        assertEquals("off", b.locState());
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(asked()));

        // Fine location alone is enough to start listening.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        b.locStart();
        assertEquals("on", b.locState());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Registration is checked on the shadow LocationManager, and locStop has to remove the
        // listener again.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        b.locStop();
        assertEquals("off", b.locState());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test public void diagKeepsNewestLinesAndCrashes() {
        b.log("page", "first");
        assertTrue(b.diag().contains("js[page]: first"));
        StringBuilder big = new StringBuilder();
        // Twenty lines of a little over a thousand characters each come to about 20600 characters,
        // past the 16000 cap, so the first entry is trimmed away and the last one stays.
        for (int i = 0; i < 1000; i++) big.append('x');
        for (int i = 0; i < 20; i++) b.log("page", "n" + i + " " + big);
        String d = b.diag();
        assertTrue(d.length() <= Diag.MAX);
        assertFalse(d.contains("js[page]: first"));
        assertTrue(d.contains("js[page]: n19 "));
        assertTrue(d.startsWith("20"));   // a whole line, starting with its date

        // Calling the default handler directly acts as an uncaught crash, which the handler
        // installed at startup writes into the diagnostic log.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(b.diag().contains("CRASH: java.lang.IllegalStateException: boom"));
    }
}
