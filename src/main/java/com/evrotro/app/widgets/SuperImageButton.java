/*
 * Wraps one ImageView in a FrameLayout so the tappable area can be larger than the image. The
 * constructor reads an optional drawable and size from styled attributes and centres the image,
 * either at its own size or in an imageSize-pixel square. onMeasure widens the measured width by
 * the horizontal padding, and the setImage methods forward to the inner ImageView.
 */
package com.evrotro.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.koofy.evrotro.R;

/**
 * This class is image button, which have special tap field
 */
public class SuperImageButton extends FrameLayout {
    protected ImageView imageView;

    public SuperImageButton(Context context) {
        this(context, null);
    }

    public SuperImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SuperImageButton, defStyleAttr, 0);
        // index 0: image, index 1: image size
        int imageSize = typedArray.getDimensionPixelSize(R.styleable.SuperImageButton_imageSize, 0);
        // imageSize defaults to 0, which selects the wrap-content branch below.
        Drawable imageDrawable = typedArray.getDrawable(R.styleable.SuperImageButton_image);
        typedArray.recycle();

        imageView = new ImageView(getContext());
        // Without an image attribute, the view stays empty until one of the setImage methods is
        // called.
        if (imageDrawable != null) {
            imageView.setImageDrawable(imageDrawable);
        }

        if (imageSize == 0) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            addView(imageView, params);
        } else {
            // A square box of imageSize pixels, still centred in the frame.
            LayoutParams params = new LayoutParams(imageSize, imageSize);
            params.gravity = Gravity.CENTER;
            addView(imageView, params);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Adds left plus right padding to the width FrameLayout already measured; the height is
        // kept. A measured width of 100 with 10 padding on each side reports 120.
        setMeasuredDimension(getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), getMeasuredHeight());
    }

    /**
     * These setters forward to the single inner ImageView, so they can replace the image set from
     * attributes at any time.
     */
    public void setImageBitmap(Bitmap bm) {
        imageView.setImageBitmap(bm);
    }

    public void setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }
}
