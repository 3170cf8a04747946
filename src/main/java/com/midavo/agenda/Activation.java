/*
 * Registers this device for activation and tracks its status, keeping all state in one private
 * preferences file that every method shares. The only identity sent is a random device id, created
 * on first use. request posts the registration fields and refresh posts the id to ask for the
 * current status, and both write what the server returns into the cached keys. stateJson reads
 * those keys back as one JSON string, so callers can show the last-known state without a
 * connection. post does the HTTP work for both, and errJson builds the ok-false error replies.
 */
package com.midavo.agenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Midavo — Passwordless device activation against the activation Worker
 * (/status, /request).
 *
 *   - No API key is sent: /status and /request work only on a random device id
 *     generated on first run and kept in the preferences.
 *   - The last-known status is cached so callers can read it while offline.
 *
 * If the network is unreachable, refresh() falls back to the cached status.
 */
public final class Activation {

    /**
     * Base address that the /request and /status paths are appended to.
     */
    static final String BASE = "https://activation-proxy.example";
    /**
     * Name of the single preferences file that holds the device id, cached status and identity
     * fields; renaming it leaves the stored values behind, so a new id would be generated.
     */
    static final String PREFS = "midavo_act";
    /**
     * Fourteen days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000, computed in long
     * arithmetic because of the L suffix; stateJson reports the same span as a literal 14, so the
     * two must change together.
     */
    static final long GRACE_MS = 14L * 24 * 60 * 60 * 1000; // 14 days

    private Activation(){}

    /**
     * Every read and write goes through this MODE_PRIVATE file, so all methods see one shared
     * state.
     */
    private static SharedPreferences sp(Context c){ return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    // ---- device key (random, generated once and cached) ----
    static String deviceId(Context c){
        SharedPreferences p = sp(c);
        String id = p.getString("device_id", "");
        // A stored id shorter than 16 characters counts as missing; generated ids are 32
        // characters long, so once created they are reused.
        if (id == null || id.length() < 16) {
            byte[] b = new byte[16];
            try { new SecureRandom().nextBytes(b); } catch (Exception e) {}
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits; masking with 0xff turns a negative byte
            // such as -1 into 255, so it prints as "ff" and not as a sign-extended value.
            for (int i = 0; i < 16; i++) sb.append(String.format("%02x", b[i] & 0xff));
            id = sb.toString();
            // apply writes to disk in the background, but the new value is already visible to
            // later reads in the same process.
            p.edit().putString("device_id", id).apply();
        }
        return id;
    }

    // ---- state read from cache ----
    static String status(Context c){ String s = sp(c).getString("status", "none"); return s == null ? "none" : s; }
    static long   expiry(Context c){ return sp(c).getLong("expiry", 0L); }
    static long   lastOk(Context c){ return sp(c).getLong("last_ok", 0L); }
    static String requestCode(Context c){ String r = sp(c).getString("request", ""); return r == null ? "" : r; }

    static String stateJson(Context c){
        try {
            JSONObject o = new JSONObject();
            String st = status(c); long exp = expiry(c);
            // Expiry is checked only for an active status with a positive expiry; for example,
            // active with expiry 1000 read at time 2000 is reported as expired, while the cached
            // status itself stays active.
            boolean expired = ("active".equals(st) && exp > 0 && exp < System.currentTimeMillis());
            o.put("ok", true);
            o.put("status", expired ? "expired" : st);
            o.put("expiry", exp);
            o.put("request", requestCode(c));
            o.put("lastOk", lastOk(c));
            o.put("graceDays", 14);
            // include the cached identity fields so the UI can pre-fill on reopen
            o.put("name",     sp(c).getString("name", ""));
            o.put("mobile",   sp(c).getString("mobile", ""));
            o.put("bar",      sp(c).getString("bar", ""));
            o.put("office",   sp(c).getString("office", ""));
            // Duration defaults to "1m" when it was never saved; the other identity fields default
            // to empty.
            o.put("duration", sp(c).getString("duration", "1m"));
            o.put("username",  sp(c).getString("username", ""));
            o.put("syn",       sp(c).getString("syn", ""));
            o.put("email",     sp(c).getString("email", ""));
            return o.toString();
        } catch (Exception e) { return "{\"status\":\"none\"}"; }
    }

    // ---- keep the registration credentials on-device so they need not be re-typed
    static void  saveCred(Context c, String json){ try { sp(c).edit().putString("reg_cred", json == null ? "" : json).apply(); } catch (Exception e) {} }
    static String credJson(Context c){ String s = sp(c).getString("reg_cred", ""); return s == null ? "" : s; }

    /** POST the lawyer's registration to /request: the device id, the given fields
     *  and the keys of the optional JSON object in extra. Returns the server reply
     *  on success, otherwise an error JSON. */
    static String request(Context c, String name, String mobile, String bar, String office, String duration, String extra){
        try {
            JSONObject b = new JSONObject();
            b.put("device",   deviceId(c));
            b.put("name",     name == null ? "" : name);
            b.put("mobile",   mobile == null ? "" : mobile);
            b.put("bar",      bar == null ? "" : bar);
            b.put("office",   office == null ? "" : office);
            b.put("duration", duration == null ? "" : duration);
            String username = "", email = "", syn = "";
            // Keys in extra are copied over the base fields, so an extra key such as name replaces
            // the value passed as an argument.
            if (extra != null && extra.length() > 0) {
                try {
                    JSONObject ex = new JSONObject(extra);
                    Iterator<String> it = ex.keys();
                    while (it.hasNext()) { String k = it.next(); b.put(k, ex.get(k)); }
                    email = ex.optString("email", ""); username = ex.optString("username", "");
                    // syn falls back to the syndicate key when syn itself is absent.
                    syn   = ex.optString("syn", ex.optString("syndicate", ""));
                } catch (Exception e) {
                    // malformed extra: the request is sent without those fields
                }
            }
            String resp = post(System.getProperty("midavo.activation", BASE) + "/request", b.toString());
            // post returns null only when no connection object could be created.
            if (resp == null) return errJson("network");
            JSONObject r = new JSONObject(resp);
            boolean ok = r.optBoolean("ok", false);
            if (!ok) {
                String err = r.optString("error", "generic");
                // An empty error string from the server is reported as generic.
                return errJson(err.length() > 0 ? err : "generic");
            }
            String code = r.optString("request", "");
            String st   = r.optString("status", "pending");
            SharedPreferences.Editor ed = sp(c).edit();
            // A reply without a status is cached as pending.
            ed.putString("status", (st != null && st.length() > 0) ? st : "pending");
            if (code != null && code.length() > 0) ed.putString("request", code);
            // A null argument leaves that cached field unchanged, even though the request body
            // sent an empty string for it.
            if (name != null)     ed.putString("name", name);
            if (mobile != null)   ed.putString("mobile", mobile);
            if (bar != null)      ed.putString("bar", bar);
            if (office != null)   ed.putString("office", office);
            if (duration != null) ed.putString("duration", duration);
            if (email.length()>0) ed.putString("email", email);
            if (username.length()>0) ed.putString("username", username);
            if (syn.length()>0) ed.putString("syn", syn);
            long exp = r.optLong("expiry", 0L); if (exp > 0) ed.putLong("expiry", exp);
            ed.apply();
            // remember the credentials
            if (extra != null && extra.length()>0) saveCred(c, extra);
            return r.toString();
        } catch (Exception e) {
            // A non-2xx reply makes post throw a message such as http500, which maps to generic;
            // any other failure, including an unparseable reply, maps to network.
            String m = String.valueOf(e.getMessage());
            // an HTTP error status maps to "generic", anything else to "network"
            return m.startsWith("http") ? errJson("generic") : errJson("network");
        }
    }

    /** POST /status with the device id → update the cached state. On error /
     *  offline, the cached state is returned with an "offline" flag. */
    static String refresh(Context c){
        try {
            JSONObject b = new JSONObject();
            b.put("device", deviceId(c));
            String resp = post(System.getProperty("midavo.activation", BASE) + "/status", b.toString());
            // If post returns null, this parse throws and the catch returns the cached state
            // marked offline.
            JSONObject r = new JSONObject(resp);
            if (!r.optBoolean("ok", false)) return errJson(r.optString("error","generic"));
            String st = r.optString("status", "unknown");
            SharedPreferences.Editor ed = sp(c).edit();
            if ("active".equals(st)) {
                ed.putString("status", "active");
                long exp = r.optLong("expiry", 0L); if (exp > 0) ed.putLong("expiry", exp);
                ed.putLong("last_ok", System.currentTimeMillis());        // only an active status updates last_ok
            } else {
                // Only a pending status stores the returned request code; cancelled, unknown and
                // none clear it, and any other status, such as revoked, keeps the old code.
                if (!"revoked".equals(st) && !"expired".equals(st) && "pending".equals(st)) {
                    ed.putString("status", "pending");
                    String code = r.optString("request", "");
                    if (code.length() > 0) ed.putString("request", code);
                }
                if ("cancelled".equals(st)) ed.putString("request", "");
                if ("unknown".equals(st)) ed.putString("request", "");
                if ("none".equals(st)) ed.putString("request", "");
                // Whatever status the server sent, including one not handled above, becomes the
                // cached status.
                ed.putString("status", st);
                long exp = r.optLong("expiry", 0L); if (exp > 0) ed.putLong("expiry", exp);
            }
            ed.apply();
            // The result is the refreshed cache, not the raw reply, so it has the same shape as
            // stateJson.
            return stateJson(c);
        } catch (Exception e) {
            // Offline / error → return the cached state; tell the UI we were offline.
            try { JSONObject o = new JSONObject(stateJson(c)); o.put("offline", true); return o.toString(); }
            catch (Exception ex) { return stateJson(c); }
        }
    }

    static boolean online(Context c){
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    c.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null || cm.getActiveNetwork() != null;
        }
        catch (Exception e) { return true; }
    }

    // ---- HTTP POST of a JSON body ----
    public static String post(String urlStr, String body) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            if (conn == null) return null;
            conn.setRequestMethod("POST");
            // Connecting may take up to 15 seconds and reading up to 30; a timeout throws to the
            // caller.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming needs the exact byte count, so the length comes from the
            // UTF-8 bytes and not from the string length.
            conn.setFixedLengthStreamingMode(out.length);
            OutputStream os = conn.getOutputStream();
            os.write(out); os.flush(); os.close();
            int code = conn.getResponseCode();
            // Error replies are read from the error stream, which may be null; in that case the
            // text stays empty.
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String text = "";
            if (is != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                // readLine drops line breaks, so a multi-line body is joined without them.
                StringBuilder sb = new StringBuilder(); String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close(); text = sb.toString();
            }
            // A non-2xx status throws only after the body has been read, with a message such as
            // http404 that request checks for.
            if (code < 200 || code >= 300) throw new Exception("http" + code);
            return text;
        } finally {
            // disconnect runs on every exit path, including thrown exceptions.
            if (conn != null) { try { conn.disconnect(); } catch (Exception e) {} }
        }
    }

    /**
     * For example, errJson("network") gives {"ok":false,"error":"network"}.
     */
    static String errJson(String error){
        try { return new JSONObject().put("ok", false).put("error", error).toString(); }
        catch (Exception e) { return "{\"ok\":false,\"error\":\"generic\"}"; }
    }
}
