/*
 * Makes a view draggable only vertically, returning it home unless a subclass reports a handled
 * drag. A press stores the finger's screen Y and the view's Y, and moves offset the view within
 * the allowed directions. On release the net displacement picks down or up, and a true result
 * leaves the view where it is; otherwise, and always on a cancel, it animates back in 200 ms.
 */
package com.pelradex.idea.silencelaunch.listener;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;

/**
 * 垂直滚动监听器。
 * <p>
 * 使一个控件可以被垂直拖动。可在遭受用户拖动时做出操作。
 */

public abstract class ViewScrollTouchListener implements View.OnTouchListener {

    private float startY;
    /**
     * Unlike the drag listener, this is taken again on every press, so home is wherever the view
     * sits when touched.
     */
    private float viewY;

    private boolean allowUp = true;
    private boolean allowDown = true;

    /**
     * 设置是否允许控件向上拖动
     *
     * @param allowUp 是否允许
     */
    public void setAllowUp(boolean allowUp) {
        this.allowUp = allowUp;
    }

    /**
     * 设置是否允许控件向下拖动
     *
     * @param allowDown 是否允许
     */
    public void setAllowDown(boolean allowDown) {
        this.allowDown = allowDown;
    }

    @Override
    @SuppressWarnings("all")
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            // 按下，将控件距离顶部距离作为控件Y值保存
            case MotionEvent.ACTION_DOWN: {
                startY = event.getRawY();
                // Reset on each press, so a view a subclass left displaced treats that spot as its
                // new home.
                viewY = v.getY();
            }
            break;
            // 移动，跟随手指移动自身
            case MotionEvent.ACTION_MOVE: {
                // Displacement from the press point in screen coordinates; a blocked direction
                // leaves the view at its last position.
                float y = event.getRawY() - startY;
                if (y < 0 && allowUp || y > 0 && allowDown) {
                    v.setY(viewY + y);
                }
            }
            break;
            // 抬起，若无拖动触发事件，则控件自动返回初始位置；否则相应事件发生，控件不回到初始位置
            // A cancel (a parent took the gesture) calls neither down nor up and only goes back.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Zero displacement counts as downward, so a tap calls down with 0.
                if (event.getRawY() - startY >= 0) {
                    // 当触发事件发生时，不使控件回到初始位置
                    if (action == MotionEvent.ACTION_UP && down((int) (event.getRawY() - startY))) {
                        // Returning false here skips the animation and leaves the view where the
                        // finger released it.
                        return false;
                    }
                } else {
                    // Example: pressing at 500 and releasing at 450 calls up with 50.
                    if (action == MotionEvent.ACTION_UP && up((int) (startY - event.getRawY()))) {
                        return false;
                    }
                }
                // Animates from wherever the view is now back to the Y saved on press, with the
                // view disabled until the animation ends.
                ObjectAnimator back = ObjectAnimator.ofFloat(v, "Y", v.getY(), viewY);
                back.setDuration(200);
                back.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        v.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.setEnabled(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                back.start();
            }
            break;
        }
        return true;
    }

    /**
     * 向下拖动时需要执行的操作
     *
     * @param distance 向下拖动的距离
     * @return 是否触发了事件，若返回true，则控件不自动回到初始位置
     */
    public boolean down(int distance) {
        // Default handles nothing, so the view always returns unless a subclass overrides this.
        return false;
    }

    /**
     * 向上拖动时需要执行的操作
     *
     * @param distance 向上拖动的距离
     * @return 是否触发了事件，若返回true，则控件不自动回到初始位置
     */
    public boolean up(int distance) {
        // Same default for upward drags; distance is positive and truncated to an int.
        return false;
    }
}
