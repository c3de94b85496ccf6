/*
 * Shows a full-screen pager of help tips, one card at a time. The card text fades out and back in
 * on each change, with a page counter updated alongside. The constructor fills descList. onCreate
 * stretches the window, closes the dialog on a long vertical swipe of the root view, and attaches
 * a drag listener to the card. The card follows the finger, and on release the moved callback
 * decides whether to change index, close, or let the card slide back; the shared index field is
 * what that callback moves and what showCard displays.
 */
package com.pelradex.idea.silencelaunch.ui.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.listener.OnAnimatorEndListener;
import com.pelradex.idea.silencelaunch.listener.ViewScrollTouchListener;
import com.pelradex.idea.silencelaunch.ui.dialog.base.BasicDialog;

import java.util.ArrayList;

/**
 * Starts on the first card; index stays between 0 and the last card because the drag handler
 * checks both bounds before moving it.
 */
public class HelpDialog extends BasicDialog {

    private final ArrayList<String> descList;
    private TextView descView;
    private int index;

    public HelpDialog(Context context) {
        super(context, R.style.messageDialog);
        index = 0;
        descList = new ArrayList<>();
        addCard("哒哒哒，长按启用按钮可进入启用模式编辑窗口哟！");
        addCard("每个模块都可以拥有多个配置项，理论上无上限，但是不推荐（skr）。");
        addCard("有一项配置可以在玩游戏时将轻提醒和弹窗提醒都自动转换成通知提醒，要不要猜猜是哪个？");
        addCard("有些图标也是可以点击的，要不要试试呢？");
        addCard("在模块列表下拉时，可以检测存在与剪切板中的分享的配置信息（需要剪切板权限）");
        addCard("设置中的消息提示是提示的总开关，关闭它并不会影响悄悄的后台运行，只会把悄悄的所有提醒关掉。");
        addCard("长按提醒特效中的响铃或是语言可以试听哦！");
        addCard("用后即删并不会在一次提醒后将配置删除，它会在合适的提醒后自动删除。\n\n此模式也很适合临时的倒计时提醒。");
        addCard("您好，悄悄讨论群了解一下。\n\nQ群：123456789");
    }

    private void addCard(String desc) {
        descList.add(desc);
    }

    /**
     * Fades the card out over half of animationDuration, then swaps in the text at the given
     * index, fades it back in over the other half and writes the one-based counter; index 0 of 9
     * cards gives 1 / 9.
     */
    private void showCard(final int index) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(descView, "alpha", 1f, 0f);
        objectAnimator.setDuration(getContext()
                .getResources()
                .getInteger(R.integer.animationDuration) / 2);
        objectAnimator.addListener(new OnAnimatorEndListener() {
            @Override
            public void onTheEnd(Animator animation) {
                descView.setText(descList.get(index));
                ObjectAnimator
                        .ofFloat(descView, "alpha", 0f, 1f)
                        .setDuration(getContext()
                                .getResources()
                                .getInteger(R.integer.animationDuration) / 2)
                        .start();
                ((TextView) findViewById(R.id.dialogHelp_cardPage)).setText((index + 1) + " / " + descList.size());
            }
        });
        objectAnimator.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();
            // The window fills the screen in both directions.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
        // Swipes of more than 120 in either vertical direction on the root view close the dialog
        // and return true; shorter ones return false.
        ViewScrollTouchListener scrollTouchListener = new ViewScrollTouchListener() {
            @Override
            public boolean up(int distance) {
                if (distance > 120) {
                    cancel();
                    return true;
                }
                return false;
            }

            @Override
            public boolean down(int distance) {
                if (distance > 120) {
                    cancel();
                    return true;
                }
                return false;
            }
        };

        view.setOnTouchListener(scrollTouchListener);
        descView = findViewById(R.id.dialogHelp_cardDesc);
        descView.setOnTouchListener(new CardDragListener() {
            @Override
            public boolean moved(View v, float x, float y, float deltaX, float deltaY) {
                // Dragging right by more than 120 steps back and dragging left by more than 120
                // steps forward, each only if a card exists that way; otherwise a vertical drag
                // over 200 closes. At the first card, a rightward drag of 150 with a vertical drag
                // of 250 therefore closes. Returning true every time sends the card home.
                if (deltaX > 120 && index > 0) {
                    index--;
                    showCard(index);
                } else if (deltaX < -120 && index < descList.size() - 1) {
                    index++;
                    showCard(index);
                } else if (Math.abs(deltaY) > 200) {
                    HelpDialog.this.cancel();
                }
                return true;
            }
        });

        // Shows the first card through the same fade, which also sets the first counter.
        showCard(index);
    }

    @Override
    protected int layout() {
        return R.layout.dialog_help;
    }

    /**
     * Moves the touched view with the finger and, on release, asks the subclass through moved
     * whether to animate it back to where it sat before the drag.
     */
    private static abstract class CardDragListener implements View.OnTouchListener {

        private float startY;
        private float startX, viewX, viewY;
        private int duration = 400;

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public CardDragListener() {
        }

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startY = event.getRawY();
                    startX = event.getRawX();
                    // The view's home position is read only while viewX is still 0, so it is kept
                    // across drags; a home X of exactly 0 is re-read on each press.
                    if (viewX == 0) {
                        viewY = v.getY();
                        viewX = v.getX();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The view is offset from its home position by the raw finger travel since the
                    // press.
                    v.setY(viewY + (event.getRawY() - startY));
                    v.setX(viewX + (event.getRawX() - startX));
                    break;
                // A cancel (a parent took the gesture) skips moved and always returns home.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (event.getAction() == MotionEvent.ACTION_CANCEL
                            || moved(v, viewX, viewY, event.getRawX() - startX, event.getRawY() - startY)) {
                        Path path = new Path();
                        path.moveTo(v.getX(), v.getY());
                        path.lineTo(viewX, viewY);
                        // The return trip runs along a straight path from the current spot to home
                        // over duration milliseconds, 400 unless setDuration changed it, and the
                        // view stays disabled until the trip ends.
                        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "X", "Y", path);
                        animator.setDuration(duration);
                        animator.addListener(new Animator.AnimatorListener() {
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
                        animator.start();
                    }
                    break;
                default:
                    break;
            }
            // Returning true for every action keeps the view's own touch handling from running and
            // keeps this listener receiving the rest of the gesture.
            return true;
        }

        /**
         * @param deltaY view在当前触摸下的y轴移动距离
         * @param deltaX view在当前触摸下的x轴移动距离
         * @return 返回为true时，View就会归位，开启回归时动画，返回值为false时，View就会停留在当前位置，可在此时做一些其他操作
         */
        public abstract boolean moved(View view, float x, float y, float deltaX, float deltaY);
    }

}
