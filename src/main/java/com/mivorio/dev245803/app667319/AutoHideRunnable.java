/*
 * A Runnable that holds a view and its hide animation. Each run starts the animation only while
 * the view is attached to a window; once the view is detached, running it does nothing.
 */
package com.mivorio.dev245803.app667319;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.Animation;

/**
 * Starts the hide animation on the banner view, unless the view has left the window meanwhile.
 */
public final class AutoHideRunnable implements Runnable
{
    private final View view;
    private final Animation animation;

    public AutoHideRunnable(View view, Animation animation)
    {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run()
    {
        if (ViewCompat.isAttachedToWindow(view)) {
            view.startAnimation(animation);
        }
    }
}
