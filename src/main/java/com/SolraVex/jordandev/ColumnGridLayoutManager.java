/*
 * Grid layout manager that, when GridDimensions reports adaptive columns, widens its span count so
 * columns stay near a target width. The requested count is kept as a base in spanCount, while the
 * derived count goes straight to the superclass. Attaching to a window triggers the computation,
 * and if the view has no width yet, a one-shot global layout listener repeats it after layout.
 */
package com.SolraVex.jordandev;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * The base count last passed to setSpanCount; the count actually applied can be larger after
	 * computeSpanCount.
	 */
	protected int spanCount;
	/**
	 * Holds the RecyclerView only while attached, so after detach computeSpanCount returns the
	 * base count.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>( null );


	public ColumnGridLayoutManager( final Context context, final int spanCount ) {
		super( context, spanCount );
	}

	/**
	 * The result is never below minSpanCount. Callers pass the count last given to the constructor
	 * or setSpanCount, so a recompute starts from it again. minSpanCount must be positive because
	 * it is used as a divisor.
	 */
	protected final int computeSpanCount( final int minSpanCount ) {
		RecyclerView view = this.recyclerViewRef.get();
		if ( view == null ) {
			// Not attached to a window. Just return the minimum span count.
			return minSpanCount;
		}

		// Width is zero before the first layout pass, so the listener recomputes once layout has
		// run.
		if ( view.getWidth() == 0 ) {
			ViewTreeObserver observer = view.getViewTreeObserver();
			ColumnLayoutListener listener = new ColumnLayoutListener( view );
			observer.addOnGlobalLayoutListener( listener );
			// Not laid out yet. Just return the minimum span count.
			return minSpanCount;
		}

		Context context = view.getContext();
		if ( GridDimensions.usesAdaptiveColumns( context ) ) {
			int viewWidth = view.getWidth();
			// Target column width is the base grid width split over the base count.
			int columnMinWidth = GridDimensions.getBaseGridWidth( context ) / minSpanCount;

			int bestDiff = Integer.MAX_VALUE;
			int newSpanCount = minSpanCount;

			int prevDiff = Integer.MAX_VALUE;

			// Tries counts minSpanCount to minSpanCount + 8, keeping the one whose column width is
			// nearest the target and stopping once the gap grows. Example: width 1000, base grid
			// width 600, minSpanCount 3 gives target 200; counts 3, 4, 5 give gaps 133, 50, 0,
			// then 6 gives 34, which exceeds 0, so the loop stops with 5.
			for ( int i = 0; i < 9; ++i ) {
				int numColumns = minSpanCount + i;
				int columnWidth = viewWidth / numColumns;
				int diff = Math.abs( columnWidth - columnMinWidth );

				if ( diff < bestDiff ) {
					bestDiff = diff;
					newSpanCount = numColumns;
				} else {
					if ( diff > prevDiff ) {
						break;
					}
				}

				prevDiff = diff;
			}

			return newSpanCount;
		} else {
			return minSpanCount;
		}
	}

	@Override
	public void onAttachedToWindow( RecyclerView recyclerView ) {
		super.onAttachedToWindow( recyclerView );

		this.recyclerViewRef = new WeakReference<RecyclerView>( recyclerView );
		// Calls super so the computed count is applied without replacing the base count in
		// spanCount.
		super.setSpanCount( this.computeSpanCount( this.spanCount ) );
	}

	@Override
	public void onDetachedFromWindow( RecyclerView recyclerView, RecyclerView.Recycler recycler ) {
		super.onDetachedFromWindow( recyclerView, recycler );

		this.recyclerViewRef = new WeakReference<RecyclerView>( null );
	}

	@Override
	public void setSpanCount( int spanCount ) {
		super.setSpanCount( spanCount );
		this.spanCount = spanCount;
	}

	protected final class ColumnLayoutListener
			implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public ColumnLayoutListener( RecyclerView recyclerView ) {
			this.recyclerView = recyclerView;
		}

		@SuppressLint( "NewApi" )
		@SuppressWarnings( "deprecation" )
		@Override
		public final void onGlobalLayout() {
			/**
			 * Remove the listener to only run once.
			 */
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
			else
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
			// Calls super for the same reason as on attach, so spanCount stays the base count.
			ColumnGridLayoutManager.super.setSpanCount( ColumnGridLayoutManager.this.computeSpanCount( ColumnGridLayoutManager.this.spanCount ) );
		}
	}
}
