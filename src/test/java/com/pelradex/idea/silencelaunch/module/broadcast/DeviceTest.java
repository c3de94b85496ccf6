/*
 * Drives battery, screen, network and Bluetooth modules through the ModuleRun rule. Each test
 * starts the app, adds module configs, sends system broadcasts or sets shadow service state, then
 * checks the toast texts shown since the last check and the size of the tips history. Battery
 * broadcasts carry a level, a scale of 100 and a charge status. capacity() instead sets the
 * BatteryManager capacity property, and the expected charge and screen-off differences follow from
 * it. Real sleeps cover the one and two second windows that the network and Bluetooth modules wait
 * out.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.pelradex.idea.silencelaunch.module.ModuleRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import static android.content.Intent.ACTION_POWER_CONNECTED;
import static android.content.Intent.ACTION_POWER_DISCONNECTED;
import static android.content.Intent.ACTION_SCREEN_OFF;
import static android.content.Intent.ACTION_TIME_TICK;
import static android.content.Intent.ACTION_USER_PRESENT;
import static android.net.ConnectivityManager.CONNECTIVITY_ACTION;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_FULL;
import static com.pelradex.idea.silencelaunch.module.ModuleRun.set;
import static com.pelradex.idea.silencelaunch.module.ModuleRun.sleep;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Modules driven by the battery, the screen and the connections. Minutes of screen time are set
 * back as their passing would.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Rule
    public final ModuleRun run = new ModuleRun();

    /**
     * Compared with run.tips() whenever no toast is expected.
     */
    private static final List<String> NONE = List.of();
    private static final long MINUTE = 60_000;

    @Test
    public void lowPowerTipsOnceAtEachLevelUnderItsThresholdWhileNotCharging() {
        run.start();
        run.add(LowPower.class);
        // Level 21 is quiet and 20 tips, so the default threshold includes 20. Sending 20 a second
        // time leaves the history at 1.
        battery(21, BATTERY_STATUS_DISCHARGING);
        assertEquals(NONE, run.tips());
        battery(20, BATTERY_STATUS_DISCHARGING);
        assertEquals(List.of("当前电量还剩余 20%"), run.tips());
        battery(20, BATTERY_STATUS_DISCHARGING);
        assertEquals(1, run.history());
        // Charging at 19 gives no tip. The unplug at 19 that follows is quiet too, and only the
        // drop to 18 tips again.
        battery(19, BATTERY_STATUS_CHARGING);
        // Unplugged at the same level: nothing until the level drops.
        battery(19, BATTERY_STATUS_DISCHARGING);
        assertEquals(NONE, run.tips());
        battery(18, BATTERY_STATUS_DISCHARGING);
        assertEquals(List.of("当前电量还剩余 18%"), run.tips());
        // A second config with keyPower 50: level 45 is under its threshold but above the first
        // config's 20, so exactly one toast shows.
        run.add(LowPower.class, "keyPower", "50");
        battery(45, BATTERY_STATUS_DISCHARGING);
        assertEquals(List.of("当前电量还剩余 45%"), run.tips());
    }

    @Test
    public void fullPowerTipsEachLevelFromItsThresholdWhileCharging() {
        run.start();
        run.add(FullPower.class);
        // Level 94 while charging is under the default threshold, and 96 while discharging is not
        // charging, so neither tips. Level 96 while charging then gives 100 − 96 = 4 in the
        // message.
        battery(94, BATTERY_STATUS_CHARGING);
        battery(96, BATTERY_STATUS_DISCHARGING);
        assertEquals(NONE, run.tips());
        battery(96, BATTERY_STATUS_CHARGING);
        assertEquals(List.of("已充电至 96%，还差 4%充满"), run.tips());
        battery(96, BATTERY_STATUS_CHARGING);
        assertEquals(1, run.history());
        // At level 100 the full-battery message is shown instead of the percentage one.
        battery(100, BATTERY_STATUS_CHARGING);
        assertEquals(List.of("电池已充满，断开充电器啦"), run.tips());
        // Level 85 is below where the default config tipped, so only the keyPower 80 config tips,
        // with 100 − 85 = 15.
        run.add(FullPower.class, "keyPower", "80");
        battery(85, BATTERY_STATUS_CHARGING);
        assertEquals(List.of("已充电至 85%，还差 15%充满"), run.tips());
        // Here the unlock intent itself carries the full-battery extras.
        run.send(battery(ACTION_USER_PRESENT, 100, BATTERY_STATUS_FULL));
        assertEquals(List.of("电池已充满，断开充电器啦"), run.tips());
    }

    @Test
    public void fullPowerTipsOnTheUnlockWhileTheBatteryIsFull() {
        run.start();
        run.add(FullPower.class);
        // The system keeps its last battery broadcast sticky; the unlock carries no battery extras.
        run.app.sendStickyBroadcast(battery(Intent.ACTION_BATTERY_CHANGED, 100, BATTERY_STATUS_FULL));
        run.send(ACTION_USER_PRESENT);
        assertEquals(List.of("电池已充满，断开充电器啦"), run.tips());
    }

    @Test
    public void chargingHelperSumsUpOneChargeWithItsScreenMinutes() {
        run.start();
        // Local time is set to 10:00, so the summary ends at 10:00 and a start forty minutes
        // earlier reads 09:20.
        run.at("10:00");
        ChargingHelper module = run.add(ChargingHelper.class);
        // Capacity 40 at connect and 65 at disconnect give 65 − 40 = 25% charged.
        capacity(40);
        run.send(ACTION_POWER_CONNECTED);
        assertEquals(List.of("哔哔哔~~~充电中！"), run.tips());
        // Plugged in forty minutes ago with the screen on, then the screen goes off and on.
        set(module, "startTime", System.currentTimeMillis() - 40 * MINUTE);
        set(module, "lastScreenOn", System.currentTimeMillis() - 40 * MINUTE);
        PowerManager power = (PowerManager) run.app.getSystemService(Context.POWER_SERVICE);
        // The PowerManager reports non-interactive around the screen-off, then interactive again
        // for the screen-on and the unlock.
        shadowOf(power).setIsInteractive(false);
        run.send(ACTION_SCREEN_OFF);
        shadowOf(power).setIsInteractive(true);
        run.send(Intent.ACTION_SCREEN_ON);
        run.send(ACTION_USER_PRESENT);
        capacity(65);
        run.send(ACTION_POWER_DISCONNECTED);
        // The 40 screen minutes run from lastScreenOn, set forty minutes back, to the screen-off.
        assertEquals(List.of("从 09:20 到 10:00\n共充入 25%\n期间亮屏共计 40分钟"), run.tips());
        // A second disconnect without a connect adds nothing: the history holds only the connect
        // tip and the summary.
        run.send(ACTION_POWER_DISCONNECTED);
        assertEquals(2, run.history());
    }

    @Test
    public void chargingHelperEndsAtAFullBattery() {
        run.start();
        run.add(ChargingHelper.class, "message", "充入 ${powerDiff}%");
        // The charge ends only at level 100 with FULL status. The earlier 99 FULL and 100 CHARGING
        // do not end it, and the final 100 FULL gives 100 − 40 = 60 against the capacity at
        // connect.
        battery(100, BATTERY_STATUS_FULL);
        capacity(40);
        run.send(ACTION_POWER_CONNECTED);
        battery(99, BATTERY_STATUS_FULL);
        battery(100, BATTERY_STATUS_CHARGING);
        assertEquals(List.of("哔哔哔~~~充电中！"), run.tips());
        battery(100, BATTERY_STATUS_FULL);
        assertEquals(List.of("充入 60%"), run.tips());
    }

    @Test
    public void onScreenOffTellsWhatChangedWhileOff() {
        run.start();
        run.add(OnScreenOff.class);
        // Capacity 80 at screen-off and 77 at unlock: a 3% drop is told.
        capacity(80);
        run.send(ACTION_SCREEN_OFF);
        capacity(77);
        run.send(ACTION_USER_PRESENT);
        assertEquals(List.of("电量减少了 3%"), run.tips());
        // This config has timeChangedLimit 0, so it also tells the off time. lastTime set 125
        // minutes back reads as 2 hours 5 minutes, and 82 − 77 gives +5 for both configs.
        OnScreenOff module = run.add(OnScreenOff.class, "timeChangedLimit", "0");
        run.send(ACTION_SCREEN_OFF);
        set(module, "lastTime", System.currentTimeMillis() - 125 * MINUTE);
        capacity(82);
        run.send(ACTION_USER_PRESENT);
        assertEquals(List.of("电量增加了 5%", "一共息屏了 2 小时5 分钟\n电量增加了 5%"), run.tips());
    }

    @Test
    public void onScreenOffStaysQuietUnderItsLimitAndWithoutAScreenOff() {
        run.start();
        run.add(OnScreenOff.class, "powerChangedLimit", "5");
        capacity(80);
        // This unlock has no screen-off before it, so it is quiet. Then 80 to 76 is a change of 4,
        // under the limit of 5.
        run.send(ACTION_USER_PRESENT);
        run.send(ACTION_SCREEN_OFF);
        capacity(76);
        run.send(ACTION_USER_PRESENT);
        assertEquals(NONE, run.tips());
        run.send(ACTION_SCREEN_OFF);
        capacity(71);
        run.send(ACTION_USER_PRESENT);
        assertEquals(List.of("电量减少了 5%"), run.tips());
    }

    @Test
    public void longTimeToUseTipsEachIntervalOfScreenTime() {
        run.start();
        LongTimeToUse module = run.add(LongTimeToUse.class);
        // Right after the start no screen time has built up, so the tick is quiet.
        run.send(ACTION_TIME_TICK);
        assertEquals(NONE, run.tips());
        set(module, "lastTimeScreenOn", System.currentTimeMillis() - 30 * MINUTE);
        run.send(ACTION_SCREEN_OFF);
        run.send(ACTION_TIME_TICK);
        assertEquals(NONE, run.tips());
        // Back within twenty seconds: the screen time goes on.
        run.send(ACTION_USER_PRESENT);
        run.send(ACTION_TIME_TICK);
        // Both the interval and the screen time read 30, which is the default interval.
        assertEquals(List.of("又过去了差不多 30 分钟，已经亮屏了 30 分钟了，注意休息"), run.tips());
        set(module, "lastTimeScreenOn", System.currentTimeMillis() - 59 * MINUTE);
        run.send(ACTION_TIME_TICK);
        assertEquals(NONE, run.tips());
        set(run.add(LongTimeToUse.class, "interval", "10"), "lastTimeScreenOn", System.currentTimeMillis() - 20 * MINUTE);
        run.send(ACTION_TIME_TICK);
        assertEquals(List.of("又过去了差不多 10 分钟，已经亮屏了 20 分钟了，注意休息"), run.tips());
    }

    @Test
    public void networkChangedTellsTheNewConnectionOnceInTwoSeconds() {
        run.start();
        run.add(NetworkChanged.class);
        // Wifi is among the listed networks, and its extra info Home names it in the message.
        networks("Home", ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI);
        // Not within two seconds of the module's start.
        run.send(CONNECTIVITY_ACTION);
        assertEquals(NONE, run.tips());
        // 2.1 seconds clear the two-second window.
        sleep(2100);
        run.send(CONNECTIVITY_ACTION);
        assertEquals(List.of("当前网络连接方式为: Wifi: Home"), run.tips());
        // With no networks left, this change comes within two seconds of the last tip and is not
        // told.
        networks(null);
        run.send(CONNECTIVITY_ACTION);
        assertEquals(NONE, run.tips());
        sleep(2100);
        // The new config is given its own two seconds after being added. Both configs then tell
        // the loss, the new one with its noNetwork text.
        run.add(NetworkChanged.class, "noNetwork", "断网了");
        sleep(2100);
        run.send(CONNECTIVITY_ACTION);
        assertEquals(List.of("当前无网络连接", "断网了"), run.tips());
    }

    @Test
    public void networkChangedWhileTheScreenIsOffIsToldOnTheUnlock() {
        run.start();
        run.add(NetworkChanged.class);
        sleep(2100);
        run.send(ACTION_SCREEN_OFF);
        // The change arrives while the screen is off and is told at the unlock. With only mobile
        // listed, the text names mobile data.
        networks(null, ConnectivityManager.TYPE_MOBILE);
        run.send(CONNECTIVITY_ACTION);
        assertEquals(NONE, run.tips());
        run.send(ACTION_USER_PRESENT);
        assertEquals(List.of("当前网络连接方式为: 数据流量"), run.tips());
    }

    @Test
    public void bluetoothConnectNamesTheDeviceOncePerSecondAndAction() {
        run.start();
        run.add(BluetoothConnect.class);
        // A shadowed remote device, named so the messages can show its name.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName("耳机");
        run.send(acl(BluetoothDevice.ACTION_ACL_CONNECTED, device));
        assertEquals(List.of("耳机 出来工作啦"), run.tips());
        // The same action within a second adds nothing to the history.
        run.send(acl(BluetoothDevice.ACTION_ACL_CONNECTED, device));
        assertEquals(1, run.history());
        // A different action is told at once.
        run.send(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, device));
        assertEquals(List.of("耳机 去休息了"), run.tips());
        run.add(BluetoothConnect.class, "connectedMessage", "已连接 ${bluetoothDeviceName}");
        // After a second both configs tell the connect, the new one through its own template.
        sleep(1100);
        run.send(acl(BluetoothDevice.ACTION_ACL_CONNECTED, device));
        assertEquals(List.of("耳机 出来工作啦", "已连接 耳机"), run.tips());
    }

    private void capacity(int level) {
        shadowOf(run.app.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
    }

    private void battery(int level, int status) {
        run.send(battery(Intent.ACTION_BATTERY_CHANGED, level, status));
    }

    /**
     * A scale of 100 makes the level read directly as a percentage.
     */
    private static Intent battery(String action, int level, int status) {
        return new Intent(action).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    private static Intent acl(String action, BluetoothDevice device) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    /**
     * The networks the device is connected on, wifi named by its extra info.
     */
    private void networks(String wifiName, int... types) {
        ShadowConnectivityManager manager = shadowOf((ConnectivityManager)
                run.app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Clearing first makes each call replace the whole network set. With no types, no networks
        // remain.
        manager.clearAllNetworks();
        for (int type : types) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                    true, NetworkInfo.State.CONNECTED);
            shadowOf(info).setExtraInfo(wifiName);
            // Ids are type + 100, so each type gets its own network.
            manager.addNetwork(ShadowNetwork.newInstance(type + 100), info);
        }
    }
}
