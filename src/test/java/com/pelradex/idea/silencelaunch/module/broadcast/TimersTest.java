/*
 * Tests the clock-driven modules. Each test sets the clock with `run.at`, sends `ACTION_TIME_TICK`
 * or `ACTION_USER_PRESENT` through `run.send`, and checks `run.tips()` or the count from
 * `run.history()`. Modules are added by class, with key and value config pairs. Those that tip
 * once a day get `lastTipDay` set to yesterday's date by `dayBefore`. `week()` numbers days from
 * Monday 1, for both `keyWeek` and indexing into `WEEK`. `install()` registers another app with a
 * launcher activity for the `LaunchApp` tests.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.pelradex.idea.silencelaunch.module.ModuleRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static android.content.Intent.ACTION_TIME_TICK;
import static android.content.Intent.ACTION_USER_PRESENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Modules driven by the clock. Those that wait for a new day were made the day before, as a day
 * passing would leave them.
 */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {

    @Rule
    public final ModuleRun run = new ModuleRun();

    private static final List<String> NONE = List.of();
    /**
     * Character i−1 is the day name for the day numbered i by `week()`.
     */
    private static final String WEEK = "一二三四五六日";

    @Test
    public void timeToEventCountsDownInItsWindowAndTipsAtItsEnd() {
        run.start();
        // At 23:00, the default end of 04:00 is exactly 5 hours away, as the tip shows.
        run.at("23:00");
        run.add(TimeToEvent.class);
        run.send(ACTION_USER_PRESENT);
        assertEquals(List.of("当当当，现在是 23:00 ，距离 04:00 还有 05小时00分钟"), run.tips());
        // Twenty minutes have not passed since the last tip.
        run.send(ACTION_TIME_TICK);
        // Still one tip in the history, so the tick added nothing.
        assertEquals(1, run.history());
        // The default end "4:00" is the minute the clock shows as 04:00.
        run.at("04:00");
        run.send(ACTION_TIME_TICK);
        assertEquals(List.of("当~当~当~！！！到 04:00 了！"), run.tips());
    }

    @Test
    public void timeToEventWithNoIntervalTipsEachTickOfItsWindowAcrossMidnight() {
        run.start();
        run.add(TimeToEvent.class, "interval", "0");
        // Noon lies outside the window and gives nothing, while both 01:00 and 22:00 give a tip,
        // so the window runs past midnight up to 04:00.
        run.at("12:00");
        run.send(ACTION_TIME_TICK);
        assertEquals(NONE, run.tips());
        run.at("01:00");
        run.send(ACTION_TIME_TICK);
        assertEquals(List.of("当当当，现在是 01:00 ，距离 04:00 还有 03小时00分钟"), run.tips());
        run.at("22:00");
        run.send(ACTION_TIME_TICK);
        assertEquals(List.of("当当当，现在是 22:00 ，距离 04:00 还有 06小时00分钟"), run.tips());
    }

    @Test
    public void eventComingTipsAtEachListedTime() {
        run.start();
        // The times are listed as "8:05" without a leading zero, yet 08:05 matches, and
        // `${nowTimeMin}` is filled in as the padded "08:05".
        run.add(EventComing.class, "timeListParam", "8:05\n20:30", "message", "${nowTimeMin} 喝水");
        run.at("08:05");
        run.send(ACTION_TIME_TICK);
        assertEquals(List.of("08:05 喝水"), run.tips());
        // A minute not on the list gives nothing.
        run.at("08:06");
        run.send(ACTION_TIME_TICK);
        assertEquals(NONE, run.tips());
        run.at("20:30");
        run.send(ACTION_TIME_TICK);
        assertEquals(List.of("20:30 喝水"), run.tips());
    }

    @Test
    public void onTimeAlarmTipsOnTheHourOnly() {
        run.start();
        run.add(OnTimeAlarm.class);
        run.at("15:00");
        run.send(ACTION_TIME_TICK);
        assertEquals(List.of("现在是XX时间 15点整"), run.tips());
        run.at("15:01");
        run.send(ACTION_TIME_TICK);
        assertEquals(NONE, run.tips());
        // A second module with its own message. At 00:00 both tip in the order they were added,
        // and the hour reads "0", not "00".
        run.add(OnTimeAlarm.class, "message", "${timeHour}点了");
        run.at("00:00");
        run.send(ACTION_TIME_TICK);
        assertEquals(List.of("现在是XX时间 0点整", "0点了"), run.tips());
    }

    @Test
    public void launchAppStartsTheChosenAppOnceADay() {
        run.start();
        // The app must be installed before `LaunchApp` is added and the clock ticks, so the launch
        // can find it.
        install();
        run.add(LaunchApp.class, "targetAppPkg", "com.example.reader");
        run.at("12:00");
        run.send(ACTION_TIME_TICK);
        // The tip names the app by the label `install` gives it.
        assertEquals(List.of("正在启动阅读"), run.tips());
        assertEquals(new ComponentName("com.example.reader", "com.example.reader.Main"),
                shadowOf(run.app).getNextStartedActivity().getComponent());
        run.at("12:01");
        run.send(ACTION_TIME_TICK);
        // One minute later nothing is started, since the launch happens once a day.
        assertNull(shadowOf(run.app).getNextStartedActivity());
    }

    @Test
    public void launchAppDueWhileLockedStartsOnTheUnlock() {
        run.start();
        install();
        run.add(LaunchApp.class, "targetAppPkg", "com.example.reader", "launchTime", "11:58");
        run.at("12:05");
        run.send(ACTION_TIME_TICK);
        KeyguardManager keyguard = (KeyguardManager) run.app.getSystemService(Context.KEYGUARD_SERVICE);
        // The shadowed keyguard now reports a restricted input mode, so the screen counts as
        // locked.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        run.at("12:02");
        run.send(ACTION_TIME_TICK);
        // Nothing started while locked, even though 12:02 is past the launch time of 11:58.
        assertNull(shadowOf(run.app).getNextStartedActivity());
        shadowOf(keyguard).setinRestrictedInputMode(false);
        run.at("12:30");
        // Unlocked, the user-present broadcast at 12:30 starts the overdue app.
        run.send(ACTION_USER_PRESENT);
        assertEquals("com.example.reader", shadowOf(run.app).getNextStartedActivity().getPackage());
    }

    @Test
    public void dateComingCountsDownToItsDateOncePerDay() {
        run.start();
        run.at("09:00");
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, 2);
        // The date is written as month-day with a 1-based month. `Calendar.add` rolls into the
        // next month when two days cross its end.
        dayBefore(run.add(DateComing.class, "date", (date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DAY_OF_MONTH)));
        run.send(ACTION_USER_PRESENT);
        assertEquals(List.of("距离" + (date.get(Calendar.MONTH) + 1) + "月" + date.get(Calendar.DAY_OF_MONTH) + "日还有2天"),
                run.tips());
        run.send(ACTION_USER_PRESENT);
        // A second unlock the same day leaves the history at one tip.
        assertEquals(1, run.history());
    }

    @Test
    public void dateComingTipsOnItsDayAndNotBeforeItsCountdown() {
        run.start();
        run.at("09:00");
        Calendar date = Calendar.getInstance();
        int today = date.get(Calendar.DAY_OF_MONTH);
        date.add(Calendar.DAY_OF_MONTH, 5);
        // Month 0 gives a day that recurs every month, and the tip says so. The second module is
        // five days off and gives no tip, so its countdown has not begun.
        dayBefore(run.add(DateComing.class, "date", "0-" + today));
        dayBefore(run.add(DateComing.class, "date", (date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DAY_OF_MONTH)));
        run.send(ACTION_USER_PRESENT);
        assertEquals(List.of("哒！哒！哒！今天是每个月" + today + "日了"), run.tips());
    }

    @Test
    public void dateComingCountsDownInItsMonthWhenTheCountdownBeganTheMonthBefore() {
        run.start();
        run.at("09:00");
        Calendar date = Calendar.getInstance();
        if (date.get(Calendar.DAY_OF_MONTH) == date.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            // A month's last day has no later day in it: the clock is set back to the day before.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-23:59"));
            date = Calendar.getInstance();
        }
        String month = String.valueOf(date.get(Calendar.MONTH) + 1);
        // For example, on the 14th this is "15": no padding, the same as in the date string.
        String tomorrow = String.valueOf(date.get(Calendar.DAY_OF_MONTH) + 1);
        dayBefore(run.add(DateComing.class, "date", month + "-" + tomorrow, "keyDay", tomorrow));
        run.send(ACTION_USER_PRESENT);
        assertEquals(List.of("距离" + month + "月" + tomorrow + "日还有1天"), run.tips());
    }

    @Test
    public void isFridayTipsItsDayOncePerDay() {
        run.start();
        run.at("10:00");
        // The day number from `week()` is 1-based, so one is subtracted to index into `WEEK`.
        char today = WEEK.charAt(week() - 1);
        dayBefore(run.add(IsFriday.class, "keyWeek", String.valueOf(week())));
        run.send(ACTION_USER_PRESENT);
        assertEquals(List.of("当当当当当！！！！！！\n今天是周" + today + "了哦，周" + today + "了哦"), run.tips());
        run.send(ACTION_USER_PRESENT);
        assertEquals(1, run.history());
    }

    @Test
    public void isFridayWaitsForItsHourOnOtherDays() {
        run.start();
        run.at("04:59");
        // The next day's number, wrapping from 7 (Sunday) to 1 (Monday).
        int other = week() % 7 + 1;
        dayBefore(run.add(IsFriday.class, "keyWeek", String.valueOf(other)));
        run.send(ACTION_USER_PRESENT);
        assertEquals(NONE, run.tips());
        // Before 05:00 this module stays quiet on a day that is not its own. From 05:00 it says
        // today is not its day.
        run.at("05:00");
        run.send(ACTION_USER_PRESENT);
        assertEquals(List.of("今天是周" + WEEK.charAt(week() - 1) + ", 并不是周" + WEEK.charAt(other - 1)), run.tips());
    }

    /**
     * Monday 1 ... Sunday 7.
     */
    private static int week() {
        // `Calendar` counts Sunday 1 to Saturday 7. For Sunday, (1+5)%7+1 = 7. For Monday,
        // (2+5)%7+1 = 1. For Saturday, (7+5)%7+1 = 6.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    private static void dayBefore(Object module) {
        // On the 1st this stores 0, not last month's final day, which still differs from today.
        ModuleRun.set(module, "lastTipDay", Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1);
    }

    /**
     * Another app, with a launcher activity, is installed.
     */
    private void install() {
        // Installs a package labelled as the launch tip expects, with one activity holding a MAIN
        // and LAUNCHER filter, so a launch for this package resolves to `com.example.reader.Main`.
        ShadowPackageManager pm = shadowOf(run.app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.reader";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "阅读";
        pm.installPackage(info);
        ComponentName main = new ComponentName(info.packageName, "com.example.reader.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }
}
