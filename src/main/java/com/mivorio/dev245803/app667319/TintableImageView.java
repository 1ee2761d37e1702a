/*
 * ImageView that tints its image with a ColorStateList through a color filter, using the color
 * that matches the current drawable state. The tint comes from the first attribute of the
 * TintableImageView styleable, read as a resource reference or an inline value, or from setTint.
 * drawableStateChanged reapplies the filter when the list is stateful, so colors for states such
 * as pressed follow the view.
 */
package com.mivorio.dev245803.app667319;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tint;
    /**
     * SRC_IN keeps the drawable's alpha but replaces its color with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint()
    {
        if (tint != null) {
            // When no state matches, the fallback 0 is fully transparent, which under SRC_IN makes
            // the image invisible.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, AttrStyles.Styleables.TintableImageView, defStyle, 0);
                int tintResId = a.getResourceId(0, 0);
                // A resource reference is resolved through AppCompatResources; otherwise the
                // attribute is read directly and may yield null, which means no tint.
                if (tintResId != 0) {
                    tint = AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    tint = a.getColorStateList(0);
                }
                a.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException ex) {
            // a missing tint resource leaves the image untinted
        }
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tint = tint;
        this.tintMode = tintMode;
        // A null tint clears the filter entirely instead of applying a transparent color.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }
}
