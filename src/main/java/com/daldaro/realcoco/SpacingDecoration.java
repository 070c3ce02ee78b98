/*
 * Adds grid gaps in a RecyclerView that uses a GridLayoutManager. The horizontal gap is split
 * between neighbouring cells so that every column loses the same width, and every row after the
 * first gets a top gap.
 */
package com.daldaro.realcoco;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 그리드 셀 사이 간격 (열마다 같은 폭이 되도록 좌우 간격을 나눔)
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Assumes a GridLayoutManager, and the cast fails with any other layout manager. The
        // column comes from the adapter position and ignores span sizes.
        int position = parent.getChildAdapterPosition(view);
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int column = position % spanCount;
        // Each cell loses spacing*(spanCount-1)/spanCount in total. With spacing 30 and 3 columns,
        // the left/right offsets are 0/20, 10/10 and 20/0, so every cell loses 20.
        outRect.left = column * spacing / spanCount;
        outRect.right = spacing - (column + 1) * spacing / spanCount;
        // Items in the first row get no top offset, so the grid starts flush with its top edge.
        if (position >= spanCount) outRect.top = spacing;
    }
}
