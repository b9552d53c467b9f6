/*
 * Stand-in for SpinKit (com.github.ybq.android.spinkit), which is not served here: an
 * indeterminate ProgressBar whose indeterminate drawable is a spinning Sprite.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** Indeterminate progress view that shows a Sprite; the drawable can be replaced. */
public class SpinKitView extends ProgressBar {

    /** Style shown until setIndeterminateDrawable is called. */
    private static final Style DEFAULT_STYLE = Style.EIGHT_DOTS;

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
        // Ignores the XML style attribute SpinKit reads.
        setIndeterminateDrawable(SpriteFactory.create(DEFAULT_STYLE));
    }
}
