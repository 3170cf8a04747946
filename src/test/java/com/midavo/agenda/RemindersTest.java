/*
 * Robolectric tests for the reminder path: scheduling through the bridge, firing through
 * ReminderReceiver, muting from the notification action, the missed box when notifications are
 * blocked, rescheduling on boot, and the persistent bar with its foreground service. Alarm and
 * notification state is read from shadows of the AlarmManager and NotificationManager taken in
 * setup.
 */
package com.midavo.agenda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptWebView.class)
public class RemindersTest {

    private MainActivity act;
    private Bridge b;
    private AlarmManager am;
    private NotificationManager nm;

    @Before public void start() {
        act = Robolectric.setupActivity(MainActivity.class);
        b = (Bridge) shadowOf(act.webView()).getJavascriptInterface("Android");
        am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void scheduleTwo() throws Exception {
        // Items 7 and 8 fall one hour and one hour plus a minute ahead, while item 9 at 1000 ms
        // after the epoch is long past, so only two alarms are expected.
        long t = System.currentTimeMillis() + 3_600_000;
        b.scheduleReminders("[{\"id\":7,\"at\":" + t + ",\"title\":\"جلسة\",\"body\":\"محكمة\"},"
                + "{\"id\":8,\"at\":" + (t + 60_000) + ",\"title\":\"موعد\"},"
                + "{\"id\":9,\"at\":1000,\"title\":\"قديم\"}]");
        // The helper polls until two reminders are registered, so no assertion runs before
        // scheduling finishes.
        ScriptWebView.await(() -> b.remindersRegistered() == 2);
    }

    private Intent alarm() {
        // Reads the intent saved inside the next scheduled alarm's PendingIntent, which these
        // tests expect to be reminder 7.
        ShadowPendingIntent pi = shadowOf(shadowOf(am).getNextScheduledAlarm().operation);
        return pi.getSavedIntent();
    }

    @Test public void scheduleSetsAlarmsForFutureItemsOnly() throws Exception {
        scheduleTwo();
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        assertEquals(7, alarm().getIntExtra("id", 0));
        assertEquals(Reminders.ACTION, alarm().getAction());
    }

    @Test public void reminderNotificationMuteAndUnmute() throws Exception {
        // Notification permission comes first; without it the reminder goes to the missed box
        // instead, as the next test shows.
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        scheduleTwo();
        new ReminderReceiver().onReceive(act, alarm());
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("جلسة", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("كتم", n.actions[0].title.toString());

        // The mute action's saved broadcast intent is delivered by hand, replaying the user's tap.
        Intent mute = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        new NotifAct().onReceive(act, mute);
        new NotifAct().onReceive(act, mute);      // twice: still one key
        assertEquals("[\"7\"]", b.mutedKeys());
        assertNull(shadowOf(nm).getNotification(7));
        b.mutedClear("7");
        assertEquals("[]", b.mutedKeys());
    }

    @Test public void blockedNotificationsGoToTheMissedBox() throws Exception {
        // No permission is granted here, so firing posts nothing and records the title at the
        // start of the missed list, followed by a separator.
        scheduleTwo();
        new ReminderReceiver().onReceive(act, alarm());
        assertEquals(0, shadowOf(nm).size());
        assertTrue(b.remindersMissed().startsWith("جلسة|"));
        b.remindersMissedClear();
        assertEquals("", b.remindersMissed());
    }

    @Test public void bootReschedulesTheStoredReminders() throws Exception {
        scheduleTwo();
        // cancelAll clears the registrations but keeps the stored list that the boot receiver
        // reads back.
        Reminders.cancelAll(act);
        assertEquals(0, b.remindersRegistered());
        // A broadcast other than boot completed must not reschedule anything.
        new BootReceiver().onReceive(act, new Intent("android.intent.action.SOME_OTHER"));
        assertEquals(0, b.remindersRegistered());
        new BootReceiver().onReceive(act, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, b.remindersRegistered());
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
    }

    @Test public void barWithServiceOnAndOff() {
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        b.setBar("{\"title\":\"جلسات اليوم\",\"sub\":\"3 جلسات\"}");
        Notification n = shadowOf(nm).getNotification(Reminders.BAR_NOTIF);
        assertEquals("3 جلسات", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(b.barOn());
        Intent svc = shadowOf(act).getNextStartedService();
        assertEquals(MidavoService.class.getName(), svc.getComponent().getClassName());

        // The service is built with the intent the bridge started and runs one start command,
        // which posts the foreground notification from the stored bar model.
        ServiceController<MidavoService> sc = Robolectric.buildService(MidavoService.class, svc).create().startCommand(0, 1);
        assertEquals("جلسات اليوم", shadowOf(sc.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        // Turning the bar off removes its notification and, through the preference listener, makes
        // the service stop itself.
        b.barSet("0", "", "");
        assertFalse(b.barOn());
        assertNull(shadowOf(nm).getNotification(Reminders.BAR_NOTIF));
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }
}
