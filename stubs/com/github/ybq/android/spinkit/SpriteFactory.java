/*
 * Stand-in for SpinKit (com.github.ybq.android.spinkit), which is not served here: builds the
 * spinning drawable for a style.
 */
package com.github.ybq.android.spinkit;

import com.github.ybq.android.spinkit.sprite.Sprite;

/** Creates sprites. */
public class SpriteFactory {

    /** Default spinner colour (opaque white, like the usual spinner on a coloured screen). */
    static final int DEFAULT_COLOR = 0xFFFFFFFF;

    private SpriteFactory() {
    }

    /** A new, stopped sprite drawing the given style. */
    public static Sprite create(Style style) {
        return new Sprite(style.getDotCount(), DEFAULT_COLOR);
    }
}
