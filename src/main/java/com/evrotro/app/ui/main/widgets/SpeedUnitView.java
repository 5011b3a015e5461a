/*
 * Shows a speed-unit label that toggles between the codes 10 and 11 when tapped, sliding the text
 * between the right and left inner edges of an inflated container. A click calls
 * animateToSpeedUnit, which records the new unit at once and starts a 250 ms linear slide of the
 * label's x. The shared animatorListener keeps the animating flag set while a slide runs, so
 * further clicks are ignored, and swaps the label text only when the slide ends. applySpeedUnit
 * sets the position and text immediately, without animation.
 */
package com.evrotro.app.ui.main.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.koofy.evrotro.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class SpeedUnitView extends FrameLayout implements View.OnClickListener {

    /**
     * 速度单位修改监听器
     */
    public interface OnSpeedUnitChangeListener {

        public void onSpeedUnitChanged(int speedUnit);
    }

    // 10: km/h, 11: mph
    protected int currSpeedUnit = 10;

    protected View container;

    protected TextView unitText;

    protected boolean animating = false;

    protected OnSpeedUnitChangeListener listener;

    public SpeedUnitView(Context context) {
        this(context, null);
    }

    public SpeedUnitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedUnitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout is inflated without a parent and then added as the only child, so every
        // lookup of the label goes through this container.
        container = View.inflate(context, R.layout.layout_speed_unit, null);
        unitText = (TextView)container.findViewById(R.id.tvSpeedUnit);
        addView(container);

        setOnClickListener(this);
    }

    /**
     * Returns true only when speedUnit differs from the current unit. The unit field changes
     * immediately, before the slide finishes, and onAnimationEnd in animatorListener changes the
     * label text later.
     */
    public boolean animateToSpeedUnit(int speedUnit) {

        boolean animationStarted = false;

        if (currSpeedUnit != speedUnit) {

            currSpeedUnit = speedUnit;

            if (speedUnit == 11) {
                // If change to MPH, move the text to left side
                float originX = unitText.getX();
                // The left target is the container's left padding, the same value applySpeedUnit
                // uses for unit 11.
                float destinationX = container.getPaddingLeft();
                ObjectAnimator animator = ObjectAnimator.ofFloat(unitText, "x", originX, destinationX);
                animator.setInterpolator(new LinearInterpolator());
                animator.addListener(animatorListener);
                animator.setDuration(250);
                animator.start();
            }
            else {
                // Otherwise, move from left side to the right side
                float originX = unitText.getX();
                // The right target mirrors the left one. With a container width of 200, a label
                // width of 60 and a left padding of 10, the label ends at x = 130. Both widths
                // come from the last measure pass, so they are only meaningful after layout.
                float destinationX = container.getMeasuredWidth()
                        - unitText.getMeasuredWidth() - container.getPaddingLeft();
                ObjectAnimator animator = ObjectAnimator.ofFloat(unitText, "x", originX, destinationX);
                animator.setInterpolator(new LinearInterpolator());
                animator.addListener(animatorListener);
                animator.setDuration(250);
                animator.start();
            }

            animationStarted = true;
        }

        return animationStarted;
    }

    public void applySpeedUnit(int speedUnit) {

        // Jumps straight to the final position and text. Any value other than 11 is placed on the
        // right and labelled as km/h.
        currSpeedUnit = speedUnit;

        unitText.setX((currSpeedUnit == 11) ?
                    (container.getPaddingLeft()) :
                    (container.getMeasuredWidth() -
                        unitText.getMeasuredWidth() - container.getPaddingLeft()));

        unitText.setText((currSpeedUnit == 11) ?
                        R.string.speed_unit_mph :
                        R.string.speed_unit_kmh);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    public int getCurrSpeedUnit() {
        return currSpeedUnit;
    }

    @Override
    public void onClick(View v) {
        // Clicks during a slide are dropped. The listener gets the new unit right away, because
        // animateToSpeedUnit has already stored it, before the slide ends.
        if (!animating) {
            if (currSpeedUnit == 10) {      // To MPH
                animateToSpeedUnit(11);
            }
            else {                                          // To KM/H
                animateToSpeedUnit(10);
            }

            if (listener != null) {
                listener.onSpeedUnitChanged(currSpeedUnit);
            }
        }
    }

    public void setOnSpeedUnitChangeListener(OnSpeedUnitChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Shared by both branches of animateToSpeedUnit. It sets the animating flag that onClick
     * checks and applies the label text once the motion is done.
     */
    Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            animating = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animating = false;

            // The text is chosen from currSpeedUnit at the end, not from the animator, so it
            // reflects the unit that was stored last.
            unitText.setText((currSpeedUnit == 11) ?
                    R.string.speed_unit_mph :
                    R.string.speed_unit_kmh);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };

}
