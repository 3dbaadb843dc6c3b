/*
 * Schedules the app's local-notification alarms with AlarmManager and saves each scheduled
 * wall-clock time in PreferencesManager, so restoreAllAlarmsAfterReboot can re-arm them after a
 * reboot. Every alarm is a broadcast to NotificationAlarmReceiver with a "NotificationAlarmCode"
 * extra. Its PendingIntent request code equals that code, which keeps the four kinds apart: share,
 * day after first hunt, inactivity and two weeks without pirates. Scheduling a kind again replaces
 * its pending alarm. When the quick-notifications preference is on, every create method fires
 * three minutes from now instead of after its normal delay.
 */
package com.calnetix.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calnetix.listeners.NotificationAlarmReceiver;
import com.calnetix.managers.PreferencesManager;

import java.util.Calendar;

public class AlarmUtils {

    /**
     * Each code is sent to the receiver as the "NotificationAlarmCode" extra and is also the
     * PendingIntent request code. Because all alarms target the same receiver class and extras do
     * not make PendingIntents distinct, these values must stay unique.
     */
    public static final int SHARE_ALARM_REQUEST_CODE = 0;
    public static final int DAY_AFTER_FIRST_HUNT_REQUEST_CODE = 1;
    public static final int INACTIVITY_ALARM_REQUEST_CODE = 2;
    public static final int TWO_WEEKS_WITHOUT_PIRATES_ALARM_REQUEST_CODE = 3;


    /**
     * The quick flag is stored first because every create method reads it. The counters and
     * ever-set flags are then cleared, and the four initial alarms are scheduled. Three of those
     * alarms set their ever-set flag back to true.
     */
    public static void resetAlarms(Context context, boolean quickTimers) {
        PreferencesManager.getInstance().setQuickNotifications(quickTimers);

        PreferencesManager.getInstance().setNumberOfShareNotificationsDisplayedSoFar(0);
        PreferencesManager.getInstance().setNumberOfInactivityNotificationsDisplayedSoFar(0);


        PreferencesManager.getInstance().setShareAlarmEverSet(false);
        PreferencesManager.getInstance().setOneDayAfterPlayingHuntAlarmEverSet(false);
        PreferencesManager.getInstance().setTwoWeeksWithoutPiratesAlarmEverSet(false);

        createFirstShareAlarm(context);
        createOneDayAfterFirstHuntAlarm(context);
        createOneWeekInactiveAlarm(context);
        createTwoWeeksWithoutPiratesAlarm(context);
    }

    /**
     * Schedules the first share reminder one week ahead (604,800,000 ms), or three minutes
     * (180,000 ms) in quick mode. It marks the share alarm as ever set.
     */
    public static void createFirstShareAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.putExtra("NotificationAlarmCode", SHARE_ALARM_REQUEST_CODE);

        // The literal 0 is the same value as SHARE_ALARM_REQUEST_CODE, so this matches the
        // PendingIntent rebuilt after a reboot. It replaces any share alarm that is still pending.
        PendingIntent p = PendingIntent.getBroadcast(context, 0, intent, 0);


        long newAlarmTime;
        if (PreferencesManager.getInstance().isQuickNotifications())
            newAlarmTime = System.currentTimeMillis() + (1000 * 60 * 3);
        else
            newAlarmTime = System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 7);

        // RTC_WAKEUP takes an absolute wall-clock time and wakes the device when the alarm is due.
        am.set(AlarmManager.RTC_WAKEUP, newAlarmTime, p);


        // The absolute time is stored rather than the delay, so a restore after a reboot keeps the
        // original due time instead of starting the wait again.
        PreferencesManager.getInstance().setCurrentShareAlarmTimeLong(newAlarmTime);
        PreferencesManager.getInstance().setShareAlarmEverSet(true);
    }

    /**
     * Same delay and request code as the first share alarm, so it replaces that alarm. It leaves
     * the ever-set flag as it is.
     */
    public static void createSecondShareAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.putExtra("NotificationAlarmCode", SHARE_ALARM_REQUEST_CODE);


        PendingIntent p = PendingIntent.getBroadcast(context, 0, intent, 0);

        long newAlarmTime;
        if (PreferencesManager.getInstance().isQuickNotifications())
            newAlarmTime = System.currentTimeMillis() + (1000 * 60 * 3);
        else
            newAlarmTime = System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 7);


        am.set(AlarmManager.RTC_WAKEUP, newAlarmTime, p);


        PreferencesManager.getInstance().setCurrentShareAlarmTimeLong(newAlarmTime);
    }

    /**
     * Third share step: the same replacement, with a two-week delay (1,209,600,000 ms, which still
     * fits in an int).
     */
    public static void createThirdShareAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.putExtra("NotificationAlarmCode", SHARE_ALARM_REQUEST_CODE);


        PendingIntent p = PendingIntent.getBroadcast(context, 0, intent, 0);

        long newAlarmTime;
        if (PreferencesManager.getInstance().isQuickNotifications())
            newAlarmTime = System.currentTimeMillis() + (1000 * 60 * 3);
        else
            newAlarmTime = System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 14);

        am.set(AlarmManager.RTC_WAKEUP, newAlarmTime, p);

        PreferencesManager.getInstance().setCurrentShareAlarmTimeLong(newAlarmTime);
    }

    /**
     * Request code 1 keeps this alarm separate from the share alarm. It fires 24 hours ahead
     * (86,400,000 ms) and sets its own ever-set flag.
     */
    public static void createOneDayAfterFirstHuntAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.putExtra("NotificationAlarmCode", DAY_AFTER_FIRST_HUNT_REQUEST_CODE);


        PendingIntent p = PendingIntent.getBroadcast(context, 1, intent, 0);

        long newAlarmTime;
        if (PreferencesManager.getInstance().isQuickNotifications())
            newAlarmTime = System.currentTimeMillis() + (1000 * 60 * 3);
        else
            newAlarmTime = System.currentTimeMillis() + (1000 * 60 * 60 * 24);

        am.set(AlarmManager.RTC_WAKEUP, newAlarmTime, p);

        PreferencesManager.getInstance().setCurrentDayAfterFirstHuntAlarmTimeLong(newAlarmTime);
        PreferencesManager.getInstance().setOneDayAfterPlayingHuntAlarmEverSet(true);
    }

    /**
     * Schedules the inactivity reminder for 11:00 AM on the first Saturday that comes strictly
     * after the date one week from now. All three inactivity variants use request code 2, so each
     * replaces the others. None of them sets an ever-set flag.
     */
    public static void createOneWeekInactiveAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.putExtra("NotificationAlarmCode", INACTIVITY_ALARM_REQUEST_CODE);


        PendingIntent p = PendingIntent.getBroadcast(context, 2, intent, 0);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 7));

        // days until the next Saturday after one week from now
        int day = c.get(Calendar.DAY_OF_WEEK);
        int daysRemaining = 0;
        // Maps the weekday to the number of days until the following Saturday, from 1 to 7. A date
        // that is already a Saturday moves a full week. Example: if now is Wednesday 3 PM, then +7
        // days is Wednesday, +3 days is Saturday, and the alarm time is 11 AM that Saturday, ten
        // days ahead.
        switch (day) {
            case Calendar.MONDAY:
                daysRemaining = 5;
                break;
            case Calendar.TUESDAY:
                daysRemaining = 4;
                break;
            case Calendar.WEDNESDAY:
                daysRemaining = 3;
                break;
            case Calendar.THURSDAY:
                daysRemaining = 2;
                break;
            case Calendar.FRIDAY:
                daysRemaining = 1;
                break;
            case Calendar.SATURDAY:
                daysRemaining = 7;
                break;
            case Calendar.SUNDAY:
                daysRemaining = 6;
                break;
        }

        // The product is at most 7 × 86,400,000 = 604,800,000 ms, so the int arithmetic does not
        // overflow before it is added to the long.
        c.setTimeInMillis(c.getTimeInMillis() + daysRemaining * 1000 * 60 * 60 * 24);
        c.set(Calendar.HOUR, 11);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // HOUR is the 12-hour field, so AM_PM 0 (AM) is needed to make the time 11:00 AM rather
        // than 11 PM.
        c.set(Calendar.AM_PM, 0);

        long newAlarmTime;
        // In quick mode the computed calendar date is ignored and the alarm fires in three
        // minutes.
        if (PreferencesManager.getInstance().isQuickNotifications())
            newAlarmTime = System.currentTimeMillis() + (1000 * 60 * 3);
        else
            newAlarmTime = c.getTimeInMillis();

        am.set(AlarmManager.RTC_WAKEUP, newAlarmTime, p);

        PreferencesManager.getInstance().setCurrentInactivityAlarmTimeLong(newAlarmTime);
    }

    /**
     * Same scheme, but the target is the first Wednesday after the date one week ahead, which puts
     * the alarm 8 to 14 days out. Example: on a Thursday, +7 days is Thursday, and +6 days is the
     * Wednesday 13 days away, at 11 AM.
     */
    public static void createTwoWeeksInactiveAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.putExtra("NotificationAlarmCode", INACTIVITY_ALARM_REQUEST_CODE);


        PendingIntent p = PendingIntent.getBroadcast(context, 2, intent, 0);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 7));

        // days until the next Wednesday after one week from now
        int day = c.get(Calendar.DAY_OF_WEEK);
        int daysRemaining = 0;
        switch (day) {
            case Calendar.MONDAY:
                daysRemaining = 2;
                break;
            case Calendar.TUESDAY:
                daysRemaining = 1;
                break;
            case Calendar.WEDNESDAY:
                daysRemaining = 7;
                break;
            case Calendar.THURSDAY:
                daysRemaining = 6;
                break;
            case Calendar.FRIDAY:
                daysRemaining = 5;
                break;
            case Calendar.SATURDAY:
                daysRemaining = 4;
                break;
            case Calendar.SUNDAY:
                daysRemaining = 3;
                break;

        }

        c.setTimeInMillis(c.getTimeInMillis() + daysRemaining * 1000 * 60 * 60 * 24);
        c.set(Calendar.HOUR, 11);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.AM_PM, 0);

        long newAlarmTime;
        if (PreferencesManager.getInstance().isQuickNotifications())
            newAlarmTime = System.currentTimeMillis() + (1000 * 60 * 3);
        else
            newAlarmTime = c.getTimeInMillis();

        am.set(AlarmManager.RTC_WAKEUP, newAlarmTime, p);

        PreferencesManager.getInstance().setCurrentInactivityAlarmTimeLong(newAlarmTime);
    }

    /**
     * Counts from two weeks ahead and moves to the first Sunday after that date, so the alarm
     * falls 15 to 21 days out at 11 AM. Example: on a Friday, +14 days is Friday, and +2 days is
     * Sunday, 16 days ahead.
     */
    public static void createOneMonthInactiveAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.putExtra("NotificationAlarmCode", INACTIVITY_ALARM_REQUEST_CODE);


        PendingIntent p = PendingIntent.getBroadcast(context, 2, intent, 0);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 14));

        // days until the next Sunday after two weeks from now
        int day = c.get(Calendar.DAY_OF_WEEK);
        int daysRemaining = 0;
        switch (day) {
            case Calendar.MONDAY:
                daysRemaining = 6;
                break;
            case Calendar.TUESDAY:
                daysRemaining = 5;
                break;
            case Calendar.WEDNESDAY:
                daysRemaining = 4;
                break;
            case Calendar.THURSDAY:
                daysRemaining = 3;
                break;
            case Calendar.FRIDAY:
                daysRemaining = 2;
                break;
            case Calendar.SATURDAY:
                daysRemaining = 1;
                break;

            case Calendar.SUNDAY:
                daysRemaining = 7;
                break;
        }

        c.setTimeInMillis(c.getTimeInMillis() + daysRemaining * 1000 * 60 * 60 * 24);
        c.set(Calendar.HOUR, 11);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.AM_PM, 0);

        long newAlarmTime;
        if (PreferencesManager.getInstance().isQuickNotifications())
            newAlarmTime = System.currentTimeMillis() + (1000 * 60 * 3);
        else
            newAlarmTime = c.getTimeInMillis();

        am.set(AlarmManager.RTC_WAKEUP, newAlarmTime, p);

        PreferencesManager.getInstance().setCurrentInactivityAlarmTimeLong(newAlarmTime);
    }

    /**
     * Request code 3. The alarm fires two weeks ahead and sets its ever-set flag.
     */
    public static void createTwoWeeksWithoutPiratesAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.putExtra("NotificationAlarmCode", TWO_WEEKS_WITHOUT_PIRATES_ALARM_REQUEST_CODE);


        PendingIntent p = PendingIntent.getBroadcast(context, 3, intent, 0);

        long newAlarmTime;
        if (PreferencesManager.getInstance().isQuickNotifications())
            newAlarmTime = System.currentTimeMillis() + (1000 * 60 * 3);
        else
            newAlarmTime = System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 14);

        am.set(AlarmManager.RTC_WAKEUP, newAlarmTime, p);

        PreferencesManager.getInstance().setCurrentTwoWeeksWithoutPiratesAlarmTimeLong(newAlarmTime);
        PreferencesManager.getInstance().setTwoWeeksWithoutPiratesAlarmEverSet(true);
    }

    /**
     * Re-arms each alarm kind from its stored time, in a fixed order. The order does not matter
     * because the four kinds use different request codes.
     */
    public static void restoreAllAlarmsAfterReboot(Context context) {
        setCurrentShareAlarmAfterReboot(context);
        setCurrentDayAfterFirstHuntAlarmAfterReboot(context);
        setCurrentInactivityAlarmAfterReboot(context);
        setCurrentTwoWeeksWithoutPiratesAlarmAfterReboot(context);
    }

    /**
     * This rebuilds the same target, extra and request code as the create methods, so the restored
     * PendingIntent matches the one they use and later create calls replace it.
     */
    private static void setCurrentShareAlarmAfterReboot(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.putExtra("NotificationAlarmCode", SHARE_ALARM_REQUEST_CODE);


        PendingIntent p = PendingIntent.getBroadcast(context, SHARE_ALARM_REQUEST_CODE, intent, 0);

        long currentAlarmTime = PreferencesManager.getInstance().getCurrentShareAlarmTimeLong();
        // A stored time of 0 means no alarm is re-armed. A stored time that has already passed is
        // still passed to AlarmManager, which fires past-due alarms immediately.
        if (currentAlarmTime != 0) {
            am.set(AlarmManager.RTC_WAKEUP, currentAlarmTime, p);
        }
    }

    private static void setCurrentDayAfterFirstHuntAlarmAfterReboot(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.putExtra("NotificationAlarmCode", DAY_AFTER_FIRST_HUNT_REQUEST_CODE);


        PendingIntent p = PendingIntent.getBroadcast(context, DAY_AFTER_FIRST_HUNT_REQUEST_CODE, intent, 0);

        long currentAlarmTime = PreferencesManager.getInstance().getCurrentDayAfterFirstHuntAlarmTimeLong();
        if (currentAlarmTime != 0) {
            am.set(AlarmManager.RTC_WAKEUP, currentAlarmTime, p);
        }
    }

    private static void setCurrentInactivityAlarmAfterReboot(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.putExtra("NotificationAlarmCode", INACTIVITY_ALARM_REQUEST_CODE);


        PendingIntent p = PendingIntent.getBroadcast(context, INACTIVITY_ALARM_REQUEST_CODE, intent, 0);

        long currentAlarmTime = PreferencesManager.getInstance().getCurrentInactivityAlarmTimeLong();
        if (currentAlarmTime != 0) {
            am.set(AlarmManager.RTC_WAKEUP, currentAlarmTime, p);
        }
    }

    private static void setCurrentTwoWeeksWithoutPiratesAlarmAfterReboot(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.putExtra("NotificationAlarmCode", TWO_WEEKS_WITHOUT_PIRATES_ALARM_REQUEST_CODE);


        PendingIntent p = PendingIntent.getBroadcast(context, TWO_WEEKS_WITHOUT_PIRATES_ALARM_REQUEST_CODE, intent, 0);

        long currentAlarmTime = PreferencesManager.getInstance().getCurrentTwoWeeksWithoutPiratesAlarmTimeLong();
        if (currentAlarmTime != 0) {
            am.set(AlarmManager.RTC_WAKEUP, currentAlarmTime, p);
        }
    }

}
