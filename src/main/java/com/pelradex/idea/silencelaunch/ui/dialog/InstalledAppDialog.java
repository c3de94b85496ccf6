/*
 * Lets the user pick one installed non-system app from a list and passes its package name to the
 * subclass's selectPkg. onCreate scans the installed packages on a worker thread into appInfoList.
 * It then posts to the main looper to hide the loading text, attach an AppViewManager to the
 * recycler and wire the confirm button. A tap marks a row as selected, and confirm reports that
 * package and cancels the dialog. A long press reports the row's package at once, and the cancel
 * button closes the dialog without reporting anything.
 */
package com.pelradex.idea.silencelaunch.ui.dialog;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.ui.dialog.base.BottomDialog;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

public abstract class InstalledAppDialog extends BottomDialog {

    /**
     * Filled by the worker thread in onCreate and read by the adapter for its row count and row
     * data. The adapter is only created in the posted runnable, after the loop has finished
     * adding.
     */
    private final List<AppInfo> appInfoList = new ArrayList<>();

    public InstalledAppDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looked up before the thread starts so that the posted runnable can hide it once the list
        // is built.
        final TextView tvLoading = findViewById(R.id.dialogInstalledApp_loading);

        // Collect non-system apps off the main thread, then build the list on the UI thread
        new Thread(() -> {
            final PackageManager packageManager = getContext().getPackageManager();
            // Flags 0 asks for no extra package details; only applicationInfo's flags, icon and
            // label are used below.
            final List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
            for (int i = 0; i < packageInfos.size(); i++) {
                PackageInfo packageInfo = packageInfos.get(i);
                // Drops packages carrying FLAG_SYSTEM and the package whose name equals this
                // code's own package, so neither shows up in the list.
                if (((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        || packageInfo.packageName.equals("com.pelradex.idea.silencelaunch"))) {
                    continue;
                }
                // Icon and label are loaded here on the worker thread, so binding a row only sets
                // values that are already stored.
                AppInfo appInfo = new AppInfo(packageInfo.applicationInfo.loadIcon(packageManager),
                        packageInfo.applicationInfo.loadLabel(packageManager).toString(),
                        packageInfo.packageName);
                appInfoList.add(appInfo);
            }

            // Views may only be touched on the UI thread, so building the list and wiring confirm
            // is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                tvLoading.setVisibility(View.GONE);
                AppViewManager appViewManager = new AppViewManager(R.id.dialogInstalledApp_recycler);
                // Confirm is wired only after loading. With no row tapped, selectedPkg is null and
                // pressing it does nothing.
                findViewById(R.id.dialogInstalledApp_confirm).setOnClickListener(view -> {
                    if (appViewManager.selectedPkg != null) {
                        selectPkg(appViewManager.selectedPkg);
                        cancel();
                    }
                });
            });
        }).start();

        // Wired straight away, so the dialog can be dismissed while the scan is still running.
        findViewById(R.id.dialogInstalledApp_cancel).setOnClickListener(view -> cancel());
    }

    @Override
    protected int layout() {
        return R.layout.dialog_installed_app;
    }

    /**
     * Receives the chosen package name, either from confirm (the dialog then cancels) or from a
     * long press (the dialog stays open).
     */
    public abstract void selectPkg(String pkg);

    @Data
    private class AppInfo {
        private Drawable drawable;
        private String name;
        private String pkg;

        public AppInfo(Drawable drawable, String name, String pkg) {
            this.drawable = drawable;
            this.name = name;
            this.pkg = pkg;
        }
    }

    private class AppViewManager {

        private final RecyclerView recyclerView;

        private final AppViewAdapter appViewAdapter;

        /**
         * -1 matches no bound position, so every row starts unhighlighted.
         */
        private int selectedPosition = -1;
        /**
         * Stays null until a row is tapped; the confirm listener checks it before reporting.
         */
        private String selectedPkg;

        public AppViewManager(int resId) {
            recyclerView = findViewById(resId);
            appViewAdapter = new AppViewAdapter();
            recyclerView.setAdapter(appViewAdapter);
            // LinearLayoutManager lays the rows out as a single vertical column.
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }

        private class AppViewAdapter extends RecyclerView.Adapter<AppViewAdapter.ViewHolder> {

            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                final View view = LayoutInflater.from(getContext()).inflate(R.layout.item_installed_app, null);
                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                AppInfo appInfo = appInfoList.get(position);
                holder.appIcon.setImageDrawable(appInfo.drawable);
                holder.appName.setText(appInfo.name);
                // Reports the package without changing the selection or closing the dialog.
                // Returning true consumes the press, so the click listener does not also run.
                holder.itemView.setOnLongClickListener(view -> {
                    selectPkg(appInfo.pkg);
                    return true;
                });
                // A tap stores the position and package, then notifyDataSetChanged rebinds every
                // row, which clears the old highlight and draws the new one.
                holder.itemView.setOnClickListener(view -> {
                    selectedPosition = position;
                    selectedPkg = appInfo.pkg;
                    notifyDataSetChanged();
                });
                // For example, tapping row 3 sets selectedPosition to 3. On rebind, row 3 gets the
                // accent background and a 0 to 360 degree rotationX flip, and all other rows get
                // the theme background. The flip starts each time the selected row is bound.
                if (selectedPosition == position) {
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.main_accent_color));
                    ObjectAnimator.ofFloat(holder.itemView, "rotationX", 0f, 360f).start();
                } else {
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.main_theme_bg_color));
                }
            }

            @Override
            public int getItemCount() {
                return appInfoList.size();
            }

            private class ViewHolder extends RecyclerView.ViewHolder {
                private final ImageView appIcon;
                private final TextView appName;

                /**
                 * Each inflated row looks up its icon and label views once, and those references
                 * are reused on every bind.
                 */
                public ViewHolder(@NonNull View itemView) {
                    super(itemView);
                    appIcon = itemView.findViewById(R.id.itemInstalledApp_img);
                    appName = itemView.findViewById(R.id.itemInstalledApp_appName);
                }
            }
        }
    }
}
