/*
 * Draws a white circle centred in the view whose radius follows the animated fraction.
 * splashAndDisappear runs a ValueAnimator from 0 to 1 over DURATION milliseconds, stores each
 * value in fraction and redraws. It passes the start, every step and the end to the listener, and
 * hides the view at the end.
 */
package com.telsario.jemmel.utils.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The splash's closing animation: a disc grows from the centre until it covers the view, then the
 * view disappears.
 */
public class SplashView extends View {

    private static final long DURATION = 800;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Written by the animator's callback and read by onDraw; at 0 the circle has radius zero.
     */
    private float fraction = 0f;

    /**
     * Told when the animation starts, of its progress from 0 to 1, and when it has ended.
     */
    public interface ISplashListener {
        void onStart();

        void onUpdate(float completionFraction);

        void onEnd();
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    /**
     * The listener must not be null, as every callback uses it; each call starts a new animator.
     */
    public void splashAndDisappear(final ISplashListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (float) animation.getAnimatedValue();
                invalidate();
                listener.onUpdate(fraction);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden before the listener hears of the end, so onEnd finds the view already
                // GONE.
                setVisibility(GONE);
                listener.onEnd();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the diagonal reaches every corner from the centre: for 300 by 400 px the full
        // radius is 250.
        float radius = (float) Math.hypot(getWidth(), getHeight()) / 2 * fraction;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
