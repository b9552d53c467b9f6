/*
 * Stand-in for SpinKit (com.github.ybq.android.spinkit), which is not served here: a drawable
 * that spins while running. It draws either a quarter-circle arc or a ring of dots of fading
 * opacity, rotated by an angle a ValueAnimator advances.
 */
package com.github.ybq.android.spinkit.sprite;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/** A spinning arc or ring of dots. */
public class Sprite extends Drawable implements Animatable, ValueAnimator.AnimatorUpdateListener {

    /** Time for one full turn, in milliseconds. */
    private static final long TURN_MILLIS = 1200L;

    private final int dotCount;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int alpha = 255;
    private float angle;
    private ValueAnimator animator;
    private boolean running;

    /** A sprite of dotCount dots (0 for an arc) in the given ARGB colour. */
    public Sprite(int dotCount, int color) {
        this.dotCount = dotCount;
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        if (size <= 0) {
            return;
        }
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        int baseAlpha = Math.round(Color.alpha(paint.getColor()) * (alpha / 255f));
        canvas.save();
        canvas.rotate(angle, cx, cy);
        if (dotCount == 0) {
            float stroke = size / 10f;
            float radius = size / 2f - stroke / 2f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setAlpha(baseAlpha);
            arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            canvas.drawArc(arcBounds, 0f, 90f, false, paint);
        } else {
            float dotRadius = size / 12f;
            float ring = size / 2f - dotRadius;
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < dotCount; i++) {
                // The leading dot is opaque; the ones behind it fade out.
                double theta = 2 * Math.PI * i / dotCount;
                paint.setAlpha(Math.round(baseAlpha * (i + 1) / (float) dotCount));
                canvas.drawCircle(cx + (float) (ring * Math.cos(theta)),
                        cy + (float) (ring * Math.sin(theta)), dotRadius, paint);
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** Starts turning; does nothing when already running. */
    @Override
    public void start() {
        if (running) {
            return;
        }
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 360f);
            animator.setDuration(TURN_MILLIS);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(this);
        }
        running = true;
        animator.start();
    }

    /** Stops turning, keeping the current angle. */
    @Override
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        angle = (Float) animation.getAnimatedValue();
        invalidateSelf();
    }
}
