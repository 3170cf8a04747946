/*
 * Robolectric tests for documents and images crossing the bridge: text extraction from base64
 * data, the document, gallery and camera pickers, saving bytes to Downloads, and opening outside
 * links. Results reach the page as script calls captured by the ScriptWebView shadow, and
 * ScriptWebView.result reads the JSON argument of the named callback. Picker tests send a file Uri
 * back through the shadow activity as the user's choice.
 */
package com.midavo.agenda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

/** Documents and images in (docText, the pickers) and out (save, openExternal). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptWebView.class)
public class DocsTest {

    private MainActivity act;
    private Bridge b;

    @Before public void start() {
        // Clearing the captured scripts first keeps the callbacks of one test from being read by
        // the next.
        ScriptWebView.scripts.clear();
        act = Robolectric.setupActivity(MainActivity.class);
        b = (Bridge) shadowOf(act.webView()).getJavascriptInterface("Android");
    }

    private static String b64(byte[] data) { return Base64.getEncoder().encodeToString(data); }

    /** A one-page PDF whose content stream draws text in Helvetica. */
    private static byte[] pdf(String text) {
        // Object 4, the content stream, is left null here and filled in below once its length is
        // known.
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 100] /Contents 4 0 R"
                    + " /Resources << /Font << /F1 5 0 R >> >> >>",
            null,
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
        // The text goes straight into a PDF string literal, so callers must avoid parentheses and
        // backslashes.
        String stream = "BT /F1 24 Tf 20 40 Td (" + text + ") Tj ET";
        objs[3] = "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream";
        StringBuilder s = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            // Each xref entry is the byte offset of its object, taken from the builder length
            // before appending, and ISO-8859-1 keeps one byte per char so the offsets stay exact.
            // Example: object 1 starts at offset 9, right after the nine-character header line.
            xref.append(String.format("%010d 00000 n \n", s.length()));
            s.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        // startxref has to point at the xref table, which begins where the last object ends.
        int at = s.length();
        s.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(at).append("\n%%EOF\n");
        return s.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test public void docTextGivesTheTextOfTextAndPdf() throws Exception {
        b.docText("t1", b64("مذكرة دفاع\nالجلسة القادمة".getBytes(StandardCharsets.UTF_8)), "notes.txt");
        JSONObject r = ScriptWebView.result("midavoDocResult");
        assertEquals("مذكرة دفاع\nالجلسة القادمة", r.getString("text"));
        assertEquals("notes.txt", r.getString("name"));

        b.docText("t2", b64("<p>حكم <b>نهائي</b></p>".getBytes(StandardCharsets.UTF_8)), "h.html");
        // trim allows for line breaks the HTML conversion leaves around the paragraph.
        assertEquals("حكم نهائي", ScriptWebView.result("midavoDocResult").getString("text").trim());

        b.docText("t3", b64(pdf("Hello Court")), "brief.pdf");
        assertEquals("Hello Court", ScriptWebView.result("midavoDocResult").getString("text").trim());
    }

    @Test public void docTextRefusesEmptyBinaryAndTextlessFiles() throws Exception {
        b.docText("e1", "", "empty.txt");
        assertEquals("empty", ScriptWebView.result("midavoDocResult").getString("error"));
        // These bytes are not valid UTF-8 and the name does not end in .pdf, so strict decoding
        // fails and the reply is type.
        b.docText("e2", b64(new byte[] { (byte) 0xff, (byte) 0xfe, 0, (byte) 0xc3 }), "x.bin");
        assertEquals("type", ScriptWebView.result("midavoDocResult").getString("error"));
        // A valid PDF with an empty string draws nothing, and whitespace-only output counts as no
        // text.
        b.docText("e3", b64(pdf("")), "blank.pdf");
        assertEquals("notext", ScriptWebView.result("midavoDocResult").getString("error"));
    }

    /**
     * Takes the last intent started for a result and answers it with the given code; a null file
     * sends no data intent, as a cancelled picker would.
     */
    private ShadowActivity.IntentForResult pickedWith(File f, int res) {
        ShadowActivity sa = shadowOf(act);
        ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
        // A file Uri works here because displayName falls back to the last path segment when the
        // query yields no name.
        sa.receiveResult(started.intent, res, f == null ? null : new Intent().setData(Uri.fromFile(f)));
        return started;
    }

    @Test public void pickedDocumentReachesThePage() throws Exception {
        File f = new File(act.getCacheDir(), "lawsuit.txt");
        Files.write(f.toPath(), "صحيفة الدعوى".getBytes(StandardCharsets.UTF_8));
        b.pickDocument("d1");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickedWith(f, Activity.RESULT_OK).intent.getAction());
        JSONObject r = ScriptWebView.result("midavoFileText");
        assertEquals("صحيفة الدعوى", r.getString("text"));
        assertEquals("lawsuit.txt", r.getString("name"));

        b.pickDocument("d2");
        pickedWith(null, Activity.RESULT_CANCELED);
        assertEquals("cancelled", ScriptWebView.result("midavoFileText").getString("error"));
    }

    @Test public void pickedImageReachesThePageAsBase64() throws Exception {
        // Any bytes will do, since the gallery path returns the file unchanged as base64 without
        // decoding the image.
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        File f = new File(act.getCacheDir(), "contract.png");
        Files.write(f.toPath(), png);
        b.pickImage("g1", "gallery");
        Intent started = pickedWith(f, Activity.RESULT_OK).intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        assertEquals("image/*", started.getType());
        JSONObject r = ScriptWebView.result("midavoImageResult");
        assertEquals(b64(png), r.getString("b64"));
        assertEquals("contract.png", r.getString("name"));
    }

    @Test public void cameraAsksForItsPermissionFirst() throws Exception {
        ShadowActivity sa = shadowOf(act);
        b.pickImage("c1", "cam");
        assertArrayEquals(new String[] { "android.permission.CAMERA" },
                sa.getLastRequestedPermission().requestedPermissions);
        // Empty arrays are enough because the activity checks the real permission state, which is
        // still denied.
        act.onRequestPermissionsResult(MainActivity.REQ_PERM, new String[0], new int[0]);
        assertEquals("permission", ScriptWebView.result("midavoImageResult").getString("error"));

        sa.grantPermissions("android.permission.CAMERA");
        b.pickImage("c2", "cam");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sa.getNextStartedActivityForResult().intent.getAction());
    }

    @Test public void saveWritesTheBytesToDownloads() {
        ShadowContentResolver cr = shadowOf(act.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The stream is registered for the Uri the first insert into Downloads returns, id 1, so
        // the written bytes are captured.
        cr.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), written);   // first insert
        b.save("brief.pdf", "application/pdf", b64(pdf("Hello Court")));
        assertArrayEquals(pdf("Hello Court"), written.toByteArray());
        ShadowContentResolver.InsertStatement ins = cr.getInsertStatements().get(0);
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ins.getUri());
        assertEquals("brief.pdf", ins.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download", ins.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test public void openExternalOpensOnlyWebAddresses() {
        // A file Uri and an intent scheme Uri both start nothing, and only the web address opens a
        // view intent.
        b.openExternal("file:///data/data/com.midavo.agenda/shared_prefs/x.xml");
        b.openExternal("intent://x#Intent;end");
        assertNull(shadowOf(act).getNextStartedActivity());
        b.openExternal("https://example.org/ruling");
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/ruling", i.getDataString());
    }
}
