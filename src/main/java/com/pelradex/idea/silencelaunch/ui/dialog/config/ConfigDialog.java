/*
 * Builds the editor for one response handler's configuration: name, description, parameter list,
 * enable state, allowed times, reminder type, display mode, preview, share, save and delete. The
 * constructor rebuilds the handler's config from its saved string, and the controls here write
 * into that working copy. onSaved receives the copy, and preview pushes it into the handler. The
 * allowed-times and enable-type editors report back through onSave overrides, which write into the
 * copy and close only the nested dialog.
 */
package com.pelradex.idea.silencelaunch.ui.dialog.config;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.setting.Setting;
import com.pelradex.idea.silencelaunch.listener.TextChangedEndListener;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.ToastManager;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.ui.dialog.MessageDialog;
import com.pelradex.idea.silencelaunch.ui.dialog.base.BottomDialog;
import com.pelradex.idea.silencelaunch.ui.dialog.tool.ConfirmDialog;
import com.pelradex.idea.silencelaunch.utils.ClipBoardUtil;

import java.util.List;

/**
 * 接收响应模块的配置弹窗
 *
 * @see BroadcastHandler
 */
public abstract class ConfigDialog extends BottomDialog {

    private final HandlerConfig config;
    private final List<HandlerConfig.ConfigParam> params;
    private final BroadcastHandler handler;

    public ConfigDialog(Context context, BroadcastHandler handler) {
        super(context);
        this.handler = handler;
        this.config = new HandlerConfig();
        // The working config is a new object loaded from the handler's saved string. params is the
        // list that copy returns, which the parameter rows edit.
        this.config.loadSavedString(handler.getConfig().toSavedString());
        this.params = config.getParams();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Managers managers = Managers.getInstance();

        // 初始化控件
        TextView handlerName = findViewById(R.id.dialogConfig_handlerName);
        TextView handlerDesc = findViewById(R.id.dialogConfig_handlerDesc);
        TextView configName = findViewById(R.id.dialogConfig_configName);
        TextView configDesc = findViewById(R.id.dialogConfig_configDesc);

        // 设置模块名称与描述
        handlerName.setText(handler.getHandlerName());
        handlerDesc.setText(handler.getHandlerDesc());
        handlerDesc.setOnClickListener(v -> new MessageDialog(getContext())
                .setMessageAndShow(handler.getHandlerDesc()));
        configName.setText(config.getConfigName());
        configName.addTextChangedListener(new TextChangedEndListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is ignored, so clearing the field keeps the last non-empty name in
                // the config.
                if (s.length() > 0) {
                    config.setConfigName(s.toString());
                }
            }
        });
         // 模块无需配置时，隐藏模块描述块
        if (config.getParams().size() == 0) {
            findViewById(R.id.dialogConfig_configDesc_area).setVisibility(View.GONE);
        } else {
            // 初始化配置项列表
            new ConfigViewManager(R.id.dialogConfig_recycler);
            // The ConfigViewManager built just above attaches its adapter and layout manager to
            // the recycler inside its constructor, so no reference to it needs to be kept.
            configDesc.setText(config.getConfigDesc());
            findViewById(R.id.dialogConfig_configDescButton).setOnClickListener(v -> {
                MessageDialog dialog = new MessageDialog(getContext());
                dialog.textLayout(true);
                dialog.setMessageAndShow(config.getConfigDesc());
            });
        }

        // 初始化模块的标签列表
        LinearLayout tagList = findViewById(R.id.dialogConfig_handlerTagList);
        String[] tags = handler.tags();
        // The tag row is cleared only when there is at least one tag. With null or no tags, the
        // layout's own children stay in place.
        if (tags != null && tags.length > 0) {
            tagList.removeAllViews();
            for (String tag : tags) {
                // 标签
                View tagView = LayoutInflater.from(getContext()).inflate(R.layout.item_bchandler_tag, null);
                ((TextView) tagView.findViewById(R.id.itemBcHandler_tagList_tag)).setText(tag);
                tagList.addView(tagView);
            }
        }

        // 图标作用区域
        View iconArea = findViewById(R.id.dialogConfig_enableArea);
        // 开关
        CheckBox enableBox = findViewById(R.id.dialogConfig_enable);
        // 图标
        ImageView iconView = findViewById(R.id.dialogConfig_icon);
        // 背景View
        View bgView = findViewById(R.id.dialogConfig_enableType);
        // Paints the background from the stored enable type before any listener exists, so the
        // first look matches the config.
        setHandlerEnable(config.getEnableType(), bgView);
        // 更换图标
        if (handler.getHandlerIcon() != 0) {
            // An icon id of 0 keeps the icon that the layout already has.
            iconView.setImageResource(handler.getHandlerIcon());
        }
        enableBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Turning on takes effect only if the handler allows it, otherwise the box is forced
            // back off. That setChecked(false) re-enters this listener with false, so the off
            // branch and the spin run a second time. The nested call stops there because the state
            // no longer changes.
            if (isChecked && handler.canEnabled()) {
                // 响应模块通知可以启用时，当前响应模块启用
                config.setEnabled(true);
                iconView.setColorFilter(ContextCompat.getColor(getContext(), R.color.main_accent_color));
                configName.setTextColor(ContextCompat.getColor(getContext(), R.color.main_accent_color));
            } else {
                // 否则关闭
                config.setEnabled(false);
                enableBox.setChecked(false);
                iconView.setColorFilter(Color.GRAY);
                configName.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
            }
            // 动态变换效果
            ObjectAnimator.ofFloat(iconView, "rotation", 0F, 360F)
                    .setDuration(getContext().getResources().getInteger(R.integer.animationDuration))
                    .start();
            // 设置响应模块的开关状态
            setHandlerEnable(config.getEnableType(), bgView);
        });
        // 点击开关
        iconArea.setOnClickListener(v -> enableBox.setChecked(!enableBox.isChecked()));
        // 长按打开配置页
        iconArea.setOnLongClickListener(v -> {
            // A long press opens an editor for the enable type. Its onSave stores the type, syncs
            // the checkbox and repaints the background. The cancel() there resolves to the
            // anonymous ConfigEnableDialog, so only that editor closes.
            new ConfigEnableDialog(getContext(), config.getEnableType()) {
                @Override
                public void onSave(HandlerConfig.EnableType enableType) {
                    config.setEnableType(enableType);
                    // 配置回馈
                    enableBox.setChecked(enableType.isEnabled());
                    setHandlerEnable(enableType, bgView);
                    cancel();
                }
            }.show();
            return true;
        });
        // This runs after the listener is attached. When the stored state differs from the box's
        // current state, the listener fires and applies the icon and name colours. When they
        // already match, no callback runs.
        enableBox.setChecked(config.isEnabled());

        // 设置是否显示“最新有更新”
        View newVersionTip = findViewById(R.id.dialogConfig_newVersionTip);
        // The tip stays hidden unless the handler's default config has a higher version than this
        // one. A default at 3 and a saved config at 2 shows the tip, plus a message on each show
        // of this dialog.
        if (handler.getDefaultConfig().getVersion() <= config.getVersion()) {
            newVersionTip.setVisibility(View.GONE);
        } else {
            // 显示弹窗提示
            setOnShowListener(dialog -> new MessageDialog(getContext())
                    .setMessageAndShow("当前模块有新版本配置，请新增一个配置以启用（当前配置的部分元素依然生效）"));
            newVersionTip.setOnClickListener(v -> new MessageDialog(getContext())
                    .setMessageAndShow("当前模块有新版本配置，请新增一个配置以启用（当前配置的部分元素依然生效）"));
        }

        // 设置提醒“何时”（可以弹窗）
        findViewById(R.id.dialogConfig_allowed).setOnClickListener(v -> {
            // The allowed-times editor works on its own copy of the config's Allowed. Its onSave
            // stores the returned object in the config, and cancel() closes that editor, not this
            // one.
            new ConfigAllowedDialog(getContext(), config.getAllowed()) {
                @Override
                public void onSave(HandlerConfig.Allowed allowed) {
                    config.setAllowed(allowed);
                    cancel();
                }
            }.show();
        });
        // 提醒类型
        findViewById(R.id.dialogConfig_remindType).setOnClickListener(v ->
                new ConfigRemindDialog(getContext(), config.getRemind()).show()
        );

        // 设置提醒方式
        RadioGroup modeSelect = findViewById(R.id.dialogConfig_modeSelect);
        // The radio group is checked from the stored mode before its listener is attached, so this
        // does not write back. A mode other than these three leaves no button checked.
        switch (config.getDisplayMode()) {
            case TOAST:
                modeSelect.check(R.id.dialogConfig_modeToast);
                break;
            case NOTIFICATION:
                modeSelect.check(R.id.dialogConfig_modeNotification);
                break;
            case DIALOG:
                modeSelect.check(R.id.dialogConfig_modeDialog);
                break;
            default:
                break;
        }
        modeSelect.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.dialogConfig_modeDialog:
                    config.setDisplayMode(HandlerConfig.MODE.DIALOG);
                    break;
                case R.id.dialogConfig_modeNotification:
                    config.setDisplayMode(HandlerConfig.MODE.NOTIFICATION);
                    break;
                case R.id.dialogConfig_modeToast:
                    config.setDisplayMode(HandlerConfig.MODE.TOAST);
                    break;
                default:
                    break;
            }
        });

        // 生成预览
        findViewById(R.id.dialogConfig_previewButton).setOnClickListener(v -> {
            // Preview first installs the working copy on the handler, so the preview reflects
            // unsaved edits.
            handler.setConfig(config);
            handler.preview();
        });
        // 生成分享代码
        findViewById(R.id.dialogConfig_shareButton).setOnClickListener(v -> {
            // The share code is produced from the handler object through
            // BroadcastHandler.toShareString and shown in full inside the confirm text.
            String shareCode = BroadcastHandler.toShareString(handler);
            // 弹窗确认
            Context context = getContext();
            new ConfirmDialog(context, "已生成分享代码，是否复制？\n\n" +
                    shareCode) {
                @Override
                public void positive() {
                    // A successful copy shows a toast at the top and closes the confirm dialog. If
                    // the clipboard cannot be reached, the confirm dialog stays open under an
                    // error message.
                    if (ClipBoardUtil.clipIt(context, shareCode)) {
                        managers.getManager(ToastManager.class).showToast(context,
                                "复制成功，在模块列表下拉就可以加载了。", Setting.Position.TOP, Toast.LENGTH_SHORT);
                        cancel();
                    } else {
                        new MessageDialog(context).setMessageAndShow("无法访问剪切板");
                    }
                }

                @Override
                public void negative() {
                    cancel();
                }
            }.show();
        });
        // 保存
        findViewById(R.id.dialogConfig_saveButton).setOnClickListener(v -> onSaved(config));
        // 删除
        findViewById(R.id.dialogConfig_deleteButton).setOnClickListener(v -> new ConfirmDialog(getContext(), "是否删除此配置？") {
            @Override
            public void positive() {
                // Confirming runs the subclass's onDelete and then closes only the confirm dialog.
                // This dialog is not closed here.
                onDelete();
                cancel();
            }

            @Override
            public void negative() {
                cancel();
            }
        }.show());
    }

    /**
     * 保存事件
     *
     * @param config 配置项集
     */
    public abstract void onSaved(HandlerConfig config);

    /**
     * 删除事件
     */
    public abstract void onDelete();

    /**
     * 设置模块的不同开关状态下的不同背景效果
     *
     * @param enableType 开关状态
     * @param view       背景View
     */
    final void setHandlerEnable(HandlerConfig.EnableType enableType, View view) {
        // 动态变换效果
        ObjectAnimator.ofFloat(view, "rotationY", 0F, 360F)
                .setDuration(getContext().getResources().getInteger(R.integer.animationDuration))
                .start();
        // The checks run in a fixed order: delete-after-tip wins over once, and once wins over
        // plain enabled. A type that is none of these gets the closed background. The flip
        // animation starts on every call, before the background changes.
        if (enableType.isDeleteAfterTip()) {
            view.setBackgroundResource(R.drawable.bg_enable_type_delete);
        } else if (enableType.isOnce()) {
            view.setBackgroundResource(R.drawable.bg_enable_type_conce);
        } else if (enableType.isEnabled()) {
            view.setBackgroundResource(R.drawable.bg_enable_type_forever);
        } else {
            view.setBackgroundResource(R.drawable.bg_enable_type_close);
        }
    }

    @Override
    protected int layout() {
        return R.layout.dialog_config;
    }

    /**
     * This class is built only for what its constructor does: it finds the recycler by id and
     * attaches an adapter over params with a vertical linear layout.
     */
    private class ConfigViewManager {

        private final RecyclerView recyclerView;

        public ConfigViewManager(@IdRes int recyclerId) {
            recyclerView = findViewById(recyclerId);
            load();
        }

        private void load() {
            recyclerView.setAdapter(new ConfigVewAdapter());
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }

        class ConfigVewAdapter extends RecyclerView.Adapter<ConfigVewAdapter.ConfigViewHolder> {

            @NonNull
            @Override
            public ConfigViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_config_param, parent, false);
                return new ConfigViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(@NonNull ConfigViewHolder holder, int position) {
                // Each row shows the param's name and the toString of its value. Tapping the value
                // opens an input dialog seeded with the param and the handler's replace keys.
                HandlerConfig.ConfigParam param = params.get(position);
                holder.tipView.setText(param.getParamName());
                holder.paramView.setText(param.getParam().toString());
                holder.paramView.setOnClickListener(v -> new ParamInputDialog(getContext(),
                        param, handler.getReplaceKeys()) {
                    @Override
                    public void onSave(String newString) {
                        // The param is updated in place, then taken out and put back at the same
                        // index. The row text is set directly without notifying the adapter, and
                        // cancel() closes the input dialog.
                        param.setParam(newString);
                        params.remove(position);
                        params.add(position, param);
                        holder.paramView.setText(newString);
                        cancel();
                    }
                }.show());
            }

            @Override
            public int getItemCount() {
                // The row count follows params. The rows change that list only through the
                // remove-and-add pair, which keeps its size, so the count stays as loaded.
                return params.size();
            }

            class ConfigViewHolder extends RecyclerView.ViewHolder {
                private final TextView tipView;
                final TextView paramView;

                public ConfigViewHolder(@NonNull View itemView) {
                    super(itemView);
                    this.tipView = itemView.findViewById(R.id.itemConfigParam_tip);
                    this.paramView = itemView.findViewById(R.id.itemConfigParam_param);
                }

            }
        }
    }

}
