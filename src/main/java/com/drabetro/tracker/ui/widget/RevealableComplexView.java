/*
 * Slides a front child sideways to uncover a back child inside a FrameLayout; both children are
 * picked by resource ids from XML attributes. A reveal factor, normally from 0 (closed) to 1
 * (open), sets the front view's leftward shift as a fraction of the max margin. ObjectAnimators
 * drive this factor through the "revealFactor" property, so setRevealFactor and getRevealFactor
 * must keep those names. A caller calls onStartReveal before moving the factor by hand, then
 * settles with reveal or close; close ends in onStopReveal.
 */
package com.drabetro.tracker.ui.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.drabetro.tracker.R;
import com.drabetro.tracker.util.SimpleAnimatorListener;

public class RevealableComplexView extends FrameLayout {

	private static final int REVEAL_ANIMATION_DURATION = 300;
	
    private static final int ANIMATION_DURATION = 300;

    private int mFrontViewId;
    private int mBackViewId;

    private View mFrontView;
    private View mBackView;

    /**
     * The overshoot interpolator can push this briefly past 1 while opening.
     */
    private float mRevealFactor;
    /**
     * Largest leftward shift of the front view in pixels, reached at factor 1; it is 0 when the
     * attribute is absent.
     */
    private int mMaxMargin;

    /**
     * Set true when close or reveal starts an animator, and reset only in onStartReveal and
     * onStopReveal, so it stays true after an opening animation.
     */
    private boolean mIsAnimating;
    /**
     * True between onStartReveal and onStopReveal; it lets reveal(true) skip showing the back view
     * twice.
     */
    private boolean mIsRevealStarted;

    public RevealableComplexView(final Context context) {
        super(context);
        init(null);
    }

    public RevealableComplexView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RevealableComplexView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Initialize {@link RevealableComplexView}
     *
     * @param attrs The {@link AttributeSet}
     */
    private void init(final AttributeSet attrs) {
        if (attrs == null) {
            throw new RuntimeException("You forgot the attributes frontView or revealView.");
        }

        final TypedArray styled = getContext().obtainStyledAttributes(attrs, R.styleable.RevealableComplexView);

        // Both ids default to 0 when missing, which the check below treats as not set.
        mMaxMargin = styled.getDimensionPixelSize(R.styleable.RevealableComplexView_maxMargin, 0);
        mFrontViewId = styled.getResourceId(R.styleable.RevealableComplexView_frontView, 0);
        mBackViewId = styled.getResourceId(R.styleable.RevealableComplexView_revealView, 0);

        if ((mBackViewId == 0) || (mFrontViewId == 0)) {
            throw new RuntimeException("You forgot the attributes frontView or revealView.");
        }

        final int interpolatorId = styled.getResourceId(R.styleable.RevealableComplexView_interpolator, 0);

        if (interpolatorId > 0) {
            final Interpolator interpolator = AnimationUtils.loadInterpolator(getContext(), interpolatorId);
            setInterpolator(interpolator);
        }

        // Recycled only after every attribute is read, since the TypedArray can't be used
        // afterwards.
        styled.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if ((mFrontViewId == -1) || (mBackViewId == -1)) {
            throw new IllegalArgumentException("You must provide both front and back views ids");
        }

        // Children exist only once inflation finishes, so the lookups happen here rather than in
        // init; the back view stays GONE until a reveal begins.
        mFrontView = findViewById(mFrontViewId);
        mBackView = findViewById(mBackViewId);
        mBackView.setVisibility(GONE);
    }

    public void setInterpolator(final Interpolator interpolator) {

    }

    public void setMaxMargin(final int maxMargin) {
        mMaxMargin = maxMargin;
    }

    public int getMaxMargin() {
        return mMaxMargin;
    }

    public float getRevealFactor() {
        return mRevealFactor;
    }

    public void setRevealFactor(final float revealFactor) {
        mRevealFactor = revealFactor;

        // Before inflation there is no front view, so only the factor is stored.
        if (mFrontView != null) {
            // A negative translation moves the front view left: with maxMargin 200 and factor 0.5
            // it shifts by -100 px.
            mFrontView.setTranslationX(-mMaxMargin * mRevealFactor);
        }
    }
    
    public void onStartReveal() {
		// This clears only a view Animation on the front view; the property animators started by
		// close or reveal target this view and keep running.
		mFrontView.clearAnimation();
        mBackView.setVisibility(View.VISIBLE);
	    mIsAnimating = false;
	    mIsRevealStarted = true;
	}
    
    public void onStopReveal() {
		mIsAnimating = false;
	    mBackView.setVisibility(View.GONE);
	    mIsRevealStarted = false;
	}
    
    /**
     * Method called to close revealable view to initial state
     */
    public void close() {
        mIsAnimating = true;
        // Runs from the current factor, so a half-open view closes from where it stands, always
        // over 300 ms.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(this, "revealFactor", getRevealFactor(), 0f);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator(2f));
        animator.addListener(new SimpleAnimatorListener() {

            @Override
            public void onAnimationEnd(final Animator animation) {
                // Hides the back view and clears both flags only once the front view is fully
                // back.
                onStopReveal();
            }
        });
        animator.start();
    }

    /**
     * Method called to open reveal view ({@link RevealableComplexView#mBackView})
     *
     * @param insist If you want the reveal view fully opened
     */
    public void reveal(final boolean insist) {
        mIsAnimating = true;

        if (!insist) {
            // Time is scaled by the distance left to full open: factor 0.3 gives 210 ms and 0.8
            // gives 60 ms, and abs turns an overshot 1.2 from -60 into 60.
            final int duration = Math.abs((int) (ANIMATION_DURATION * (1 - getRevealFactor())));

            // A view less than half open snaps shut; at 0.5 or more it snaps open.
            if (getRevealFactor() < 0.5) {
                final ObjectAnimator animator = ObjectAnimator.ofFloat(this, "revealFactor", getRevealFactor(), 0f);
                animator.setDuration(duration);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.addListener(new SimpleAnimatorListener() {

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // Shut like close(), so the back view is hidden again.
                        onStopReveal();
                    }
                });
                animator.start();
            } else {
                final ObjectAnimator animator = ObjectAnimator.ofFloat(this, "revealFactor", getRevealFactor(), 1f);
                animator.setDuration(duration);
                animator.setInterpolator(new OvershootInterpolator());
                // With no end listener, the back view stays visible and mIsAnimating stays true
                // after opening.
                animator.start();
            }
        } else {
            if (!mIsRevealStarted) {
                onStartReveal();
            }

            final ObjectAnimator animator = ObjectAnimator.ofFloat(this, "revealFactor", getRevealFactor(), 1f);
            animator.setDuration(REVEAL_ANIMATION_DURATION);
            animator.setInterpolator(new OvershootInterpolator());

            animator.start();
        }
    }

    /**
     * Check if the view is currently performing an animation
	*
	* @return <code>true</code> if an animation is running
	*
     */
    public boolean isAnimating() {
        return mIsAnimating;
    }

    public View getFrontView() {
        return mFrontView;
    }

    public View getBackView() {
        return mBackView;
    }
}
