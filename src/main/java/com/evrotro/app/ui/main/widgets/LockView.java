/*
 * A two-state lock switch built like the other sliding switches. A click flips currLock between 1
 * and 0 through setCurrLock, which slides the label to the left edge for 0 or to the right edge
 * otherwise, then reports this view and the new value to OnLockChangeListener. The label text
 * comes from the public lockedText and unlockedText fields and is applied when a slide ends or
 * when refreshText is called. isAnimating, set by the shared animator listener, makes clicks
 * during a slide do nothing.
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

public class LockView extends FrameLayout implements View.OnClickListener{
    
    protected View rootView;
    protected TextView lockText;
    /**
     * 1 means locked and 0 unlocked. It starts locked, matching which text refreshText and the
     * end-of-slide update pick.
     */
    protected int currLock = 1;
    protected boolean isAnimating = false;
    protected OnLockChangeListener listener;
    
    /**
     * Callers may replace these strings; a new value shows only at the next refreshText call or
     * when the next slide ends.
     */
    public String lockedText = "Locked";
    public String unlockedText = "Unlocked";
    
    public LockView(Context context) {
        this(context, null);
    }
    
    public LockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public LockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        this.rootView = View.inflate(context, R.layout.layout_lock, null);
        
        this.lockText = (TextView) this.rootView.findViewById(R.id.tvLock);
        
        addView(this.rootView);
        
        this.setOnClickListener(this);
    }
    
    /**
     * Maps 0 to unlockedText and any other value to lockedText, and does not move the label, so it
     * can run after the label strings change.
     */
    public void refreshText() {
        lockText.setText(currLock == 0 ? unlockedText : lockedText);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }


    public int getCurrLock() {
        return currLock;
    }


    @Override
    public void onClick(View v) {
        if(!this.isAnimating)
        {
            // Only the value 1 flips to 0; any other value, including out-of-range ones, flips to
            // 1.
            if(currLock == 1)
            {
                setCurrLock(0);
            }
            else
            {
                setCurrLock(1);
            }
            
            if(listener != null)
            {
                listener.onLockChanged(this, currLock);
            }
        }
    }
    
    /**
     * A call with the current value does nothing. Otherwise the value is stored before the slide
     * starts, so a listener fired right after this call reads the new state.
     */
    public void setCurrLock(int currLock) {
        if (this.currLock != currLock) {
            this.currLock = currLock;

            if (this.currLock == 0) {
                ObjectAnimator mover = ObjectAnimator.ofFloat(lockText, "x", new float[] {lockText.getX(), rootView.getPaddingLeft()});
                mover.setInterpolator(new LinearInterpolator());
                mover.addListener(animatorListener);
                mover.setDuration(250);
                mover.start();
            } else {

                // For example, a root 300 px wide with a 120 px label and 12 px padding gives a
                // right stop of 300 - 120 - 12 = 168.
                float maxSwitchPosition =  rootView.getMeasuredWidth() - lockText.getMeasuredWidth() - rootView.getPaddingLeft();

                ObjectAnimator mover = ObjectAnimator.ofFloat(lockText, "x", new float[] {lockText.getX(),  maxSwitchPosition});
                mover.setInterpolator(new LinearInterpolator());
                mover.addListener(animatorListener);
                mover.setDuration(250);
                mover.start();
            }
        }

    }


    public interface OnLockChangeListener
    {
        public void onLockChanged(LockView view, int lock);
    }


    public void setOnLockChangeListener(OnLockChangeListener listener) {
        this.listener = listener;
    }
    
    Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator arg0) {
            isAnimating = true;
        }

        @Override
        public void onAnimationRepeat(Animator arg0) {

        }

        @Override
        public void onAnimationEnd(Animator arg0) {
            // Clearing the flag here lets clicks through again. The text is chosen from the stored
            // value, so it matches the side the label just reached.
            isAnimating = false;

            lockText.setText(currLock == 0 ? unlockedText : lockedText);
        }

        @Override
        public void onAnimationCancel(Animator arg0) {

        }
    };
}
