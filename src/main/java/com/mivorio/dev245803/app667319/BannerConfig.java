/*
 * Holds banner settings: plain int anchor codes for placement, and an eligibility check whose
 * answer does not depend on the Context it is given.
 */
package com.mivorio.dev245803.app667319;

import android.content.Context;

public final class BannerConfig
{
    /**
     * Where a banner sits in its container; Banner.show slides a TOP banner up and a BOTTOM
     * banner down when it auto-hides.
     */
    public static final class Anchor
    {
        public static final int TOP = 0;
        public static final int BOTTOM = 1;
    }

    /**
     * Stands for the ad service's banner eligibility (the ad SDK is not rebuilt): no banner is
     * eligible, so none auto-hides.
     */
    public static final class Eligibility
    {
        /**
         * Being a constant return, every caller gets false whatever Context it passes, null
         * included.
         */
        public static boolean isEligible(Context context)
        {
            return false;
        }
    }
}
