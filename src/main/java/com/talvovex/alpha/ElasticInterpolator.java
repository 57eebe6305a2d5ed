package com.talvovex.alpha;

import android.view.animation.Interpolator;

// Elastic ease-out: a damped sine wave that settles at 1.
class ElasticInterpolator implements Interpolator {

    double period = 0.9;

    /**
     * Starts at 0 (sine gives -1) and ends within 0.001 of 1.
     */
    public float getInterpolation(float time) {
        return (float)( Math.pow( 2, -10 * time ) * Math.sin( (time - period/4 ) *  ( 2*Math.PI ) / period ) + 1 );
    }
}
