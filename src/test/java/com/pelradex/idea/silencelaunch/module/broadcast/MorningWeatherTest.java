/*
 * Drives the daily-weather module through its config editor on the main screen, the same way a
 * user would. `openDetail` finds the module's card by its shown name. `preview` adds a config,
 * fills two param rows through `type` and `row`, presses preview and waits for the resulting
 * toast. `idle` drains the main looper after every click so the next dialog exists before it is
 * looked up. The first two tests share a `WeatherServer` and a system property holding its
 * address, and `tearDown` undoes both after each test. The third test checks instead that enabling
 * the default config without credentials is refused and stays saved as off.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelradex.idea.silencelaunch.FreshStart;
import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.main.MainActivity;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.HandlerConfigManager;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import weather.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MorningWeather as the config editor runs it: its preview, pointed at the weather stand-in in
 * stubs/weather/ through the system property silencelaunch.weather.api.
 */
@RunWith(RobolectricTestRunner.class)
public class MorningWeatherTest {

    /**
     * Relative to the working directory. The first test reads this file for its expected values,
     * and the server answers with the same file, so the two cannot drift apart.
     */
    private static final Path READINGS = Paths.get("stubs/weather/readings.properties");
    private static final String API = "silencelaunch.weather.api";

    private WeatherServer weather;

    /**
     * Runs after every test, failed ones included, so no address or server carries over into the
     * next test. `weather` is null when a test never started a server or already stopped it.
     */
    @After
    public void tearDown() {
        System.clearProperty(API);
        if (weather != null) {
            weather.stop();
        }
    }

    @Test
    public void previewWithTheRightPairToastsTheReadings() throws Exception {
        Properties readings = new Properties();
        try (Reader reader = Files.newBufferedReader(READINGS, StandardCharsets.UTF_8)) {
            readings.load(reader);
        }
        // The fixed weather text asserted below only holds for this reading, so a changed file
        // fails here first, with a clearer message.
        assertEquals("qing", readings.getProperty("wea_img"));
        // Port 0 lets the server take any free port, and `api()` then reports the address it
        // actually got.
        weather = WeatherServer.start(0, "id7", "secret7", READINGS);
        System.setProperty(API, weather.api());

        String toast = preview("id7", "secret7");
        // The temperature is taken from the file, so editing the reading does not break the check.
        assertTrue(toast, toast.contains("当前气温为: " + readings.getProperty("tem") + "℃"));
        assertTrue(toast, toast.contains("当前天气为: 晴"));
    }

    @Test
    public void previewWithAWrongPairOrNoServerToastsWhatFailed() throws Exception {
        weather = WeatherServer.start(0, "id7", "secret7", READINGS);
        System.setProperty(API, weather.api());
        // Server up but the secret does not match its pair, so the module reports that it found no
        // weather and asks to check the credentials.
        assertEquals("未获取到相关天气信息，请检查填入的AppId和AppSecret是否有误。", preview("id7", "wrong"));

        // Stopping the server and nulling the field makes the next preview find nothing listening,
        // and keeps `tearDown` from stopping it a second time.
        weather.stop();
        weather = null;
        assertEquals("没有访问到服务器", preview("id7", "secret7"));
    }

    @Test
    public void enablingWithoutCredentialsIsRefused() {
        // A first start gives the module its default config, without AppId and AppSecret.
        Dialog detail = openDetail();
        // Row 0 is the config the first start created.
        View enable = row(detail.findViewById(R.id.dialogHandlerDetail_configList), 0)
                .findViewById(R.id.itemHandlerConfigDetail_enableType);
        enable.performClick();
        idle();
        // The refusal comes as a dialog rather than a toast, so its text is read from the dialog's
        // message view.
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("请输入AppId和AppSecret并保存后，开启此模块。",
                ((TextView) refused.findViewById(R.id.dialogDefault_message)).getText().toString());
        // Read back from its file after a restart: the config stayed off.
        FreshStart.startMain();
        // A new `MorningWeather` instance is enough to look up the saved list. One entry, still
        // disabled, shows the refused click neither enabled the config nor added another.
        List<HandlerConfig> saved = Managers.getInstance().getManager(HandlerConfigManager.class)
                .getConfig(new MorningWeather());
        assertEquals(1, saved.size());
        assertFalse(saved.get(0).isEnabled());
    }

    /**
     * From the main screen: the module's card, add, AppId and AppSecret typed in, then preview; the
     * toast it ends in.
     */
    private String preview(String appId, String secret) throws InterruptedException {
        // `openDetail` starts the main screen anew on every call, so two previews in one test do
        // not share dialogs.
        openDetail().findViewById(R.id.dialogHandlerDetail_add).performClick();
        idle();
        Dialog config = ShadowDialog.getLatestDialog();
        RecyclerView params = config.findViewById(R.id.dialogConfig_recycler);
        // Rows 2 and 3 of the param list take the AppId and the AppSecret. A change to the
        // module's param order moves these positions.
        type(row(params, 2), appId);
        type(row(params, 3), secret);
        // The count is taken before the click, so the loop below waits for a new toast rather than
        // one shown earlier.
        int shown = ShadowToast.shownToastCount();
        config.findViewById(R.id.dialogConfig_previewButton).performClick();
        // OkHttp answers on its own thread, which posts the toast to the main looper.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == shown; i++) {
            // At most 200 rounds of 50 ms, about ten seconds. Each round idles the looper so a
            // toast already posted actually gets shown, and the loop ends as soon as the count
            // changes.
            Thread.sleep(50);
            idle();
        }
        // Fails with "no toast" when the ten seconds pass without one.
        assertNotEquals("no toast", shown, ShadowToast.shownToastCount());
        // The toast uses a custom view, so its text is read from `toast_msg` instead of the
        // toast's own text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg))
                .getText().toString();
    }

    /**
     * Scans every card of a freshly started main screen, clicks the first whose name matches, and
     * returns the detail dialog that click opened. It throws if no card matches.
     */
    private static Dialog openDetail() {
        MainActivity main = FreshStart.startMain().get();
        RecyclerView cards = main.findViewById(R.id.main_recycler);
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            View card = row(cards, i);
            // Matching is on the displayed text, so renaming the module breaks this lookup.
            if (((TextView) card.findViewById(R.id.itemMainBcHandler_name)).getText().toString().equals("每日天气")) {
                card.performClick();
                idle();
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no weather card");
    }

    /**
     * Taps a param row and types the text into its input dialog, then saves it.
     */
    private static void type(View param, String text) {
        // The click opens an input dialog. The text goes into its message view, then save is
        // pressed, with an idle after each step so the dialog exists and the save has been
        // handled.
        param.findViewById(R.id.itemConfigParam_param).performClick();
        idle();
        Dialog input = ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.dialogParamInput_message)).setText(text);
        input.findViewById(R.id.dialogParamInput_save).performClick();
        idle();
    }

    /**
     * The list's row at that position, laid out as the screen shows it.
     */
    private static View row(RecyclerView list, int position) {
        // 1080 px wide and up to 100000 px tall, so the list has room to lay out its rows before
        // one is asked for.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // `scrollToPosition` only takes effect at the next layout, hence the second layout call.
        // Without it, `findViewHolderForAdapterPosition` can return null for an off-screen row and
        // the line below throws.
        list.scrollToPosition(position);
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void idle() {
        // Robolectric's main looper does not run posted work on its own, so this runs everything
        // queued on it up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
