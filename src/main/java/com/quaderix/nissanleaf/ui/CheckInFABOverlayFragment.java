/*
 * A full-screen overlay of three option buttons plus a cancel button, shown first in the check-in
 * flow. After the first layout pass, when view positions are known, it runs one entry animation:
 * the background fades to a dark tint, each option slides up and fades in while its button grows
 * from zero, and the cancel button grows and turns a quarter turn. A tap on the background or on
 * cancel hides the options, shrinks the cancel button, then finishes the activity.
 */
package com.quaderix.nissanleaf.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quaderix.nissanleaf.R;

public class CheckInFABOverlayFragment extends Fragment {

    private static final String TAG = CheckInFABOverlayFragment.class.getSimpleName();

    /**
     * Scale endpoints: 0 is collapsed to nothing, 1 is full size.
     */
    private static final float BUTTON_SCALE_FROM = 0.f;
    private static final float BUTTON_SCALE_TO = 1.f;

    private View rootView;

    private View successfulCharge;
    private View couldNotCharge;
    private View tip;

    private FloatingActionButton cancelButton;

    private ViewTreeObserver.OnGlobalLayoutListener viewLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on the first callback, so the entry animation runs once even though
                    // layout passes repeat.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    startEntryAnimations();
                }
            };

    private void cancelClicked() {
        // Options vanish at once; only the cancel button animates out.
        successfulCharge.setVisibility(View.INVISIBLE);
        couldNotCharge.setVisibility(View.INVISIBLE);
        tip.setVisibility(View.INVISIBLE);

        // shrink the cancel button, then close the activity
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(cancelButton, "scaleX", BUTTON_SCALE_TO, BUTTON_SCALE_FROM);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(cancelButton, "scaleY", BUTTON_SCALE_TO, BUTTON_SCALE_FROM);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(75);
        set.play(animatorX).with(animatorY);

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The activity closes only after the 75 ms shrink has finished.
                getActivity().finish();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        set.start();
    }

    /**
     * view is an option's container and resourceId its button inside it; the container slides and
     * fades while the button scales.
     */
    private AnimatorSet makeFABAnimatorSet(View view, int resourceId) {
        View button = rootView.findViewById(resourceId);
        // Collapsing the button now keeps it from showing at full size between layout and the
        // start of the animation.
        button.setScaleX(BUTTON_SCALE_FROM);
        button.setScaleY(BUTTON_SCALE_FROM);

        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new FastOutSlowInInterpolator());

        // Starts one container-height lower. Example: a container at y 500 that is 120 px tall
        // slides from 620 up to 500.
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(view,
                "y", view.getY() + view.getHeight(), view.getY());

        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(view,
                "alpha", 0f, 1f);

        ObjectAnimator animatorButtonX = ObjectAnimator.ofFloat(button,
                "scaleX", BUTTON_SCALE_FROM, BUTTON_SCALE_TO);

        ObjectAnimator animatorButtonY = ObjectAnimator.ofFloat(button,
                "scaleY", BUTTON_SCALE_FROM, BUTTON_SCALE_TO);

        set.play(animatorY).with(animatorAlpha).with(animatorButtonX).with(animatorButtonY);

        return set;
    }

    public static CheckInFABOverlayFragment newInstance() {
        return new CheckInFABOverlayFragment();
    }

    private void startEntryAnimations() {
        // Animates from 0, fully transparent, to the parsed tinted color, with ArgbEvaluator
        // blending each channel.
        ValueAnimator bgAnim = ValueAnimator.ofObject(new ArgbEvaluator(),
                0, Color.parseColor("#BB000000"));
        bgAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                rootView.setBackgroundColor((int) valueAnimator.getAnimatedValue());
            }
        });

        AnimatorSet successfulChargeSet = makeFABAnimatorSet(successfulCharge, R.id.successful_charge);
        AnimatorSet couldNotChargeSet = makeFABAnimatorSet(couldNotCharge, R.id.could_not_charge);
        AnimatorSet tipSet = makeFABAnimatorSet(tip, R.id.tip);

        View cancel = rootView.findViewById(R.id.cancel);

        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(cancel,
                "rotation", 0, 90);

        ObjectAnimator cancelAnimatorX = ObjectAnimator.ofFloat(cancel,
                "scaleX", BUTTON_SCALE_FROM, BUTTON_SCALE_TO);

        ObjectAnimator cancelAnimatorY = ObjectAnimator.ofFloat(cancel,
                "scaleY", BUTTON_SCALE_FROM, BUTTON_SCALE_TO);


        AnimatorSet set = new AnimatorSet();

        // Everything starts together, and each sub-animation keeps its own default duration.
        set.play(bgAnim).
                with(rotationAnimator).
                with(cancelAnimatorX).with(cancelAnimatorY).
                with(tipSet).with(couldNotChargeSet).with(successfulChargeSet);

        set.start();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_check_in_fab_overlay, container, false);
        // Positions and heights are zero before layout, so the entry animation waits for the first
        // global layout.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(viewLayoutListener);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A tap on the dimmed background outside the buttons also cancels.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelClicked();
            }
        });

        successfulCharge = view.findViewById(R.id.successful_charge_container);
        couldNotCharge = view.findViewById(R.id.could_not_charge_container);
        tip = view.findViewById(R.id.tip_container);
        cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelClicked();
            }
        });
    }
}
