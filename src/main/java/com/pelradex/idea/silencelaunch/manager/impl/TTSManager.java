package com.pelradex.idea.silencelaunch.manager.impl;

import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.setting.Setting;
import com.pelradex.idea.silencelaunch.manager.Manager;
import com.pelradex.idea.silencelaunch.manager.Managers;

import java.util.Locale;

public class TTSManager implements Manager {

    private ContextManager contextManager;

    private TextToSpeech tts;
    private boolean support = false;

    @Override
    public void init() {
        contextManager = Managers.getInstance().getManager(ContextManager.class);
    }

    /**
     * Builds a new engine per call, shutting down the one before, and speaking happens later in
     * the init callback. If the Chinese locale is unavailable or init fails, a short tip toast is
     * shown at the bottom instead.
     */
    public void speakIt(final String content) {
        if (tts != null) {
            tts.shutdown();
        }
        tts = new TextToSpeech(contextManager.getContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                // 设置朗读语言
                int result = tts.setLanguage(Locale.CHINA);
                support = result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_AVAILABLE || result == TextToSpeech.LANG_AVAILABLE;
            } else {
                support = false;
            }
            if (support) {
                // 设置语速
                tts.setSpeechRate(1.20f);
                // 设置音调
                tts.setPitch(1.50f);
                // QUEUE_FLUSH drops anything this engine still had queued.
                tts.speak(content, TextToSpeech.QUEUE_FLUSH, null, "悄悄");
            } else {
                ToastManager toastManager = Managers.getInstance().getManager(ToastManager.class);
                toastManager.showToast(contextManager.getContext(), contextManager.getContext().getString(R.string.tip_no_tts), Setting.Position.BOTTOM, Toast.LENGTH_SHORT);
            }
        });
    }
}
