package com.telsario.jemmel.utils;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * The default fades and moves of a RecyclerView's rows, slowed down so that the rows are seen
 * arriving and leaving.
 */
public class CustomItemAnimator extends DefaultItemAnimator {

    /**
     * In milliseconds. The same value is used for adds, removes, moves and changes.
     */
    private static final long DURATION = 500;

    public CustomItemAnimator() {
        setAddDuration(DURATION);
        setRemoveDuration(DURATION);
        setMoveDuration(DURATION);
        setChangeDuration(DURATION);
    }
}
