/*
 * Returns a view to its neutral state: fully opaque, unscaled, untranslated, unrotated and pivoted
 * at its centre. It also clears the interpolator and start delay left on its animator.
 */
package com.talvovex.alpha.viewpager;

import android.support.v4.view.ViewCompat;
import android.view.View;

public final class ViewResetter {
  public static void resetView(View view) {
    ViewCompat.setAlpha(view, 1f);

    ViewCompat.setScaleY(view, 1f);
    ViewCompat.setScaleX(view, 1f);

    ViewCompat.setTranslationY(view, 0f);
    ViewCompat.setTranslationX(view, 0f);

    ViewCompat.setRotation(view, 0f);
    ViewCompat.setRotationY(view, 0f);
    ViewCompat.setRotationX(view, 0f);

    // This uses integer division, so a view 101 px tall gets a pivot of 50.
    ViewCompat.setPivotY(view, view.getMeasuredHeight() / 2);
    ViewCompat.setPivotX(view, view.getMeasuredWidth() / 2);

    ViewCompat.animate(view)
        .setInterpolator(null)
        .setStartDelay(0L);
  }
}
