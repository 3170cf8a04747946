package com.midavo.agenda;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** سجل تشخيص صغير في الإعدادات: سطر بوقته لكل حدث، والأحدث يبقى عند تجاوز الحد. */
public final class Diag {
    static final String PREFS = "midavo_diag";
    /** أقصى طول للسجل بالحروف؛ الأقدم يُحذف أولاً. */
    static final int MAX = 16000;

    private Diag() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void log(Context c, String m) {
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String all = sp(c).getString("log", "") + ts + " " + m + "\n";
        if (all.length() > MAX) {
            all = all.substring(all.length() - MAX);
            int nl = all.indexOf('\n');
            if (nl >= 0) all = all.substring(nl + 1);   // لا نبقي نصف سطر
        }
        sp(c).edit().putString("log", all).commit();
    }

    public static String read(Context c) {
        return sp(c).getString("log", "");
    }

    /** الصفحة اكتمل تحميلها: نحفظ وقت آخر تحميل ناجح. */
    public static void markOk(Context c) {
        sp(c).edit().putLong("page_ok", System.currentTimeMillis()).commit();
    }
}
