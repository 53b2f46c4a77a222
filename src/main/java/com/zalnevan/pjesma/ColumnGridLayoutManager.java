package com.zalnevan.pjesma;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Variation on `GridLayoutManager` that automatically sets the span count based on a ratio of the
 * item width to the parent's width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Performs automated computations for the span count of the GridLayoutManager.
	 */
	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from API 16.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			((GridLayoutManager)(recyclerView.getLayoutManager())).setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
		}
	}

	/**
	 * Number of columns.
	 */
	protected int spanCount;

	/**
	 * Weak reference to its RecyclerView parent.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	protected final int computeSpanCount(int spanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null)
			return spanCount;

		// Width is 0 before the first layout. The count is recomputed once from a one-shot
		// global-layout listener.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
			return spanCount;
		}

		final Context context = recyclerView.getContext();

		if (ScreenUtils.shouldComputeColumns(context)) {
			final int widthPixels = recyclerView.getWidth();
			int result = spanCount;
			int closestDifference = Integer.MAX_VALUE;
			// The result is never below the incoming count.
			int minimumSpanCount = spanCount;
			final int targetWidth = ScreenUtils.getTargetWidth(context);
			// spanCount must be at least 1, or the search below divides by zero.
			int previousDifference = Integer.MAX_VALUE;

			// Try up to nine span counts and keep the one whose item width is closest to the target.
			while (result < spanCount + 9) {
				int widthDifference = Math.abs(widthPixels / result - targetWidth);
				if (widthDifference < closestDifference) {
					minimumSpanCount = result;
					closestDifference = widthDifference;
				} else if (widthDifference > previousDifference)
					break;

				previousDifference = widthDifference;
				result++;
			}

			return minimumSpanCount;
		} else {
			return spanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// Weak reference so a detached RecyclerView is not kept alive.
		recyclerViewRef = new WeakReference<>(view);
		setSpanCount(computeSpanCount(this.spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Stored so the next recompute starts its search from the current count.
		this.spanCount = spanCount;
	}
}
