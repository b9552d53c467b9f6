/*
 * Shrinks the text after each layout: the size the layout's attributes set at construction is the
 * largest tried, and onLayout applies the largest one-pixel step below it whose StaticLayout fits
 * the inner box. A change of text requests a new layout, which runs the fitting again.
 */
package com.telsario.jemmel.utils.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size the layout gives down to MIN_TEXT_SIZE, until
 * the text fits its height and its maximum number of lines.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE = 12f;

    private final float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once, so the shrinking done later never lowers the starting size.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Skipped while the view has no inner area yet.
        if (width > 0 && height > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fittingSize(width, height));
        }
    }

    private float fittingSize(int width, int height) {
        // A negative getMaxLines is taken as no line limit.
        int maxLines = getMaxLines() < 0 ? Integer.MAX_VALUE : getMaxLines();
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE, getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        while (size > minSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), true);
            if (layout.getHeight() <= height && layout.getLineCount() <= maxLines) {
                break;
            }
            // Steps down one pixel at a time: from 40 px with a 36 px minimum it tries 40, 39, 38
            // and 37, and if none fits the loop ends and 36 is returned untested.
            size--;
        }
        return Math.max(size, minSize);
    }
}
