/*
 * Hosts the only screen, a WebView that loads the local page and exposes Bridge to it as Android,
 * and acts as the native side for pickers, permission prompts and callbacks into the page. A page
 * request stores its id in pending under a request code and starts a system picker. When the
 * result arrives, the id is removed and the answer goes back through jsCallback as a call to a
 * global page function. File reading runs on a background thread, and jsCallback moves to the UI
 * thread before evaluating script.
 */
package com.midavo.agenda;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

/** الشاشة الوحيدة: WebView تعرض صفحة التطبيق المحلية ومعها الجسر Bridge باسم Android. */
public class MainActivity extends Activity {

    static final String PAGE = "file:///android_asset/index.html";
    /**
     * Request codes are also the keys in pending, so each kind of request holds one waiting page
     * id and a second request of the same kind overwrites the first.
     */
    static final int REQ_PICK = 41, REQ_GALLERY = 42, REQ_CAMERA = 43, REQ_PERM = 44;

    /** حالة الدرج في الصفحة كما يبلغها app.js عبر Bridge.drawerState. */
    public boolean drawerOpen;
    private WebView web;
    /** رقم الطلب ← معرّف الصفحة المنتظر لنتيجته. */
    private final HashMap<Integer, String> pending = new HashMap<>();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Beacon أولاً ثم CrashLog، فتسجل CrashLog العطل ثم تمرره لمصيدة Beacon.
        Beacon.install(this);
        CrashLog.install(this);
        AiHelper.tokenFrom(this);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // The page and the tests look the bridge up by the name Android, and it is reachable only
        // because JavaScript is enabled above.
        web.addJavascriptInterface(new Bridge(this), "Android");
        web.setWebViewClient(new WebClient(this));
        setContentView(web);
        web.loadUrl(PAGE);
        Beacon.boot(this);
    }

    public WebView webView() { return web; }

    /** ينادي الدالة type(id, json) في الصفحة على خيط الواجهة. */
    public void jsCallback(String type, String id, String json) {
        // Both arguments are JSON-quoted, so quotes or newlines cannot break the generated call,
        // and null becomes an empty string. Example: type f, id a and json {} give f("a","{}").
        final String js = type + "(" + JSONObject.quote(id == null ? "" : id) + ","
                + JSONObject.quote(json == null ? "" : json) + ")";
        runOnUiThread(new Runnable() { public void run() {
            if (web != null) web.evaluateJavascript(js, null);
        }});
    }

    public boolean hasPerm(String p) {
        return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    public void askPerm(String[] perms) { requestPermissions(perms, REQ_PERM); }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, then page history is used, and only after both does the
        // activity itself go back.
        if (drawerOpen) {
            drawerOpen = false;
            web.evaluateJavascript("closeDrawer()", null);
        } else if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // ── المنتقيات ─────────────────────────────────────────────────
    public void startPick(String id) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        pending.put(REQ_PICK, id);
        startActivityForResult(i, REQ_PICK);
    }

    public void startPickImage(String id, boolean cam) {
        // Without camera permission the id is parked under REQ_PERM, and the request restarts from
        // onRequestPermissionsResult.
        if (cam && !hasPerm(Manifest.permission.CAMERA)) {
            // الكاميرا تبدأ بعد الموافقة في onRequestPermissionsResult.
            pending.put(REQ_PERM, id);
            askPerm(new String[] { Manifest.permission.CAMERA });
            return;
        }
        Intent i;
        if (cam) {
            i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
        }
        int req = cam ? REQ_CAMERA : REQ_GALLERY;
        pending.put(req, id);
        startActivityForResult(i, req);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        // Only the camera flow parks an id under REQ_PERM. The check reads the current permission
        // state rather than the result arrays, and a denial sends the page an error of permission.
        String id = pending.remove(REQ_PERM);
        if (id == null) return;
        if (hasPerm(Manifest.permission.CAMERA)) startPickImage(id, true);
        else jsCallback("midavoImageResult", id, "{\"ok\":false,\"error\":\"permission\"}");
    }

    @Override
    protected void onActivityResult(final int req, int res, final Intent data) {
        final String id = pending.remove(req);
        if (id == null) return;
        final String type = req == REQ_PICK ? "midavoFileText" : "midavoImageResult";
        // A cancelled picker or a missing result answers the page at once with cancelled, on the
        // callback that matches the request kind.
        if (res != RESULT_OK || data == null) {
            jsCallback(type, id, "{\"ok\":false,\"error\":\"cancelled\"}");
            return;
        }
        // Reading and extracting run off the UI thread. Any throwable is logged to Diag and
        // reported as a read error, so the page still gets an answer.
        new Thread(new Runnable() { public void run() {
            String r;
            try {
                r = req == REQ_PICK ? DocText.extract(MainActivity.this, data.getData(),
                        displayName(data.getData())) : imageJson(req, data);
            } catch (Throwable e) {
                Diag.log(MainActivity.this, "pick failed: " + e);
                r = "{\"ok\":false,\"error\":\"read\"}";
            }
            jsCallback(type, id, r);
        }}).start();
    }

    /** الصورة المختارة: base64 ونوعها واسمها. الكاميرا بلا ملف ترجع صورة مصغرة في "data". */
    private String imageJson(int req, Intent data) throws Exception {
        byte[] bytes;
        String mime, name;
        if (req == REQ_CAMERA) {
            // Without an output Uri the camera returns only a small bitmap in the data extra,
            // which is recompressed here as JPEG at quality 90.
            Bitmap bm = (Bitmap) data.getExtras().get("data");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 90, bo);
            bytes = bo.toByteArray();
            mime = "image/jpeg";
            name = "camera.jpg";
        } else {
            Uri u = data.getData();
            bytes = readAll(getContentResolver().openInputStream(u));
            mime = getContentResolver().getType(u);
            if (mime == null) mime = "image/*";
            name = displayName(u);
        }
        return new JSONObject().put("ok", true).put("b64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("mime", mime).put("name", name).toString();
    }

    /** اسم الملف كما يعرضه مزوّد المحتوى، وإلا آخر جزء من المسار. */
    String displayName(Uri u) {
        // A failed query or a missing name falls back to the last path segment, and to an empty
        // string if that is null too.
        try (Cursor c = getContentResolver().query(u,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Throwable ignored) {}
        String s = u.getLastPathSegment();
        return s == null ? "" : s;
    }

    static byte[] readAll(InputStream in) throws Exception {
        // The stream is closed here even though the caller opened it, and all of its bytes are
        // held in memory.
        try (InputStream is = in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toByteArray();
        }
    }
}
