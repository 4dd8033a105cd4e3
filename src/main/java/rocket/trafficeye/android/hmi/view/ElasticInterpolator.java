/*
 * Eases animation progress with a tension-shaped curve: shifting the input to t-1 maps t=0 to 0
 * and t=1 to 1.
 */
package rocket.trafficeye.android.hmi.view;

import android.view.animation.Interpolator;

public class ElasticInterpolator implements Interpolator {
    private final float mTension;

    public ElasticInterpolator(float tension) {
        mTension = tension;
    }

    public float getInterpolation(float t) {
        t -= 1.0f;
        return t * t * t * t * (t * (mTension + 1) + mTension) + 1.0f;
    }
}
