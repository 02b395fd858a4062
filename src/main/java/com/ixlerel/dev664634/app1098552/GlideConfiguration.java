package com.ixlerel.dev664634.app1098552;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(GlideBuilder builder) {
        // Prefers 32-bit ARGB decoding over the lower-memory RGB_565 format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
