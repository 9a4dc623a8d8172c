package com.mivorio.dev417767.app825811;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    /**
     * Only the decode format is changed on this builder.
     */
    @Override
    public final void a(final f_2 builder) {
        // Decode images with full ARGB_8888 quality
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
