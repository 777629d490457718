/*
 * Checks that a ColumnGridLayoutManager created with 2 columns sets its span count from the width
 * its RecyclerView gets. A grid at the base grid width gets 2 spans and one at twice that width
 * gets 4, and the wider count survives detaching and reattaching the view.
 */
package com.SolraVex.jordandev;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/**
	 * Each grid has a fixed height of 100 and only the width varies, so a span count can follow
	 * only from the width. The manager is returned so the test can read its span count after
	 * layout.
	 */
	private static ColumnGridLayoutManager addGrid( final Activity activity, final LinearLayout root, final int width ) {
		RecyclerView view = new RecyclerView( activity );
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager( activity, 2 );
		view.setLayoutManager( layoutManager );
		root.addView( view, new LinearLayout.LayoutParams( width, 100 ) );
		return layoutManager;
	}

	@Test
	public void spanCountFollowsTheWidth() {
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		int baseWidth = GridDimensions.getBaseGridWidth( activity );
		LinearLayout root = new LinearLayout( activity );
		root.setOrientation( LinearLayout.VERTICAL );
		ColumnGridLayoutManager base = addGrid( activity, root, baseWidth );
		ColumnGridLayoutManager wide = addGrid( activity, root, 2 * baseWidth );

		activity.setContentView( root );
		// Span counts are checked only after this idle call, which follows setContentView; the
		// same call comes again after the view is re-added.
		AudioCacheServiceTest.idle();

		assertEquals( 2, base.getSpanCount() );
		assertEquals( 4, wide.getSpanCount() );

		// Child 1 is the wide grid because addGrid appends in call order.
		RecyclerView view = (RecyclerView) root.getChildAt( 1 );
		root.removeView( view );
		root.addView( view );
		AudioCacheServiceTest.idle();
		// The re-added view keeps the doubled width, so its count must stay 4 and not fall back to
		// the constructor's 2.
		assertEquals( 4, wide.getSpanCount() );
	}
}
