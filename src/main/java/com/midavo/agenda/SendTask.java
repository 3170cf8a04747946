/*
 * Runnable that posts one diagnostic text to the proxy's diag path through Activation.post,
 * ignoring any failure.
 */
package com.midavo.agenda;

/** مهمة إرسال رسالة تشخيص واحدة إلى /web/diag. */
final class SendTask implements Runnable {
    private final String text;
    SendTask(String t) { this.text = t; }
    public void run() {
        try {
            Activation.post(System.getProperty("midavo.worker", "https://assistant-proxy.example") + "/web/diag", text);
        } catch (Throwable ignore) {}
    }
}
