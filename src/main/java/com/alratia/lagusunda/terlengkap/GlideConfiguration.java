/*
 * Glide module that asks Glide to decode images as 32-bit ARGB_8888 bitmaps and registers no extra
 * components.
 */
package com.alratia.lagusunda.terlengkap;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // PREFER_ARGB_8888 keeps full alpha and colour precision at four bytes per pixel.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
