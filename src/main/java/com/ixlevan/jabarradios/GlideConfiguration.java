package com.ixlevan.jabarradios;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/** Glide module that makes images decode as ARGB_8888. */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Makes decoding prefer ARGB_8888 over the lower-memory default format for every image
        // this builder configures.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
