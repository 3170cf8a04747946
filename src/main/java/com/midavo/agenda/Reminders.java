/*
 * Turns a JSON batch of reminders into one AlarmManager alarm per future item, each firing a
 * broadcast to ReminderReceiver. It keeps the raw batch and a comma-terminated list of the
 * scheduled ids in private preferences. sync stores a new batch and schedules it, and reschedule
 * replays the stored batch. Both first call cancelAll, which rebuilds each stored id's
 * PendingIntent in order to cancel it. The same preferences also hold a capped log of missed
 * reminders and the state of a silent ongoing notification, and notification channels are created
 * through reflection.
 */
package com.midavo.agenda;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// وحدة التنبيهات: قناة الإشعارات (نغمة + اهتزاز + عرض على شاشة القفل) + جدولة الإنذارات
// الدقيقة + إعادة جدولتها.
public final class Reminders {

  public static final String ACTION = "com.midavo.agenda.REMINDER";
  public static final String PREFS = "midavo_reminders";
  public static final String CHANNEL = "midavo_sessions_v4";
  public static final String KEY_PAYLOAD = "payload";      // JSON آخر دفعة تنبيهات وصلت
  /**
   * sync and reschedule write each id followed by a comma, e.g. "12,40,". cancelAll and registered
   * read the list, and cancelAll clears it once done.
   */
  public static final String KEY_IDS = "ids";              // التنبيهات المُجدولة حالياً
  public static final String KEY_ASKED = "asked";

  /**
   * Immutable reminder. id doubles as the PendingIntent request code, and at is epoch milliseconds
   * compared against System.currentTimeMillis.
   */
  public static final class Item {
    public final int id;
    public final long at;
    public final String title;
    public final String body;
    Item(int id, long at, String title, String body) {
      this.id = id; this.at = at; this.title = title; this.body = body;
    }
  }

  /** يحلل JSON بالصيغة: [{id,at,title,body},...] */
  public static List<Item> parse(String json) {
    // Returns an empty list for null, empty or unparsable input. If parsing fails partway, the
    // items already added are still returned.
    ArrayList<Item> out = new ArrayList<Item>();
    if (json == null || json.length() == 0) return out;
    try {
      JSONArray a = new JSONArray(json);
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.optJSONObject(i);
        if (o == null) continue;
        int id = o.optInt("id", 0);
        long at = o.optLong("at", 0);
        // Entries whose id is 0 or missing, or whose at is missing or not positive, are skipped.
        // For example, {"id":5,"title":"x"} is dropped because at defaults to 0.
        if (id == 0 || at <= 0) continue;
        out.add(new Item(id, at,
          o.optString("title", "تذكير بجلسة"), o.optString("body", "")));
      }
    } catch (Exception ignore) {}
    return out;
  }

  /** يحفظ الدفعة ويعيد جدولة كل التنبيهات القادمة. */
  public static void sync(Context ctx, String json) {
    List<Item> items = parse(json);
    // Failures while cancelling or creating the channel are ignored, so the new batch is still
    // scheduled.
    try { cancelAll(ctx); ensureChannel(ctx); } catch (Throwable ign) {}
    long now = System.currentTimeMillis();
    StringBuilder ids = new StringBuilder();
    for (int i = 0; i < items.size(); i++) {
      Item it = items.get(i);
      // Skipped items are also left out of the id list. An item due at exactly now counts as past.
      if (it.at <= now) continue;        // تنبيهات الماضي تُتجاهل
      schedule(ctx, it);
      ids.append(it.id).append(',');
    }
    // The raw string is stored, past items included, so reschedule filters it again against its
    // own current time. A null input is stored as "[]".
    prefs(ctx).edit().putString(KEY_PAYLOAD, json == null ? "[]" : json)
      .putString(KEY_IDS, ids.toString()).apply();
  }

  /** يعيد جدولة آخر دفعة محفوظة. */
  public static void reschedule(Context ctx) {
    // Does nothing until sync has stored a batch at least once.
    String json = prefs(ctx).getString(KEY_PAYLOAD, null);
    if (json == null) return;
    // Unlike in sync, an exception from cancelAll is not caught here.
    cancelAll(ctx);
    ensureChannel(ctx);
    long now = System.currentTimeMillis();
    List<Item> items = parse(json);
    StringBuilder ids = new StringBuilder();
    for (int i = 0; i < items.size(); i++) {
      Item it = items.get(i);
      if (it.at <= now) continue;
      schedule(ctx, it);
      ids.append(it.id).append(',');
    }
    // Only the id list is rewritten; the stored payload stays as it was.
    prefs(ctx).edit().putString(KEY_IDS, ids.toString()).apply();
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static PendingIntent pending(Context ctx, Item it) {
    Intent i = new Intent(ctx, ReminderReceiver.class);
    i.setAction(ACTION);
    i.putExtra("id", it.id);
    i.putExtra("title", it.title);
    i.putExtra("body", it.body);
    i.putExtra("at", it.at);
    // A PendingIntent is matched by component, action and request code, not by extras. That lets
    // cancelAll rebuild an equal one from the id alone, and FLAG_UPDATE_CURRENT replaces the
    // extras of an existing one.
    return PendingIntent.getBroadcast(ctx, it.id, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** يُلغي كل التنبيهات المُجدولة سابقاً. */
  public static void cancelAll(Context ctx) {
    String ids = prefs(ctx).getString(KEY_IDS, "");
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (ids == null || ids.length() == 0 || am == null) return;
    // String.split drops trailing empty strings, so "12,40," yields "12" and "40". Tokens that are
    // not integers, or that equal 0, are skipped.
    for (String s : ids.split(",")) {
      try {
        int id = Integer.parseInt(s.trim());
        if (id != 0) am.cancel(pending(ctx, new Item(id, 0, "", "")));
      } catch (Exception ignore) {}
    }
    // Cleared after cancelling, so a repeated call finds nothing to cancel.
    prefs(ctx).edit().putString(KEY_IDS, "").apply();
  }

  private static void schedule(Context ctx, Item it) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    PendingIntent pi = pending(ctx, it);
    try {
      // On API 31+ without exact-alarm permission, the alarm is set inexactly and the system may
      // deliver it late. canExact reports true when the check itself fails.
      if (Build.VERSION.SDK_INT >= 31 && !canExact(am)) {
        am.set(AlarmManager.RTC_WAKEUP, it.at, pi);
      } else {
        // Fires at the exact time even while the device is idle in Doze.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, it.at, pi);
      }
    } catch (Exception ignore) {}
  }

  /** هل يمكن إظهار الإشعارات؟ */
  public static boolean allowed(Context ctx) {
    NotificationManager nm = (NotificationManager)
      ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    // If the app's notifications are switched off, this returns false on every API level.
    if (nm != null && !nm.areNotificationsEnabled()) return false;
    // From API 33, the POST_NOTIFICATIONS runtime permission must also be granted.
    if (Build.VERSION.SDK_INT >= 33) {
      return ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }
    return true;
  }

  // ══════════════════════════════════════════════════════════════════════
  //  صندوق الفوائت: تنبيه لم يُعرض لأن الإشعارات ممنوعة يُحفظ هنا، فيظهر للمستخدم
  //  عند فتح التطبيق. الصيغة: {title}|{at}\n ... (الأحدث أولاً، بحد 300 حرف).
  // ══════════════════════════════════════════════════════════════════════
  public static void addMissed(Context ctx, String title, long at) {
    try {
      SharedPreferences p = prefs(ctx);
      // A missing or non-positive time is logged as the current time.
      if (at <= 0) at = System.currentTimeMillis();
      String cur = p.getString("missed", "");
      // Example: title "A" at 1000 gives "A|1000\n". A null title gives a line that starts with
      // "|".
      String line = (title == null ? "" : title) + "|" + at + "\n";
      String all = line + cur;
      if (all.length() > 300) {   // أسطر كاملة فقط، والأحدث يبقى ولو تجاوز الحد وحده
        // Example: when all is 350 chars, this finds the last newline at or before index 299, and
        // everything after it (the oldest lines) is dropped. If the new line alone exceeds 300
        // chars, no newline lies within the first 300, so only the new line is kept.
        int cut = all.lastIndexOf('\n', 299);
        all = cut < 0 ? line : all.substring(0, cut + 1);
      }
      p.edit().putString("missed", all).apply();
    } catch (Exception ign) {}
  }

  /** يقرأ كل الفوائت دفعة واحدة لتعرضها الواجهة سطراً سطراً. */
  public static String missed(Context ctx) {
    // Returns "" both when nothing is stored and when reading fails.
    try { return prefs(ctx).getString("missed", ""); } catch (Exception e) { return ""; }
  }

  public static void clearMissed(Context ctx) {
    try { prefs(ctx).edit().putString("missed", "").apply(); } catch (Exception e) {}
  }

  // ══════════════════════════════════════════════════════════════════════
  //  الشريط الدائم: إشعار صامت ثابت يفتح التطبيق عند النقر. قناة بلا صوت.
  //  on = "0" للإغلاق.
  // ══════════════════════════════════════════════════════════════════════
  static final String BAR_CH = "midavo_bar_v1";
  /**
   * Fixed id used for the notification and as the PendingIntent request code, so each call
   * replaces the previous bar.
   */
  static final int BAR_NOTIF = 4931922;

  public static void bar(Context ctx, String on, String title, String sub) {
    try {
      // The value is stored as given, and barOn reads only "1" as on.
      prefs(ctx).edit().putString("bar_on", on).apply();
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      // Only "0" cancels the bar. Any other value, null included, posts it.
      if ("0".equals(on)) { nm.cancel(BAR_NOTIF); return; }   // إغلاق الشريط
      ensureBarChannel(ctx);
      Intent open = new Intent(ctx, MainActivity.class);        // الإشعار: يفتح التطبيق
      open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      PendingIntent main = PendingIntent.getActivity(ctx, BAR_NOTIF, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // setOngoing keeps the bar from being swiped away, and setOnlyAlertOnce stops re-posts from
      // alerting again. On API 26+, the low-importance BAR_CH channel keeps it silent.
      Notification.Builder b = (Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(ctx, BAR_CH) : new Notification.Builder(ctx))
        .setSmallIcon(R.drawable.ic_notify)
        .setContentTitle(title).setContentText(sub)
        .setContentIntent(main).setOngoing(true)
        .setOnlyAlertOnce(true).setShowWhen(false);
      nm.notify(BAR_NOTIF, b.build());
    } catch (Exception ign) {}
  }

  /** هل الشريط الدائم مُفعّلٌ والإشعارات مسموحة؟ */
  public static boolean barOn(Context ctx) {
    boolean on;
    // Defaults to "0", so the bar counts as off until bar has stored "1".
    try { on = "1".equals(prefs(ctx).getString("bar_on", "0")); }
    catch (Exception e) { return false; }
    // Also false whenever allowed reports that notifications are blocked.
    return on && allowed(ctx);
  }

  /** قناة صامتة للشريط الدائم (أهمية منخفضة، بلا صوت/اهتزاز). */
  public static void ensureBarChannel(Context ctx) {
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    // Returns when the channel already exists, so the settings below apply only when the channel
    // is first created.
    if (nm == null || chGet(nm, BAR_CH) != null) return;
    Object ch = chMake(BAR_CH, "الشريط الدائم", NotificationManager.IMPORTANCE_LOW);  // لا يصدر صوتاً
    setBool(ch, "setShowBadge", false);
    chCreate(nm, ch);
  }

  /** إنشاء قناة إشعارات التنبيه بالنغمة والاهتزاز (مرة واحدة) عبر الانعكاس. */
  public static void ensureChannel(Context ctx) {
    try {
      if (Build.VERSION.SDK_INT < 26) return;
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      // Old channel ids are deleted on every call, and chDel ignores any failure.
      chDel(nm, "midavo_sessions_v2");
      chDel(nm, "midavo_sessions_v3");            // حذف القنوات القديمة
      // The settings below apply only when CHANNEL does not exist yet; an existing channel is left
      // untouched.
      if (chGet(nm, CHANNEL) != null) return;
      Object ch = chMake(CHANNEL, "تنبيهات الجلسات",
        NotificationManager.IMPORTANCE_HIGH);
      setBool(ch, "enableVibration", true);
      // Pattern in milliseconds: start at once, vibrate 400, pause 200, vibrate 400.
      setLongArr(ch, "setVibrationPattern", new long[]{0, 400, 200, 400});
      setInt(ch, "setLockscreenVisibility", Notification.VISIBILITY_PUBLIC);
      Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
      // Falls back to the notification tone when no alarm tone is available.
      if (sound == null) sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      // USAGE_ALARM routes the channel's sound through the alarm stream.
      AudioAttributes aa = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
      setSound(ch, sound, aa);
      chCreate(nm, ch);
    } catch (Throwable ign) {}
  }

  /** عدد التنبيهات المُجدولة حالياً. */
  public static int registered(Context ctx) {
    String ids = prefs(ctx).getString(KEY_IDS, "");
    if (ids == null || ids.length() == 0) return 0;
    int n = 0;
    // Counts the non-empty tokens, e.g. "12,40," gives 2.
    for (String s : ids.split(",")) if (s.trim().length() > 0) n++;
    return n;
  }

  // ── وصول عبر الانعكاس ─────────────
  public static Object chGet(Object nm, String id) {
    // call rethrows failures, so chGet returns null both for an absent channel and when the method
    // cannot be found or invoked.
    try { return call(nm, "getNotificationChannel", id, new Class[]{ String.class }); }
    catch (Throwable t) { return null; }
  }
  public static void chDel(Object nm, String id) {
    try { call(nm, "deleteNotificationChannel", id, new Class[]{ String.class }); }
    catch (Throwable ign) {}
  }
  /**
   * Builds a NotificationChannel through reflection. Returns null if the class, the constructor or
   * the construction fails.
   */
  public static Object chMake(String id, CharSequence name, int importance) {
    try {
      Class<?> c = Class.forName("android.app.NotificationChannel");
      Constructor<?> k =
        c.getConstructor(String.class, CharSequence.class, int.class);
      return k.newInstance(id, name, importance);
    } catch (Throwable t) { return null; }
  }
  public static void chCreate(Object nm, Object ch) {
    try {
      call(nm, "createNotificationChannel", ch, new Class[]{ Class.forName("android.app.NotificationChannel") });
    } catch (Throwable ign) {}
  }
  /**
   * Invokes a named public setter taking one boolean. Any failure, a null target included, is
   * ignored.
   */
  public static void setBool(Object o, String n, boolean v) {
    try { o.getClass().getMethod(n, boolean.class).invoke(o, v); } catch (Throwable ign) {}
  }
  public static void setInt(Object o, String n, int v) {
    try { o.getClass().getMethod(n, int.class).invoke(o, v); } catch (Throwable ign) {}
  }
  public static void setLongArr(Object o, String n, long[] v) {
    try { o.getClass().getMethod(n, long[].class).invoke(o, new Object[]{ v }); } catch (Throwable ign) {}
  }
  public static void setSound(Object ch, Uri u, AudioAttributes aa) {
    try {
      ch.getClass().getMethod("setSound", Uri.class, AudioAttributes.class)
        .invoke(ch, u, aa);
    } catch (Throwable ign) {}
  }
  /**
   * Returns true when the method is missing or fails, so schedule then tries an exact alarm.
   */
  public static boolean canExact(Object am) {
    try { return (Boolean) am.getClass().getMethod("canScheduleExactAlarms")
      .invoke(am); } catch (Throwable t) { return true; }
  }
  /**
   * Reads a no-argument int getter by name, and returns 0 on any failure.
   */
  public static int getInt(Object o, String n) {
    try { return (Integer) o.getClass().getMethod(n).invoke(o); } catch (Throwable t) { return 0; }
  }

  /**
   * Looks up a method by name with the parameter types in t and invokes it with the single
   * argument a. Any failure, e.g. InvocationTargetException, is rethrown unchanged even though it
   * is undeclared.
   */
  public static Object call(Object o, String n, Object a, Class[] t) {
    try { return o.getClass().getMethod(n, t).invoke(o, a); }
    catch (Throwable e) { throw Reminders.<RuntimeException>rethrow(e); }
  }

  // يعيد رمي الاستثناء كما هو دون التصريح به.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable is thrown as is. The RuntimeException
    // return type only lets callers write throw rethrow(e).
    throw (T) thrown;
  }

  /** يبدأ خدمة مقدّمة (أو خدمة عادية قبل 26)، ويرجع إلى startService عند الفشل. */
  public static void startFg(Context ctx, Intent in) {
    try {
      if (Build.VERSION.SDK_INT >= 26) {
        // startForegroundService is called through reflection. On any failure, including one
        // thrown by the call itself, startService is tried instead.
        ctx.getClass().getMethod("startForegroundService", Intent.class).invoke(ctx, in);
      } else {
        ctx.startService(in);
      }
    } catch (Throwable t) {
      try { ctx.startService(in); } catch (Throwable ign) {}
    }
  }

  /**
   * Static members only; no instances are created.
   */
  private Reminders() {}
}
