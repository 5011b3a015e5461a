/*
 * A two-state sliding switch: a label from the inflated layout slides to the left edge for mode 0
 * and to the right edge for any other mode. A click on the frame flips the mode through
 * animateLearnerMode and then passes the new mode to the registered listener. The shared
 * animatorListener sets isAnimating while a slide runs, so clicks during a slide do nothing, and
 * it writes the label text only when the slide ends. setLearnerMode places the label at once,
 * without animation, and sets its text immediately.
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

public class LearnerModeView extends FrameLayout implements View.OnClickListener{

    protected View rootView;
    protected TextView modeText;
    /**
     * Starts at 1, so calling animateLearnerMode(1) before any other change returns false and
     * leaves the label where the layout placed it.
     */
    protected int currLearnerMode = 1;
    protected boolean isAnimating = false;
    protected LearnerModeListener listener;
    
    public LearnerModeView(Context context) {
        this(context, null);
    }
    
    public LearnerModeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);        
    }
    
    public LearnerModeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        this.rootView = View.inflate(context, R.layout.layout_learner_mode, null);
        
        this.modeText = (TextView) this.rootView.findViewById(R.id.tvLearnerMode);        
                
        addView(this.rootView);
        
        
        this.setOnClickListener(this);
    }
    
    
    /**
     * Returns true only when the mode differs from the current one. The new mode is stored before
     * the slide starts, so getCurrLearnerMode and the end-of-slide text update already see it; a
     * repeated value starts no animation.
     */
    public boolean animateLearnerMode(int mode)
    {
        boolean animated = false;
        
        if(currLearnerMode != mode)
        {
            currLearnerMode = mode;

            if(mode == 0)
            {
                // Slides from the label's current x to the left padding, so a slide interrupted
                // midway still starts from wherever the label is.
                ObjectAnimator mover = ObjectAnimator.ofFloat(modeText, "x", new float[] {modeText.getX(),  rootView.getPaddingLeft()});
                mover.setInterpolator(new LinearInterpolator());
                mover.addListener(animatorListener);
                mover.setDuration(250);
                mover.start();
            }
            else  {
                
                // The right stop mirrors the left padding; for example, a root 200 px wide with an
                // 80 px label and 10 px padding gives 200 - 80 - 10 = 110. It reads measured
                // sizes, so it depends on layout having run.
                float maxSwitchPosition =  rootView.getMeasuredWidth() - modeText.getMeasuredWidth() - rootView.getPaddingLeft();

                ObjectAnimator mover = ObjectAnimator.ofFloat(modeText, "x", new float[] {modeText.getX(),  maxSwitchPosition});
                mover.setInterpolator(new LinearInterpolator());
                mover.addListener(animatorListener);
                mover.setDuration(250);
                mover.start();
            }
            
            animated = true;
        }
        
        return animated;
    }
    
    
    public void setLearnerMode(int mode)
    {
        // Unlike animateLearnerMode, this has no equality check and no animation, and it sets the
        // text now rather than at slide end, so it suits restoring a saved state.
        currLearnerMode = mode;
        
        modeText.setX(currLearnerMode == 0 ? 
                rootView.getPaddingLeft() :  
                    rootView.getMeasuredWidth() - modeText.getMeasuredWidth() - rootView.getPaddingLeft()
                );
        
        modeText.setText(currLearnerMode == 0 ? R.string.learner_mode_off : R.string.learner_mode_on);
    }
    
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }


    public int getCurrLearnerMode() {
        return currLearnerMode;
    }


    @Override
    public void onClick(View v) {
        // isAnimating stays true until onAnimationEnd, so taps during the 250 ms slide are
        // dropped, and the listener is not called for them either.
        if(!this.isAnimating)
        {
            if(currLearnerMode == 0)
            {
                animateLearnerMode(1);
            }
            else
            {
                animateLearnerMode(0);
            }
            
            // Called after the toggle, so the listener receives the new mode: 0 becomes 1, and any
            // other value becomes 0.
            if(listener != null)
            {
                listener.onLearnerModeChanged(currLearnerMode);
            }
        }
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
            isAnimating = false;
            
            // The text changes only after the label reaches its new side, so during the slide the
            // label still shows the old mode's text.
            modeText.setText(currLearnerMode == 0 ? R.string.learner_mode_off : R.string.learner_mode_on);
        }
        
        @Override
        public void onAnimationCancel(Animator arg0) {
            
        }
    };


    public interface LearnerModeListener
    {
        public void onLearnerModeChanged(int currLearnerMode);
    }


    public void setOnLearnerModeChangeListener(LearnerModeListener listener) {
        this.listener = listener;
    }

}
