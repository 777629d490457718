package com.SolraVex.jordandev;

import android.content.Context;

/**
 * The grid's sizes, from the app's resources.
 */
public final class GridDimensions {

	public static boolean usesAdaptiveColumns( final Context context ) {
		return context.getResources().getBoolean( R.bool.adaptive_columns );
	}

	/**
	 * The width in pixels that minSpanCount columns share.
	 */
	public static int getBaseGridWidth( final Context context ) {
		return context.getResources().getDimensionPixelSize( R.dimen.base_grid_width );
	}
}
