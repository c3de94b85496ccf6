/*
 * Builds the settings screen: onCreate takes the one Setting instance from SettingManager, binds
 * each checkbox row, seek bar and spinner to a field of it, and persists edits through
 * saveSetting. Checkbox rows toggle when the whole row is clicked. Seek bars update the Setting
 * while dragging and save when the touch ends. The toast style choices are assembled on a worker
 * thread and handed to the UI thread, where ToastStyleAdapter draws a preview of each style and
 * StylePosition converts between spinner positions and ToastStyle values. The remaining rows open
 * the tips overview or a dialog.
 */
package com.pelradex.idea.silencelaunch.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.base.BaseActivity;
import com.pelradex.idea.silencelaunch.activity.tips.TipsOverviewActivity;
import com.pelradex.idea.silencelaunch.manager.impl.NotificationManager;
import com.pelradex.idea.silencelaunch.manager.impl.SettingManager;
import com.pelradex.idea.silencelaunch.manager.impl.ToastManager;
import com.pelradex.idea.silencelaunch.ui.dialog.AboutDialog;
import com.pelradex.idea.silencelaunch.ui.dialog.HelpDialog;
import com.pelradex.idea.silencelaunch.ui.dialog.ToLiveDialog;
import com.pelradex.idea.silencelaunch.utils.ColorUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置界面
 *
 */
public class SettingActivity extends BaseActivity {

    /**
     * Resolved once in the constructor from the base class's managers field, so every listener
     * created later shares the same manager objects.
     */
    final SettingManager settingManager;
    final ToastManager toastManager;

    public SettingActivity() {
        super();
        settingManager = managers.getManager(SettingManager.class);
        toastManager = managers.getManager(ToastManager.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Every listener below mutates this same object and then calls saveSetting, so each save
        // writes all fields as they stand at that moment, not just the one that changed.
        final Setting setting = settingManager.getSetting();

        // 显示通知
        final CheckBox showNotificationCheckBox = findViewById(R.id.setting_showNotification_checkBox);
        showNotificationCheckBox.setChecked(setting.isShowNotification());
        View showNotificationArea = findViewById(R.id.setting_showNotification);
        // The row, not the checkbox, takes the click; the box is flipped first and its new state
        // is then read back as the value to store.
        showNotificationArea.setOnClickListener(v -> {
            showNotificationCheckBox.setChecked(!showNotificationCheckBox.isChecked());
            setting.setShowNotification(showNotificationCheckBox.isChecked());
            settingManager.saveSetting();
            // Looked up on each click rather than held in a field, then used to show or cancel the
            // notification immediately so it matches the saved choice.
            NotificationManager notificationManager = managers.getManager(NotificationManager.class);
            if (setting.isShowNotification()) {
                notificationManager.showDefaultNotification();
            } else {
                notificationManager.cancelDefaultNotification();
            }
        });

        // 启用
        final CheckBox enableCheckBox = findViewById(R.id.setting_enable_checkBox);
        enableCheckBox.setChecked(setting.isEnabled());
        View enableArea = findViewById(R.id.setting_enable);
        // Same toggle-then-save pattern as the notification row, with no further side effect here.
        enableArea.setOnClickListener(v -> {
            enableCheckBox.setChecked(!enableCheckBox.isChecked());
            setting.setEnabled(enableCheckBox.isChecked());
            settingManager.saveSetting();
        });

        // 轻提醒设置
        setToastSetting(setting);

        // 提示总览
        View tipsOverview = findViewById(R.id.setting_tipsOverview);
        tipsOverview.setOnClickListener(v -> startActivity(new Intent(SettingActivity.this, TipsOverviewActivity.class)));

        // 如何保活
        View howToLive = findViewById(R.id.setting_howToLive);
        howToLive.setOnClickListener(v -> new ToLiveDialog(SettingActivity.this).show());

        // 帮助
        View help = findViewById(R.id.setting_help);
        help.setOnClickListener(v -> new HelpDialog(SettingActivity.this).show());

        // 关于
        View about = findViewById(R.id.setting_about);
        about.setOnClickListener(v -> new AboutDialog(SettingActivity.this).show());
    }

    /**
     * 轻提醒设置部分
     *
     * @param setting 设置
     */
    private void setToastSetting(final Setting setting) {
        // 轻提醒合并
        final CheckBox toastMixCheckBox = findViewById(R.id.setting_toastMix_checkBox);
        toastMixCheckBox.setChecked(setting.isToastMix());
        View toastMixArea = findViewById(R.id.setting_toastMixArea);
        // The explanatory toast appears only when merging is switched on, not when it is switched
        // off.
        toastMixArea.setOnClickListener(v -> {
            toastMixCheckBox.setChecked(!toastMixCheckBox.isChecked());
            setting.setToastMix(toastMixCheckBox.isChecked());
            settingManager.saveSetting();
            if (toastMixCheckBox.isChecked()) {
                toastManager.showToast("开启轻提醒合并后，连续的轻提醒会被合并在一条提醒中，但是轻提醒消息会有一点点延时。");
            }
        });

        // 轻提醒显示时间
        SeekBar toastLengthSeekBar = findViewById(R.id.setting_toastLengthSeekBar);
        // The stored value is applied before the listener is attached, so this initial setProgress
        // neither changes the Setting nor triggers a save.
        toastLengthSeekBar.setProgress(setting.getToastLength());
        toastLengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the in-memory Setting changes while dragging; the value is written out
                // once, when the touch ends.
                setting.setToastLength(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                settingManager.saveSetting();
            }
        });

        // 轻提醒位置
        SeekBar toastPositionSeekBar = findViewById(R.id.setting_toastPositionSeekBar);
        toastPositionSeekBar.setProgress(setting.getToastPosition().ordinal());
        toastPositionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // CENTER is the fallback, so progress 0 maps to TOP, 2 maps to BOTTOM, and any
                // other value, such as 1, maps to CENTER.
                Setting.Position position = Setting.Position.CENTER;
                switch (progress) {
                    case 0:
                        position = Setting.Position.TOP;
                        break;
                    case 2:
                        position = Setting.Position.BOTTOM;
                        break;
                }
                setting.setToastPosition(position);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                settingManager.saveSetting();
            }
        });

        // 轻提醒颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Read before the bar is touched so the stored color can be applied at the end of this
            // block, after the listener exists.
            final int toastColorProgress = setting.getToastColorProgress();
            final View toastColorView = findViewById(R.id.setting_toastColor);
            toastColorView.setVisibility(View.VISIBLE);
            final SeekBar toastColorSeekBar = findViewById(R.id.setting_toastColorSeekBar);
            final View toastColorPreview = findViewById(R.id.setting_toastColorView);
            // Whatever progress is set here is replaced by the stored color progress at the end of
            // this block.
            toastColorSeekBar.setProgress(setting.getToastPosition().ordinal());
            // Builds the track's gradient from the shared color stops, stretched diagonally from
            // the top-left to the bottom-right of whatever size the drawable is given each time it
            // is resized.
            ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    return new LinearGradient(0, 0, width, height,
                            ColorUtil.COLOR_BAR_COLORS, ColorUtil.COLOR_BAR_POSITIONS,
                            Shader.TileMode.REPEAT);
                }
            };
            // A rounded rectangle painted with that shader replaces the default progress drawable,
            // so the whole track shows the color range.
            PaintDrawable colorBarDrawable = new PaintDrawable();
            colorBarDrawable.setShape(new RectShape());
            colorBarDrawable.setCornerRadius(10);
            colorBarDrawable.setShaderFactory(shaderFactory);
            toastColorSeekBar.setProgressDrawable(colorBarDrawable);
            toastColorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // Remembers the last progress value so onStopTrackingTouch can store it, since
                // that callback is not given a progress argument.
                private int nowProgress;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    nowProgress = progress;
                    // Progress is normalized to a 0 to 1 fraction of the bar's max before lookup;
                    // for example, with a max of 510, a progress of 255 gives 0.5.
                    int color = ColorUtil.getColor((float) progress / seekBar.getMax());
                    toastColorPreview.setBackgroundColor(color);
                    // SRC_IN keeps the thumb's shape and alpha but fills its pixels with the
                    // chosen color.
                    toastColorSeekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The color is stored, a fixed centered short preview toast is shown
                    // regardless of the user's position and length settings, and then the Setting
                    // is saved.
                    setting.setToastColorProgress(nowProgress);
                    toastManager.showToast("这个颜色如何？", Setting.Position.CENTER, Toast.LENGTH_SHORT);
                    settingManager.saveSetting();
                }
            });
            // Applied after the listener is attached, so onProgressChanged runs whenever this
            // value differs from the current progress and colors the preview and thumb to the
            // saved choice.
            toastColorSeekBar.setProgress(toastColorProgress);
        } else {
            findViewById(R.id.setting_toastColor).setVisibility(View.GONE);
        }

        // 轻提醒样式
        final Spinner toastStyleSpinner = findViewById(R.id.setting_toastStyleSpinner);
        // Both lists are filled on a worker thread and handed to the UI thread only through
        // runOnUiThread, after filling is complete.
        StylePosition stylePosition = new StylePosition();
        List<ToastStyleAdapter.ToastStyleItem> toastStyleItems = new ArrayList<>();
        new Thread(() -> {
            // Each item add is paired with a stylePosition.add in the same order, so item i in the
            // list and style i in StylePosition describe the same choice.
            toastStyleItems.add(new ToastStyleAdapter.ToastStyleItem("默认", R.layout.toast_layout));
            stylePosition.add(ToastManager.ToastStyle.TOAST_DEFAULT);
            toastStyleItems.add(new ToastStyleAdapter.ToastStyleItem("圆角", R.layout.toast_layout_square));
            stylePosition.add(ToastManager.ToastStyle.TOAST_SQUARE);
            toastStyleItems.add(new ToastStyleAdapter.ToastStyleItem("淡蓝", R.layout.toast_layout_blue));
            stylePosition.add(ToastManager.ToastStyle.TOAST_BLUE);
            toastStyleItems.add(new ToastStyleAdapter.ToastStyleItem("浅红", R.layout.toast_layout_red));
            stylePosition.add(ToastManager.ToastStyle.TOAST_RED);
            toastStyleItems.add(new ToastStyleAdapter.ToastStyleItem("蓝红", R.layout.toast_layout_colorful_bluered));
            stylePosition.add(ToastManager.ToastStyle.TOAST_COLORFUL_BLUERED);
            toastStyleItems.add(new ToastStyleAdapter.ToastStyleItem("渐青", R.layout.toast_layout_colorful_cyan));
            stylePosition.add(ToastManager.ToastStyle.TOAST_COLORFUL_CYAN);
            toastStyleItems.add(new ToastStyleAdapter.ToastStyleItem("青岚", R.layout.toast_layout_self_pelradex));
            stylePosition.add(ToastManager.ToastStyle.TOAST_SELF_PELRADEX);
            toastStyleItems.add(new ToastStyleAdapter.ToastStyleItem("紫苑", R.layout.toast_layout_self_ring));
            stylePosition.add(ToastManager.ToastStyle.TOAST_SELF_RING);
            // The saved style is converted to its spinner index on the worker, e.g. TOAST_BLUE,
            // the third one added, becomes 2.
            final int position = stylePosition.getPosition(setting.getToastStyle());
            runOnUiThread(() -> {
                toastStyleSpinner.setAdapter(new ToastStyleAdapter(SettingActivity.this, toastStyleItems, stylePosition));
                // The saved style is selected first and the listener is attached afterward.
                toastStyleSpinner.setSelection(position, true);
                toastStyleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Maps the chosen spinner index back to its style, saves it, and shows a
                        // centered preview toast.
                        setting.setToastStyle(stylePosition.getToastStyle(position));
                        settingManager.saveSetting();
                        toastManager.showToast("这个样式如何？", Setting.Position.CENTER, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        toastManager.showToast("没有变哦！", Setting.Position.CENTER, Toast.LENGTH_SHORT);
                    }
                });
            });
        }).start();
    }

    /**
     * Adapter
     */
    private static class ToastStyleAdapter extends BaseAdapter {

        private final Context context;
        private final List<ToastStyleItem> toastStyleItemList;
        private final StylePosition stylePosition;

        /**
         * Pairs a display label with the layout resource that previews that style.
         */
        private static class ToastStyleItem {
            private String desc;
            private int layoutId;

            public ToastStyleItem(String desc, int layoutId) {
                this.desc = desc;
                this.layoutId = layoutId;
            }
        }

        private ToastStyleAdapter(Context context, List<ToastStyleItem> toastStyleItemList, StylePosition stylePosition) {
            this.context = context;
            this.toastStyleItemList = toastStyleItemList;
            this.stylePosition = stylePosition;
        }

        @Override
        public int getCount() {
            return toastStyleItemList.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are addressed only by position; callers go through getCount and getView, not
            // the item object.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // A fresh row view is inflated on every call; convertView is not reused.
            View view = inflater.inflate(R.layout.item_setting_toast_style, null);
            ToastStyleItem item = toastStyleItemList.get(position);
            TextView desc = view.findViewById(R.id.itemSettingToastStyle_desc);
            LinearLayout viewGroup = view.findViewById(R.id.itemSettingToastStyle_viewGroup);
            desc.setText(item.desc);
            viewGroup.removeAllViews();
            // Styles whose enum name contains "SELF" share one generic preview layout showing the
            // label's first character, e.g. "青岚" shows "青"; every other style inflates its own
            // layout. The size check keeps getToastStyle within the recorded range.
            if (position < stylePosition.size() && stylePosition.getToastStyle(position).name().contains("SELF")) {
                View toastLayoutView = inflater.inflate(R.layout.toast_layout_self_default, null);
                TextView toastMsgTv = toastLayoutView.findViewById(R.id.toast_msg);
                toastMsgTv.setText(item.desc.substring(0, 1));
                viewGroup.addView(toastLayoutView);
            } else {
                View toastLayoutView = inflater.inflate(item.layoutId, null);
                viewGroup.addView(toastLayoutView);
            }
            return view;
        }
    }

    /**
     * 记录位置下标
     */
    class StylePosition {

        /**
         * Holds 0, 1, 2, … in insertion order, so each value equals its own index.
         */
        private final ArrayList<Integer> positionList;
        private final ArrayList<ToastManager.ToastStyle> toastStyleList;

        public StylePosition() {
            this.positionList = new ArrayList<>();
            this.toastStyleList = new ArrayList<>();
        }

        public void add(ToastManager.ToastStyle toastStyle) {
            // Appends the current size as the new position, so the first style added gets 0, the
            // second 1, and so on, always in step with toastStyleList.
            positionList.add(positionList.size());
            toastStyleList.add(toastStyle);
        }

        /**
         * Because positionList holds 0..n-1 in order, indexOf returns the position itself for any
         * recorded position; e.g. position 2 returns the third style added.
         */
        public ToastManager.ToastStyle getToastStyle(int position) {
            int index = positionList.indexOf(position);
            if (index < toastStyleList.size()) {
                return toastStyleList.get(index);
            } else {
                return ToastManager.ToastStyle.TOAST_DEFAULT;
            }
        }

        /**
         * Reverse lookup via the style's index in toastStyleList; with the list built above,
         * TOAST_SELF_RING is at index 7 and gives position 7.
         */
        public int getPosition(ToastManager.ToastStyle toastStyle) {
            int index = toastStyleList.indexOf(toastStyle);
            if (index < positionList.size()) {
                return positionList.get(index);
            } else {
                return 0;
            }
        }

        /**
         * The two lists always grow together through add, so this equals the number of styles
         * added.
         */
        public int size() {
            return Math.min(positionList.size(), toastStyleList.size());
        }

    }


}
