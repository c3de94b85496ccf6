package com.pelradex.idea.silencelaunch.manager.impl;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.pelradex.idea.silencelaunch.manager.Manager;
import com.pelradex.idea.silencelaunch.manager.Managers;

import java.io.IOException;

public class MediaPlayerManager implements Manager {

    private ContextManager contextManager;

    /**
     * 播放音量
     */
    private static final float BEEP_VOLUME = 1.0f;

    /**
     * Creates a new MediaPlayer on every call and plays on the music stream; the player is
     * released when it completes. Any IOException during setup is swallowed and the player
     * released, so nothing plays and nothing is reported.
     */
    public synchronized void startRawResource(int rawId) {
        //加载音乐资源
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
        try (AssetFileDescriptor file = contextManager.getContext().getResources().openRawResourceFd(rawId)) {
            mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        } catch (IOException ignored) {
            mediaPlayer.release();
        }
    }

    @Override
    public void init() {
        contextManager = Managers.getInstance().getManager(ContextManager.class);
    }
}
