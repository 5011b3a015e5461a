/*
 * Shows a string as a row of single-character TextViews in a digital-clock typeface, with one
 * child cell per character. The constructor reads the digit count and text size from styled
 * attributes. It then measures the width of "0" with a throwaway digit view to fix each cell's
 * width, and adds digitCount cells. setText writes each character of the string into the child at
 * the same index.
 */
package com.evrotro.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koofy.evrotro.R;

/**
 * This class is intended to show like digital clock
 */
public class DigitalTextView extends LinearLayout {
    protected int digitWidth;
    protected int digitCount;
    protected float textSize;

    public DigitalTextView(Context context) {
        this(context, null);
    }

    public DigitalTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DigitalTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Styleable indices are fixed by R.styleable.DigitalTextView: 0 is the digit count, 1 is the text size in
        // sp.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DigitalTextView, defStyleAttr, 0);
        // index 0: digit count, index 1: text size
        digitCount = typedArray.getInteger(R.styleable.DigitalTextView_digitCount, 4);
        // The size is later applied in sp units.
        textSize = typedArray.getFloat(R.styleable.DigitalTextView_digitTextSize, 64f);
        typedArray.recycle();

        // Measured before any cell is added, so every fixed-width cell gets the same width. With
        // END gravity, digits stay right-aligned inside that width.
        digitWidth = getTextWidth();

        setOrientation(HORIZONTAL);

        for (int i = 0; i < digitCount; i++) {
            LinearLayout.LayoutParams lparams;

            // Only the second-to-last cell sizes to its content. With the default count of 4, cell
            // 2 wraps while cells 0, 1 and 3 get digitWidth.
            if(i == digitCount - 2){
                lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            } else {
                lparams = new LinearLayout.LayoutParams(digitWidth, LayoutParams.WRAP_CONTENT);
            }
            addView(createDigitView(), lparams);
        }
    }

    protected TextView createDigitView() {
        TextView textView = new TextView(getContext());
        textView.setTextColor(getResources().getColor(R.color.text_std_blue));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setGravity(Gravity.END);
        // The typeface is loaded from assets again on every call, once per cell plus once for
        // measuring.
        textView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "digital.ttf"));
        return textView;
    }

    protected int getTextWidth() {
        TextView textView = createDigitView();
        return (int) textView.getPaint().measureText("0");
    }

    public void setText(String text) {
        if (text == null) return;
        int count = text.length();
        // Precondition: the text must not be longer than digitCount, because getChildAt returns
        // null past the last cell. Shorter text leaves the trailing cells unchanged.
        for (int i = 0; i < count; i++) {
            String value = text.charAt(i) + "";
            TextView textView = (TextView) getChildAt(i);
            // Only a zero in the first position is blanked, so "0930" shows as a blank cell
            // followed by "930".
            if (i == 0 && value.equals("0")) {
                textView.setText("");
            } else {
                textView.setText(value);
            }
        }
    }
}
