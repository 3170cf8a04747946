/*
 * Handles the alarm broadcasts that Reminders schedules. It reads the id, title, at and body
 * extras. When notifications are not allowed, it logs the reminder with Reminders.addMissed.
 * Otherwise it posts an alarm-category notification that opens MainActivity on tap or full-screen.
 * Every exception is caught and ignored, so a failed reminder is dropped without a trace.
 */
package com.midavo.agenda;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// يستقبل إنذار التنبيه من AlarmManager ويعرض إشعاراً بصوت ونغمة النظام.
public class ReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent in) {
    try {
      int id = in.getIntExtra("id", 0);
      String title = in.getStringExtra("title");
      long at = in.getLongExtra("at", 0L);
      String body = in.getStringExtra("body");
      // This must run before the builder uses Reminders.CHANNEL on API 26+.
      Reminders.ensureChannel(ctx);

      // إن كانت الإشعارات ممنوعة نسجّل التنبيه فائتاً ليظهر عند فتح التطبيق.
      if (!Reminders.allowed(ctx)) { Reminders.addMissed(ctx, title, at); return; }

      // عند النقر: نفتح التطبيق.
      Intent open = new Intent(ctx, MainActivity.class);
      open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // The reminder id is the request code, so each reminder gets its own PendingIntent.
      PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      Notification.Builder b;
      if (Build.VERSION.SDK_INT >= 26) {
        b = new Notification.Builder(ctx, Reminders.CHANNEL);
      } else {
        b = new Notification.Builder(ctx);
        // Below API 26 there is no channel, so sound and vibration come from these defaults.
        b.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
      }
      if (title == null || title.length() == 0) title = "تذكير بجلسة";
      if (body == null) body = "";
      b.setSmallIcon(R.drawable.ic_notify)
       .setContentTitle(title)
       .setContentText(body);
      NotifAct.attach(b, ctx, body, id);
      b.setStyle(new Notification.BigTextStyle().bigText(body))
       .setAutoCancel(true)
       .setContentIntent(pi);
      b.setWhen(System.currentTimeMillis());
      b.setCategory(Notification.CATEGORY_ALARM);
      b.setPriority(Notification.PRIORITY_MAX);
      b.setFullScreenIntent(pi, true);
      b.setVisibility(Notification.VISIBILITY_PUBLIC);

      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      // A missing id extra (read as 0) is posted under 1. Posting again with the same id replaces
      // the earlier notification.
      if (nm != null) nm.notify(id == 0 ? 1 : id, b.build());
    } catch (Exception ignore) {}
  }
}
