package com.talvovex.alpha.viewpager;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Puts fixed values back on a view, so nothing left by an earlier animation carries over.
 */
public final class ViewResetter {
  public static void resetView(View view) {
    ViewCompat.c(view, 1f);

    ViewCompat.h(view, 1f);
    ViewCompat.g(view, 1f);

    ViewCompat.b(view, 0f);
    ViewCompat.a(view, 0f);

    ViewCompat.d(view, 0f);
    ViewCompat.f(view, 0f);
    ViewCompat.e(view, 0f);

    // Pivot values come from half the measured size; a 200×80 view gets 40 and 100.
    ViewCompat.j(view, view.getMeasuredHeight() / 2);
    ViewCompat.i(view, view.getMeasuredWidth() / 2);

    ViewCompat.n(view)
        .setInterpolator((Interpolator) null)
        .b(0L);
  }
}
