/*
 * Keeps the bar notification up as a foreground service and stops itself when the bar_on
 * preference is written as 0. Each start command posts the notification from BarModel again. The
 * preference listener is registered once per instance and removed in onDestroy.
 */
package com.midavo.agenda;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

// الخدمة الأمامية للشريط الدائم: تبقى ما دام الشريط مفعّلاً، وتتوقف حين يُغلق (bar_on = "0").
public class MidavoService extends Service
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private SharedPreferences sp;

  @Override
  public int onStartCommand(Intent in, int flags, int startId) {
    startForeground(Reminders.BAR_NOTIF, BarModel.notification(this));
    if (sp == null) {
      sp = getSharedPreferences(Reminders.PREFS, Context.MODE_PRIVATE);
      sp.registerOnSharedPreferenceChangeListener(this);
    }
    return START_STICKY;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences p, String key) {
    // Any other key, or bar_on with a value other than 0, leaves the service running, while a
    // removed bar_on reads as 0 and stops it.
    if (!"bar_on".equals(key) || !"0".equals(p.getString(key, "0"))) return;
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  @Override
  public void onDestroy() {
    if (sp != null) sp.unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent in) { return null; }
}
