package com.pelrofen.mygalaxy.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps between the tiles of a grid: spacing between columns and between rows, none at the
 * outer edges.
 */
public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;

    public GridSpacingDecoration(int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        // Each tile gives up the same width, so all columns stay equally wide.
        outRect.left = column * spacing / spanCount;
        // For spanCount 3 and spacing 30, left is 0/10/20 and right is 20/10/0, so each tile gives
        // up 20.
        outRect.right = spacing - (column + 1) * spacing / spanCount;
        // The first row gets no top gap.
        if (position >= spanCount) {
            outRect.top = spacing;
        }
    }
}
