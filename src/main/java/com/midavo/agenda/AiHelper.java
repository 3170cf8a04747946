/*
 * Sends a legal question, with up to eight law titles from the app's library, to a language model
 * and reduces every outcome to one JSON shape: {ok:true,text[,refs]} or {ok:false,error}. askSmart
 * chooses the route. If the stored key is longer than ten characters, it calls the Gemini
 * generateContent API directly through ask. ask builds one body with buildBody and tries the
 * models in MODELS in turn through post. A "network" result, or no usable key, falls through to
 * the proxy worker through askWorker. The worker calls, including streamWorker and ocrPost, share
 * the static sToken, which setToken or tokenFrom must fill before requests for it to be sent.
 */
package com.midavo.agenda;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** مساعد قانوني عبر Gemini مباشرة (بمفتاح يزوّده المستخدم ويُحفظ في إعدادات التطبيق)
 *  أو عبر خادم وسيط (Worker). */
public final class AiHelper {
    /**
     * Private SharedPreferences file that holds the user-supplied API key under KEY_SLOT.
     */
    private static final String PREFS = "midavo_ai";
    private static final String KEY_SLOT = "gemini_key";
    private static final String ENDPOINT = "https://generativelanguage.googleapis.com/v1beta/models/";
    // موديلات تُجرَّب بالترتيب.
    private static final String[] MODELS = { "gemini-3.8-flash", "gemini-3.5-flash-lite", "gemini-2.5-flash" };
    /** الخادم الوسيط للمساعد (/ai) وقراءة الصور (/ocr). */
    private static final String WORKER_URL = "https://assistant-proxy.example";
    /**
     * Login token kept only in memory. While it is null or empty, workerPost and ocrPost send no
     * x-web-token header.
     */
    private static String sToken = null;

    private AiHelper() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the trimmed stored key, or "" when none is stored or reading preferences throws, so
     * callers can test the length without a null check.
     */
    static String key(Context c) {
        try { String k = prefs(c).getString(KEY_SLOT, ""); return k == null ? "" : k.trim(); }
        catch (Exception e) { return ""; }
    }
    /**
     * A null key is ignored rather than clearing the stored one. apply() updates the in-memory
     * preferences at once, so a key() call right after sees the new value.
     */
    static void saveKey(Context c, String k) {
        if (k == null) return;
        prefs(c).edit().putString(KEY_SLOT, k.trim()).apply();
    }
    /**
     * Uses the same ten-character threshold as askSmart, so a short or blank key counts as absent
     * on both paths.
     */
    static boolean hasKey(Context c) { return key(c).length() > 10; }

    /** تعليمات النظام: مساعد قانوني مصري يتحدث العربية ويعتمد على القوانين المرسلة. */
    private static String systemPrompt() {
        return "أنت مساعد قانوني مصري داخل تطبيق «المحامي الذكي» بتاع الأستاذ سامي النجار. "
            + "بتكلم المستخدم بالعربي وبأسلوب مصري مهني ومحترم، وبإيجاز. "
            + "لما يبعتلك قائمة قوانين من مكتبته، اعتمد عليها في الإجابة واذكر اسم القانون زي ما هو مكتوب. "
            + "لو القوانين المتاحة مش كفاية، قول كده بصراحة وانصحه يراجع النص الأصلي، ومتألفش أرقام مواد أو نصوص مش موجودة. "
            + "الإجابة تكون من غير مقدمات طويلة، ولو محتاج تفصيل اعمل نقاط قصيرة.";
    }

    /** يبني جسم طلب generateContent بصيغة Gemini: السؤال مع قائمة مختصرة من السياق. */
    static String buildBody(String question, String dbContextJson) throws Exception {
        // Builds one context line per law as "- title (folder)\n", adding the folder part only
        // when it is non-empty.
        StringBuilder ctx = new StringBuilder();
        try {
            // A null context is parsed as an empty array. Malformed JSON throws and is swallowed
            // below, leaving the context empty so the question is sent on its own.
            JSONArray arr = new JSONArray(dbContextJson == null ? "[]" : dbContextJson);
            // Only the first eight array entries are examined, and untitled entries are skipped
            // but still count toward the eight. For example, ten entries with one untitled among
            // the first eight give seven lines.
            for (int i = 0; i < arr.length() && i < 8; i++) {   // أقصى 8 قوانين
                JSONObject o = arr.getJSONObject(i);
                String title = o.optString("title", "");
                String folder = o.optString("folder", "");
                if (title.isEmpty()) continue;
                ctx.append("- ").append(title);
                if (!folder.isEmpty()) ctx.append(" (").append(folder).append(")");
                ctx.append("\n");
            }
        } catch (Exception ignored) {}
        String userText = question == null ? "" : question;
        // With no usable titles the user turn is the bare question. Otherwise the question gets an
        // Arabic label and the law list follows it.
        String userTurn = ctx.length() > 0
                ? "السؤال: " + userText + "\n\nالقوانين المتاحة من مكتبة المكتب:\n" + ctx.toString()
                : userText;

        JSONObject body = new JSONObject();
        JSONObject sysI = new JSONObject();
        // The system prompt travels in system_instruction.parts[0].text, separate from the single
        // user turn in contents.
        JSONArray sysParts = new JSONArray(); sysParts.put(new JSONObject().put("text", systemPrompt()));
        sysI.put("parts", sysParts); body.put("system_instruction", sysI);
        // رسالة واحدة والسياق مضمّن في نصها.
        JSONObject user = new JSONObject(); user.put("role", "user");
        JSONArray userParts = new JSONArray(); userParts.put(new JSONObject().put("text", userTurn));
        user.put("parts", userParts);
        JSONArray contents = new JSONArray(); contents.put(user); body.put("contents", contents);
        JSONObject gc = new JSONObject();
        gc.put("temperature", 0.35);
        gc.put("maxOutputTokens", 1400);
        body.put("generationConfig", gc);
        return body.toString();
    }

    /** نتيجة استدعاء موديل واحد. */
    static final class Reply { boolean ok; String text; String error; int code; }

    /** يرسل طلب generateContent لموديل واحد. لا يرمي استثناءات. */
    static Reply post(String model, String apiKey, String body) {
        // Starts with ok=false and code=0. Every path below sets ok and error before the single
        // return.
        Reply r = new Reply();
        HttpURLConnection con = null;
        // Any exception in this block, such as a timeout or DNS failure, ends as error "network"
        // with code 0. ask treats that as a reason to try the next model.
        try {
            // The model name goes into the URL path, giving ENDPOINT plus model plus
            // ":generateContent".
            URL url = new URL(System.getProperty("midavo.gemini", ENDPOINT) + model + ":generateContent");
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(15000);
            con.setReadTimeout(60000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The key goes in the x-goog-api-key header rather than the query string, so it never
            // appears in the URL.
            con.setRequestProperty("x-goog-api-key", apiKey);   // المفتاح بالهيدر
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count. Arabic text takes two bytes per letter,
            // so data.length is larger than body.length() for Arabic questions.
            con.setFixedLengthStreamingMode(data.length);
            OutputStream os = con.getOutputStream(); os.write(data); os.flush(); os.close();
            int code = con.getResponseCode();
            r.code = code;
            if (code >= 200 && code < 300) {
                r.ok = true;
                r.text = extractText(readAll(con.getInputStream()));
                // A 2xx reply whose first candidate yields no text is reported as error "empty".
                // Its code is 2xx, so ask stops trying further models.
                if (r.text.length() == 0) { r.ok = false; r.error = "empty"; }
            } else {
                r.ok = false;
                r.error = mapError(code);
                // The error body is drained before disconnect, but its content never reaches the
                // caller, who sees only the error mapped from the status code.
                readAll(con.getErrorStream());   // يقرأ تدفق الخطأ ويتجاهله
            }
        } catch (Exception e) { r.ok = false; r.error = "network"; r.code = 0; }
        finally { if (con != null) try { con.disconnect(); } catch (Exception ig) {} }
        return r;
    }

    /**
     * Reads the stream as UTF-8 line by line and joins the lines with no separator, so newlines in
     * the body are dropped. A null stream, which getErrorStream can return, gives "", and a read
     * error keeps whatever was read so far.
     */
    private static String readAll(java.io.InputStream is) {
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line; while ((line = br.readLine()) != null) sb.append(line);
            br.close();
        } catch (Exception ignored) {}
        return sb.toString();
    }

    /** يستخرج نص الرد من استجابة Gemini: candidates[0].content.parts[].text */
    private static String extractText(String json) {
        // Only the first candidate is used: its non-empty text parts are joined with "\n" and the
        // result is trimmed. Any missing level or parse error gives "", which post reports as
        // "empty".
        try {
            JSONObject root = new JSONObject(json);
            JSONArray cands = root.optJSONArray("candidates");
            if (cands == null || cands.length() == 0) return "";
            JSONObject content = cands.getJSONObject(0).optJSONObject("content");
            if (content == null) return "";
            JSONArray parts = content.optJSONArray("parts");
            if (parts == null) return "";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parts.length(); i++) {
                String t = parts.getJSONObject(i).optString("text", "");
                if (t.length() > 0) { if (sb.length() > 0) sb.append("\n"); sb.append(t); }
            }
            return sb.toString().trim();
        } catch (Exception e) { return ""; }
    }

    /**
     * Groups HTTP codes into the error names that ask inspects: 400, 403 and 429 become "quota",
     * 404 becomes "model", 500 and above become "server", and anything else becomes "http" plus
     * the code, so 401 gives "http401".
     */
    private static String mapError(int code) {
        if (code == 400 || code == 403 || code == 429) return "quota";
        if (code == 404) return "model";
        if (code >= 500) return "server";
        return "http" + code;
    }

    /** الدالة العامة: تجرب الموديلات بالترتيب وتُعيد JSON جاهز للجسر.
     *  { ok, text } أو { ok:false, error:"..." } */
    static String ask(String key, String question, String dbContextJson) {
        try {
            // The body is built once and reused unchanged for every model attempt.
            String body = buildBody(question, dbContextJson);
            boolean netFail = false, quota = false;
            // The next model is tried only after a network failure (code 0) or a 404; any other
            // status ends the loop. For example, a 404 followed by a 429 stops with quota set and
            // returns {"ok":false,"error":"quota"}.
            for (String model : MODELS) {
                Reply rr = post(model, key, body);
                if (rr.ok) return okJson(rr.text);
                if ("network".equals(rr.error)) netFail = true;
                if ("quota".equals(rr.error)) quota = true;
                // غير عطل الشبكة أو موديل غير موجود (404) → توقف
                if (rr.code != 0 && rr.code != 404) break;
            }
            // A network failure outranks quota, so askSmart still falls back to the worker. A
            // timeout on the first model and a 429 on the second gives "network".
            if (netFail) return errorJson("network");
            if (quota) return errorJson("quota");
            return errorJson("generic");
        } catch (Exception e) { return errorJson("generic"); }
    }

    /** يرسل السؤال والسياق للـ Worker ويُعيد JSON موحَّداً. */
    static String askWorker(String question, String dbContextJson) {
        // null from workerPost means no usable reply at all, and it maps to "network".
        String raw = workerPost(question, dbContextJson);
        if (raw == null) return errorJson("network");
        try {
            JSONObject r = new JSONObject(raw);
            // A successful reply is rebuilt with only ok, text and, if present, refs. Any other
            // fields the worker sent are dropped.
            if (r.optBoolean("ok", false)) {
                JSONObject out = new JSONObject();
                out.put("ok", true);
                out.put("text", r.optString("text", ""));
                if (r.has("refs")) out.put("refs", r.optJSONArray("refs"));
                return out.toString();
            }
            // Worker error names are renamed for the caller: "unauthorized" becomes "auth" and
            // "nokey" becomes "no_key". network, blocked and quota pass through unchanged. A
            // missing or unknown error, or a non-JSON body (which throws), gives "generic".
            String err = r.optString("error", "");
            if ("unauthorized".equals(err)) return errorJson("auth");
            if ("nokey".equals(err)) return errorJson("no_key");
            if ("network".equals(err)) return errorJson("network");
            if ("blocked".equals(err)) return errorJson("blocked");
            if ("quota".equals(err)) return errorJson("quota");
            return errorJson("generic");
        } catch (Exception pe) { return errorJson("generic"); }
    }

    /** يرسل السؤال للـ Worker ويُعيد الرد الخام (نص JSON) — يُستخدم لكلٍّ من المسار
     *  العادي (askWorker) ومسار البث (streamWorker). */
    private static String workerPost(String question, String dbContextJson) {
        HttpURLConnection con = null;
        try {
            // POSTs {q, context} to the worker's /ai path. context is added only when
            // dbContextJson parses as a JSON array and is silently left out otherwise.
            con = (HttpURLConnection) new URL(System.getProperty("midavo.worker", WORKER_URL) + "/ai").openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(15000);
            con.setReadTimeout(60000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (sToken != null && sToken.length() > 0) con.setRequestProperty("x-web-token", sToken);
            JSONObject body = new JSONObject();
            body.put("q", question == null ? "" : question);
            if (dbContextJson != null && dbContextJson.length() > 0) {
                try { body.put("context", new JSONArray(dbContextJson)); }
                catch (Exception ignore) {}
            }
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            con.setFixedLengthStreamingMode(data.length);
            OutputStream os = con.getOutputStream(); os.write(data); os.flush(); os.close();
            int code = con.getResponseCode();
            // For non-2xx codes the body is read from the error stream, so a JSON error body from
            // the worker can still be returned to the caller.
            java.io.InputStream is = (code >= 200 && code < 300)
                    ? con.getInputStream() : con.getErrorStream();
            String raw = readAll(is);
            // 401 and 429 are answered with fixed JSON whatever the body says, so askWorker and
            // askWorkerError always see "unauthorized" or "quota" for them.
            if (code == 401) return "{\"ok\":false,\"error\":\"unauthorized\"}";
            if (code == 429) return "{\"ok\":false,\"error\":\"quota\"}";
            // Any other non-2xx code with an empty body returns null, which callers map to
            // "network". A non-2xx code with a body is returned as is and parsed like a normal
            // reply.
            if (!(code >= 200 && code < 300) && (raw == null || raw.length() == 0)) return null;
            return raw;
        } catch (Exception ex) { return null; }
        finally { if (con != null) try { con.disconnect(); } catch (Exception ig) {} }
    }

    /** يختار المسار: مفتاح Gemini المحلي أولاً، وإن فشل لعطل شبكي يتحول للـ Worker.
     *  يُعيد JSON موحّد دائماً. */
    static String askSmart(Context c, String question, String dbContextJson) {
        // The direct route is used only when the stored key is longer than ten characters.
        String key = key(c);
        if (key.length() > 10) {
            String r = ask(key, question, dbContextJson);
            // Falls back only when the direct result contains the exact compact text
            // "error":"network", as errorJson produces it. quota and other direct errors are
            // returned without trying the worker.
            if (!r.contains("\"error\":\"network\"")) return r;
        }
        return askWorker(question, dbContextJson);
    }

    /** مستقبل أحداث البث (كل حدث نص JSON). */
    interface StreamEvents { void onEvent(String eventJson); boolean cancelled(); }

    /** يرسل حدث حالة، ثم عند النجاح يرسل نص الرد كاملاً كحدث "chunk" واحد،
     *  ويُعيد JSON موحّداً بالنتيجة. */
    static String streamWorker(String question, String dbContextJson, StreamEvents sink) {
        try {
            // The first event is a status message with n=1. With a null sink no events are sent
            // and the method behaves like askWorker.
            if (sink != null) sink.onEvent("{\"t\":\"status\",\"v\":\"بيدور في المكتبة\",\"n\":1}");
            String raw = workerPost(question, dbContextJson);
            // Cancellation is checked only after the blocking worker call returns. A cancelled
            // request still waits for the round trip, and its result is then discarded as
            // "cancelled".
            if (sink != null && sink.cancelled()) return errorJson("cancelled");
            if (raw == null) return errorJson("network");
            JSONObject r = new JSONObject(raw);
            if (!r.optBoolean("ok", false)) return askWorkerError(r.optString("error", ""));

            String text = r.optString("text", "");
            // The whole answer goes out as a single "chunk" event, and an empty text sends no
            // chunk.
            if (sink != null && text.length() > 0)
                sink.onEvent(new JSONObject().put("t", "chunk").put("v", text).toString());

            // The returned JSON repeats the text, so the caller gets the answer whether or not it
            // used the chunk event.
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("text", text);
            if (r.has("refs")) out.put("refs", r.optJSONArray("refs"));
            return out.toString();
        } catch (Exception e) { return errorJson("generic"); }
    }

    /**
     * Same renaming as in askWorker, shared by streamWorker for non-ok worker replies.
     */
    private static String askWorkerError(String err) {
        if ("unauthorized".equals(err)) return errorJson("auth");
        if ("nokey".equals(err)) return errorJson("no_key");
        if ("network".equals(err)) return errorJson("network");
        if ("blocked".equals(err)) return errorJson("blocked");
        if ("quota".equals(err)) return errorJson("quota");
        return errorJson("generic");
    }

    /**
     * Building through JSONObject escapes quotes and newlines in the model text, so the bridge
     * always receives valid JSON.
     */
    static String okJson(String text) {
        try { return new JSONObject().put("ok", true).put("text", text).toString(); }
        catch (Exception e) { return errorJson("generic"); }
    }
    /**
     * The fallback literal keeps the result valid JSON even if building the object throws.
     */
    static String errorJson(String err) {
        try { return new JSONObject().put("ok", false).put("error", err).toString(); }
        catch (Exception e) { return "{\"ok\":false,\"error\":\"generic\"}"; }
    }

    /** قراءة صورة وثيقة (OCR) عبر الـ Worker: يُرسل JSON {image(base64), mime} للمسار /ocr
     *  ويُعيد الرد الخام، أو خطأ network عند فشل الاتصال. */
    static String ocrPost(String imageB64, String mime) {
        HttpURLConnection con = null;
        try {
            // Follows the same request pattern as workerPost, but posts to /ocr with a 120-second
            // read timeout. Non-2xx bodies are returned raw without renaming, and an empty error
            // body gives "".
            con = (HttpURLConnection) new URL(System.getProperty("midavo.worker", WORKER_URL) + "/ocr").openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(15000);
            con.setReadTimeout(120000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (sToken != null && sToken.length() > 0) con.setRequestProperty("x-web-token", sToken);
            JSONObject body = new JSONObject();
            body.put("image", imageB64);
            body.put("mime", mime);
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            con.setFixedLengthStreamingMode(data.length);
            OutputStream os = con.getOutputStream(); os.write(data); os.flush(); os.close();
            int code = con.getResponseCode();
            java.io.InputStream is = (code >= 200 && code < 300) ? con.getInputStream() : con.getErrorStream();
            String raw = readAll(is);
            con.disconnect();
            return raw;
        } catch (Exception ex) {
            // Any exception, including a timeout during upload or reading, is returned as
            // {"ok":false,"error":"network"}, after the connection is released.
            if (con != null) con.disconnect();
            return errorJson("network");
        }
    }

    /** يحفظ رمز الدخول في الذاكرة فقط؛ يُرسل في x-web-token لطلبات الـ Worker. */
    static void setToken(String t) { sToken = t; }
    /** يحمّل رمز الدخول من إعدادات midavo_prefs إن وُجد. */
    static void tokenFrom(Context c) {
        // Reads midavo_web_token from the midavo_prefs file; if absent this gives "", which the
        // senders treat as no token. A failure leaves sToken unchanged.
        try { sToken = c.getSharedPreferences("midavo_prefs", Context.MODE_PRIVATE).getString("midavo_web_token", ""); }
        catch (Throwable ignore) {}
    }
}
