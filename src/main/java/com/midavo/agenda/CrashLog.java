/*
 * Installs, at most once per process, a default uncaught-exception handler that logs the stack
 * trace to Diag. It then passes the crash to the handler that was installed before it, or kills
 * the process and exits with code 10 when there was none. prev keeps that earlier handler and is
 * also readable through prev().
 */
package com.midavo.agenda;

import android.content.Context;
import android.util.Log;

/** مصيدة أعطال تكتب رسالة الكراش في سجل Diag، ثم تمرر الكراش للهاندلر السابق
 * إن وُجد، وإلا تنهي العملية. كل شيء داخل try/catch.
 */
public class CrashLog {
    private static boolean done = false;
    private static Thread.UncaughtExceptionHandler prev;

    /** يركّب المصيدة مرة واحدة. */
    public static void install(Context ctx) {
        try {
            // done is set before anything else can fail, so a failure further down still blocks
            // any later install attempt.
            if (done) return;
            done = true;
            prev = Thread.getDefaultUncaughtExceptionHandler();
            // The application context is preferred, so the long-lived handler does not keep an
            // Activity context alive; if it is null, the given context is used.
            final Context appCtx = ctx.getApplicationContext() != null
                    ? ctx.getApplicationContext() : ctx;
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) {
                    try { Diag.log(appCtx, "CRASH: " + Log.getStackTraceString(e)); }
                    catch (Throwable ignored) {}
                    try {
                        Thread.UncaughtExceptionHandler p = prev;
                        // Chaining to the earlier handler lets it still run after the Diag entry
                        // is written.
                        if (p != null) p.uncaughtException(t, e);
                        else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the handler captured at install time. It is null before install, or when no default
     * handler existed.
     */
    static Thread.UncaughtExceptionHandler prev() {
        return prev;
    }
}
