/*
 * RecyclerView decoration that pads each item with one fixed offset on all four sides, so
 * neighbouring items end up two offsets apart.
 */
package garnono.moigorod.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same offset on every side of each item.
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
    private int mItemOffset;

    public ItemOffsetDecoration(int itemOffset) {
        mItemOffset = itemOffset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Overwrites whatever super set.
        outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
    }
}
