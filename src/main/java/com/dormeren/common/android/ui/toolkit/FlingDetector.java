/*
 * Turns raw touch events into horizontal fling callbacks: the owner passes each MotionEvent to
 * onTouchEvent, which feeds a GestureDetector whose inner listener filters its flings and calls
 * the subclass's onFling with a direction.
 */
package com.dormeren.common.android.ui.toolkit;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class FlingDetector {

	public enum Direction {
		FORWARD, BACKWARD
	}

	private final GestureDetector mGestureDetector;

	public FlingDetector(final Context ctx) {
		mGestureDetector = new GestureDetector(ctx, new FlingListener(ctx));
	}

	/**
	 * Should be called from the panel's <code>onTouchEvent</code>
	 * 
	 * @param event
	 *            {@link MotionEvent}
	 * @return {@code boolean}
	 */
	public boolean onTouchEvent(final MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Called only for flings the listener accepts; FORWARD when velocityX is positive, BACKWARD
	 * otherwise, including zero.
	 */
	abstract void onFling(Direction direction);

	private class FlingListener extends GestureDetector.SimpleOnGestureListener {

		private static final int FLING_DRIFT_THRESHOLD = 2;
		private final int mTouchSlop;

		public FlingListener(final Context ctx) {
			final ViewConfiguration vConf = ViewConfiguration.get(ctx);
			mTouchSlop = vConf.getScaledTouchSlop();
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2,
				final float velocityX, final float velocityY) {
			boolean handled = false;

			// With a missing start or end event nothing is reported and false is returned.
			if ((null != e1) && (null != e2)) {
				final float x1 = e1.getX();
				final float x2 = e2.getX();
				final float subX = Math.abs(x2 - x1);

				final float velX = Math.abs(velocityX);
				final float velY = Math.abs(velocityY);

				final boolean slop = (subX > mTouchSlop);
				// Keeps mostly horizontal flings: with velX 300, velY 500 passes since 600 > 500,
				// but velY 700 fails.
				final boolean motion = ((FLING_DRIFT_THRESHOLD * velX) > velY);

				if (slop && motion) {
					if (0 < velocityX) {
						// x1 <= x2
						FlingDetector.this.onFling(Direction.FORWARD);
					} else {
						// x1 > x2
						FlingDetector.this.onFling(Direction.BACKWARD);
					}
					handled = true;
				}
			}
			return handled;
		}

	};

}
