// Small working stand-in for the MaterialDesign library's Slider (com.gc.materialdesign.views.Slider), which no registry serves; it has only what TuningActivity uses.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal slider with values 0..100: a track, a thumb and a mark at the mid (default) value.
 * The listener hears only values set by the user's touch, not those set with setValue.
 */
public class Slider extends View {
    public interface OnValueChangedListener {
        void onValueChanged(Slider slider, int value);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int value = 0;
    private int mid = 0;
    private OnValueChangedListener listener;

    public Slider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Slider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    public void setMid(int mid) {
        this.mid = mid;
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float r = getHeight() / 2f;
        // Touch positions map to a fixed 0..100 range in this stub, whereas the library's Slider
        // has a settable minimum and maximum.
        int v = Math.round((event.getX() - r) * 100f / (getWidth() - 2 * r));
        v = Math.max(0, Math.min(100, v));
        if (event.getActionMasked() != MotionEvent.ACTION_CANCEL && v != value) {
            value = v;
            invalidate();
            if (listener != null) {
                listener.onValueChanged(this, v);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = getHeight() / 2f;
        float left = r;
        float right = getWidth() - r;
        float x = left + (right - left) * value / 100f;
        float m = left + (right - left) * mid / 100f;
        paint.setStrokeWidth(r / 4f);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left, r, right, r, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(m, r / 2f, m, r * 1.5f, paint);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        canvas.drawLine(left, r, x, r, paint);
        canvas.drawCircle(x, r, r * 0.6f, paint);
    }
}
