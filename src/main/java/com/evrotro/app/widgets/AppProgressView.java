/*
 * Draws a circular progress indicator: a full ring in the background colour, with a clockwise arc
 * on top whose sweep grows with progress. The constructors load the stroke width and both colours
 * from resources once and build two round-capped stroke paints. onDraw reuses one RectF for the
 * arc bounds, and setProgress stores the value and invalidates so the next draw uses it.
 */
package com.evrotro.app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.koofy.evrotro.R;

/**
 * This class is intended to show devices progress
 */
public class AppProgressView extends View {
    /**
     * Default stroke width; the constructors replace it with the progress_line_size dimension.
     */
    protected float lineSize = 20;
    /**
     * Half the stroke width; the constructor recomputes it once lineSize holds the resource value.
     */
    protected float halfLineSize = lineSize / 2;

    protected Paint backgroundPaint;
    protected Paint progressPaint;

    protected RectF arcBounds;

    protected int progress = 0;

    public AppProgressView(Context context) {
        this(context, null);
    }

    public AppProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        lineSize = getResources().getDimensionPixelSize(R.dimen.progress_line_size);
        halfLineSize = 0.5f * lineSize;

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(lineSize);
        backgroundPaint.setColor(getResources().getColor(R.color.pv_blue_background));
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);


        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(lineSize);
        progressPaint.setColor(getResources().getColor(R.color.pv_blue_progress));
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        arcBounds = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The ring's radius is half the width minus a full stroke width. With width 200 and
        // lineSize 20 the centre is 100 and the radius 80, which matches the 20..180 arc bounds
        // set below.
        canvas.drawCircle(0.5f * getWidth(), 0.5f * getHeight(), 0.5f * getWidth() - lineSize, backgroundPaint);
        arcBounds.left = lineSize;
        arcBounds.top = lineSize;
        arcBounds.right = getWidth() - lineSize;
        arcBounds.bottom = getHeight() - lineSize;

        // progress is read as a percentage, so 25 gives 0.25 and a 90-degree sweep.
        float progressFraction = 0.01f * progress;
        float angle = 360f * progressFraction;
        // A start angle of -90 puts the arc's start at 12 o'clock, and a positive sweep runs
        // clockwise from there.
        canvas.drawArc(arcBounds, -90, angle, false, progressPaint);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Requests a redraw so onDraw picks up the new value.
        invalidate();
    }
}
