/*
 * Sets the gaps around each cell of a RecyclerView grid so that neighbouring cells end up exactly
 * one spacing apart and the outer columns sit flush with the parent's edges. It works from each
 * item's layout position, its column and whether it is in the first row. It relies on spanCount
 * matching the layout manager's span count.
 */
package com.dalbeza.smartagriculture;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;
    /**
     * Whether the item before this one is in the first column. It is set from each item's own
     * position, so the order in which items are decorated does not matter.
     */
    private boolean wasLeftEdge = false;

    /**
     * Argument order is spacing first, then span count.
     */
    public GridSpacingItemDecoration(int spacing,int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect,View view,RecyclerView parent,RecyclerView.State state) {
        // column is the cell width once spanCount - 1 gaps are taken out of the parent width;
        // bigColumn is how much wider a plain equal share is. For example, width 330, spacing 10
        // and 3 spans give column 103 and bigColumn 7.
        int column = (int)((parent.getWidth() - (float)this.spacing * (this.spanCount - 1)) / this.spanCount);
        int bigColumn = parent.getWidth()/spanCount - column;
        int position = ((RecyclerView.LayoutParams)view.getLayoutParams()).getViewLayoutPosition(); // item position
        // True for an item in the second column; the branches below then reset it.
        wasLeftEdge = position % spanCount == 1;
        // Only rows after the first get a top gap, so the grid starts flush with the top.
        if(position < spanCount) {
            outRect.top = 0;
        } else {
            outRect.top = spacing;
        }
        // Continuing the example, item 0 gets left 0 and right 7, item 1 gets 3 and 3, and item 2
        // gets 7 and 0, so each gap between cells is 7 + 3 = 10.
        if(position % spanCount == 0) { //第一列
            wasLeftEdge = true;
            outRect.left = 0;
            outRect.right = bigColumn;
        } else if((position + 1) % spanCount == 0) {
            wasLeftEdge = false;
            outRect.right = 0;
            outRect.left = bigColumn;
        } else if(wasLeftEdge){//前一个是第一列
            wasLeftEdge = false;
            outRect.left = spacing - bigColumn;
            // A second column that is also second-to-last borders the last column, so its right
            // side mirrors its left.
            if((position + 2)%spanCount == 0) {
                outRect.right = spacing - bigColumn;
            } else {
                outRect.right = spacing/2;
            }
        }else {
            if((position + 2)%spanCount == 0) {
                wasLeftEdge = false;
                outRect.left = spacing/2;
                outRect.right = spacing - bigColumn;
            } else {
                wasLeftEdge = false;
                outRect.left = spacing/2;
                outRect.right = spacing/2;
            }
        }

        outRect.bottom = 0;
    }
}
