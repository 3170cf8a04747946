/*
 * Adds a mute action to reminder notifications and handles its broadcast by adding the reminder
 * id, as a string, to the muted JSON array in the reminder preferences and cancelling the
 * notification. unmuteKey removes one key from the same array. Both paths start from an empty
 * array when the stored one is missing or unparsable.
 */
package com.midavo.agenda;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;

// زر "كتم" على إشعار التنبيه: يضيف مفتاح التنبيه إلى قائمة "muted" ويغلق الإشعار.
public class NotifAct extends BroadcastReceiver {

  static final String KEY = "key", NID = "nid";

  /** يضيف زر الكتم إلى إشعار التنبيه؛ المفتاح رقم التنبيه نصاً. */
  public static void attach(Notification.Builder b, Context ctx, String body, int id) {
    Intent i = new Intent(ctx, NotifAct.class);
    i.putExtra(KEY, String.valueOf(id));
    // A reminder id of 0 makes the action cancel notification 1 instead.
    i.putExtra(NID, id == 0 ? 1 : id);
    // The request code is the reminder id, so each reminder gets its own PendingIntent instead of
    // sharing extras with others.
    PendingIntent pi = PendingIntent.getBroadcast(ctx, id, i,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    b.addAction(new Notification.Action.Builder(null, "كتم", pi).build());
  }

  @Override
  public void onReceive(Context ctx, Intent in) {
    String key = in.getStringExtra(KEY);
    if (key == null) return;
    SharedPreferences sp = ctx.getSharedPreferences(Reminders.PREFS, Context.MODE_PRIVATE);
    JSONArray a = muted(sp);
    // A key already present is not added again, so repeated taps keep a single entry.
    if (indexOf(a, key) < 0) sp.edit().putString("muted", a.put(key).toString()).apply();
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(in.getIntExtra(NID, 0));
  }

  /** يرفع الكتم عن مفتاح واحد. */
  public static void unmuteKey(SharedPreferences sp, String key) {
    JSONArray a = muted(sp);
    int i = indexOf(a, key);
    if (i < 0) return;
    a.remove(i);
    sp.edit().putString("muted", a.toString()).apply();
  }

  private static JSONArray muted(SharedPreferences sp) {
    try { return new JSONArray(sp.getString("muted", "[]")); } catch (Exception e) { return new JSONArray(); }
  }

  private static int indexOf(JSONArray a, String key) {
    for (int i = 0; i < a.length(); i++) if (key.equals(a.optString(i))) return i;
    return -1;
  }
}
