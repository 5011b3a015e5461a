/*
 * Draws a gauge made of two copies of a tick scale placed 180 degrees apart. On top of them,
 * turned by needleRotation about the dial center, it draws a ringed round face with red arcs, six
 * dots, a bar pointer with blue arrowheads and a ring marker. onSizeChanged stores the view size,
 * sets dialSize to 80% of the width and calls initDefaults for the scale values and zone paints.
 * The next onDraw then runs initGeometry, which builds the other paints and the pointer path
 * scaled by width/540. setNeedleRotation sets a fixed angle clamped to ±20 degrees; setSwingCount
 * starts a swing that onDraw advances one degree per frame between -15 and +15.
 */
package com.evrotro.app.ui.main.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Gauge with two tick scales drawn 180 degrees apart and a needle that can swing back and forth.
 * Defaults are set in onSizeChanged, and paths and paints are built on the next onDraw.
 */
public class NeedleView extends View {

    /**
     * arcRect is the square passed to drawArc; it reaches 6*scale beyond the face radius on every
     * side so the red arcs sit just outside the outer circle.
     */
    private RectF bounds, arcRect;
    private Path pointerPath;
    /**
     * Holds one paint per entry of rangeLimits at the same index; paintForValue picks from it, and
     * drawTicks changes its color and stroke for each tick.
     */
    private Paint[] zonePaints;
    private Paint facePaint, outerPaint, arcPaint, indicatorPaint, pointerPaint, tickDotPaint;
    /**
     * Reused every frame; setRotate replaces its previous contents rather than adding to them.
     */
    private Matrix rotationMatrix = new Matrix();
    // These are geometry parameters.
    private int shadowColor, valueColor, viewWidth, viewHeight;
        private float dialSize, scale, 
            valueTextSize, needleRotation, frontTickAngle, backTickAngle, centerX, centerY, 
            radius, pointerOffset, pointerSize;
    private  float tickStep,  segmentSize, subSegmentSize;
    // These parameters are to set the appearance of the View
    private float minValue, maxValue, centerValue, dialAngle;
    private int segmentCount, subdivisions;
    /**
     * Ascending upper bounds of the value zones; rangeColors is parallel to it, and initZonePaints
     * builds one paint per pair.
     */
    private float[] rangeLimits;
    private int[] rangeColors;
    /**
     * While false, onDraw calls initGeometry first; the constructors and onSizeChanged clear it so
     * paints and path follow the current size.
     */
    private boolean initialized;
    private String valueText;
    private Paint valuePaint;

    /**
     * Gives a delay of 1000 / 40 = 25 ms between swing frames posted by onDraw.
     */
    private int frameRate = 40;
    private long animationDuration = 1000; // 1 second
    /**
     * Taken at construction and again by setSwingCount. After animationDuration ms from then,
     * onDraw stops posting its delayed redraw.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Number of full swings still to run. It drops by one each time the needle reaches +15; during
     * the last swing the needle stops at 0 on its way up. For example, with 2 swings starting from
     * 0, the needle goes down to -15, up to +15 (leaving 1), down to -15, then up to 0 (leaving
     * 0).
     */
    public int swingCount = 0;
    /**
     * True while the needle climbs toward +15, false while it falls toward -15; each swing starts
     * with a fall.
     */
    private boolean needleReversing = false;

    public NeedleView(Context context) {
        super(context);
        postInvalidate();
        resetState();
    }

    public NeedleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        postInvalidate();
        resetState();
    }

    public NeedleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        postInvalidate();
        resetState();
    }

    /**
     * Runs in every constructor, so the first draw always builds the geometry, the needle starts
     * level and any swing begins downward.
     */
    private void resetState() {
        this.initialized = false;
        this.needleRotation = 0f;
        this.needleReversing = false;
    }

    /**
     * Puts the tip at (x, y) and the base length away; with direction true the base lies to the
     * left, so the head points right, and with false it points left. height is the width of the
     * base.
     */
    private void drawTriangle(float x, float y, float height, float length, boolean direction, Paint paint, Canvas canvas) {
        Path tri = new Path();
        tri.setFillType(Path.FillType.EVEN_ODD);
        tri.moveTo(x, y);
        if (direction) {
            tri.lineTo(x - length, y - height / 2.0f);
            tri.lineTo(x - length, y + height / 2.0f);
        } else {
            tri.lineTo(x + length, y - height / 2.0f);
            tri.lineTo(x + length, y + height / 2.0f);
        }
        tri.lineTo(x, y);
        tri.close();
        canvas.drawPath(tri, paint);
    }

    private void initGeometry(Canvas canvas) {
        // A 540 px wide view gives scale 1; at 1080 px, scale is 2, so the face radius is 120 px
        // and the pointer 50 px tall.
        scale = viewWidth / 540f;
        centerX = getPaddingLeft() + viewWidth / 2;
        // The dial center sits at 2/5 of the height. Both divisions are integer divisions done
        // before the conversion to float.
        centerY = getPaddingTop() + 2 * viewHeight / 5;
        radius = 60 * scale;
        // Integer division, e.g. 1080 / 3 = 360 px from the center to each end of the pointer bar.
        pointerOffset = viewWidth / 3;
        pointerSize = 25 * scale;

        // and the raw pointer
        pointerPaint = new Paint();
        pointerPaint.setColor(Color.rgb(0xcf, 0xc8, 0x41));
        pointerPaint.setStyle(Style.FILL_AND_STROKE);
        pointerPaint.setAntiAlias(true);
        pointerPaint.setStrokeWidth(5 * scale);
        pointerPaint.setShadowLayer(8 * scale, 0.1f * scale, 0.1f * scale,
                Color.GRAY);

        tickDotPaint = new Paint();
        tickDotPaint.setColor(Color.rgb(0xc0, 0xc0, 0xc0));
        tickDotPaint.setStyle(Style.FILL_AND_STROKE);
        tickDotPaint.setAntiAlias(true);
        tickDotPaint.setStrokeWidth(5 * scale);
        tickDotPaint.setShadowLayer(8 * scale, 0.1f * scale, 0.1f * scale,
                Color.rgb(0x00, 0x00, 0xc8));

        outerPaint = new Paint();
        outerPaint.setColor(Color.DKGRAY);
        outerPaint.setStyle(Style.FILL_AND_STROKE);
        outerPaint.setAntiAlias(true);
        outerPaint.setStrokeWidth(5 * scale);
        outerPaint.setShadowLayer(8 * scale, 0.1f * scale, 0.1f * scale,
                Color.rgb(0x00, 0xc8, 0xc8));

        facePaint = new Paint();
        facePaint.setColor(Color.BLACK);
        facePaint.setAntiAlias(true);

        arcPaint = new Paint();
        arcPaint.setColor(Color.RED);
        arcPaint.setStyle(Style.STROKE);
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(2 * scale);

        indicatorPaint = new Paint();
        indicatorPaint.setColor(Color.BLUE);
        indicatorPaint.setStyle(Style.FILL_AND_STROKE);
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStrokeWidth(1);

        // a zigzag path
        pointerPath = new Path();
        // Traces a bar pointerSize tall. Its bottom edge runs from centerX - pointerOffset to
        // centerX + pointerOffset, and its top edge reaches pointerSize further out on each side,
        // so both ends slant outward toward the top.
        pointerPath.moveTo(centerX, centerY + pointerSize / 2);
        pointerPath.lineTo(centerX + pointerOffset, centerY + pointerSize / 2);
        pointerPath.lineTo(centerX + pointerOffset + pointerSize, centerY
                - pointerSize / 2);
        pointerPath.lineTo(centerX, centerY - pointerSize / 2);
        pointerPath.lineTo(centerX - pointerOffset - pointerSize, centerY
                - pointerSize / 2);
        pointerPath.lineTo(centerX - pointerOffset, centerY + pointerSize / 2);

        pointerPath.lineTo(centerX, centerY + pointerSize / 2);
        pointerPath.close();

        // The gradient fills a circle of radius/2 around the center; CLAMP repeats the edge color
        // across the rest of the face.
        facePaint.setShader(new RadialGradient(centerX, centerY, radius / 2,
                Color.rgb(0xc8, 0xc8, 0x0), Color.rgb(130, 130, 130),
                Shader.TileMode.CLAMP));

        arcRect = new RectF(centerX - radius - 6 * scale, centerY - radius - 6
                * scale, centerX + radius + 6 * scale, centerY + radius + 6
                * scale);
        this.initialized = true;
    }

    private void drawScaledText(Canvas canvas, String text, float x, float y,
            Paint paint) {
        // Both scale factors are 1, so only the size change has effect: text is drawn at 3/4 of
        // the paint's size, e.g. 40 becomes 30. The size is then restored so the shared zone paint
        // keeps it for later ticks.
        float textSize = paint.getTextSize();
        float sx = 1.0f;
        float sy = 1.0f;
        canvas.save();
        canvas.scale(sx, sy);
        paint.setTextSize(textSize * (sx) * (3.0f) / 4.0f);
        canvas.drawText(text, x * (sx), y * (sy), paint);
        canvas.restore(); // to remove the scaling
        paint.setTextSize(textSize);// restore the size
    }

    /**
     * Draws the tick marks and their degree labels, rotated by the given angle.
     */
    private void drawTicks(Canvas canvas, float theta) {
        // Draws each tick at the top of the dial and then turns the canvas by tickStep about the
        // center, so tick i lands at theta + 2*i degrees clockwise. With the defaults that is 31
        // ticks over 60 degrees, worth 0 to 60 in steps of 2. The save and restore keep this
        // rotation from reaching the needle drawing.
        int i = 0;
        final float x0 = centerX - (dialSize / 2);
        final float y0 = centerY - (dialSize / 2);

        canvas.save(Canvas.MATRIX_SAVE_FLAG);

        canvas.rotate(theta, x0 + dialSize * 0.5f,
                y0 + dialSize * 0.5f);

        Paint p;
        float x, y;
        x = x0;

        final int count = segmentCount * subdivisions + 1;

        // Drawing the tick marks for the gauge face.
        for (i = 0; i < count; i++) {
            y = y0;
            float top1 = y + (0.045f * dialSize), top2 = y + (0.09f * dialSize);
            float tickValue = tickValueAt(i);
            p = paintForValue(tickValue);
            // A value is major when it is a multiple of maxValue / segmentCount = 10; both ends of
            // the remainder are checked because float error can leave it just under 10.
            float v = tickValue % (maxValue / segmentCount);
            boolean majorTick = (Math.abs(v - 0) < 0.001)
                    || (Math.abs(v - (maxValue / segmentCount)) < 0.001);
            if (majorTick) {
                p.setStrokeWidth(0.005f * dialSize);
                p.setColor(majorTickColor(tickValue));
                // The first and last major ticks (0 and 60) get neither a line nor a label; the
                // labels on the other major ticks are offsets from centerValue, so they read -20,
                // -10, 0, 10 and 20 degrees.
                if (i > 0 && i < count - 1) {
                    canvas.drawLine(x + dialSize * 0.5f, y - dialSize * 0.015f,
                            x + dialSize * 0.5f, top2 - dialSize * 0.03f, p);
                }
                p.setStyle(Paint.Style.FILL);
                if (i > 0 && i < count - 1) {
                    drawScaledText(canvas,
                            formatDegrees((tickValue - centerValue)),
                            x + dialSize * 0.5f, y - dialSize * 0.05f, p);
                }
            } else {
                p.setStrokeWidth(0.0015f * dialSize);
                p.setColor(minorTickColor(tickValue));
                canvas.drawLine(x + dialSize * 0.5f, y, x + dialSize * 0.5f,
                        top1, p);
            }
            canvas.rotate(tickStep, x0 + dialSize * 0.5f, y0
                    + dialSize * 0.5f);
        }

        canvas.restore();
    }

    private int majorTickColor(float v) {
        int ret;

        // Values under 15 or over 45, i.e. labels beyond ±15 degrees from the center, get the
        // 255,79,0 color; for example 10 (label -20) takes it, and 30 (label 0) gets grey.
        float middleTurnLimit = 15, beyondMiddleLimit = 45;

        if (v < middleTurnLimit || v > beyondMiddleLimit) {
            ret = Color.rgb(255, 79, 0);
        } else {
            ret = Color.rgb(87, 97, 114);
        }
        return ret;
    }

    private int minorTickColor(float v) {
        int ret;

        float middleTurnLimit = 15, beyondMiddleLimit = 45;
        if (v < middleTurnLimit || v > beyondMiddleLimit) {
            ret = Color.rgb(255, 79, 0);
        } else {
            ret = Color.rgb(209, 209, 209);
        }
        return ret;
    }

    private float tickValueAt(int i) {
        // Tick i maps to i * segmentSize / subdivisions, e.g. i = 7 gives 7 * 10 / 5 = 14.
        return ((i * (segmentSize / subdivisions)));
    }

    /**
     * Returns the paint of the first zone whose limit is strictly above v. The last zone also
     * includes its own limit, and anything larger throws. With limits 16, 25, 40 and 100, the
     * value 16 falls in zone 1 and 60 in zone 3, so default ticks never throw.
     */
    private Paint paintForValue(float v) {
        Paint p;
        int nRanges = rangeLimits.length;
        boolean found = false;
        for (int r = 0; r < nRanges - 1 && !found; r++) {
            found = (v < rangeLimits[r]);
            if (found) {
                p = zonePaints[r];
                return p;
            }
        }
        // last range?
        if (v <= rangeLimits[nRanges - 1]) {
            p = zonePaints[nRanges - 1];
        } else {
            throw new IllegalArgumentException("Value " + v + " out of range!");
        }

        return p;
    }

    private void initZonePaints() {
        // Stroke, text size and shadow scale with dialSize, so this must run after onSizeChanged
        // has set it, which initDefaults does.
        int nRanges = rangeLimits.length;
        zonePaints = new Paint[nRanges];
        for (int i = 0; i < nRanges; i++) {
            zonePaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG
                    | Paint.LINEAR_TEXT_FLAG);
            zonePaints[i].setColor(rangeColors[i]);
            zonePaints[i].setStyle(Style.STROKE);
            zonePaints[i].setStrokeWidth(dialSize * 0.005f);
            zonePaints[i].setTextSize(dialSize * 0.05f);
            zonePaints[i].setTypeface(Typeface.SANS_SERIF);
            zonePaints[i].setTextAlign(Paint.Align.CENTER);
            zonePaints[i].setShadowLayer(0.005f * dialSize, 0.002f * dialSize,
                    0.002f * dialSize, shadowColor);

        }
    }

    private String formatDegrees(float f) {
        // The cast truncates toward zero, so -19.9 would print as -19; the default labels are
        // whole numbers and come out exact.
        return String.format("%d°", (int) f);
    }

    private void initDefaults() {

        // Initializing the parameters with default values.
        minValue = 0; // minimum gauge value (e.g. 0)
        centerValue = 30; // center gauge value (e.g. 25)
        maxValue = 60; // maximum value of the gauge face (e.g. 50)
        dialAngle = 60; // angle of the face of the gauge
        segmentCount = 6; // number of major segments displays
        subdivisions = 5;
        // With dialAngle 60, the front scale starts at 60 degrees and the back one at 240.
        // segmentSize becomes 60 / 6 = 10 and subSegmentSize 2.
        backTickAngle = (dialAngle + 180) % 360;
        frontTickAngle = (dialAngle) % 360;
        segmentSize = (maxValue - minValue) / (segmentCount); // segment value
                                                              // size
        subSegmentSize = segmentSize / subdivisions;
        // Degrees turned between ticks; 30 steps of 2 span 60 degrees, the same span as the value
        // range 0 to 60.
        tickStep = 2;
        int[] rColor = { Color.rgb(0, 0, 0), Color.rgb(0, 0, 0),
                Color.rgb(0, 0, 0), Color.rgb(0, 0, 0) };
        float[] rFloat = { 16, 25, 40, 100 };
        rangeLimits = rFloat;
        rangeColors = rColor;
        shadowColor = Color.argb(100, 0, 0, 0);
        // Derived parameters
        initZonePaints(); // set up the range zone paints based on the ranges

        valueColor = Color.WHITE;
        valueTextSize = 0.3f;
        valueText = "";
        valuePaint = getDefaultTextValuePaint();

    } // end initDefaults()

    public void setNeedleRotation(float rotation) {
        needleRotation = rotation;
        
        // Out-of-range input is clamped, e.g. 35 becomes 20 and -50 becomes -20; a running swing
        // keeps changing the angle afterwards.
        if(needleRotation > 20)
        {
            needleRotation = 20;
        }
        else if(needleRotation < -20)
        {
            needleRotation = -20;
        }
        
        postInvalidate();
    }

    public void setSwingCount(int swingCount) {
        // Restarts the timing window for the delayed redraws but keeps the current angle and
        // direction, so the swing continues from wherever the needle is.
        this.swingCount = swingCount;
        startTime = System.currentTimeMillis();
        postInvalidate();

    }
    
    
    /**
     * @return A default text value-string paint used by the view to display the
     *         value string
     */
    public Paint getDefaultTextValuePaint()
    {
        // The stroke width, text size and shadow use fractions below 1, so at these defaults they
        // are under one pixel.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        p.setColor(valueColor);
        p.setStyle(Style.FILL_AND_STROKE);
        p.setStrokeWidth(0.005f);
        p.setTextSize(valueTextSize);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.SANS_SERIF);
        p.setShadowLayer(0.01f, 0.002f, 0.002f, this.shadowColor);

        return p;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long elapsedTime = 0;

        if(!this.initialized)
        {
            // Geometry is built lazily here rather than in onSizeChanged, and both depend on the
            // stored viewWidth and viewHeight.
            initGeometry(canvas);
        }
        
        // Each draw moves the needle one degree, so the swing's speed follows how often onDraw
        // runs.
        if(swingCount > 0)
        {
            elapsedTime = System.currentTimeMillis() - startTime;

            if(needleReversing)
            {
                // The stop test runs only while climbing on the last swing; casting to int lets a
                // needle anywhere between -1 and 1 (exclusive) count as level.
                if(this.swingCount == 1 && (int)this.needleRotation == 0)
                {
                    this.swingCount = 0;
                }
                else if(this.needleRotation < 15)
                {
                    this.needleRotation++;
                }
                else
                {
                    this.needleReversing = !this.needleReversing;
                    this.swingCount--;
                }
            }
            else
            {
                if(this.needleRotation > -15)
                {
                    this.needleRotation--;
                }
                else
                {
                    this.needleReversing = !this.needleReversing;
                }
            }
        }
                
        // Drawn before the rotation matrix is applied, so both scales stay fixed while the face
        // and pointer turn. The front scale covers 60 to 120 degrees clockwise from the top, and
        // the back scale 240 to 300.
        drawTicks(canvas, backTickAngle);
        drawTicks(canvas, frontTickAngle);

        // Rotate the rotation matrix to the current needle heading
        rotationMatrix.setRotate(needleRotation, centerX, centerY);
        
        // Everything drawn after this turns with needleRotation about the dial center.
        canvas.concat(rotationMatrix);

        canvas.drawCircle(centerX, centerY, radius, outerPaint);
        canvas.drawCircle(centerX, centerY, radius - 8 * scale, facePaint);
        // Android measures arc angles clockwise from 3 o'clock, so the two 30-degree arcs cover
        // 190 to 220 and 320 to 350 degrees, both in the upper half.
        canvas.drawArc(arcRect, 190, 30, false, arcPaint);

        canvas.drawArc(arcRect, 320, 30, false, arcPaint);

        // dots
        float r = radius * 2 / 3;
        // The dots sit at 2/3 of the face radius at top, bottom and the four 45-degree diagonals,
        // leaving left and right free for the pointer. diagonalOffset is r/√2; a 60 px radius
        // gives r = 40 and an offset of about 28.28.
        float diagonalOffset = (float) Math.sqrt((r * r / 2));
        canvas.drawCircle(centerX, centerY + r, 2 * scale, tickDotPaint);
        canvas.drawCircle(centerX + diagonalOffset, centerY + diagonalOffset, 2 * scale,
                tickDotPaint);
        canvas.drawCircle(centerX + diagonalOffset, centerY - diagonalOffset, 2 * scale,
                tickDotPaint);

        canvas.drawCircle(centerX, centerY - r, 2 * scale, tickDotPaint);
        canvas.drawCircle(centerX - diagonalOffset, centerY - diagonalOffset, 2 * scale,
                tickDotPaint);
        canvas.drawCircle(centerX - diagonalOffset, centerY + diagonalOffset, 2 * scale,
                tickDotPaint);

        canvas.drawPath(pointerPath, pointerPaint);

        // and the pointers on the tip
        float xPointerTip = centerX + pointerOffset + pointerSize / 2; // tip of
                                                                       // the
                                                                       // pointer
        drawTriangle(xPointerTip + 4 * scale, centerY, 4 * scale, 6 * scale,
                true, indicatorPaint, canvas);
        // Each arrowhead's point lies 4*scale beyond its end of the bar and points outward, with
        // its base 6*scale back toward the center.
        drawTriangle(centerX - pointerOffset - pointerSize / 2 - 4 * scale,
                centerY, 4 * scale, 6 * scale, false, indicatorPaint, canvas);

        // The ring marker is a filled dot with a slightly smaller red ring on top, set 3/4 of the
        // way out along the right half of the pointer.
        canvas.drawCircle(centerX + pointerOffset * 3 / 4, centerY,
                pointerSize / 3, tickDotPaint);
        canvas.drawCircle(centerX + pointerOffset * 3 / 4, centerY,
                pointerSize / 3 - 2 * scale, arcPaint);

        // Posts a frame 25 ms ahead only during the first second after setSwingCount.
        if(swingCount > 0 && elapsedTime < animationDuration)
        {
            postInvalidateDelayed(1000 / frameRate);
        }
        
        // Requests another draw after every frame, so swing steps keep coming after the delayed
        // posts stop.
        invalidate();
    }

    @Override 
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.viewWidth = w;
        this.viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
        // The dial is 80% of the width, e.g. 1000 px gives 800; bounds is that square centered in
        // the view.
        dialSize = w;
        dialSize = dialSize * 0.8f;
        initialized = false;
        bounds = new RectF((w - dialSize) / 2, (h - dialSize) / 2, (w
                - dialSize) / 2 + dialSize, (h - dialSize) / 2 + dialSize);
        initDefaults();
    }

}
