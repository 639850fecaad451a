/*
 * Lets a list row that is a RevealableComplexView be dragged sideways to uncover what lies under
 * its front view, then settle open or shut when the finger lifts. onTouch hit-tests the row under
 * ACTION_DOWN and feeds that row's gesture to a GestureDetector. Once a move is clearly
 * horizontal, it cancels the list's own handling so that only the row follows the finger.
 * GestureSupport turns drags, flings, long presses and taps into reveal factors, or into reveal
 * and close calls, on the shared mRevealableComplexView. That field stays set between gestures, so
 * an open row can be closed when another row is touched, when the list scrolls, or when the row is
 * recycled.
 */
package com.drabetro.tracker.ui.widget;

import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

public class OnListTouchListener implements View.OnTouchListener {
    private final int INVALID_POINTER_INDEX = -1;
    private ListView mList;
    private int mLastPosition;
    /**
     * The row taking the current or most recent gesture. It is kept after the finger lifts so that
     * a later touch, scroll or tap can close it.
     */
    private RevealableComplexView mRevealableComplexView;
    /**
     * True once a horizontal drag has cancelled the list's own handling; from then on, moves go
     * straight to the detector.
     */
    private boolean mIsTouchEventAbsorbed;
    /**
     * True only while the gesture began on a revealable row and has not turned vertical.
     */
    private boolean mIsEnabled;
    private GestureDetector mGD;
    private float mDownX;
    private float mDownY;
    private int mTouchSlop;
    private int mDownPosition;
    private int mActivePointerId;
    /**
     * Pointer index recorded at ACTION_DOWN. Moves are handled only while the active pointer still
     * sits at this index.
     */
    private int mPointerIndex;
    /**
     * Extra views that receive the same cancel as the list when a drag is absorbed. Views are only
     * ever added.
     */
    private ArrayList<View> interceptedViews = new ArrayList<>();

    public OnListTouchListener(ListView lv) {
        ViewConfiguration vc = ViewConfiguration.get(lv.getContext());
        mTouchSlop = vc.getScaledTouchSlop();
        mList = lv;
        // A row moved to the scrap heap is snapped shut without animation, so a reused view never
        // starts half open for another item.
        mList.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view instanceof RevealableComplexView) {
                    RevealableComplexView revealableComplexView = (RevealableComplexView) view;
                    if (revealableComplexView.getRevealFactor() != 0f) {
                        revealableComplexView.clearAnimation();
                        revealableComplexView.setRevealFactor(0f);
                        revealableComplexView.onStopReveal();
                    }
                }
            }
        });
        mGD = new GestureDetector(lv.getContext(), new GestureSupport());
    }

    public void setAdditionalTouchViews(View... views) {
        Collections.addAll(interceptedViews, views);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Every gesture starts unabsorbed and disabled. It is enabled below only if a
                // revealable row is hit.
                mIsTouchEventAbsorbed = false;
                mIsEnabled = false;
                mActivePointerId = ev.getPointerId(0);
                mPointerIndex = ev.findPointerIndex(mActivePointerId);
                Rect rect = new Rect();
                int[] listViewCoords = new int[2];
                int count = mList.getChildCount();
                mList.getLocationOnScreen(listViewCoords);
                // Raw screen coordinates minus the list's screen position give list-local
                // coordinates, the space getHitRect reports children in.
                int x = (int) (ev.getRawX() - listViewCoords[0]);
                int y = (int) (ev.getRawY() - listViewCoords[1]);
                View child;
                boolean isRevealableRowTouched = false;
                for (int i = 0; i < count; i++) {
                    child = mList.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        // Touching a different row, revealable or not, closes the row that was
                        // open.
                        if (mRevealableComplexView != null && mRevealableComplexView
                                != child) {
                            mRevealableComplexView.close();
                            mRevealableComplexView = null;
                        }
                        if (child instanceof RevealableComplexView) {
                            mRevealableComplexView = (RevealableComplexView) child;
                            isRevealableRowTouched = true;
                        }
                    }

                }
                if (isRevealableRowTouched) {
                    mIsEnabled = true;
                    mDownX = ev.getRawX();
                    mDownY = ev.getRawY();
                    // The detector sees the down event only for revealable rows, so its onDown can
                    // seed the translation from that row's current reveal factor.
                    mGD.onTouchEvent(ev);
                }
            }

            break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                int pointerIndex = ev.getActionIndex();
                // The pointer's own x is moved to raw coordinates, the ones ACTION_MOVE uses.
                mDownX = (int) (ev.getX(pointerIndex) + ev.getRawX() - ev.getX());
                mActivePointerId = ev.getPointerId(pointerIndex);
            }
                break;

            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = ev.findPointerIndex(mActivePointerId);
                // The tracked pointer may no longer be in this event.
                if (pointerIndex == INVALID_POINTER_INDEX)
                    break;
                if (mPointerIndex != pointerIndex) {
                    break;
                }

                float dx = ev.getRawX() - mDownX;
                float dy = ev.getRawY() - mDownY;

                if (mIsEnabled) {
                    if (!mIsTouchEventAbsorbed) {
                        // A drag counts as horizontal once it passes the slop and its vertical
                        // part is under half the horizontal part. With a slop of 16, dx 30 and dy
                        // 10 is absorbed (10 < 15). With dx 30 and dy 20 it is not absorbed, and
                        // since 20 > 16 the next branch hands the gesture back to the list.
                        if (Math.abs(dx) > mTouchSlop && Math.abs(dy) < Math.abs(dx) / 2) {
                            absorbTouchEvent(ev);
                        } else if (Math.abs(dy) > mTouchSlop) {
                            // Otherwise vertical movement past the slop gives the gesture back to
                            // the list. The detector gets a cancel so it drops any pending long
                            // press.
                            mIsEnabled = false;
                            MotionEvent cancelEvent = MotionEvent.obtain(ev);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                                    (ev.getActionIndex()
                                            << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                            mGD.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }
                    } else {
                        mGD.onTouchEvent(ev);
                    }
                }
            }

            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A row that is not already animating settles by its reveal factor: above 0.5 it
                // opens fully, otherwise it closes. A drag left at 0.6 opens; one left at 0.4
                // shuts.
                if (mIsEnabled) {
                    mGD.onTouchEvent(ev);
                    // With the id set to -1, later moves find no pointer index and are skipped
                    // until the next ACTION_DOWN picks a new id.
                    mActivePointerId = INVALID_POINTER_INDEX;
                    if (mRevealableComplexView != null && !mRevealableComplexView.isAnimating()) {
                        if (mRevealableComplexView.getRevealFactor() > .5) {
                            mRevealableComplexView.reveal(true);
                        } else {
                            mRevealableComplexView.close();
                        }
                    }
                }
                mDownX = 0;
                mDownY = 0;
                break;
        }
        // Returning false lets the list process every event as well; only the cancels sent from
        // absorbTouchEvent stop its handling.
        return false;
    }

    /**
     * Takes over the gesture for the current row. It needs mRevealableComplexView to be non-null.
     */
    private void absorbTouchEvent(MotionEvent ev) {

        // Keeps the list's parents from intercepting the rest of the gesture.
        mList.requestDisallowInterceptTouchEvent(true);

        // A copy of the event is turned into a cancel for the same pointer index. It ends the
        // list's own scroll or press handling, and that of the extra views, and the copy is
        // recycled once they have all seen it.
        MotionEvent cancelEvent = MotionEvent.obtain(ev);
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                (ev.getActionIndex()
                        << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
        mList.onTouchEvent(cancelEvent);
        for (View interceptView : interceptedViews) {
            interceptView.onTouchEvent(cancelEvent);
        }
        cancelEvent.recycle();

        mIsTouchEventAbsorbed = true;

        // The row is told the reveal is starting before any reveal factor arrives from onScroll.
        mRevealableComplexView.onStartReveal();
    }

    /**
     * True when the event's raw point, moved into the front view's screen-relative space, falls
     * inside that view's drawing rectangle. It needs mRevealableComplexView to be set.
     */
    private boolean isFrontViewHit(MotionEvent ev) {
        Rect viewFoldRect = new Rect();
        int[] frontViewCoords = new int[2];
        mRevealableComplexView.getFrontView().getDrawingRect(viewFoldRect);
        mRevealableComplexView.getFrontView().getLocationOnScreen(frontViewCoords);
        int x = (int) (ev.getRawX() - frontViewCoords[0]);
        int y = (int) (ev.getRawY() - frontViewCoords[1]);
        if (viewFoldRect.contains(x, y)) {
            return true;
        }
        return false;
    }

    /**
     * The caller must register the returned listener on the list. Once scrolling starts (any state
     * other than idle), a partly or fully open row is closed.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState != SCROLL_STATE_IDLE) {
                    if (mRevealableComplexView != null && mRevealableComplexView
                            .getRevealFactor() > 0) {
                        mRevealableComplexView.close();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        };
    }

    private class GestureSupport extends GestureDetector.SimpleOnGestureListener {
        /**
         * The largest horizontal step, in pixels, that one scroll event may add to the translation
         * before tension is applied.
         */
        private static final float MAX_TRANSLATION = 20;
        private float mTension;
        /**
         * Horizontal offset of the front view: 0 is shut, and negative values open the row toward
         * the left.
         */
        private float mTranslation;
        /**
         * True until the first scroll event of a gesture has been applied.
         */
        private boolean mDidNotStartScroll;

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            boolean consumed = false;
            if (isFrontViewHit(ev) && mRevealableComplexView != null && mRevealableComplexView
                    .getRevealFactor() > 0) {
                absorbTouchEvent(ev);
                mRevealableComplexView.close();
                consumed = true;
            } else {
                consumed = super.onSingleTapUp(ev);
            }
            return consumed;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            mDidNotStartScroll = true;
            if (mRevealableComplexView != null) {
                // Starts the drag from the row's current state. A row less than half open starts
                // at 0; one at least half open starts at minus the max margin, as if fully open.
                mTranslation = mRevealableComplexView
                        .getRevealFactor() < .5f ? 0 : -mRevealableComplexView.getMaxMargin();
            }
            return super.onDown(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press toggles the row: a shut row opens fully, and any open amount closes.
            absorbTouchEvent(e);
            if (mRevealableComplexView.getRevealFactor() == 0) {
                mRevealableComplexView.reveal(true);
            } else {
                mRevealableComplexView.close();
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, final MotionEvent e2, float velocityX, float
                velocityY) {

            // Only the sign of the horizontal velocity matters: a leftward fling opens fully, and
            // anything else closes.
            if (velocityX < 0) {
                mRevealableComplexView.reveal(true);
            } else {
                mRevealableComplexView.close();
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mIsEnabled) {
                // The detector reports the previous position minus the current one, so a finger
                // moving left gives a positive distanceX, and the negation turns it into a
                // negative step.
                float validDistanceX = -distanceX;
                // Tension is 1 while the offset is within the max margin; beyond it, tension is
                // maxMargin over |translation|, so the row resists. With a margin of 200 and a
                // translation of -250, tension is 0.8. A 30-pixel move left is clamped to -20 and
                // adds -16, giving -266.
                mTension = Math.min(1, Math.abs(Math.abs(mTranslation) <
                        mRevealableComplexView.getMaxMargin() ? 1 :
                        mRevealableComplexView.getMaxMargin() / mTranslation));
                mTranslation += mTension * (Math.abs(validDistanceX) > MAX_TRANSLATION ? (validDistanceX > 0 ?
                        MAX_TRANSLATION : -MAX_TRANSLATION) : validDistanceX);
                // On the first scroll of a gesture, the offset is pushed back toward zero by the
                // touch slop, because the detector's first distance includes the movement spent
                // crossing the slop.
                mTranslation = mTranslation + (validDistanceX < 0 ? mTouchSlop :
                        -mTouchSlop) * (mDidNotStartScroll ? 1 : 0);
                // Together with the check below, this keeps the offset between minus the row's
                // width and 0.
                if (mTranslation < -mRevealableComplexView.getWidth()) {
                    mTranslation = -mRevealableComplexView.getWidth();
                }
                mDidNotStartScroll = false;
                if (mTranslation > 0)
                    mTranslation = 0;
                Log.d("TAG", "translation = " + mTranslation + " tension = " + mTension +
                        " distanceX = " + distanceX);
                // This uses the translation after this event's step. With a margin of 200 and a
                // translation of -100, the factor is 0.5.
                float revealFactor = Math.abs(mTranslation) / mRevealableComplexView.getMaxMargin
                        ();
                mRevealableComplexView.setRevealFactor(revealFactor);
            }
            return true;
        }
    }
}
