package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// Automatically chooses the number of columns based on the width of the RecyclerView and the device type (phone or tablet).
public class ColumnGridLayoutManager extends GridLayoutManager
{
	public ColumnGridLayoutManager(Context context, int defaultColumnCount)
	{
		super(context, defaultColumnCount);
	}

	/**
	 * Adjusts the span count based on the width of the RecyclerView and its context (determines if on tablet or phone).
	 * On a tablet, the span count is chosen from baseSpanCount to baseSpanCount+8 so that the cell width is closest to the screen width divided by baseSpanCount.
	 * Otherwise the span count is just baseSpanCount.
	 */
	protected final int calculateSpanCount(int baseSpanCount)
	{
		RecyclerView rv = recyclerViewRef.get();
		if(rv == null) return baseSpanCount;
		// If the new measured width is 0, this means that we haven't been laid out yet, but at least we have a RecyclerView that is attached to a window.
		// In this case, use a ViewTreeObserver to tell us when we are laid out soon, then we can grab a non-zero width.
		if(rv.getWidth() == 0)
		{
			// Add our own SpanCountUpdater to the list of listeners to be notified when the view tree has been laid out and has figured out the width of the RecyclerView.
			rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
		}
		else
		{
			Context context = rv.getContext();
			if(ScreenUtils.isTablet(context))
			{
				// Choose the column count whose cell width is closest to the screen width divided by the base count.
				int newWidth = rv.getWidth();
				// baseSpanCount must be positive. 0 throws ArithmeticException here.
				int ideal = ScreenUtils.getScreenWidth(context) / baseSpanCount;
				int bestWidthResult = Integer.MAX_VALUE;
				int possibleSpanCount = -1;
				int bestSpanCount = baseSpanCount;
				int previousWidthResult = bestWidthResult;
				// Determine which span count will make grid cells with a width closest to "ideal".
				for(int n = 0; n < 9; n++)
				{
					possibleSpanCount = baseSpanCount + n;
					int widthResult = Math.abs((newWidth / possibleSpanCount) - ideal);
					if(widthResult < bestWidthResult)
					{
						bestWidthResult = widthResult;
						bestSpanCount = possibleSpanCount;
					}
					else if(widthResult > previousWidthResult)
						break;
					previousWidthResult = widthResult;
				}
				return bestSpanCount;
			}
			else // Stay at the current column count if on a phone.
			{
				return baseSpanCount;
			}
		}
		
		return baseSpanCount; // Not laid out yet; the SpanCountUpdater sets the column count later.
	} 

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		// Set the reference to the newly attached RecyclerView.
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		// Find out what the number of columns should be.
		setSpanCount(calculateSpanCount(spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
	
	protected int spanCount;
	
	/**
	 * Weak, so the layout manager does not keep a RecyclerView alive. It is cleared on detach, and
	 * calculateSpanCount then returns the base count.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	
	
	/**
	 * Runs once after the first layout that gives the RecyclerView a width, then recomputes the
	 * column count.
	 */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
	{
		public SpanCountUpdater(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}
		
		/**
		 * Called when the RecyclerView is laid out. Removes this listener and updates the span count.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout()
		{
			// The listener is removed first so the relayout caused by setSpanCount does not call
			// it again. The new method name exists only from API 16.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
		}
		
		private RecyclerView recyclerView;
	}
}
