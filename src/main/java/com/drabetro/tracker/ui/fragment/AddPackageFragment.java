/*
 * Collects a TTN, either typed into a field or read by a ZBar barcode scanner, checks it through
 * PackageManager, adds the package and asks FragmentMediator to show the packages list. The entry
 * animation slides the controls in. Only at its end does it create the scanner view and, if the
 * fragment is resumed, start the camera; after that, onResume and onPause start and stop it.
 * Between onStart and onStop the fragment listens on the event bus for keyboard visibility and
 * animates the scanner's height to zero or back. isManual records whether the current text came
 * from typing or from a scan, and that choice picks the add action.
 */
package com.drabetro.tracker.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drabetro.tracker.R;
import com.drabetro.tracker.event.ChangeKeyboardVisibilityDetectionState;
import com.drabetro.tracker.event.KeyboardVisibilityChangedEvent;
import com.drabetro.tracker.manager.FragmentMediator;
import com.drabetro.tracker.manager.PackageManager;
import com.drabetro.tracker.util.SimpleAnimatorListener;
import com.drabetro.tracker.util.UIUtils;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class AddPackageFragment extends BaseFragment implements ZBarScannerView.ResultHandler {

    /**
     * Length in milliseconds of the scanner collapse or expand when the keyboard toggles; DURATION
     * is the length of each entry slide, scale and fade.
     */
    private static final long CAMERA_HIDE_DURATION = 150l;
    private static final long DURATION = 300l;
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    private View buttonAddTTN;
    private EditText editTTN;
    private View cameraLoadingContainer;
    private FrameLayout scannerContainer;

    /**
     * True for typed text and false right after a scan; any text change sets it back to true, so a
     * scan must set it after writing the field.
     */
    private boolean isManual = true;

    /**
     * Full scanner height in pixels, from a dimension resource; it is the target when the scanner
     * grows back.
     */
    private int scannerHeight;

    /**
     * Null until the edit field's entry animation ends; startCamera is called only once it exists,
     * and other uses check for null.
     */
    private ZBarScannerView mScannerView;

    /**
     * Starts as an unstarted animator so onEvent can call isRunning before any scanner animation
     * has been made.
     */
    private ValueAnimator currentAnimation = new ValueAnimator();

    private View packageAddText;
    /**
     * Set when the entry animation ends and the scanner exists; onResume starts the camera only
     * after this.
     */
    private boolean isAnimationEnd;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_add_package;
    }

    @Override
    protected void init() {

        // Resize mode shrinks the layout to fit above the keyboard instead of letting the keyboard
        // cover it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        editTTN = (EditText) getView().findViewById(R.id.edit_ttn);
        editTTN.requestFocus();

        editTTN.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit, including the clear in onResume and the text written by handleResult,
                // marks the entry as manual.
                isManual = true;
            }
        });

        editTTN.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's Done key acts like the add button; returning false leaves the
                // action unconsumed, so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    buttonAddTTN.performClick();
                }

                return false;
            }
        });

        buttonAddTTN = getView().findViewById(R.id.button_add_ttn);

        buttonAddTTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Spaces are stripped before the check, so "1234 5678" is checked and stored as
                // "12345678".
                String ttn = editTTN.getText().toString().replace(" ", "");

                if (TextUtils.isEmpty(ttn)) {
                    UIUtils.showToast(getActivity(), R.string.ttn_is_empty);
                } else if (PackageManager.getInstance().isTTNValid(ttn)){
                    // A scanned number submitted unchanged counts as a scan, but any edit after
                    // the scan turns it into a manual add.
                    PackageManager.getInstance().addPackage(ttn, isManual ? PackageManager.ACTION_ADD_MANUAL : PackageManager.ACTION_ADD_SCAN, false);
                    FragmentMediator.getInstance().showPackagesListFragment(ttn);
                } else {
                    UIUtils.showToast(getActivity(), R.string.ttn_is_invalid);
                }
            }
        });
        // getDimension returns pixels as a float; the cast drops the fraction.
        scannerHeight = (int) getResources().getDimension(R.dimen.bar_code_scanner_height);

        cameraLoadingContainer = getView().findViewById(R.id.camera_loading_container);
        scannerContainer = (FrameLayout) getView().findViewById(R.id.scanner_view);
        packageAddText = getView().findViewById(R.id.add_package_text);

        // Because useParentToolBar returns false, this layout holds its own toolbar, and the base
        // class leaves its setup to this call.
        initToolBar((Toolbar) getView().findViewById(R.id.toolbar));
    }

    @Override
    public int getTitle() {
        return R.string.title_add_delivery;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing on every resume shows an empty field when the user comes back; through the
        // watcher it also sets isManual back to true.
        editTTN.setText("");

        // Before the entry animation ends there is no scanner, so the camera waits for the
        // animation listener to start it.
        if (isAnimationEnd) {
            startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released on every pause; the null check covers a pause before the scanner
        // was created.
        stopCamera();
    }

    private void startCamera() {
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start the camera preview
    }

    private void stopCamera() {
        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        eventBus.register(this);
        eventBus.post(new ChangeKeyboardVisibilityDetectionState(true));
        // The keyboard starts hidden even though init gave the field focus, and still resizes the
        // screen when it shows.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onStop() {
        super.onStop();
        eventBus.unregister(this);
        eventBus.post(new ChangeKeyboardVisibilityDetectionState(false));
    }

    /**
     * EventBus delivers keyboard changes here between onStart and onStop. Events that arrive while
     * an animation runs are dropped. A shown keyboard with a visible scanner collapses it from
     * scannerHeight to 0, and a hidden keyboard with an invisible scanner grows it back. The
     * visibility left by the previous animation is what decides the next one. With no scanner yet,
     * nothing changes.
     */
    public void onEvent(KeyboardVisibilityChangedEvent event) {
        if (!currentAnimation.isRunning()) {
            if (event.isKeyboardVisible() && mScannerView != null && mScannerView.getVisibility() == View.VISIBLE) {
                currentAnimation = createScannerAnimation(scannerHeight, 0);
                currentAnimation.start();
            } else if (!event.isKeyboardVisible() && mScannerView != null && mScannerView.getVisibility() == View.INVISIBLE) {
                currentAnimation = createScannerAnimation(0, scannerHeight);
                currentAnimation.start();
            }
        }
    }

    /**
     * Steps an int from from to to over CAMERA_HIDE_DURATION and applies each value as the height
     * of both the scanner and its container. The scanner is visible while the animator runs. At
     * the end a collapse (from > to, e.g. 300 to 0) leaves it INVISIBLE and an expand leaves it
     * VISIBLE, which is the state onEvent tests.
     */
    private ValueAnimator createScannerAnimation(final int from, final int to) {
        ValueAnimator animation = ValueAnimator.ofInt(from, to);
        animation.setDuration(CAMERA_HIDE_DURATION);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                UIUtils.setViewHeight(mScannerView, value);
                UIUtils.setViewHeight(scannerContainer, value);
            }
        });
        animation.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mScannerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mScannerView.setVisibility(from > to ? View.INVISIBLE : View.VISIBLE);
            }
        });

        return animation;
    }

    /**
     * The scanner calls this with a decoded barcode, whose contents replace the field text.
     * isManual is cleared only after setText, because the watcher sets it back to true. Half a
     * second later the add button is clicked on the user's behalf, so the number shows in the
     * field before it is submitted.
     */
    @Override
    public void handleResult(Result rawResult) {
        editTTN.setText(rawResult.getContents());
        isManual = false;
        final int DELAY = 500;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                buttonAddTTN.performClick();
            }
        }, DELAY);

    }

    @Override
    public boolean useParentToolBar() {
        return false;
    }

    @Override
    public int getToolBarBg() {
        return android.R.color.transparent;
    }

    /**
     * The base class calls this once, after the first layout. Each view starts hidden: the loading
     * container is scaled to 0, and the text and field are shifted right by the scanner
     * container's width. The button is shifted by its width plus its right margin, so it sits
     * fully beyond its slot. All of them then move back over DURATION with a decelerating curve.
     */
    @Override
    public void startUIAnimation() {
        cameraLoadingContainer.setScaleX(0);
        cameraLoadingContainer.setScaleY(0);
        packageAddText.setTranslationX(scannerContainer.getWidth());
        editTTN.setTranslationX(scannerContainer.getWidth());

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) buttonAddTTN.getLayoutParams();
        int buttonAddTTNTranslation = buttonAddTTN.getWidth() + lp.rightMargin;
        buttonAddTTN.setTranslationX(buttonAddTTNTranslation);

        cameraLoadingContainer.animate()
                .scaleX(1)
                .scaleY(1)
                .setDuration(DURATION)
                .setInterpolator(INTERPOLATOR)
                .start();

        packageAddText.animate()
                .translationX(0)
                .setDuration(DURATION)
                .setInterpolator(INTERPOLATOR)
                .start();

        buttonAddTTN.animate()
                .translationX(0)
                .setDuration(DURATION)
                .setInterpolator(INTERPOLATOR)
                .start();

        editTTN.animate()
                .translationX(0)
                .setDuration(DURATION)
                .setInterpolator(INTERPOLATOR)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The scanner exists only from this point. Until then, code that uses
                        // mScannerView has to check it for null. A paused screen starts the camera
                        // when it resumes.
                        mScannerView = new ZBarScannerView(getActivity());
                        scannerContainer.addView(mScannerView);
                        isAnimationEnd = true;
                        if (isResumed()) {
                            startCamera();
                        }

                        cameraLoadingContainer.animate()
                                .alpha(0)
                                .setDuration(DURATION)
                                .setInterpolator(INTERPOLATOR)
                                .setListener(null)
                                .start();
                    }
                })
                .start();
    }
}
