/*
 * An Animation.AnimationListener for one view: when the animation ends, the view is hidden and
 * then removed from its parent one message later. The start and repeat callbacks do nothing.
 */
package com.mivorio.dev245803.app667319;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * Hides the view when its animation ends and takes it out of its parent.
 */
public final class RemoveOnAnimationEnd implements Animation.AnimationListener
{
    private final View view;

    public RemoveOnAnimationEnd(View view)
    {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // GONE takes effect at once, so the view neither draws nor takes space in the frame before
        // the posted removal runs.
        view.setVisibility(View.GONE);
        final Object parent = view.getParent();
        // Without a ViewGroup parent, for example a view already detached, the view is only
        // hidden.
        if (parent instanceof ViewGroup) {
            // Posted: the animation ends inside the parent's draw pass, which must not lose a
            // child while it runs.
            ((ViewGroup) parent).post(new Runnable() {
                @Override
                public void run()
                {
                    ((ViewGroup) parent).removeView(view);
                }
            });
        }
    }
}
