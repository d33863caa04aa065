package com.solnezo.Mp3.Ani.Carera.Offline;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that drops its adapter when detached, so a screen that outlives the view does not
 * keep the adapter and its views alive.
 */
public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Release the adapter and its recycled views when the view leaves the window.
		swapAdapter(null, true);
	}
}
