/*
 * A FrameLayout subclass that adds no behaviour of its own to the page holder container.
 */
package rocket.trafficeye.android.hmi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The swiping page holder of the main screen. Main only keeps a field of this type.
 */
public class Workspace extends FrameLayout {

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
