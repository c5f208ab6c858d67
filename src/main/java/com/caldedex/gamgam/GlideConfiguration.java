package com.caldedex.gamgam;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 options) {
        // Asks the image loader for 32-bit ARGB bitmaps rather than a lower-quality format.
        options.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
