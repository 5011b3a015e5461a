/*
 * A two-state sliding on/off switch. A click flips currOnoff through animateOnoff, which slides
 * the label to the left edge for 0 or to the right edge for any other value, then passes the new
 * value to the registered listener. The shared animatorListener sets isAnimating during the 250 ms
 * slide, so clicks then do nothing, and it sets the label text only when the slide ends. No method
 * sets the position or text without animating.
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

public class OnoffView extends FrameLayout implements View.OnClickListener{

    protected View rootView;
    protected TextView onoffText;
    /**
     * Starts at 1, so a first animateOnoff(1) returns false, and the text stays as the layout set
     * it until some slide finishes.
     */
    protected int currOnoff = 1;
    protected boolean isAnimating = false;
    protected OnOnoffChangeListener listener;
    
    public OnoffView(Context context) {
        this(context, null);
    }
    
    public OnoffView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);        
    }
    
    public OnoffView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        this.rootView = View.inflate(context, R.layout.layout_on_off, null);
        
        this.onoffText = (TextView) this.rootView.findViewById(R.id.tvOnoff);        
                
        addView(this.rootView);
        
        
        this.setOnClickListener(this);
    }
    
    
    /**
     * Returns true only when the value changes. The value is stored before the slide starts, so
     * getCurrOnoff and the listener already see it while the label is still moving.
     */
    public boolean animateOnoff(int onoff)
    {
        boolean animated = false;
        
        if(currOnoff != onoff)
        {
            currOnoff = onoff;

            if(onoff == 0)
            {
                ObjectAnimator mover = ObjectAnimator.ofFloat(onoffText, "x", new float[] {onoffText.getX(),  rootView.getPaddingLeft()});
                mover.setInterpolator(new LinearInterpolator());
                mover.addListener(animatorListener);
                mover.setDuration(250);
                mover.start();
            }
            else  {
                
                // Right stop is root width minus label width minus left padding; e.g. 240 - 90 -
                // 15 = 135.
                float maxSwitchPosition =  rootView.getMeasuredWidth() - onoffText.getMeasuredWidth() - rootView.getPaddingLeft();

                ObjectAnimator mover = ObjectAnimator.ofFloat(onoffText, "x", new float[] {onoffText.getX(),  maxSwitchPosition});
                mover.setInterpolator(new LinearInterpolator());
                mover.addListener(animatorListener);
                mover.setDuration(250);
                mover.start();
            }
            
            animated = true;
        }
        
        return animated;
    }
    
    
    
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }


    public int getCurrOnoff() {
        return currOnoff;
    }


    @Override
    public void onClick(View v) {
        // Taps between slide start and end are dropped entirely, including the listener call.
        if(!this.isAnimating)
        {
            if(currOnoff == 0)
            {
                animateOnoff(1);
            }
            else
            {
                animateOnoff(0);
            }
            
            // Runs after the toggle, so the listener receives the new state; the label text
            // catches up only when the slide ends.
            if(listener != null)
            {
                listener.onOnoffChanged(currOnoff);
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
            
            // Chooses the text from the stored value, so rapid state changes still end with text
            // matching the final side.
            onoffText.setText(currOnoff == 0 ? R.string.off : R.string.on);
        }
        
        @Override
        public void onAnimationCancel(Animator arg0) {
            
        }
    };


    
    
    public interface OnOnoffChangeListener
    {
        public void onOnoffChanged(int currOnoff);
    }

    public void setOnOnoffChangeListener(OnOnoffChangeListener listener)
    {
        this.listener = listener;
    }
}
