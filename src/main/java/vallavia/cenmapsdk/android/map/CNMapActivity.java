/*
 * Finds every CNMapView in the window once the layout is set. On each resume it asks them to lay
 * out again: CNMapView.onLayout registers the view as the shared manager's listener and stage. A
 * subclass must call initMapActivity after setContentView, or no view is found.
 */
package vallavia.cenmapsdk.android.map;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * An activity that shows CNMapViews. The map manager is shared by every map screen, so each time
 * this one resumes its map views take the manager back: they become its listener and stage.
 */
public abstract class CNMapActivity extends Activity {
	private ArrayList<CNMapView> mMapViews = new ArrayList<CNMapView>();

	/** Call after setContentView: finds the layout's map views. */
	protected void initMapActivity() {
		mMapViews.clear();
		// The search starts at the decor view, so it covers the whole window depth first.
		findMapViews(getWindow().getDecorView());
	}

	private void findMapViews(View v) {
		// The search does not descend into a CNMapView, so a map view nested in another is not
		// found.
		if (v instanceof CNMapView)
			mMapViews.add((CNMapView) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				findMapViews(((ViewGroup) v).getChildAt(i));
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (CNMapView v : mMapViews)
			v.requestLayout();
	}

	protected abstract boolean isRouteDisplayed();
}
