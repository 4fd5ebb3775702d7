/*
 * Draws the theme's list divider between RecyclerView items and reserves room for it. The
 * constructor takes the drawable from android.R.attr.listDivider and sets orientation to 1, its
 * only assignment. As a result, each item gets a horizontal line beneath it spanning the padded
 * width. getItemOffsets adds the divider's size below every item, and onDraw paints the divider
 * into that gap.
 */
package com.albeto.messenger.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    private Drawable divider;
    private int orientation;

    public DividerItemDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        // The TypedArray is recycled as soon as the drawable is read, as the platform requires for
        // these pooled arrays.
        a.recycle();
        orientation = 1;
    }

    @Override
    public final void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == 1) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Example: child bottom 100, bottom margin 4 and divider intrinsic height 2 put
                // the divider from y 104 to 106, from the left padding to the width minus the
                // right padding.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = divider.getIntrinsicHeight() + top;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            return;
        }
        // In the other orientation, each divider is a vertical strip starting at the child's right
        // edge plus its margin, running from the top padding to the height minus the bottom
        // padding.
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        int childCount2 = parent.getChildCount();
        for (int i = 0; i < childCount2; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int right = child.getRight() + params.rightMargin;
            int right2 = right + divider.getIntrinsicHeight();
            divider.setBounds(right, top, right2, bottom);
            divider.draw(c);
        }
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == 1) {
            // The offset goes only on the bottom (or right) edge, so every item, the last
            // included, gets a gap the size of the divider.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
