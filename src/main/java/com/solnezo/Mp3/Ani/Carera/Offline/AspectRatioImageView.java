/*
 * An ImageView that sizes itself from its drawable's aspect ratio. XML attributes, read once in
 * the constructor, choose which dimensions to derive and can cap the space to a fraction of a
 * named ancestor's size. onMeasure subtracts padding from the spec sizes and optionally tightens
 * those bounds from the ancestor. It then builds EXACTLY specs from the drawable's intrinsic size
 * and passes them to ImageView's own measuring. With no drawable, no adjust bit, or a non-positive
 * intrinsic dimension used as a divisor, it measures like a plain ImageView.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * -1 means no ancestor is looked up.
     */
    private final int ratioParentId;
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * widthRatio and heightRatio default to 1.0; when both are 1.0 the ancestor cap is skipped
     * even if ratioParentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute, so a theme-supplied style can provide
        // these values.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // adjust is a bit mask: bit 1 sets width from the ratio, bit 2 sets height; 3 enables both.
        this.useWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.useHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // Returns -1 when the attribute is absent, which matches the sentinel checked in
        // onMeasure.
        this.ratioParentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Every value is copied into a field above, because the TypedArray must not be read after
        // it is recycled.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Calculate padding
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Limit to the size of the parent view having the ratio parent ID
        double maxw = widthSpecSize;
        double maxh = heightSpecSize;
        maxw -= horizontalPadding;
        maxh -= verticalPadding;

        if (this.ratioParentId != -1 && (this.widthRatio != 1.0f || this.heightRatio != 1.0f)) {
            ViewParent parent = this.getParent();
            View ratioParent = null;
            // Walks up the parent chain and stops at the first ancestor whose id matches; if none
            // matches, ratioParent stays null and no cap applies.
            while (parent != null) {
                View p = (View) parent;
                if (p.getId() == this.ratioParentId) {
                    ratioParent = p;
                    break;
                }
                parent = p.getParent();
            }
            if (ratioParent != null) {
                ViewGroup.LayoutParams parentLayoutParams = ratioParent.getLayoutParams();
                if (parentLayoutParams != null) {
                    // A positive fixed layout width is used as is; MATCH_PARENT, WRAP_CONTENT or 0
                    // fall back to the last measured width. For example, an ancestor 400 wide with
                    // widthRatio 0.5 and horizontal padding 20 gives 400*0.5-20 = 180.
                    double parentWidth = parentLayoutParams.width > 0 ? parentLayoutParams.width : ratioParent.getMeasuredWidth();
                    parentWidth *= this.widthRatio;
                    parentWidth -= horizontalPadding;
                    double parentHeight = parentLayoutParams.height > 0 ? parentLayoutParams.height : ratioParent.getMeasuredHeight();
                    parentHeight *= this.heightRatio;
                    parentHeight -= verticalPadding;
                    // The cap can only shrink a bound. A non-positive ancestor result, such as a
                    // measured size of 0 before the first layout, leaves the bound unchanged; with
                    // maxw 300 and parentWidth 180, maxw becomes 180.
                    if (parentWidth > 0 && maxw > parentWidth) {
                        maxw = parentWidth;
                    }
                    if (parentHeight > 0 && maxh > parentHeight) {
                        maxh = parentHeight;
                    }
                }
            }
        }

        Drawable d = this.getDrawable();

        // Scale to the drawable's aspect ratio
        if (d != null) {
            if (this.useWidthRatio && this.useHeightRatio) {
                double imageWidth = (double) d.getIntrinsicWidth();
                double imageHeight = (double) d.getIntrinsicHeight();

                if (imageWidth <= 0 || imageHeight <= 0) {
                    // This is to avoid trying to scale an image which hasn't loaded yet.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The smaller scale makes the image fit both bounds; abs keeps it non-negative if
                // padding exceeded the spec size. Example: bounds 180x500 and a 100x50 drawable
                // give min(1.8, 10) = 1.8, so the content is 180x90; the +0.5 rounds to the
                // nearest pixel.
                double scale = Math.min(Math.abs(maxw / imageWidth), Math.abs(maxh / imageHeight));
                widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((imageWidth * scale) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((imageHeight * scale) + 0.5) + verticalPadding, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else if (this.useWidthRatio) {
                double imageWidth = (double) d.getIntrinsicWidth();
                double imageHeight = (double) d.getIntrinsicHeight();
                if (imageWidth > 0) {
                    // The width spec passes through unchanged, and only the height is derived from
                    // maxw, which may have been capped by the ancestor. Example: maxw 300 and a
                    // 200x100 drawable give 150.5, truncated to 150, then vertical padding is
                    // added.
                    double h = 0.5 + (maxw * imageHeight) / imageWidth;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) h+verticalPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                else {
                    // This is to avoid trying to scale an image which hasn't loaded yet.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (this.useHeightRatio) {
                double imageWidth = (double) d.getIntrinsicWidth();
                double imageHeight = (double) d.getIntrinsicHeight();
                if (imageHeight > 0) {
                    // Mirrors the width-only case: maxh 120 and a 200x100 drawable give 240.5, so
                    // the width becomes 240 plus horizontal padding.
                    double w = 0.5 + (maxh * imageWidth) / imageHeight;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) w+horizontalPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                else {
                    // This is to avoid trying to scale an image which hasn't loaded yet.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            else {
                // No adjust bit is set, so the incoming specs are used as given.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
    }
}
