/*
 * Shows one permission's name, description and initial checked state, all taken from a
 * PermissionInfo. Tapping the bar reports the opposite of the checkbox's current state to the
 * subclass's onCheck, but does not toggle the box itself. The subclass then reflects the result by
 * calling check().
 */
package com.pelradex.idea.silencelaunch.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelradex.idea.silencelaunch.R;

import lombok.Data;

public abstract class PermissionDialog extends Dialog {

    private final PermissionInfo permissionInfo;
    private final View view;

    private CheckBox checkBox;

    public PermissionDialog(@NonNull Context context, PermissionInfo permissionInfo) {
        super(context);
        this.permissionInfo = permissionInfo;
        // Inflated in the constructor without a parent and set as the content in onCreate.
        this.view = LayoutInflater.from(context).inflate(R.layout.dialog_persmisson, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(view);

        TextView tvName = findViewById(R.id.dialogPermission_name);
        tvName.setText(permissionInfo.permissionName);
        TextView tvDesc = findViewById(R.id.dialogPermission_desc);
        tvDesc.setText(permissionInfo.permissionDesc);
        // checkBox is only assigned here, so check() relies on onCreate having already run.
        checkBox = findViewById(R.id.dialogPermission_check);
        checkBox.setChecked(permissionInfo.check);
        // For example, with the box checked this calls onCheck(false), and the box stays checked
        // until check is called.
        findViewById(R.id.dialogPermission_bar).setOnClickListener(view -> onCheck(!checkBox.isChecked()));
    }

    public abstract void onCheck(boolean checked);

    public void check(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Data
    public static class PermissionInfo {

        private String permissionName;
        private String permissionDesc;
        private boolean check;

    }

}
