/*
 * Moves its view only by a translation recomputed on every frame from the interpolated time, so
 * the view's layout position never changes.
 */
package zalsarix.krishnaflutedhun;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Circles a view as an aarti lamp is circled: one full turn per cycle, clockwise on screen, round a
 * circle of the given radius in px whose centre lies that radius above the view's resting place.
 * Each turn starts and ends where the view rests.
 */
public class LampAnimation extends Animation {
	private final int radius;

	public LampAnimation(View view, int radius) {
		this.radius = radius;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		double angle = 2 * Math.PI * interpolatedTime;
		// At 0.25 with radius 200, sin is 1 and cos is 0, giving (-200, -200); at 0.5 it gives (0,
		// -400).
		t.getMatrix().setTranslate((float) (-radius * Math.sin(angle)), (float) (-radius * (1 - Math.cos(angle))));
	}
}
