/*
 * Glide module that asks Glide to decode images as ARGB_8888 and registers no components of its
 * own.
 */
package com.mivorio.dev417767.app825811;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        // Decode images with full ARGB_8888 quality
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders and decoders.
     */
    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
