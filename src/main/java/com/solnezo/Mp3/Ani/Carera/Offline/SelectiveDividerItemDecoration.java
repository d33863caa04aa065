package com.solnezo.Mp3.Ani.Carera.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * An implementation of DividerItemDecoration that lets each view holder decide whether it gets a divider.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by view holders that choose per item whether a divider is drawn before them.
     */
    public interface DividableViewHolder {
        boolean isDividable();
    }


    private int dividerSize;
    private int dividerPadding;
    private boolean defaultDivided;
    private Drawable divider;
    private int orientation;
    private boolean includeFirst;


    /**
     * Throws IllegalArgumentException unless orientation is HORIZONTAL or VERTICAL; the divider
     * drawable comes from the theme's listDivider.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        includeFirst = true;
        // Extra spacing and padding both start at the material_padding dimension, so a divided
        // item that also gets the leading spacing has that value twice on its leading edge.
        dividerPadding = dividerSize = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    }

    /**
     * Holders that do not implement DividableViewHolder fall back to defaultDivided, which stays
     * false unless set elsewhere.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividableViewHolder) {
            DividableViewHolder dividableViewHolder = (DividableViewHolder) holder;
            return dividableViewHolder.isDividable();
        }
        return defaultDivided;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        int start = 0;
        int end = 0;
        // With includeFirst set the first item gets the leading spacing, else the second; the last
        // item always gets the trailing spacing.
        if (position == (includeFirst ? 0 : 1)) {
            start = dividerSize;
        }
        if (position == parent.getAdapter().getItemCount() - 1) {
            end = dividerSize;
        }

        // Position 0 never gets a divider, matching onDraw, which starts at child index 1.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            start += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // Only this second set takes effect. Example: divider height 2, dividerSize 16,
                // divided item at position 1: top = 2 + 16 = 18.
                outRect.set(0, divider.getIntrinsicHeight() + start, 0, end);

            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + start, 0, end, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(start, 0, end, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            int dividerSize = divider.getIntrinsicHeight();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Adds the child's translation, rounded half up for positive values, so the
                    // divider moves with item animations. It lies in the gap just above the child.
                    final int offset = (int) (child.getTranslationY() + 0.5f);
                    final int top = child.getTop() - params.topMargin + offset - dividerSize;
                    final int bottom = top + dividerSize;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            // Horizontal dividers use the intrinsic height as their width, so the drawable needs
            // matching width and height.
            final int dividerSize = divider.getIntrinsicHeight();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int offset = (int) (child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - params.leftMargin + offset - dividerSize;
                    final int right = left + dividerSize;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }


}
