/*
 * Shows one editable parameter value and passes the edited text to a subclass through onSave.
 * onCreate fills in the name, description and current value from the parameter. It then switches
 * on the parameter type to choose the editor. Time, date and package values are picked in child
 * dialogs that write into the shared input field. Integer and free-text values get the soft
 * keyboard once the dialog shows, and message values may also get a row of quick-insert keys. On
 * save, an empty field becomes a default value for integers and booleans before onSave is called.
 */
package com.pelradex.idea.silencelaunch.ui.dialog.config;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.ui.dialog.InstalledAppDialog;
import com.pelradex.idea.silencelaunch.ui.dialog.base.CenterDialog;
import com.pelradex.idea.silencelaunch.ui.dialog.tool.DatePickerDialog;
import com.pelradex.idea.silencelaunch.ui.dialog.tool.TimePickerDialog;
import com.pelradex.idea.silencelaunch.utils.InputMethodUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 用于调整广播接收参数的对话框
 */
public abstract class ParamInputDialog extends CenterDialog {

    /**
     * Supplies the name, description, starting value and type. The type is read again at save time
     * to choose the default for an empty field.
     */
    private final HandlerConfig.ConfigParam param;
    /**
     * May be null. Only the MESSAGE type reads it, and the quick-insert row appears only when its
     * key map is non-empty.
     */
    private final BroadcastHandler.ReplaceKeys replaceKeys;

    /**
     * Shared by the picker callbacks, the quick-insert adapter and the save button. It is assigned
     * in onCreate before any of those listeners can fire.
     */
    EditText inputView;

    public ParamInputDialog(Context context, HandlerConfig.ConfigParam param, BroadcastHandler.ReplaceKeys replaceKeys) {
        super(context);
        this.param = param;
        this.replaceKeys = replaceKeys;
    }

    @Override
    protected int layout() {
        return R.layout.dialog_input_param;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView name = findViewById(R.id.dialogParamInput_name);
        TextView desc = findViewById(R.id.dialogParamInput_desc);
        name.setText(param.getParamName());
        desc.setText(param.getParamDesc());

        inputView = findViewById(R.id.dialogParamInput_message);
        inputView.requestFocus();
        inputView.setText(param.getParam().toString());
        View clearMessage = findViewById(R.id.dialogParamInput_clear);
        clearMessage.setOnClickListener(v -> inputView.getText().clear());

        switch (param.getParamType()) {
            case TIME:
                inputView.setHint("请选择时间");
                // TYPE_NULL keeps the keyboard closed, so a tap opens the time picker instead of
                // starting text entry.
                inputView.setInputType(InputType.TYPE_NULL);
                inputView.setOnClickListener(v -> new TimePickerDialog(getContext()) {
                    @Override
                    public void onSave(String timeSelected) {
                        inputView.setText(timeSelected);
                        // Inside the anonymous picker this call closes only the picker. The
                        // parameter dialog stays open so the value can be saved.
                        cancel();
                    }
                }.show());
                break;
            case BOOLEAN:
                inputView.setHint("请输入 true 或者 false");
                break;
            case INT:
                inputView.setHint("请输入一个整数");
                inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Waits 100 ms after the dialog appears, then opens the keyboard and selects the
                // whole number, so typing replaces it.
                setOnShowListener(dialog -> new Handler().postDelayed(() -> {
                    InputMethodUtil.showInputMethod(getContext(), inputView);
                    inputView.selectAll();
                }, 100));
                break;
            case MESSAGE:
                if (replaceKeys != null && replaceKeys.getReplaceKeys().size() > 0) {
                    findViewById(R.id.dialogParamInput_replaceKeysContent).setVisibility(View.VISIBLE);
                    // Built only for the side effect of wiring up the recycler. The instance is
                    // not kept.
                    new ReplaceKeysViewManager(R.id.dialogParamInput_replaceKeysRecycler, this.replaceKeys.getReplaceKeys());
                }
                clearMessage.setVisibility(View.VISIBLE);
                inputView.setOnClickListener(v -> {
                    InputMethodUtil.showInputMethod(getContext(), v);
                    inputView.setSelection(inputView.getText().length());
                });
                break;
            case DATE:
                inputView.setHint("请选择日期");
                inputView.setInputType(InputType.TYPE_NULL);
                inputView.setOnClickListener(v -> new DatePickerDialog(getContext()) {
                    @Override
                    public void onSave(int month, int day) {
                        // Month 0 from the picker means every month. For example, the 15th of each
                        // month is stored as "0-15" and 8 March as "3-8".
                        inputView.setText(month + "-" + day);
                        cancel();
                    }
                }.show());
                break;
            case PKG:
                inputView.setMaxLines(1);
                inputView.setInputType(InputType.TYPE_NULL);
                inputView.setHint("请输入包名");
                inputView.setOnClickListener(v -> new InstalledAppDialog(getContext()) {
                    @Override
                    public void selectPkg(String pkgName) {
                        inputView.setText(pkgName);
                        cancel();
                    }
                }.show());
                // 长按后允许手动输入包名
                inputView.setOnLongClickListener(v -> {
                    // After a long press the field accepts plain text, so a package name can be
                    // typed by hand. The change lasts for the rest of this dialog.
                    inputView.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputView.requestFocus();
                    return true;
                });
            // PKG has no break, so it also runs this branch. The clear button appears, and the
            // keyboard opens when the dialog shows, with the cursor at the end of the text.
            default:
                clearMessage.setVisibility(View.VISIBLE);
                setOnShowListener(dialog -> new Handler().postDelayed(() -> {
                    InputMethodUtil.showInputMethod(getContext(), inputView);
                    inputView.setSelection(inputView.getText().length());
                }, 100));
                break;
        }
        // Caps the field's height at 1000 pixels.
        inputView.setMaxHeight(1000);
        findViewById(R.id.dialogParamInput_save).setOnClickListener(v -> {
            String text = inputView.getText().toString();
            // Only empty input is replaced: INT saves "0" and BOOLEAN saves "true". Every other
            // type passes the empty string on, and non-empty text goes through exactly as typed.
            if (text.length() == 0) {
                switch (param.getParamType()) {
                    case INT:
                        text = "0";
                        break;
                    case BOOLEAN:
                        text = "true";
                        break;
                }
            }
            // The save button does not dismiss the dialog itself.
            onSave(text);
        });
        findViewById(R.id.dialogParamInput_cancel).setOnClickListener(v -> cancel());

    }

    /**
     * 快速输入的按键管理器
     */
    private class ReplaceKeysViewManager {

        /**
         * Parallel lists filled in one pass over the map, so index i holds a key label and its
         * matching insert text. The order follows the HashMap's iteration order.
         */
        private final List<String> keyList;
        private final List<String> replaceKeyList;

        private final RecyclerView recyclerView;

        public ReplaceKeysViewManager(int viewId, HashMap<String, String> keys) {
            this.keyList = new ArrayList<>();
            this.replaceKeyList = new ArrayList<>();
            for (String key : keys.keySet()) {
                keyList.add(key);
                replaceKeyList.add(keys.get(key));
            }

            recyclerView = findViewById(viewId);
            recyclerView.setAdapter(new ReplaceKeysAdapter());
            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            // A horizontal layout shows the keys as a single scrolling row.
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(manager);
        }

        private class ReplaceKeysAdapter extends RecyclerView.Adapter<ReplaceKeysAdapter.ViewHolder> {

            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_replacekeys_list, parent, false);
                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                holder.textView.setText(keyList.get(position));
                holder.textView.setOnClickListener(v -> {
                    // Inserts the mapped value, not the shown key, at the caret position in the
                    // shared input field.
                    inputView.getText().insert(inputView.getSelectionStart(), replaceKeyList.get(position));
                });
            }

            @Override
            public int getItemCount() {
                return keyList.size();
            }

            private class ViewHolder extends RecyclerView.ViewHolder {
                private final TextView textView;

                public ViewHolder(@NonNull View itemView) {
                    super(itemView);
                    textView = itemView.findViewById(R.id.itemReplaceKeysList_name);
                }
            }
        }
    }

    /**
     * Receives the saved text, which can be empty for types that have no default.
     */
    public abstract void onSave(String message);

}
