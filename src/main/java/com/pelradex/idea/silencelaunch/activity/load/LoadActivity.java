/*
 * Permission gate screen that shows the state of the notification-listener and overlay
 * permissions. Each permission bar opens an explanatory dialog whose check action opens the
 * matching system settings page. The user grants the permission outside the app. onResume
 * re-checks both permissions on return, updates the checkboxes and any open dialog, and closes a
 * dialog whose permission is now granted. The start button leads to MainActivity only once both
 * are granted.
 */
package com.pelradex.idea.silencelaunch.activity.load;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.base.BaseActivity;
import com.pelradex.idea.silencelaunch.activity.main.MainActivity;
import com.pelradex.idea.silencelaunch.ui.dialog.PermissionDialog;
import com.pelradex.idea.silencelaunch.utils.PermissionUtil;

public class LoadActivity extends BaseActivity {

    /**
     * Kept as fields so onResume can update or close a dialog after the user comes back from
     * settings. Each stays null until its bar is first tapped.
     */
    private PermissionDialog permissionNotificationDialog;
    private PermissionDialog permissionWindowDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_load);

        findViewById(R.id.load_permission_notificationBar).setOnClickListener(v -> {
            boolean granted = PermissionUtil.checkPermissionNotification(LoadActivity.this);
            PermissionDialog.PermissionInfo info = new PermissionDialog.PermissionInfo();
            info.setCheck(granted);
            info.setPermissionName("通知栏权限");
            info.setPermissionDesc("有些模块需要读取通知栏内容，需要您提供通知栏权限");
            // The check action only sends the user to the notification-listener settings. The
            // resulting grant is read back in onResume, not here.
            permissionNotificationDialog = new PermissionDialog(this, info) {
                @Override
                public void onCheck(boolean check) {
                    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                }
            };
            permissionNotificationDialog.show();
        });

        findViewById(R.id.load_permission_windowBar).setOnClickListener(v -> {
            boolean granted = PermissionUtil.checkPermissionWindow(LoadActivity.this);
            PermissionDialog.PermissionInfo info = new PermissionDialog.PermissionInfo();
            info.setCheck(granted);
            info.setPermissionName("悬浮窗权限");
            info.setPermissionDesc("有些模块需要读取通知栏内容，需要您提供通知栏权限");
            permissionWindowDialog = new PermissionDialog(this, info) {
                @Override
                public void onCheck(boolean check) {
                    // Opens the system overlay-permission screen. As with the notification dialog,
                    // the new state is picked up in onResume.
                    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            };
            permissionWindowDialog.show();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean notificationGranted = PermissionUtil.checkPermissionNotification(this);
        boolean windowGranted = PermissionUtil.checkPermissionWindow(this);
        ((CheckBox) findViewById(R.id.load_permission_notificationCheck)).setChecked(notificationGranted);
        ((CheckBox) findViewById(R.id.load_permission_windowCheck)).setChecked(windowGranted);
        // A dialog is refreshed only if it has been created. A granted permission closes it, and a
        // denied one leaves it open showing the updated check.
        if (permissionNotificationDialog != null) {
            permissionNotificationDialog.check(notificationGranted);
            if (notificationGranted) {
                permissionNotificationDialog.cancel();
            }
        }
        if (permissionWindowDialog != null) {
            permissionWindowDialog.check(windowGranted);
            if (windowGranted) {
                permissionWindowDialog.cancel();
            }
        }

        TextView textView = findViewById(R.id.load_start);
        // Both grants are required. The start text then opens MainActivity, finishes this screen
        // and fades from 0.4 to full alpha. Otherwise its listener is removed and it stays dimmed
        // at 0.4.
        if (notificationGranted && windowGranted) {
            textView.setOnClickListener(v -> {
                startActivity(new Intent(LoadActivity.this, MainActivity.class));
                finish();
            });
            ObjectAnimator.ofFloat(textView, "alpha", 0.4f, 1f).start();
        } else {
            textView.setOnClickListener(null);
            textView.setAlpha(0.4f);
        }
    }


}
