/*
 * Stand-in for SpinKit (com.github.ybq.android.spinkit), which is not served here: the spinner
 * styles. Each style here picks how many dots its Sprite draws (0 draws a turning arc).
 */
package com.github.ybq.android.spinkit;

/** Spinner styles, in a fixed order (callers may pick one by ordinal). */
public enum Style {
    ARC(0),
    TWO_DOTS(2),
    THREE_DOTS(3),
    FOUR_DOTS(4),
    FIVE_DOTS(5),
    SIX_DOTS(6),
    EIGHT_DOTS(8),
    TEN_DOTS(10),
    TWELVE_DOTS(12);

    private final int dotCount;

    Style(int dotCount) {
        this.dotCount = dotCount;
    }

    /** Number of dots drawn around the circle; 0 for an arc. */
    public int getDotCount() {
        return dotCount;
    }
}
