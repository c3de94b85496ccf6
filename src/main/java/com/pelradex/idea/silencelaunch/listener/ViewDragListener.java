/*
 * Lets a view be dragged freely and then, if the subclass decides, glides back to where it
 * started. A press records the finger's screen position and, the first time only, the view's home
 * position. Each move offsets the view by the finger's displacement on every allowed axis and
 * reports it to onMove. On release, moved decides whether to animate back, while a cancel always
 * animates back. onTouch returns true for every event, so the view keeps the whole gesture.
 */
package com.pelradex.idea.silencelaunch.listener;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * 按钮移动监听器
 */
public abstract class ViewDragListener implements View.OnTouchListener {

    private float startX;
    private float startY;

    /**
     * The home position, still 0 until the first press captures it; later presses keep that first
     * position, so a view left elsewhere still returns to the original spot.
     */
    private float viewX;
    private float viewY;

    private boolean allowUp = true;
    private boolean allowDown = true;
    private boolean allowLeft = true;
    private boolean allowRight = true;

    /**
     * Length of the return animation in milliseconds.
     */
    private int duration = 400;

    public void setAllowUp(boolean allowUp) {
        this.allowUp = allowUp;
    }

    public void setAllowDown(boolean allowDown) {
        this.allowDown = allowDown;
    }

    public void setAllowLeft(boolean allowLeft) {
        this.allowLeft = allowLeft;
    }

    public void setAllowRight(boolean allowRight) {
        this.allowRight = allowRight;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                startY = event.getRawY();
                startX = event.getRawX();
                // Captures home only while viewX is still 0, so a press that starts mid-animation
                // does not record the moving position as home.
                if (viewX == 0f) {
                    viewY = v.getY();
                    viewX = v.getX();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Displacement is measured in raw screen coordinates from the press point, so it
                // does not shift as the view itself moves.
                float y = event.getRawY() - startY;
                if (y < 0 && allowUp || y > 0 && allowDown) {
                    v.setY(viewY + y);
                }
                float x = event.getRawX() - startX;
                if (x < 0 && allowLeft || x > 0 && allowRight) {
                    v.setX(viewX + x);
                }
                // onMove gets the finger's displacement even for an axis that was blocked, e.g.
                // with allowUp false and the finger 30 above the start, y is -30 but the view's Y
                // is unchanged.
                onMove(v, x, y);
                break;
            // A cancel (a parent took the gesture) skips moved and always returns home.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // These are the locals declared under ACTION_MOVE, since all switch cases share
                // one scope; they are reassigned here from the final finger position.
                x = event.getRawX() - startX;
                y = event.getRawY() - startY;
                // moved receives the home coordinates and the final displacement; returning true
                // sends the view back.
                if (action == MotionEvent.ACTION_CANCEL || moved(v, viewX, viewY, x, y)) {
                    Path path = new Path();
                    path.moveTo(v.getX(), v.getY());
                    path.lineTo(viewX, viewY);
                    // Animates the X and Y properties together along the straight path, so both
                    // axes arrive at home at the same moment.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "X", "Y", path);
                    objectAnimator.setDuration(duration);
                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(@NonNull Animator animation) {
                            // The view is disabled for the length of the return and re-enabled
                            // when it ends.
                            v.setEnabled(false);
                        }

                        @Override
                        public void onAnimationEnd(@NonNull Animator animation) {
                            v.setEnabled(true);
                        }

                        @Override
                        public void onAnimationCancel(@NonNull Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(@NonNull Animator animation) {

                        }
                    });
                    objectAnimator.start();
                }
                break;

        }
        return true;
    }

    /**
     * 当view被移动时需要处理的内容
     *
     * @param v     按钮
     * @param moveX x移动的距离
     * @param moveY y移动的距离
     */
    public abstract void onMove(View v, float moveX, float moveY);

    /**
     * 当view移动完成时需要处理的内容
     *
     * @param v     按钮
     * @param viewXAt 按钮初始x值
     * @param viewYAt 按钮初始y值
     * @param moveX x移动的距离
     * @param moveY y移动的距离
     * @return 是否自动返回初始位置，若为true则返回初始位置
     */
    public abstract boolean moved(View v, float viewXAt, float viewYAt, float moveX, float moveY);
}
