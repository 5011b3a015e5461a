/*
 * Draws a round speed dial made of a 270-degree grey arc, tick marks with numbers at the major
 * ticks, and a red needle for the target value. setScale (or the mph and km/h presets) and
 * setTargetValue store state and call invalidate. On each pass, onDraw recomputes every size from
 * the current view size, so the dial scales with its layout. The top of the scale is
 * valuePerDivision times divisions.
 */
package com.evrotro.app.ui.main.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Speedometer: an arc with ticks and a needle at the target value. The scale has divisions major
 * steps of valuePerDivision each, and every step is split into subdivisions minor ticks.
 */
public class GaugeView extends View {
    /**
     * Canvas angles run clockwise from three o'clock, so the arc starts at the lower left (135°)
     * and ends at the lower right (135 + 270 = 405, that is 45°), which leaves the gap at the
     * bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    /**
     * The defaults give a 0 to 120 scale (15 × 8) with three minor steps per division.
     */
    private float valuePerDivision = 15f;
    private int divisions = 8;
    private int subdivisions = 3;
    private float targetValue = 0f;

    public GaugeView(Context context) {
        this(context, null);
    }

    public GaugeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GaugeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.GRAY);
        tickPaint.setColor(Color.DKGRAY);
        tickPaint.setTextAlign(Paint.Align.CENTER);
        needlePaint.setColor(Color.RED);
    }

    public void setTargetValue(float value) {
        targetValue = value;
        invalidate();
    }

    /**
     * The last value set, in the unit currently shown.
     */
    public float getTargetValue() {
        return targetValue;
    }

    /**
     * onDraw uses these counts as a divisor and as a modulus, so they are expected to be positive.
     */
    public void setScale(float valuePerDivision, int divisions, int subdivisions) {
        this.valuePerDivision = valuePerDivision;
        this.divisions = divisions;
        this.subdivisions = subdivisions;
        invalidate();
    }

    // 0-25 mph
    public void setMphScale() {
        setScale(5f, 5, 5);
    }

    // 0-40 km/h
    public void setKmhScale() {
        setScale(5f, 8, 5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is 90% of half the shorter side, which leaves room for the stroke; the stroke
        // width, tick width and label size all follow from it.
        float radius = Math.min(cx, cy) * 0.9f;
        float stroke = radius / 20f;
        arcPaint.setStrokeWidth(stroke);
        tickPaint.setStrokeWidth(stroke / 2f);
        tickPaint.setTextSize(radius / 7f);
        needlePaint.setStrokeWidth(stroke);
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);

        // There is one tick per minor step plus one at the end: the km/h preset has 8 × 5 = 40
        // steps, so it draws 41 ticks.
        int steps = divisions * subdivisions;
        for (int i = 0; i <= steps; i++) {
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / steps);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            // Every subdivisions-th tick is major: it is longer, starting at 0.8 of the radius
            // rather than 0.88, and it gets a label.
            boolean major = i % subdivisions == 0;
            float inner = radius * (major ? 0.8f : 0.88f);
            canvas.drawLine(cx + cos * inner, cy + sin * inner, cx + cos * radius, cy + sin * radius, tickPaint);
            if (major) {
                // Tick i stands for valuePerDivision × i / subdivisions; in the km/h preset, tick
                // 10 is 5 × 10 / 5 = 10.
                String label = String.valueOf(Math.round(valuePerDivision * i / subdivisions));
                // Labels sit at 0.65 of the radius, inside the ticks, and the baseline is lowered
                // by a third of the text size so the digits are roughly centred on that point.
                canvas.drawText(label, cx + cos * radius * 0.65f,
                        cy + sin * radius * 0.65f + tickPaint.getTextSize() / 3f, tickPaint);
            }
        }

        // The needle stops at both ends of the scale.
        float max = valuePerDivision * divisions;
        // On the km/h scale (max 40), a target of 20 gives 135 + 270 × 20 / 40 = 270°, pointing
        // straight up; a target of 55 is held at 40, the right end.
        float value = Math.max(0f, Math.min(targetValue, max));
        double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * value / max);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * radius * 0.75f,
                cy + (float) Math.sin(angle) * radius * 0.75f, needlePaint);
        // A small disc at the centre covers the base of the needle.
        canvas.drawCircle(cx, cy, stroke, needlePaint);
    }
}
