/*
 * A FrameLayout subclass that adds no behaviour of its own to the side menu container.
 */
package rocket.trafficeye.android.hmi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The sliding side menu of the main screen. Main only keeps a field of this type.
 */
public class SlideMenu extends FrameLayout {

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
