/*
 * Stores the persistent bar's model, a JSON string with title and sub, in the shared reminder
 * preferences. It turns that model into either a direct bar notification or the ongoing
 * notification a foreground service needs. set writes the string as given, get parses it again on
 * each read, and both display paths fall back to a default title and an empty subtitle when a
 * field is missing.
 */
package com.midavo.agenda;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

// نموذج الشريط الدائم كما يرسله app.js: {"title":..,"sub":..}، يُحفظ كما هو.
public final class BarModel {

  static final String KEY = "bar_model";

  public static void set(Context ctx, String json) {
    // A null model is stored as an empty object, so both display paths later show their defaults.
    ctx.getSharedPreferences(Reminders.PREFS, Context.MODE_PRIVATE).edit()
      .putString(KEY, json == null ? "{}" : json).apply();
  }

  private static JSONObject get(Context ctx) {
    // Stored text that is not valid JSON yields an empty object, so a bad model never throws out
    // of a display path.
    try {
      return new JSONObject(ctx.getSharedPreferences(Reminders.PREFS, Context.MODE_PRIVATE)
        .getString(KEY, "{}"));
    } catch (Exception e) { return new JSONObject(); }
  }

  /** يعرض الشريط فوراً عبر Reminders.bar. */
  public static void notifyDirect(Context ctx) {
    JSONObject m = get(ctx);
    Reminders.bar(ctx, "1", m.optString("title", "ميدافو أجندة"), m.optString("sub", ""));
  }

  /** إشعار الشريط نفسه للخدمة الأمامية. */
  static Notification notification(Context ctx) {
    Reminders.ensureBarChannel(ctx);
    JSONObject m = get(ctx);
    Intent open = new Intent(ctx, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The request code is the bar's notification id, and FLAG_UPDATE_CURRENT reuses the one
    // matching PendingIntent instead of creating more.
    PendingIntent main = PendingIntent.getActivity(ctx, Reminders.BAR_NOTIF, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return (Build.VERSION.SDK_INT >= 26
      ? new Notification.Builder(ctx, Reminders.BAR_CH) : new Notification.Builder(ctx))
      .setSmallIcon(R.drawable.ic_notify)
      .setContentTitle(m.optString("title", "ميدافو أجندة")).setContentText(m.optString("sub", ""))
      .setContentIntent(main).setOngoing(true)
      .setOnlyAlertOnce(true).setShowWhen(false).build();
  }

  private BarModel() {}
}
