/*
 * Animates a filled circle from a tap point until it covers the view, then paints the whole view
 * in that colour. startFromLocation turns the screen point into view coordinates, moves to the
 * fill state and runs a ValueAnimator whose updates set the radius and redraw. onDraw reads the
 * state and the radius, and each state change is reported to the optional listener. The view must
 * already be laid out, because the end radius uses its width and height.
 */
package com.drabetro.tracker.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.drabetro.tracker.util.SimpleAnimatorListener;

/**
 * Fills itself with the reveal colour in a circle that grows from a starting point until it covers
 * the whole view. The state goes from STATE_NOT_STARTED through STATE_FILL_STARTED to
 * STATE_FINISHED (2).
 */
public class RevealBackgroundView extends View {

    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_FILL_STARTED = 1;
    public static final int STATE_FINISHED = 2;

    private static final int FILL_TIME = 400;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state = STATE_NOT_STARTED;
    private int startX;
    private int startY;
    private float currentRadius;
    private OnStateChangeListener onStateChangeListener;

    public RevealBackgroundView(Context context) {
        super(context);
    }

    public RevealBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRevealColor(String color) {
        fillPaint.setColor(Color.parseColor(color));
    }

    /**
     * The location is on screen, as View.getLocationOnScreen gives it.
     */
    public void startFromLocation(int[] tapLocationOnScreen) {
        int[] ownLocation = new int[2];
        getLocationOnScreen(ownLocation);
        // Converts screen coordinates to view coordinates. A tap at (300, 900) on a view placed at
        // (0, 200) starts the circle at (300, 700).
        startX = tapLocationOnScreen[0] - ownLocation[0];
        startY = tapLocationOnScreen[1] - ownLocation[1];
        // The state changes before the animator starts, so the listener hears about the start
        // before the first frame.
        changeState(STATE_FILL_STARTED);

        // This is the distance to the farthest corner, so the final circle covers the view. For a
        // 1080 by 1920 view and a start at (300, 700), it is hypot(780, 1220), about 1448.
        float endRadius = (float) Math.hypot(Math.max(startX, getWidth() - startX),
                Math.max(startY, getHeight() - startY));
        ValueAnimator revealAnimator = ValueAnimator.ofFloat(0, endRadius);
        revealAnimator.setDuration(FILL_TIME);
        revealAnimator.setInterpolator(new AccelerateInterpolator());
        revealAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofFloat produces Float values, and each new radius triggers a redraw.
                currentRadius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        revealAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                changeState(STATE_FINISHED);
            }
        });
        revealAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == STATE_FINISHED) {
            // Once finished, the whole canvas is filled, so the last radius no longer matters.
            canvas.drawColor(fillPaint.getColor());
        } else if (state == STATE_FILL_STARTED) {
            canvas.drawCircle(startX, startY, currentRadius, fillPaint);
        }
    }

    private void changeState(int state) {
        this.state = state;
        invalidate();
        if (onStateChangeListener != null) {
            onStateChangeListener.onStateChange(state);
        }
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    public interface OnStateChangeListener {
        void onStateChange(int state);
    }
}
