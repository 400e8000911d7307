package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.R;

/**
 * FrameLayout that never measures larger than the landing's maximum content size
 * (lanrabex_content_max_width / lanrabex_content_max_height).
 */
public class FrameLayoutWithSizeLimit extends FrameLayout {
    private final int maxWidth;
    private final int maxHeight;

    public FrameLayoutWithSizeLimit(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        maxWidth = getResources().getDimensionPixelSize(R.dimen.lanrabex_content_max_width);
        maxHeight = getResources().getDimensionPixelSize(R.dimen.lanrabex_content_max_height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(limit(widthMeasureSpec, maxWidth), limit(heightMeasureSpec, maxHeight));
    }

    /**
     * Caps the size of a measure spec at max; an unspecified spec becomes "at most max".
     */
    private static int limit(int measureSpec, int max) {
        final int mode = MeasureSpec.getMode(measureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            // Inside a scrolling parent the size is unbounded. AT_MOST lets the child stay smaller
            // than max instead of forcing it to max.
            return MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
        }
        // The mode is kept: EXACTLY 1200 px with a max of 900 px becomes EXACTLY 900, and AT_MOST
        // 600 stays AT_MOST 600.
        return MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(measureSpec), max), mode);
    }
}
