/*
 * A plain ListView subclass that adds only the inflation constructor, so layouts can name it as a
 * view tag.
 */
package com.vallavia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The ListView of the favourites and my-cities screens, placed in their layouts. Its callers use
 * only ListView's own members.
 */
public class DragListView extends ListView {

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
