package com.pelradex.idea.silencelaunch.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.BroadcastHandlerManager;
import com.pelradex.idea.silencelaunch.manager.impl.ContextManager;
import com.pelradex.idea.silencelaunch.manager.impl.SettingManager;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.receiver.MainReceiver;

import java.util.List;

/**
 * 桌面小部件，显示已启用的配置数量与提醒开关状态，点击打开主界面
 */
public class HandlerCountWidget extends AppWidgetProvider {

    /**
     * 由{@link MainReceiver}接收，打开主界面
     */
    private static final String ACTION = "com.pelradex.idea.silencelaunch";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        update(context);
    }

    /**
     * 刷新所有已放置的小部件
     *
     * @param context 上下文
     */
    public static void update(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_handler_count);

        Intent intent = new Intent(context, MainReceiver.class);
        intent.setAction(ACTION);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widgetHandlerCount_content, pi);

        Managers managers = Managers.getInstance();
        // The managers read their files through a registered screen or service. Without one, as
        // when the launcher updates the widget before the app has run, the counts keep the
        // layout's placeholders and only the tap is set.
        if (managers.getManager(ContextManager.class).getContext() != null) {
            int count = 0;
            // One loaded handler per config, so this counts the enabled configs of the modules
            // the main screen lists.
            for (List<BroadcastHandler> handlers : managers.getManager(BroadcastHandlerManager.class)
                    .getConfigHandlerHashMap().values()) {
                for (BroadcastHandler handler : handlers) {
                    if (handler.getConfig().isEnabled()) {
                        count++;
                    }
                }
            }
            boolean enabled = managers.getManager(SettingManager.class).getSetting().isEnabled();
            views.setTextViewText(R.id.widgetHandlerCount_count, String.valueOf(count));
            views.setTextViewText(R.id.widgetHandlerCount_state, enabled ? "提醒已开启" : "提醒已关闭");
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, HandlerCountWidget.class));
        appWidgetManager.updateAppWidget(ids, views);
    }
}
