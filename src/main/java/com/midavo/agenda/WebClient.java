package com.midavo.agenda;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** يُبقي الملفات المحلية داخل WebView ويفتح ما سواها في التطبيقات الخارجية. */
public class WebClient extends WebViewClient {

  private final MainActivity act;

  public WebClient(MainActivity a) { this.act = a; }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    if (url == null) return false;
    if (url.startsWith("file:///android_asset/")) return false;   // محلياً: مسموح
    if (url.startsWith("http://") || url.startsWith("https://")) {
      try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable ign) { return false; }
      return true;
    }
    // mailto/tel وما شابه: للتطبيقات الخارجية المناسبة.
    try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable ign) { return false; }
    return true;
  }

  // تسجيل مراحل التحميل للتشخيص.
  @Override public void onPageStarted(WebView v, String url, Bitmap f) {
    try { Diag.log(act, "onPageStarted: " + url); } catch (Throwable ign) {}
  }
  @Override public void onPageFinished(final WebView v, String url) {
    // اكتمل التحميل: نسجّل النجاح ثم نعيد التمرير إلى الأعلى.
    try { Diag.log(act, "onPageFinished: " + url); Diag.markOk(act); } catch (Throwable ign) {}
    try {
      v.post(new Runnable() { public void run() {
        try { v.scrollTo(0, 0); } catch (Throwable ign) {}
      } });
    } catch (Throwable ign) {}
  }

  /** تسجيل أخطاء التحميل. */
  @Override public void onReceivedError(WebView v, WebResourceRequest r,
      WebResourceError e) {
    try { Diag.log(act, "onReceivedError: " + r.getUrl() + " / " + e.getDescription()); } catch (Throwable ign) {}
  }
}
