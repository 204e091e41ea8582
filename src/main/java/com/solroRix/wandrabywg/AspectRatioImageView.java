package com.solroRix.wandrabywg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to its drawable's aspect ratio by width, height or both,
 * optionally capped by a scaled size of a chosen ancestor view.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectRatioMode is a bit flag: 1 selects the width ratio, 2 the height ratio, 3 both.
        useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1);
        useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2);
        // View.NO_ID means no ancestor is used, and the check in onMeasure relies on this value.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Available content size, which can be negative when padding exceeds the spec size.
        double dWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double dHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // If the widthRatio or the heightRatio has been changed (i.e. it is not the default of 1) and
        // there's a parent view whose width or height we can use, then use the parent view's width
        // or height as the available width or height for this view.
        // If there is not a parent view or the default widthRatio and heightRatio have not been changed,
        // then we will use our own measurements as passed to this routine for the available width or
        // height, depending on whether we are using the width or height ratio.
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Only the nearest ancestor with the matching id is used, because the loop breaks on
            // it. The search ends at the window, whose root has no View parent.
            for (ViewParent ancestor = getParent(); ancestor instanceof View; ancestor = ancestor.getParent()) {
                View parent = (View) ancestor;
                if (parent.getId() == parentViewId) {
                    double dParentWidth = -1.0;
                    double dParentHeight = -1.0;

                    // We've found the parent view.  Use either its LayoutParams width and height if
                    // they are positive, or its measured width and height otherwise.
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
                        // measured size, which may still be 0. Example: width 400, widthRatio 0.5
                        // and padding 20 give 180.
                        dParentWidth = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
                        dParentWidth *= widthRatio;
                        dParentWidth -= horizontalPadding;

                        dParentHeight = lp.height > 0 ? lp.height : parent.getMeasuredHeight();
                        dParentHeight *= heightRatio;
                        dParentHeight -= verticalPadding;
                    }

                    // Only limit the available size by a positive parent size.
                    if (lp != null) {
                        // A non-positive result leaves the size as it is; the ancestor can only
                        // lower it.
                        if (dParentWidth > 0 && dWidth > dParentWidth) {
                            dWidth = dParentWidth;
                        }
                        if (dParentHeight > 0 && dHeight > dParentHeight) {
                            dHeight = dParentHeight;
                        }
                    }
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                double dDrawableWidth = drawable.getIntrinsicWidth();
                double dDrawableHeight = drawable.getIntrinsicHeight();
                if (dDrawableWidth > 0 && dDrawableHeight > 0) {
                    // Fits inside both bounds. Example: a 200x100 drawable in 300x300 gives scales
                    // 1.5 and 3, so 1.5 is used and the content is 300x150 before padding.
                    double dScale = Math.min(Math.abs(dWidth / dDrawableWidth), Math.abs(dHeight / dDrawableHeight));
                    // Adding 0.5 before the int cast rounds halves up for non-negative values, so
                    // 149.5 becomes 150.
                    int canvasWidth = ((int)(dDrawableWidth * dScale + 0.5)) + horizontalPadding;
                    int canvasHeight = ((int)(dDrawableHeight * dScale + 0.5)) + verticalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(canvasWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(canvasHeight, MeasureSpec.EXACTLY));
                } else {
                    // Drawables with no intrinsic size report -1, so normal ImageView measuring
                    // applies.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                double dIntrinsicWidth = drawable.getIntrinsicWidth();
                if (dIntrinsicWidth > 0) {
                    // The width spec is kept and only the height is forced. Example: width 300 and
                    // a 200x100 drawable give height 150 plus padding.
                    double dScale = dWidth / dIntrinsicWidth;
                    int canvasHeight = ((int)(dScale * drawable.getIntrinsicHeight() + 0.5)) + verticalPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(canvasHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                double dIntrinsicHeight = drawable.getIntrinsicHeight();
                if (dIntrinsicHeight > 0) {
                    // Same as the width case with the axes swapped: the height spec is kept and
                    // the width is forced.
                    double dScale = dHeight / dIntrinsicHeight;
                    int canvasWidth = ((int)(dScale * drawable.getIntrinsicWidth() + 0.5)) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(canvasWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
