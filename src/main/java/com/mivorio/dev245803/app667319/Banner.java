/*
 * Inflates a subclass-chosen layout into a container and, for top or bottom anchors when the
 * context passes an eligibility check, schedules a timed slide-out. show checks its arguments,
 * asks the subclass for the layout id, then calls canShow, inflates the layout and passes the new
 * view to initView. The view is added to the container before any auto-hide is set up. show
 * returns true only when a view was actually inflated and added.
 */
package com.mivorio.dev245803.app667319;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class Banner
{
    BannerListener callback;

    protected void onBeforeShow(Activity context)
    {
    }

    protected abstract boolean canShow();
    protected abstract int getLayoutId();
    protected abstract boolean initView(Activity context, View inflaterView);

    boolean shown = false;
    private boolean dismissed = false;

    /**
     * Returns false on a null context or container, when canShow says no, or when inflation yields
     * nothing. Any anchor other than TOP or BOTTOM adds the view with no auto-hide.
     */
    public boolean show(Activity context, ViewGroup fill, int anchor)
    {
        if (context == null) {
            return false;
        }

        if (fill == null) {
            return false;
        }

        LayoutInflater inflater = context.getLayoutInflater();
        View inflaterView = null;

        final int layoutId = getLayoutId();

        if (canShow() && inflater != null) {
            // A null root means the layout's own root layout_ attributes are ignored, and
            // fill.addView assigns default params instead.
            inflaterView = inflater.inflate(layoutId, null);
            if (inflaterView != null) {
                initView(context, inflaterView);
            }
        }

        if (inflaterView != null) {
            fill.addView(inflaterView);
            switch (anchor)
            {
                case BannerConfig.Anchor.TOP:
                    if (BannerConfig.Eligibility.isEligible(context)) {
                        // auto-hide the banner after 20 seconds
                        Handler handler = new Handler();
                        // The Y target of -1 relative to self moves the banner up by its own full
                        // height over 500 ms, speeding up as it goes.
                        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
                        slide.setDuration(500);
                        slide.setInterpolator(new AccelerateInterpolator(1.0f));
                        slide.setAnimationListener(new RemoveOnAnimationEnd(inflaterView));
                        handler.postDelayed(new AutoHideRunnable(inflaterView, slide), 20000);
                    }
                    break;

                case BannerConfig.Anchor.BOTTOM:
                    if (BannerConfig.Eligibility.isEligible(context)) {
                        // auto-hide the banner after 20 seconds
                        Handler handler = new Handler();
                        // The Y target of +1 moves the banner down by its own height, out past the
                        // bottom edge.
                        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                        slide.setDuration(500);
                        slide.setInterpolator(new AccelerateInterpolator(1.0f));
                        slide.setAnimationListener(new RemoveOnAnimationEnd(inflaterView));
                        handler.postDelayed(new AutoHideRunnable(inflaterView, slide), 20000);
                    }
                    break;
            }

            return true;
        }

        return false;
    }

    protected void onHide(Activity context)
    {
    }

    protected void onDismiss(Activity context)
    {
    }
}
