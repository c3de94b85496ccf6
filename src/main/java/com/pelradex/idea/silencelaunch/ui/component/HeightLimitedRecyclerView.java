/*
 * RecyclerView whose height is capped by a dimension read from XML, with content beyond the cap
 * left to scroll.
 */
package com.pelradex.idea.silencelaunch.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.pelradex.idea.silencelaunch.R;

/**
 * 限制高度的RecyclerView<p>
 * 可以设置其最大高度，超过之后可以滚动
 */
public class HeightLimitedRecyclerView extends RecyclerView {

    /**
     * 局限高度
     */
    private int maxHeight;

    public HeightLimitedRecyclerView(Context context) {
        // Each shorter constructor delegates to the three-argument one, which reads the cap.
        this(context, null);
    }

    public HeightLimitedRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeightLimitedRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // xml中的获取
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HeightLimitedRecyclerView);
        // If the attribute is absent, the height stays 0.
        maxHeight = typedArray.getDimensionPixelSize(R.styleable.HeightLimitedRecyclerView_maxLimitHeight, maxHeight);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The parent's height spec is replaced by AT_MOST maxHeight, so the view never exceeds the
        // cap: with a 300px cap and 500px of rows it measures 300px and scrolls, while width is
        // measured normally.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }
}
