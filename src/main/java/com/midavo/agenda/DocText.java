/*
 * Turns the bytes behind a content Uri into plain text and wraps the outcome in a JSON reply,
 * either an error from Bridge.err or ok with the text and the given name. PDFs are recognised by
 * extension or by their leading signature and go through pdfbox. Any other file must decode as
 * strict UTF-8, and HTML files are then stripped of tags.
 */
package com.midavo.agenda;

import android.content.Context;
import android.net.Uri;
import android.text.Html;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/** نص المستند: ملفات النص كما هي، وHTML بلا وسوم، وPDF نص صفحاته. الرد JSON بصيغة Bridge. */
public final class DocText {

    private DocText() {}

    public static String extract(Context ctx, Uri uri, String name) throws Exception {
        byte[] data = MainActivity.readAll(ctx.getContentResolver().openInputStream(uri));
        if (data.length == 0) return Bridge.err("empty", "الملف فارغ");
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        String text;
        // Checking the first five bytes catches PDFs with a wrong or missing extension, and
        // Math.min keeps a file shorter than five bytes inside the array.
        if (n.endsWith(".pdf") || new String(data, 0, Math.min(5, data.length),
                StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            text = pdf(ctx, data);
        } else {
            try {
                // REPORT makes invalid UTF-8 throw instead of being replaced, which is how binary
                // files end up answered as an unsupported type.
                text = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(data)).toString();
            } catch (Exception e) {
                return Bridge.err("type", "نوع الملف غير مدعوم");
            }
            if (n.endsWith(".html") || n.endsWith(".htm"))
                text = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
        }
        // Whitespace-only output, such as a PDF with no text layer, counts as having no text.
        if (text.trim().length() == 0) return Bridge.err("notext", "لا يوجد نص في الملف");
        return new JSONObject().put("ok", true).put("text", text).put("name", name).toString();
    }

    /** نص صفحات PDF عبر مكتبة pdfbox-android. */
    private static String pdf(Context ctx, byte[] data) throws Exception {
        PDFBoxResourceLoader.init(ctx.getApplicationContext());
        try (PDDocument d = PDDocument.load(data)) {
            return new PDFTextStripper().getText(d);
        }
    }
}
