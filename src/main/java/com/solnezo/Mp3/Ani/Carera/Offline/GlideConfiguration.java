package com.solnezo.Mp3.Ani.Carera.Offline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that sets the decode format for all image loads.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Prefers 32-bit ARGB bitmaps over smaller formats.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
