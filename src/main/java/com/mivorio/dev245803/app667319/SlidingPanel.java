/*
 * LinearLayout that loads the fade animation, sets its length from a styled attribute and hides
 * itself fully when the animation ends. The listener is attached in the constructor, so the end
 * callback fires wherever the animation is run. SavedState parcels one visibility int after the
 * superclass state, so its read and write order must match.
 */
package com.mivorio.dev245803.app667319;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private Animation animation = null;
    private int duration = 300;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, AttrStyles.Styleables.SlidingPanel, 0, 0);
        duration = a.getInt(0, 300);
        a.recycle();
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
        animation.setDuration(duration);
        animation.setAnimationListener(animationListener);
    }

    private boolean open = false;

    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationStart(Animation animation)
        {
        }

        @Override
        public final void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public final void onAnimationEnd(Animation animation)
        {
            // GONE takes the panel out of layout entirely rather than leaving an empty space.
            setVisibility(View.GONE);
        }
    };

    static class SavedState extends BaseSavedState {

        int visibility;

        /**
         * Reads in the same order writeToParcel writes: superclass state first, then visibility.
         */
        private SavedState(Parcel parcel) {
            super(parcel);
            visibility = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        @SuppressWarnings("unused")
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
