package net.mivorio.dev24266.app205691;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide module that prefers ARGB_8888 decoding, four bytes per pixel.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
