package com.selrilin.lagubtsoffline.rasendria;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Kept equal to the span last set by setSpanCount.
	 */
	protected int columns;
	/**
	 * The span given to the constructor, used as the base for each new calculation.
	 */
	protected final int minColumns;
	//Saves a weak reference to the RecyclerView that current uses this layout manager
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	/**
	 * Instantiates a new column grid layout manager.
	 *
	 * @param context
	 *            the context
	 * @param spanCount
	 *            the span count
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		minColumns = spanCount;
	}

	/**
	 * Calculates number of renderable columns based on the width of the RecyclerView
	 *
	 * @param spanCount the minimum span count
	 * @return the span count to use
	 */
	protected final int calculateSpanCount(final int spanCount) {
		RecyclerView rv=recyclerViewRef.get();
        if (rv==null) {
            return spanCount;
        }
		if (rv.getWidth() == 0) {
			//width not known yet, recalculate once the layout is done
			rv.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(rv));
			return spanCount;
		}
		Context recyclerViewContext=rv.getContext();
        if (ScreenUtils.isLargeScreen(recyclerViewContext)) {
            //work out span count by width
            int targetSpan=spanCount;
            final int minColumnSpans = spanCount;
            //which span count gives a column width closest to the target column width?
            int gridWidth = ScreenUtils.getGridWidth(recyclerViewContext) / spanCount;
            int spaceUntilMax = 9;
            int estWidth;
            int spanDiff, bestSpanDiff = Integer.MAX_VALUE;
            int bestSpan = minColumnSpans;
            int prevSpanDiff = Integer.MAX_VALUE;
            while (spaceUntilMax > 0) {
                // This tries spans from spanCount up to spanCount+8. Example: with spanCount 2 it
                // tries 2 to 10.
                targetSpan = minColumnSpans + 9 - spaceUntilMax;
                estWidth = rv.getWidth() / targetSpan;
                spanDiff = Math.abs(estWidth-gridWidth) ;
                if (spanDiff<bestSpanDiff) {
                    bestSpan=targetSpan;
                    bestSpanDiff=spanDiff;
                } else if (spanDiff>prevSpanDiff) {
                    break;
                }
                spaceUntilMax--;
                prevSpanDiff=spanDiff;
            }
            return bestSpan;
        } else {
            //otherwise keep the given number of columns
            return spanCount;
        }
    }

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef=new WeakReference<RecyclerView>(view);
		setSpanCount(calculateSpanCount(minColumns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef=new WeakReference<RecyclerView>(null);
	}


	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.columns=spanCount;
	}

	/**
	 * Recalculates the span count once the RecyclerView has been laid out and its width is known.
	 */
	final protected class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public GlobalLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener only exists from API 16; older versions need the
			// deprecated name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// This assumes the view still uses a GridLayoutManager; the span is worked out from this
			// outer manager's minColumns.
			final GridLayoutManager glm= ((GridLayoutManager)recyclerView.getLayoutManager());
			glm.setSpanCount(calculateSpanCount(minColumns));
		}
	}

}
