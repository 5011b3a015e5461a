/*
 * Draws dividers between RecyclerView items. getItemOffsets reserves space after each item: below
 * it in a vertical list, to its right otherwise. onDraw paints a rectangle of the same size into
 * that space for every attached child. Both calls share one Paint and one pixel size, loaded
 * lazily from the resources of the first list.
 */
package com.evrotro.app.widgets.divider;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a gap of the size resource after each item along the orientation and fills it with the
 * colour resource. Both resource ids are resolved from the list's resources on first use.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final int colorRes;
    private final int dimenRes;
    private Paint paint;
    private int size;

    public DividerDecoration(int orientation, int colorRes, int dimenRes) {
        this.orientation = orientation;
        this.colorRes = colorRes;
        this.dimenRes = dimenRes;
    }

    /**
     * Runs only once: a null paint marks the unresolved state, and later calls reuse the first
     * colour and size. Both callbacks call this first, so size is never read before it is set.
     */
    private void resolve(RecyclerView parent) {
        if (paint == null) {
            paint = new Paint();
            paint.setColor(parent.getResources().getColor(colorRes));
            size = parent.getResources().getDimensionPixelSize(dimenRes);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        resolve(parent);
        // Any orientation other than vertical is treated as horizontal.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        resolve(parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The rectangle starts at the child's bottom edge and spans size pixels, exactly
                // the gap reserved in getItemOffsets.
                canvas.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + size, paint);
            } else {
                canvas.drawRect(child.getRight(), child.getTop(), child.getRight() + size, child.getBottom(), paint);
            }
        }
    }
}
