/*
 * Reports app starts and uncaught crashes to the proxy's diagnostics path, sending each message on
 * its own background thread through SendTask. install replaces the default uncaught-exception
 * handler: the handler writes the stack trace to Diag, waits up to 2.5 seconds for the report
 * thread, then kills the process. boot sends a start marker with Diag's current log attached.
 */
package com.midavo.agenda;

import android.content.Context;
import android.util.Log;

/**
 * إبلاغ ذاتي: يرسل أحداث التشغيل والأعطال في الخلفية إلى /web/diag.
 *
 * - install(ctx): يثبّت مصيدة أعطال عالمية تسجّل العطل في Diag وترسل تقريره
 *   ثم تنهي العملية.
 * - send(ctx, msg): إرسال غير متزامن لأي رسالة.
 */
public final class Beacon {

    private Beacon() {}

    /** يثبّت مصيدة الأعطال العالمية. */
    public static void install(final Context ctx) {
        try {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) {
                    try {
                        String st = Log.getStackTraceString(e);
                        Diag.log(ctx, "CRASH: " + st);
                        // انتظر الإرسال حتى 2.5 ثانية قبل إنهاء العملية
                        Thread tt = new Thread(new SendTask("CRASH v=2.167 | " + st));
                        tt.start();
                        // join bounds the wait, so a hanging network call cannot keep the crashed
                        // process alive for more than 2.5 seconds. The report may be cut off when
                        // that limit is reached.
                        tt.join(2500);
                    } catch (Throwable ignore) {}
                    // أنهِ العملية
                    try {
                        // The process is killed whether or not the report finished, and no
                        // previously installed handler is called.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } catch (Throwable ig) {}
                }
            });
        } catch (Throwable ignore) {}
    }

    /** يرسل علامة تشغيل مع قراءة Diag الحالية. */
    public static void boot(Context ctx) {
        try {
            send(ctx, "BOOT v=2.167 | " + Diag.read(ctx));
        } catch (Throwable ignore) {}
    }

    /** إرسال غير متزامن في ثرد منفصل؛ يتخطى الفشل بصمت. */
    public static void send(final Context ctx, final String text) {
        try {
            // Returns as soon as the thread starts, without waiting for the send. A failure to
            // create or start the thread is ignored.
            new Thread(new SendTask(text)).start();
        } catch (Throwable ignore) {}
    }

}
