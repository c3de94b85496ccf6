/*
 * Adapts Animator.AnimatorListener so a subclass reacts to the end only: start, cancel and repeat
 * are left empty, and each end callback is passed to the abstract onTheEnd.
 */
package com.pelradex.idea.silencelaunch.listener;

import android.animation.Animator;

/**
 * 动画结束监听器。
 * <p>
 * 只需在动画结束时做出操作。
 */
public abstract class OnAnimatorEndListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        onTheEnd(animation);
    }

    /**
     * A cancelled Animator still calls onAnimationEnd after this, so onTheEnd runs for cancels
     * too.
     */
    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * 动画结束时需要执行的操作
     *
     * @param animation 结束的动画
     */
    public abstract void onTheEnd(Animator animation);
}
