/*
 * Exposes Android features to the page inside the app's WebView: each public method marked
 * @JavascriptInterface can be called from script. Quick queries return a String, boolean or int
 * directly, while slower work (activation, document text, OCR, AI) runs on a new Thread and
 * reports back through cb, which forwards a type name, the caller's id and a JSON string to
 * MainActivity.jsCallback. Most features are reached by reflection through callStatic on helper
 * classes such as Activation, Reminders, DocText and AiHelper. Most methods catch every Throwable
 * and turn it into err JSON, a default value or a log line, so failures rarely reach the page as
 * exceptions. Location state and the AI cancellation list live in instance fields shared between
 * calls.
 */
package com.midavo.agenda;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * الجسر بين app.js (واجهة الـ WebView) وكود الأندرويد.
 *
 * الرد غير المتزامن بيوصل عن طريق MainActivity.jsCallback(type, id, json).
 */
public class Bridge {

    /**
     * The owning activity supplies the Context, preferences, system services, permission helpers
     * and the callback into the page; every method reaches Android through it.
     */
    private final MainActivity act;

    /**
     * The bridge holds no other state until locStart or aiCancel is called.
     */
    public Bridge(MainActivity a) { act = a; }

    /**
     * {@link Diag#log(Context, String)} with a try/catch, so logging can
     * never throw into the caller.
     */
    private void log(String m) {
        // The "bridge: " prefix marks these lines in the shared Diag log, which diag() returns to
        // the page.
        try { Diag.log(act, "bridge: " + m); } catch (Throwable ignored) {}
    }

    /**
     * Is the device network-online right now?
     * Fail-open to "1": only a positive "no" reads as offline.
     */
    @JavascriptInterface
    public String isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    act.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no ConnectivityManager the state is unknown, so it answers online, the same as
            // the catch branch.
            if (cm == null) return "1";

            // No active network, or no capabilities for it, is a definite offline answer.
            Network n = cm.getActiveNetwork();
            if (n == null) return "0";
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            if (nc == null) return "0";
            // A network that exists but lacks the INTERNET capability counts as offline; whether
            // the internet is actually reachable (NET_CAPABILITY_VALIDATED) is not checked.
            return nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    ? "1" : "0";
        } catch (Throwable ignored) {
            return "1"; // fail-open
        }
    }

    /** app.js reports the drawer state with 1 (open) or 0 (closed). */
    @JavascriptInterface
    public void drawerState(int open) {
        // Any value other than 1, such as 2 or -1, is stored as closed.
        try { act.drawerOpen = open == 1; } catch (Throwable ignored) {}
    }

    /**
     * Single delivery path for every asynchronous result, called from worker threads as well as
     * the JS thread. The types used here are midavoActResult, midavoImageResult, midavoFileText,
     * midavoDocResult, midavoOcrResult, midavoAiStream and midavoAiResult. A throwing callback is
     * swallowed, so a worker always ends quietly.
     */
    private void cb(String type, String id, String json) {
        try { act.jsCallback(type, id, json); } catch (Throwable ignored) {}
    }

    /** Reflection helper: invokes a static method by class and method name. */
    private static Object callStatic(String cls, String m,
            Class<?>[] types, Object[] args) throws Exception {
        // getDeclaredMethod finds private and package-private methods too, but only those declared
        // on that exact class and with exactly these parameter types; setAccessible lets
        // non-public ones be invoked. The null receiver means only static methods work. Exceptions
        // thrown inside the target arrive wrapped in InvocationTargetException.
        Method mm = Class.forName(cls).getDeclaredMethod(m, types);
        mm.setAccessible(true);
        return mm.invoke(null, args);
    }

    /**
     * Shared parameter list for helpers whose only argument is a Context, such as
     * Activation.stateJson or Reminders.allowed.
     */
    private static final Class<?>[] CTX = new Class<?>[] { Context.class };

    /** Resolves name under dir; the result must stay inside dir. */
    static File fileIn(File dir, String name) throws java.io.IOException {
        // Canonical paths resolve ".." and symlinks, so a name like "../x.pdf" against /d
        // canonicalizes outside /d/ and is refused. The trailing separator in base stops a sibling
        // folder such as /d2 from matching the prefix /d.
        File f = new File(dir, name);
        String base = dir.getCanonicalPath() + File.separator;
        if (!f.getCanonicalPath().startsWith(base))
            throw new java.io.IOException("name outside folder: " + name);
        return f;
    }

    /**
     * Builds the error JSON sent to the page; for example err("read", m) gives
     * {"ok":false,"error":"read","message":m}. The catch returns a fixed object without a message,
     * so callers always get parseable JSON.
     */
    static String err(String code, String m) {
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("ok", false);
            o.put("error", code);
            o.put("message", m);
            return o.toString();
        } catch (Throwable ignored) {
            return "{\"ok\":false,\"error\":\"generic\"}";
        }
    }

    // ── Activation ──────────────────────────────────────────────────
    @JavascriptInterface
    public String actState() {
        // Activation.stateJson is preferred; a null result or any failure falls through to
        // rebuilding the state from the midavo_act preferences below.
        try {
            Object r = callStatic("com.midavo.agenda.Activation", "stateJson",
                    CTX, new Object[] { act });
            if (r != null) return r.toString();
        } catch (Throwable e) { log("actState Activation failed: " + e); }
        // Inline fallback so the activation screen never goes blank.
        try {
            android.content.SharedPreferences sp =
                    act.getSharedPreferences("midavo_act", Context.MODE_PRIVATE);
            String status = sp.getString("status", "none");
            long exp = 0;
            // getLong throws ClassCastException when the key holds another type, so each long read
            // is guarded on its own and defaults to 0.
            try { exp = sp.getLong("expiry", 0); } catch (Throwable ignored) {}
            // An "active" status whose expiry is already past is reported as expired. An expiry of
            // 0 is treated as none, so active with exp=0 stays active.
            if ("active".equals(status) && exp > 0 && exp < System.currentTimeMillis())
                status = "expired";
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("ok", true);
            o.put("status", status);
            o.put("expiry", exp);
            o.put("request", sp.getString("request", ""));
            long lastOk = 0;
            try { lastOk = sp.getLong("last_ok", 0); } catch (Throwable ignored) {}
            o.put("lastOk", lastOk);
            // The grace period is the fixed value 14 in this fallback; it is not read from
            // preferences.
            o.put("graceDays", 14);
            o.put("name", sp.getString("name", ""));
            o.put("mobile", sp.getString("mobile", ""));
            o.put("office", sp.getString("office", ""));
            o.put("duration", sp.getString("duration", ""));
            o.put("username", sp.getString("username", ""));
            o.put("syn", sp.getString("syn", ""));
            o.put("email", sp.getString("email", ""));
            return o.toString();
        } catch (Throwable ignored) { return "{\"status\":\"none\"}"; }
    }

    /**
     * The stored registration credential; falls back to the raw
     * "reg_cred" preference, or an empty string.
     */
    @JavascriptInterface
    public String actCred() {
        try {
            Object r = callStatic("com.midavo.agenda.Activation", "credJson",
                    CTX, new Object[] { act });
            if (r != null) return r.toString();
        } catch (Throwable e) { log("actCred failed: " + e); }
        try {
            android.content.SharedPreferences sp =
                    act.getSharedPreferences("midavo_act", Context.MODE_PRIVATE);
            // Raw stored string under reg_cred, the same key that the actSaveCred fallback writes.
            return sp.getString("reg_cred", "");
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * Persists the credential JSON through Activation.saveCred. If that call fails, the fallback
     * writes the raw string under reg_cred, where actCred's fallback reads it.
     */
    @JavascriptInterface
    public void actSaveCred(String json) {
        try {
            callStatic("com.midavo.agenda.Activation", "saveCred",
                    new Class<?>[] { Context.class, String.class },
                    new Object[] { act, json });
        } catch (Throwable e) {
            log("actSaveCred failed: " + e);
            // Fallback: store the credential directly.
            try {
                // commit writes synchronously, so an actCred that follows sees the value.
                act.getSharedPreferences("midavo_act", Context.MODE_PRIVATE)
                        .edit().putString("reg_cred", json).commit();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns at once and later delivers Activation.refresh's JSON, or an err object, as
     * midavoActResult with the caller's id. Each call starts its own thread, so two calls may
     * finish in either order, and only the id tells the results apart.
     */
    @JavascriptInterface
    public void actRefresh(final String id) {
        // Runs off the UI thread.
        new Thread(new Runnable() { public void run() {
            String r;
            try {
                Object o = callStatic("com.midavo.agenda.Activation", "refresh",
                        CTX, new Object[] { act });
                r = o == null ? err("generic", "تم") : o.toString();
            } catch (Throwable e) { log("actRefresh failed: " + e); r = err("generic", "تم"); }
            cb("midavoActResult", id, r);
        }}).start();
    }

    /**
     * Hands the six strings unchanged, in this order, to Activation.request after the Context; the
     * reply follows the same midavoActResult path as actRefresh.
     */
    @JavascriptInterface
    public void actRequest(final String id, final String name,
            final String mobile, final String bar, final String office,
            final String dur, final String extra) {
        new Thread(new Runnable() { public void run() {
            String r;
            try {
                Object o = callStatic("com.midavo.agenda.Activation", "request",
                        new Class<?>[] { Context.class, String.class, String.class,
                                String.class, String.class, String.class, String.class },
                        new Object[] { act, name, mobile, bar, office, dur, extra });
                r = o == null ? err("generic", "تم") : o.toString();
            } catch (Throwable e) { log("actRequest failed: " + e); r = err("generic", "تم"); }
            cb("midavoActResult", id, r);
        }}).start();
    }

    // ── Prefs ───────────────────────────────────────────────────────
    @JavascriptInterface
    public String prefGet(String key) {
        // A missing key and a failure both read as an empty string, so the page cannot tell an
        // unset key from one stored as empty.
        try {
            return act.getSharedPreferences("midavo_prefs", Context.MODE_PRIVATE)
                    .getString(key, "");
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * AiHelper.setToken runs before and outside the try, so it receives the token even when the
     * preference write fails.
     */
    @JavascriptInterface
    public void prefSet(String key, String value) {
        // The web token is also handed to AiHelper.
        if (key != null && key.equals("midavo_web_token"))
            AiHelper.setToken(value);
        // commit is synchronous, so a prefGet right after this call reads the new value.
        try {
            act.getSharedPreferences("midavo_prefs", Context.MODE_PRIVATE)
                    .edit().putString(key, value).commit();   // sync
        } catch (Throwable ignored) {}
    }

    // ── Session (الجلسة) ────────────────────────────────────────────
    @JavascriptInterface
    public String sessionGet() {
        // The whole session is one string under key "s" in its own preferences file, so
        // sessionClear can wipe that file without touching midavo_prefs.
        try {
            return act.getSharedPreferences("midavo_session", Context.MODE_PRIVATE)
                    .getString("s", "");
        } catch (Throwable ignored) { return ""; }
    }

    @JavascriptInterface
    public void sessionSet(String value) {
        try {
            act.getSharedPreferences("midavo_session", Context.MODE_PRIVATE)
                    .edit().putString("s", value).commit();   // sync
        } catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public void sessionClear() {
        // clear() removes every key in midavo_session, not just "s".
        try {
            act.getSharedPreferences("midavo_session", Context.MODE_PRIVATE)
                    .edit().clear().commit();                 // sync
        } catch (Throwable ignored) {}
    }

    /**
     * Logging out only drops the stored session; preferences, activation data and reminders are
     * kept.
     */
    @JavascriptInterface
    public void nativeLogout() {
        sessionClear();
    }

    // ── Meta ────────────────────────────────────────────────────────
    @JavascriptInterface
    public String appVersion() {
        // Formats as "versionName (versionCode)", for example "2.1 (21)".
        try {
            PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            return pi.versionName + " (" + pi.versionCode + ")";
        } catch (Throwable ignored) { return ""; }
    }

    @JavascriptInterface
    public String deviceInfo() {
        // Null build fields become empty strings. pdfText is simply whether SDK_INT is at least
        // 35, so SDK 34 gives false and SDK 35 gives true.
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("release", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("model", Build.MODEL == null ? "" : Build.MODEL);
            o.put("pdfText", Build.VERSION.SDK_INT >= 35);
            return o.toString();
        } catch (Throwable ignored) { return "{}"; }
    }

    // ── Docs / OCR ──────────────────────────────────────────────────
    @JavascriptInterface
    public void pickImage(String id, String source) {
        // Only the exact string "cam" selects the camera; any other value, null included, passes
        // false. Only a failure to launch is reported from here, as midavoImageResult.
        try {
            act.startPickImage(id, "cam".equals(source));   // 'cam' = camera
        } catch (Throwable e) {
            log("pickImage failed: " + e);
            cb("midavoImageResult", id, err("picker", "تم"));
        }
    }

    /**
     * Only a failure to launch the picker is reported from here, under midavoFileText.
     */
    @JavascriptInterface
    public void pickDocument(String id) {
        try {
            act.startPick(id);
        } catch (Throwable e) {
            log("pickDocument failed: " + e);
            cb("midavoFileText", id, err("picker", "مش قادر أفتح منتقي الملفات"));
        }
    }

    // docText: base64 → ملف مؤقت → DocText.extract(Uri) → midavoDocResult
    @JavascriptInterface
    public void docText(final String job, final String b64, final String name) {
        // Writes the decoded bytes to a cache file so DocText.extract can read them through a file
        // Uri. The file name is made unique by createTempFile and has no extension of the
        // document's, so the caller's name is passed along separately. The finally block deletes
        // the file whether extraction succeeded or not.
        new Thread(new Runnable() { public void run() {
            File tmp = null;
            String r;
            try {
                // Base64.DEFAULT accepts line breaks; malformed input throws
                // IllegalArgumentException, which becomes an err("read") reply.
                byte[] data = Base64.decode(b64, Base64.DEFAULT);
                tmp = File.createTempFile("doc_", null, act.getCacheDir());
                FileOutputStream fos = new FileOutputStream(tmp);
                // The stream is closed before extract runs, so all bytes are on disk when the file
                // is read.
                fos.write(data); fos.close();
                Object o = callStatic("com.midavo.agenda.DocText", "extract",
                        new Class<?>[] { Context.class, Uri.class, String.class },
                        new Object[] { act, Uri.fromFile(tmp), name });
                r = o == null ? err("read", "تم") : o.toString();
            } catch (Throwable e) {
                log("docText failed: " + e);
                r = err("read", "تم");
            } finally {
                if (tmp != null) { try { tmp.delete(); } catch (Throwable ig) {} }
            }
            // Sent after the finally block, so the temp file is already gone when the page hears
            // back.
            cb("midavoDocResult", job, r);
        }}).start();
    }

    // ocrImage: base64 + mime → AiHelper.ocrPost → midavoOcrResult
    @JavascriptInterface
    public void ocrImage(final String job, final String b64, final String mime) {
        // No Context is passed; AiHelper.ocrPost receives only the base64 payload and its mime
        // type, and a null result becomes an "ocr" error.
        new Thread(new Runnable() { public void run() {
            String r;
            try {
                Object o = callStatic("com.midavo.agenda.AiHelper", "ocrPost",
                        new Class<?>[] { String.class, String.class },
                        new Object[] { b64, mime });
                r = o == null ? err("ocr", "تم") : o.toString();
            } catch (Throwable e) {
                log("ocrImage failed: " + e);
                r = err("ocr", "تم");
            }
            cb("midavoOcrResult", job, r);
        }}).start();
    }

    @JavascriptInterface
    public void extractStored(String name, String mime, String strength) {
        // مش منفّذ في النسخة دي، فنسجل بدل ما نسيبه يموت بصمت.
        log("extractStored: مش منفّذ في النسخة دي");
    }

    // ── Save / Share / Print ────────────────────────────────────────
    @JavascriptInterface
    public void save(String name, String mime, String b64) {
        // Writes into the public Downloads folder. On API 29 and up this goes through a MediaStore
        // insert with RELATIVE_PATH; below that it goes by path under the public directory, with
        // fileIn checking the name. Nothing is returned to the page, so success or failure shows
        // up only in the Diag log.
        OutputStream out = null;
        try {
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri u = act.getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                out = act.getContentResolver().openOutputStream(u);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
                // Creates Downloads when missing; if that fails, the error surfaces when the
                // stream is opened.
                if (!dir.exists()) dir.mkdirs();
                out = new FileOutputStream(fileIn(dir, name));
            }
            out.write(data); out.flush();
            log("save ok: " + name);
        } catch (Throwable e) {
            log("save failed: " + e);
        } finally {
            // Closed in finally, so a failed write does not leave the stream open.
            if (out != null) { try { out.close(); } catch (Throwable ignored) {} }
        }
    }

    @JavascriptInterface
    public void shareImage(final String name, final String mime, final String b64) {
        // Everything runs in one Runnable on the UI thread: the decode and write first, then the
        // chooser is started.
        act.runOnUiThread(new Runnable() { public void run() {
        try {
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            Uri share;
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                // Images go to the Images collection under Pictures and everything else to
                // Downloads. For example, image/png lands in Pictures/AlMohamy and application/pdf
                // in Downloads/AlMohamy.
                boolean isImage = mime != null && mime.startsWith("image/");
                String folder = isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS;
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        folder + "/AlMohamy");
                Uri u = act.getContentResolver().insert(isImage
                        ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                try (OutputStream out = act.getContentResolver().openOutputStream(u)) { out.write(data); }
                share = u;
            } else {
                // Below API 29 the file goes to the app-specific external folder share/, is
                // checked by fileIn, and is shared as a content Uri through ShareProvider.
                File dir = ShareProvider.dir(act);
                if (!dir.exists()) dir.mkdirs();
                File f = fileIn(dir, name);
                try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(data); }
                share = Uri.parse("content://" + ShareProvider.AUTHORITY + "/" + Uri.encode(name));
            }
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType(mime);
            i.putExtra(Intent.EXTRA_STREAM, share);
            // Grants the receiving app read access to the shared stream's Uri.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(Intent.createChooser(i, "تم"));
            log("shareImage ok: " + name);
        } catch (Throwable e) {
            log("shareImage failed: " + e);
        }}});
    }

    @JavascriptInterface
    public void printPage(final String jobName) {
        // طباعة صفحة الويب نفسها عن طريق PrintManager
        act.runOnUiThread(new Runnable() { public void run() {
            // createPrintDocumentAdapter must be called on the UI thread, which is why the work is
            // posted there. A4 monochrome are only the default attributes; the system print dialog
            // can still change them.
            try {
                WebView wv = act.webView();
                // Throwing here sends a missing WebView into the same log-only failure path.
                if (wv == null) throw new IllegalStateException("no webview");
                PrintManager pm = (PrintManager) act.getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter adapter = wv.createPrintDocumentAdapter(jobName);
                pm.print(jobName, adapter, new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                        .build());
                log("printPage started: " + jobName);
            } catch (Throwable e) {
                log("printPage failed: " + e);
            }
        }});
    }

    @JavascriptInterface
    public void openExternal(String url) {
        try {
            // allow-list: only plain http(s) ever leaves the WebView.
            // A page-controlled string must not be able to open an
            // intent:// URI or any custom scheme into another app.
            Uri uri = Uri.parse(url);
            // Uri.parse does not validate, so a string without a scheme, such as "page/x", yields
            // a null scheme and is blocked.
            String sc = (uri == null) ? null : uri.getScheme();
            if (sc == null ||
                    !(sc.equalsIgnoreCase("http") || sc.equalsIgnoreCase("https"))) {
                log("openExternal blocked: scheme not http/https");
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK opens the viewer in its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
        } catch (Throwable e) { log("openExternal failed: " + e); }
    }

    // ── إعدادات التطبيق ─────────────────────────────────────────────
    // Opens this app's App Info screen; the argument is not used.
    @JavascriptInterface
    public void openSettingsFor(String what) {
        // Also serves as the fallback for the notification, battery and exact-alarm screens when
        // their own intents cannot be started.
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + act.getPackageName()));
            act.startActivity(i);
        } catch (Throwable ignored) {}
    }

    /**
     * Opens this app's notification settings, falling back to the
     * App Info screen.
     */
    @JavascriptInterface
    public void openNotificationSettings() {
        try {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // EXTRA_APP_PACKAGE tells the screen which app to show. Where the screen is missing,
            // startActivity throws ActivityNotFoundException and the catch falls back to App Info.
            i.putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName());
            act.startActivity(i);
        } catch (Throwable e) {
            openSettingsFor("notifications");
        }
    }

    /** Is the app allowed to post notifications? Asks Reminders.allowed. */
    @JavascriptInterface
    public boolean notificationsAllowed() {
        // A failed call or any non-Boolean result counts as not allowed.
        try {
            Object r = callStatic("com.midavo.agenda.Reminders", "allowed", CTX, new Object[] { act });
            if (r instanceof Boolean) return (Boolean) r;
        } catch (Throwable e) { log("notificationsAllowed failed: " + e); }
        return false;
    }

    // ── جدولة التنبيهات ──────────────────────────────────────────────

    /** Ask for POST_NOTIFICATIONS and repair the channel. */
    @JavascriptInterface
    public void requestNotifications() {
        // The channel repair has its own try, so the permission request below still runs when it
        // fails.
        try { callStatic("com.midavo.agenda.Reminders", "ensureChannel", CTX, new Object[] { act }); }
        catch (Throwable e) { log("ensureChannel failed: " + e); }

        try {
            // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so nothing is asked.
            // From 33 it is asked only when missing.
            if (Build.VERSION.SDK_INT >= 33 &&
                    !act.hasPerm(Manifest.permission.POST_NOTIFICATIONS))
                act.askPerm(new String[] { Manifest.permission.POST_NOTIFICATIONS });
        } catch (Throwable e) { log("requestNotifications failed: " + e); }
    }

    /** Hands the reminder set JSON from app.js to Reminders.sync, off the UI thread. */
    @JavascriptInterface
    public void scheduleReminders(final String json) {
        // There is no callback; the outcome appears only in the log. The cause is logged too
        // because reflection wraps any exception from Reminders.sync in an
        // InvocationTargetException.
        new Thread(new Runnable() { public void run() {
            try {
                callStatic("com.midavo.agenda.Reminders", "sync",
                        new Class<?>[] { Context.class, String.class },
                        new Object[] { act, json });
                log("scheduleReminders ok");
            } catch (Throwable e) { log("scheduleReminders failed: " + e + " | cause: " + e.getCause()); }
        }}).start();
    }

    /** Reminders.registered, or 0 when it cannot be read. */
    @JavascriptInterface
    public int remindersRegistered() {
        // Only a boxed Integer is accepted; a failure or any other type gives 0.
        try {
            Object r = callStatic("com.midavo.agenda.Reminders",
                    "registered", CTX, new Object[] { act });
            if (r instanceof Integer) return (Integer) r;
        } catch (Throwable e) { log("remindersRegistered failed: " + e); }
        return 0;
    }

    /**
     * Missed reminders as a JSON array. Read, then
     * {@link #remindersMissedClear()}.
     */
    @JavascriptInterface
    public String remindersMissed() {
        try {
            Object r = callStatic("com.midavo.agenda.Reminders",
                    "missed", CTX, new Object[] { act });
            // A null result is reported as an empty JSON array, so the page can always parse the
            // reply.
            return r == null ? "[]" : r.toString();
        } catch (Throwable e) { log("remindersMissed failed: " + e); }
        return "[]";
    }

    /** Consume the missed list after the modal has shown it. */
    @JavascriptInterface
    public void remindersMissedClear() {
        try {
            // Failures are only logged, so the next remindersMissed may return the same items
            // again.
            callStatic("com.midavo.agenda.Reminders",
                    "clearMissed", CTX, new Object[] { act });
        } catch (Throwable e) { log("remindersMissedClear failed: " + e); }
    }

    /** Muted reminder keys, JSON array. Cleared one by one with {@link #mutedClear(String)}. */
    @JavascriptInterface
    public String mutedKeys() {
        try {
            // Returns the stored string as is, or "[]" when no key has been muted.
            return act.getSharedPreferences("midavo_reminders", Context.MODE_PRIVATE)
                    .getString("muted", "[]");
        } catch (Throwable e) { return "[]"; }
    }

    /** Unmute one key. */
    @JavascriptInterface
    public void mutedClear(String key) {
        try {
            // String.valueOf turns a null key into the text "null", so unmuteKey never receives
            // null.
            NotifAct.unmuteKey(act.getSharedPreferences("midavo_reminders",
                    Context.MODE_PRIVATE), String.valueOf(key));
        } catch (Throwable e) {}
    }

    // ── الخدمة الدائمة ───────────────────────────────────────────────

    @JavascriptInterface
    public boolean serviceOn() {
        // Scans running services for MidavoService by class name. From API 26, getRunningServices
        // reports only the caller's own services, which is all this check needs.
        try {
            ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            List<ActivityManager.RunningServiceInfo> running = am.getRunningServices(Integer.MAX_VALUE);
            if (running == null) return false;
            for (int i = 0; i < running.size(); i++) {
                ActivityManager.RunningServiceInfo info = running.get(i);
                if (info != null && info.service != null
                        && MidavoService.class.getName().equals(info.service.getClassName()))
                    return true;
            }
        } catch (Throwable e) { log("serviceOn failed: " + e); }
        return false;
    }

    @JavascriptInterface
    public void serviceNext(String clientId, String text, String tsMs, String recur) {
        // No tasks in this version; only logs.
        log("serviceNext: مفيش مهام");
    }

    /**
     * Start location updates. The permission is requested here; without
     * it the call only asks and returns.
     */
    @JavascriptInterface
    public void locStart() {
        // Runs on the UI thread so the location callbacks have a Looper; requestLocationUpdates
        // without a Looper argument delivers on the calling thread's Looper.
        act.runOnUiThread(new Runnable() { public void run() {
            try {
                // Either permission is enough. With neither, both are requested and this call ends
                // without registering anything.
                if (!act.hasPerm(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !act.hasPerm(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    act.askPerm(new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    });
                    return;
                }

                // A second locStart first detaches the listener of the first one.
                if (lm != null && locListener != null) lm.removeUpdates(locListener);
                lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);

                // The listener only records the newest fix in lastLoc; the other three callbacks
                // are empty.
                final LocationListener keep = new LocationListener() {
                    public void onLocationChanged(Location l) {
                        lastLoc = l;
                    }
                    public void onStatusChanged(String p, int s, Bundle e) {}
                    public void onProviderEnabled(String p) {}
                    public void onProviderDisabled(String p) {}
                };

                // Seed with the last known fix.
                try {
                    // Prefers the GPS fix and uses the network fix when GPS has none.
                    lastLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (lastLoc == null)
                        lastLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (Throwable ig) {}

                // One provider can be throttled or absent on a given OEM;
                // taking it alone is better than taking none.
                try {
                    // Updates come at most every 60 000 ms and only after a move of at least 50 m.
                    // The same listener serves both providers, so lastLoc holds whichever reported
                    // last.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        60_000, 50, keep);
                } catch (Throwable e) { log("loc gps: " + e); }
                try {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        60_000, 50, keep);
                } catch (Throwable e) { log("loc net: " + e); }

                // The listener is kept for locStop. locOn becomes true even if both providers
                // failed to register, since each failure is only logged.
                locListener = keep;
                locOn = true;
                log("locStart ok");
            } catch (Throwable e) { log("locStart failed: " + e); }
        }});
    }

    /**
     * Set by locStart and used by locStop to remove updates.
     */
    private LocationManager lm;
    /**
     * The listener registered on both providers; null until locStart has run past the permission
     * check.
     */
    private LocationListener locListener;
    /**
     * The newest fix from the listener, or the last-known fix used as a seed.
     */
    private Location lastLoc;
    /**
     * What locState reports: true after locStart completes, false after locStop.
     */
    private boolean locOn;

    @JavascriptInterface
    public void locStop() {
        try {
            // A single removeUpdates detaches the listener from both providers.
            if (lm != null && locListener != null) lm.removeUpdates(locListener);
        } catch (Throwable ignored) {}
        // Cleared even when nothing was registered, so locState then reads "off".
        locOn = false;
    }

    @JavascriptInterface
    public String locState() { return locOn ? "on" : "off"; }

    // ── الذكاء الاصطناعي ────────────────────────────────────────────

    @JavascriptInterface
    public void aiAsk(final String id, final String prompt, final String att) {
        // One-shot request to AiHelper.askSmart; the full JSON arrives as midavoAiResult with the
        // same id.
        new Thread(new Runnable() { public void run() {
            String r;
            try {
                Object o = callStatic("com.midavo.agenda.AiHelper", "askSmart",
                        new Class<?>[] { Context.class, String.class, String.class },
                        new Object[] { act, prompt, att });
                r = o == null ? err("generic", "تم") : o.toString();
            } catch (Throwable e) { log("aiAsk failed: " + e); r = err("generic", "تم"); }
            cb("midavoAiResult", id, r);
        }}).start();
    }

    /** Streams events to midavoAiStream, then sends the final result to midavoAiResult. */
    @JavascriptInterface
    public void aiAskStream(final String id, final String prompt, final String att) {
        new Thread(new Runnable() { public void run() {
            try {
                // streamWorker(String,String,StreamEvents) مش public → بناء Proxy بدلها
                Class<?> events = Class.forName("com.midavo.agenda.AiHelper$StreamEvents");
                // A dynamic Proxy implements StreamEvents without a compile-time reference.
                // onEvent forwards each event string to the page as midavoAiStream, and cancelled
                // reports whether aiCancel has been called with this id.
                Object ev = Proxy.newProxyInstance(
                        events.getClassLoader(),
                        new Class<?>[] { events },
                        new InvocationHandler() {
                            public Object invoke(Object p, Method m, Object[] ar) {
                                if ("onEvent".equals(m.getName())) {
                                    cb("midavoAiStream", id, (String) ar[0]);
                                    return null;
                                }
                                if ("cancelled".equals(m.getName()))
                                    return cancelledAi.contains(id);
                                return null;
                            }
                        });
                // streamWorker takes no Context; its return value becomes the final result string.
                Method sw = Class.forName("com.midavo.agenda.AiHelper")
                        .getDeclaredMethod("streamWorker", String.class, String.class, events);
                sw.setAccessible(true);
                Object o = sw.invoke(null, prompt, att, ev);
                String result = o == null ? "" : o.toString().trim();
                // Empty or error result from the stream: ask once without streaming.
                if (result.length() < 5 || result.contains("\"error\"")) {
                    Object r = callStatic("com.midavo.agenda.AiHelper", "askSmart",
                            new Class<?>[] { Context.class, String.class, String.class },
                            new Object[] { act, prompt, att });
                    result = r == null ? err("generic", "تم") : r.toString();
                }
                // On both the success and the failure path, the page gets exactly one
                // midavoAiResult per call, after any midavoAiStream events.
                cb("midavoAiResult", id, result);
            } catch (Throwable e) {
                log("aiAskStream failed: " + e);
                cb("midavoAiResult", id, err("generic", "تم"));
            }
        }}).start();
    }

    /**
     * Ids passed to aiCancel, which the stream proxy checks on each cancelled call. Entries are
     * never removed, so an id stays cancelled for the life of the bridge.
     */
    private final List<String> cancelledAi = Collections.synchronizedList(new ArrayList<String>());

    @JavascriptInterface
    public void aiCancel(String id) {
        // A null id is stored as an empty string.
        try { cancelledAi.add(id == null ? "" : id); } catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public void saveAiKey(String key) {
        try {
            // Stores the key through AiHelper.saveKey; failures are only logged.
            callStatic("com.midavo.agenda.AiHelper", "saveKey",
                    new Class<?>[] { Context.class, String.class }, new Object[] { act, key });
        } catch (Throwable e) { log("saveAiKey failed: " + e); }
    }

    /**
     * Lets the page write into the same Diag log, tagged as js[tag].
     */
    @JavascriptInterface
    public void log(String tag, String message) { log("js[" + tag + "]: " + message); }

    @JavascriptInterface
    public String diag() {
        // Returns the log text from Diag.read, or an empty string on failure.
        try { return Diag.read(act); } catch (Throwable ignored) { return ""; }
    }

    // ── persistent bar ───────────────────────────────────────────────

    @JavascriptInterface
    public boolean barOn() {
        // Any failure reads as off.
        try { return Reminders.barOn(act); } catch (Throwable e) { return false; }
    }

    /** Stores the bar model from app.js, posts it, and starts MidavoService. */
    @JavascriptInterface
    public void setBar(String json) {
        try {
            // The model is stored before notifyDirect and the service start, which both receive
            // only the Context and not the json.
            BarModel.set(act, json);
            BarModel.notifyDirect(act);
            Reminders.startFg(act, new Intent(act, MidavoService.class));
        } catch (Throwable e) { /* never let the bar model break the page */ }
    }

    @JavascriptInterface
    public void barSet(String on, String title, String sub) {
        // Passes the three strings straight to Reminders.bar; failures are dropped.
        try { Reminders.bar(act, on, title, sub); } catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public boolean batteryOk() {
        try {
            // A missing PowerManager or any failure answers true, the same as being exempt from
            // optimization.
            PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return true;
            return pm.isIgnoringBatteryOptimizations(act.getPackageName());
        } catch (Throwable ignored) { return true; }
    }

    @JavascriptInterface
    public boolean exactAlarmsOk() {
        try {
            // The exact-alarm gate exists from API 31 (S); a null AlarmManager there also falls
            // through to true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
                if (am != null) return Reminders.canExact(am);
            }
            return true; // قبل API31 مفيش بوابة
        } catch (Throwable ignored) { return true; }
    }

    @JavascriptInterface
    public void openBatterySettings() {
        try {
            // Opens the system-wide battery optimization list, not a per-app dialog; if no
            // activity handles it, App Info opens instead.
            act.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (Throwable e) { openSettingsFor("battery"); }
    }

    @JavascriptInterface
    public void openExactAlarmSettings() {
        try {
            // The package Uri makes the screen open for this app; if it cannot start, App Info is
            // the fallback.
            Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + act.getPackageName()));
            act.startActivity(i);
        } catch (Throwable e) { openSettingsFor("exact"); }
    }

    // ── صلاحيات إضافية عند الطلب ─────────────────────────────────────
    // Comma-separated permission names; only the missing ones are asked for.
    @JavascriptInterface
    public void requestPerms(String permsCsv) {
        // For example, "android.permission.CAMERA, ,android.permission.RECORD_AUDIO" splits into
        // three parts, and the blank one is skipped after trim. Only the names hasPerm reports as
        // missing go into a single askPerm call, and when none are missing no request is made.
        try {
            if (permsCsv == null) return;
            String[] arr = permsCsv.split(",");
            ArrayList<String> want = new ArrayList<String>();
            for (int i = 0; i < arr.length; i++) {
                String p = arr[i].trim();
                if (p.length() == 0) continue;
                if (!act.hasPerm(p)) want.add(p);
            }
            if (want.size() == 0) return;
            act.askPerm(want.toArray(new String[want.size()]));
        } catch (Throwable e) { /* أي فشل → تتجاهل، مافيش crash */ }
    }
}
