/*
 * Lays out children like a RelativeLayout and can run a visual countdown over them. A Handler
 * message chain lowers the level of a LevelListDrawable once per step, and while it runs, draw
 * paints a dim colour and the centred drawable and touches are intercepted. At zero the finish
 * listener is called and the overlay removed. stopCountDown cancels early without calling the
 * listener.
 */
package com.dormeren.common.android.ui.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.cyvitec.vvmclient.android.R;

public class CountdownRelativeLayout extends RelativeLayout {

	private static final int		MESSAGE_TICK	= 0;

	public interface OnFinishListener {
		public void onFinish();
	}

	OnFinishListener				mListener;

	private int						mCount			= 0;
	private int						mStep			= 0;
	private int						mDimColor 	= 0;

	LevelListDrawable				mDrawable		= null;

	private boolean					mIntercept		= false;
	boolean							mRunning		= false;

	/**
	 * Each tick carries the remaining count in arg1 and the delay in ms in arg2. With count 3 and
	 * step 1000, levels 2, 1 and 0 show at 0, 1 and 2 seconds. The zero message at 3 seconds calls
	 * onFinish and stops. The Handler is bound to the thread that creates the view.
	 */
	private final Handler			mHandler		= new Handler() {
														@Override
														public void handleMessage(final Message msg) {
															final int count = msg.arg1;
															final int step = msg.arg2;
															final int newCount = count - 1;
															if (0 < count) {
																mRunning = true;
																mDrawable.setLevel(newCount);
																invalidate();

																sendMessageDelayed(
																		obtainMessage(
																				MESSAGE_TICK,
																				newCount, step),
																		step);
															}
															else {
																if (null != mListener)
																	mListener.onFinish();
																// Runs after the listener and clears the intercept
																// and running state, then repaints without the
																// overlay.
																stopCountDown();
															}
														}

													};

	public CountdownRelativeLayout(final Context context) {
		// Skips setup, so mDrawable stays null and startCountDown does nothing.
		super(context);
	}

	public CountdownRelativeLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs);
	}

	public CountdownRelativeLayout(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		setup(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		// While a countdown runs, touches are taken from the children and delivered to this
		// layout.
		return super.onInterceptTouchEvent(ev) || mIntercept;
	}

	public void setOnFinishListener(final OnFinishListener listener) {
		mListener = listener;
	}

	private void setup(final Context context, final AttributeSet attrs) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CountdownRelativeLayout);
		// Indices are positions in the CountdownRelativeLayout styleable array. Defaults are a
		// 1000 ms step and a zero count, which leaves the countdown disabled.
		mStep = a.getInt(0,	1000);
		mCount = a.getInt(1, 0);
		mDimColor = a.getColor(3, 0);
		
		final Drawable drawable = a.getDrawable(2);
		// Any other drawable type is ignored, which also disables the countdown.
		if (drawable instanceof LevelListDrawable) {
			mDrawable = (LevelListDrawable) drawable;
		}
		a.recycle();
	}

	@Override
	public void draw(final Canvas canvas) {
		super.draw(canvas);
		if (mRunning && null != mDrawable) {
			// Drawn after the children so the colour dims them; the default 0 is fully
			// transparent.
			canvas.drawColor(mDimColor);

			final int canvasW = getWidth();
			final int canvasH = getHeight();

			final int drawableW = mDrawable.getMinimumWidth();
			final int drawableH = mDrawable.getMinimumHeight();

			// Centres the drawable at its minimum size. A 480x800 view with a 100x100 drawable
			// gives bounds 190,350 to 290,450.
			final Rect bounds = new Rect((canvasW - drawableW) / 2, (canvasH - drawableH) / 2,
					(canvasW + drawableW) / 2, (canvasH + drawableH) / 2);
			mDrawable.setBounds(bounds);
			mDrawable.draw(canvas);
		}
	}

	public void startCountDown() {
		if (null != mDrawable && 0 < mCount) {
			// Touch interception starts at once, but mRunning is only set when the first tick is
			// handled, showing level mCount - 1.
			mHandler.obtainMessage(MESSAGE_TICK, mCount, mStep).sendToTarget();
			mIntercept = true;
		}
	}

	public void stopCountDown() {
		// Removing pending ticks ends the chain, so onFinish is not called after an explicit stop.
		mHandler.removeMessages(MESSAGE_TICK);
		mIntercept = false;
		mRunning = false;
		invalidate();
	}
}
