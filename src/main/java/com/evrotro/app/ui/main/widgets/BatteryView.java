package com.evrotro.app.ui.main.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.evrotro.app.widgets.AppProgressView;

/**
 * Battery level as a progress ring. The percentage text is a separate view.
 */
public class BatteryView extends AppProgressView {
    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBatteryPercent(int percent) {
        setProgress(percent);
    }
}
