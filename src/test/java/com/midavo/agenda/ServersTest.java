package com.midavo.agenda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The outside servers' jobs, against the stand-in in stubs/ started on a free port. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptWebView.class)
public class ServersTest {

    private static String base;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Bridge b;

    @Before public void start() throws Exception {
        if (base == null) {
            int port;
            try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
            final PrintStream out = System.out;
            System.setOut(new PrintStream(new java.io.OutputStream() {   // the stand-in prints /web/diag
                @Override public void write(int c) { out.write(c); printed.write(c); }
            }, true, "UTF-8"));
            stubs.MidavoStubs.start(port);
            base = "http://127.0.0.1:" + port;
            System.setProperty("midavo.activation", base);
            System.setProperty("midavo.worker", base);
            System.setProperty("midavo.gemini", base + "/v1beta/models/");
        }
        ScriptWebView.scripts.clear();
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        b = (Bridge) shadowOf(act.webView()).getJavascriptInterface("Android");
    }

    @Test public void activationStaysPending() throws Exception {
        assertTrue(new JSONObject(b.actState()).optString("request").isEmpty());
        b.actRequest("a1", "أحمد", "0100", "123", "مكتب", "12", "");
        JSONObject r = ScriptWebView.result("midavoActResult");
        assertEquals("pending", r.getString("status"));
        String code = r.getString("request");
        JSONObject st = new JSONObject(b.actState());
        assertEquals("pending", st.getString("status"));
        assertEquals(code, st.getString("request"));
        b.actRefresh("a2");
        r = ScriptWebView.result("midavoActResult");
        assertEquals("pending", r.getString("status"));
        assertEquals(code, r.getString("request"));
    }

    @Test public void activationSeesNoNetworkAsOffline() {
        Context c = RuntimeEnvironment.getApplication();
        assertTrue(Activation.online(c));
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Activation.online(c));
    }

    @Test public void assistantNeedsTheTokenThenAnswers() throws Exception {
        b.saveAiKey("");
        b.prefSet("midavo_web_token", "");
        b.aiAsk("q1", "ما مدة الاستئناف؟", "[{\"title\":\"قانون المرافعات\"}]");
        assertEquals("auth", ScriptWebView.result("midavoAiResult").getString("error"));

        b.prefSet("midavo_web_token", "tok-1");
        b.aiAsk("q2", "ما مدة الاستئناف؟", "[{\"title\":\"قانون المرافعات\"}]");
        JSONObject r = ScriptWebView.result("midavoAiResult");
        assertTrue(r.getString("text").contains("ما مدة الاستئناف؟"));
        assertEquals("قانون المرافعات", r.getJSONArray("refs").getString(0));

        b.aiAskStream("q3", "سؤال", "");
        ScriptWebView.await(() -> ScriptWebView.last("midavoAiResult") != null);
        assertTrue(ScriptWebView.last("midavoAiStream").contains("chunk"));
        assertTrue(ScriptWebView.result("midavoAiResult").getString("text").contains("سؤال"));
    }

    @Test public void ownKeyGoesToGemini() throws Exception {
        b.saveAiKey("key-0123456789");
        b.aiAsk("g1", "ما هي الدعوى؟", "");
        assertEquals("رد النموذج على: ما هي الدعوى؟", ScriptWebView.result("midavoAiResult").getString("text"));
        b.saveAiKey("");
    }

    @Test public void ocrReadsAPrintedWord() throws Exception {
        BufferedImage img = new BufferedImage(420, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 420, 120);
        g.setColor(Color.BLACK);
        g.setFont(new Font("DejaVu Sans", Font.BOLD, 56));
        g.drawString("COURT", 40, 85);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        b.ocrImage("o1", Base64.getEncoder().encodeToString(png.toByteArray()), "image/png");
        assertEquals("COURT", ScriptWebView.result("midavoOcrResult").getString("text"));
        b.ocrImage("o2", Base64.getEncoder().encodeToString("no image".getBytes()), "image/png");
        assertEquals("ocr", ScriptWebView.result("midavoOcrResult").getString("error"));
    }

    @Test public void bootReportReachesTheWorker() throws Exception {
        ScriptWebView.await(() -> printed.toString().contains("BOOT v=2.167"));
    }
}
