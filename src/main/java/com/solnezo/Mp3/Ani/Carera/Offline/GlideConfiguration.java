/*
 * Glide module that asks Glide to prefer decoding images into 32-bit ARGB_8888 bitmaps; it
 * registers no extra components, so Glide's defaults stay in place.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
