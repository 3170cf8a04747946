/*
 * Acts only on boot-completed, quick-boot power-on and own-package-replaced broadcasts. It then
 * calls Reminders.reschedule(Context) by reflection and logs to Diag that the foreground service
 * was not started. Each step has its own try block, so a failure in one step neither skips the
 * next nor crashes the receiver.
 */
package com.midavo.agenda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * يُعيد جدولة التذكيرات بعد إعادة تشغيل الجهاز أو تحديث التطبيق.
 * لا يبدأ الخدمة الأمامية من هنا؛ يسجّل ذلك في Diag فقط.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // كل خطوة في try/catch مستقل حتى لا يتعطل الـ Receiver.
        try {
            // A null action becomes the string "null" through String.valueOf, which matches none
            // of the three actions, so the receiver returns early.
            String action = (intent == null) ? "" : String.valueOf(intent.getAction());
            if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                    && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                    && !"android.intent.action.QUICKBOOT_POWERON".equals(action)) return;
        } catch (Throwable t) { return; }

        // 1) إعادة جدولة التذكيرات (استدعاء بالاسم)
        try {
            // The class is looked up by name at run time and the static method is invoked with a
            // null target. A failure, such as an absent class or method, is written to Diag.
            Class.forName("com.midavo.agenda.Reminders")
                    .getMethod("reschedule", Context.class).invoke(null, context);
        }
        catch (Throwable t) {
            try { Diag.log(context, "boot reschedule failed: " + t); } catch (Throwable ig) { }
        }

        // 2) تسجيل تخطي تشغيل الخدمة الأمامية عند الإقلاع
        try { Diag.log(context, "FGS: boot skip (background) - no start"); }
        catch (Throwable t) { }
    }
}
