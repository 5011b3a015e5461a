/*
 * Draws five concentric circles in one color around (w/2, w/2), so only the width sets both center
 * coordinates and the outer radius. The innermost circle uses a fixed center-circle dimension, the
 * outermost sits half a stroke inside the view edge, and the three between are evenly spaced.
 * Opacity falls from 250 at the center to 70 at the edge. onMeasure takes the parent's size for
 * EXACTLY and AT_MOST and uses 300 px otherwise.
 */
package com.evrotro.app.ui.main.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import com.koofy.evrotro.R;
import com.evrotro.app.util.AppVersion;

public class ScanBackgroundView extends View {

    protected int marginPx;
    protected int dividerPx;
    protected int diameter;

    public ScanBackgroundView(Context context) {
        this(context, null);
    }

    public ScanBackgroundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanBackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Pixel offsets from dimension resources, truncated to whole pixels; dividerPx is also the
        // circle stroke width.
        marginPx = getResources().getDimensionPixelOffset(R.dimen.std_view_margin);
        dividerPx = getResources().getDimensionPixelOffset(R.dimen.std_divider_size_dp);
        diameter = AppVersion.getScreenWidth(context) - marginPx * 4;
    }

    // Uses the measured size for AT_MOST and EXACTLY, otherwise 300.
    private int sizeForMode(int specMode, int measured) {
        // An UNSPECIFIED mode falls through to the 300 px default.
        int result = 300;
        switch (specMode) {
        case MeasureSpec.AT_MOST:
        case MeasureSpec.EXACTLY:
            result = measured;
            break;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerPx = getMeasuredWidth() * 0.5f;

    // 中心点の水色丸 同心円構成

        Paint crclPaint = new Paint();
        // A new paint is built each draw; the alpha values below override the color's own alpha
        // before each circle.
        crclPaint.setAntiAlias(true);

        // 色は１つ
        crclPaint.setColor(getResources().getColor(R.color.divider_std_blue));
        crclPaint.setStyle(Style.STROKE);
        crclPaint.setStrokeWidth(dividerPx);

        // Pulling the outer radius in by half the stroke keeps the ring inside the view; dividerPx
        // / 2 is integer division, e.g. width 600 and stroke 3 give 300 - 1 = 299.
        float subCirclePx = centerPx - dividerPx / 2;
        {
            int centerCirclePx = getResources().getDimensionPixelOffset(R.dimen.scan_center_circle_radius);
            // The space between the center circle and the outer ring is split into quarters. For
            // example, outer 299 and center 50 give a step of 62.25.
            float radiusPx = (subCirclePx - centerCirclePx) / 4f;

            // だんだん薄くする
            crclPaint.setAlpha(250);
            canvas.drawCircle(centerPx, centerPx, centerCirclePx, crclPaint);
            crclPaint.setAlpha(210);
            canvas.drawCircle(centerPx, centerPx, centerCirclePx + radiusPx, crclPaint);
            // だんだん薄くする
            crclPaint.setAlpha(180);
            canvas.drawCircle(centerPx, centerPx, centerCirclePx + radiusPx * 2, crclPaint);
            crclPaint.setAlpha(140);
            canvas.drawCircle(centerPx, centerPx, centerCirclePx + radiusPx * 3, crclPaint);
            // だんだん薄くする
            crclPaint.setAlpha(70);
            canvas.drawCircle(centerPx, centerPx, subCirclePx, crclPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasure, int heightMeasure) {
        int widthMode = MeasureSpec.getMode(widthMeasure);
        int heightMode = MeasureSpec.getMode(heightMeasure);

        int widthSize = MeasureSpec.getSize(widthMeasure);
        int heightSize = MeasureSpec.getSize(heightMeasure);

        int mWidth = sizeForMode(widthMode, widthSize);
        // Width and height are chosen independently, so the view can measure non-square even
        // though drawing uses only the width.
        int mHeight = sizeForMode(heightMode, heightSize);

        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

}
