/*
 * RecyclerView decoration that adds edge padding around the list and spacing plus a theme divider
 * ahead of items that qualify. An item qualifies when its ViewHolder implements Selectable and
 * returns true; otherwise defaultSelected decides. getItemOffsets reserves space per item by
 * layout position, skipping position 0 for dividers. onDraw paints the divider at the leading edge
 * of each qualifying attached child, skipping child index 0. Both paths share isDividerItem, so a
 * holder's answer must stay the same between layout and drawing.
 */
package com.mivorio.dev245803.app667319;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private int defaultPadding;
    private int edgePadding;

    public interface Selectable {
        boolean isSelectable();
    }

    private boolean defaultSelected;
    private boolean hasHeader;
    private Drawable divider;
    private int orientation;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The theme must supply listDivider; a null drawable would make the offset and draw calls
        // throw.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);

        a.recycle();

        // Only LinearLayoutManager's two orientation constants are accepted.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
        // With a header, position 0 is treated as the header, so the leading edge padding goes on
        // position 1.
        this.hasHeader = true;
        this.defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);

        this.edgePadding = defaultPadding;
    }

    private boolean isDividerItem(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        boolean isSelectable = defaultSelected;

        // Holders that don't implement Selectable fall back to defaultSelected.
        if (viewHolder instanceof Selectable) {
            isSelectable = ((Selectable) viewHolder).isSelectable();
        }

        return isSelectable;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int i = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();
        int topOffset = 0;
        int bottomOffset = 0;

        // With a header and 10 items, position 1 gets leading edgePadding and position 9 gets
        // trailing edgePadding. If position 1 is also the last item, only the leading padding
        // applies because of the else-if.
        if (i == (hasHeader ? 1 : 0)) {
            topOffset = edgePadding;
        }
        else if (i == parent.getAdapter().getItemCount() - 1) {
            bottomOffset = edgePadding;
        }

        // For example, vertical at position 1 with edgePadding 16, defaultPadding 16 and a 1 px
        // divider gives a top offset of 16 + 16 + 1 = 33.
        if (i > 0 && isDividerItem(view, parent)) {
            topOffset += defaultPadding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The last set call decides the offsets: leading space is padding plus divider
                // thickness, and trailing space is any edge padding.
                outRect.set(0, topOffset + divider.getIntrinsicHeight(), 0, bottomOffset);
            }
            else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(topOffset + divider.getIntrinsicWidth(), 0, bottomOffset, 0);
            }
        }
        else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, topOffset, 0, bottomOffset);
            }
            else {
                // In horizontal layouts the leading offset goes into left and the trailing offset
                // into right.
                outRect.set(topOffset, 0, bottomOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL)
        {
            // The divider spans the parent's width inside its padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();

            int height = divider.getIntrinsicHeight();

            for (int i = 1; i < childCount; i++)
            {
                final View child = parent.getChildAt(i);

                if (isDividerItem(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Adding 0.5 then truncating rounds the translation, so the divider follows
                    // item animations: 2.6 becomes 3, and -2.6 becomes -2 because the cast
                    // truncates toward zero.
                    final int top = child.getTop() - params.topMargin + (int)(child.getTranslationY() + 0.5f);
                    final int bottom = top + height;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
        else
        {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();

            int width = divider.getIntrinsicHeight();

            for (int i = 1; i < childCount; i++)
            {
                final View child = parent.getChildAt(i);

                if (isDividerItem(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Same placement rule as the vertical case, along the X axis using
                    // translationX.
                    final int left = child.getLeft() - params.leftMargin + (int)(child.getTranslationX() + 0.5f);
                    final int right = left + width;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
