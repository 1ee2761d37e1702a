/*
 * Glide module that makes bitmap decoding prefer ARGB_8888, full 32-bit colour with alpha, and
 * keeps Glide's default components.
 */
package com.mivorio.dev245803.app667319;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Glide's default components are kept.
    }
}
