package com.alratia.lagusunda.terlengkap;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Glide decodes images as full 32-bit ARGB_8888 rather than a smaller format, trading
        // memory for quality.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
