package com.dormeren.common.android.ui.toolkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.cyvitec.vvmclient.android.R;

/*
 * Custom seek bar with a record mode, in which it is disabled and shows the record drawable state
 */
public class DualStateSeekBar extends SeekBar {

	/**
	 * Extra drawable state that is added to the normal ones while in record mode.
	 */
	private static final int[] RECORD_STATE = { R.attr.state_record };

	/**
	 * Constructors start in record mode, so the bar is disabled until setRecordMode(false) is
	 * called.
	 */
	private boolean mRecordMode = true;
	private boolean mForceEnabledStateToDiscardDisabledAlpha = false;

	public DualStateSeekBar(Context context) {
		super(context);
		setup();
	}

	public DualStateSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public DualStateSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private void setup() {
		setRecordMode(true);
	}

	/**
	 * Allow setting the seekbar in record mode<br>
	 * In record mode its not possible to manipulate the seekbar
	 * 
	 * @param enabled
	 *            {@code boolean}
	 */
	public void setRecordMode(final boolean enabled) {
		mRecordMode = enabled;
		// Record mode and the enabled state are always opposites, so the user cannot drag while
		// recording.
		setEnabled(!enabled);
		refreshDrawableState();
	}

	/**
	 * Check if the seekbar is in record mode
	 * 
	 * @see #setRecordMode(boolean)
	 * @return {@code boolean}
	 */
	public boolean isInRecordMode() {
		return mRecordMode;
	}

	@Override
	protected int[] onCreateDrawableState(final int extraSpace) {
		int[] drawableState;
		if (isInRecordMode()) {
			// One more slot is requested so that mergeDrawableStates has room for RECORD_STATE.
			final int[] states = super.onCreateDrawableState(extraSpace + 1);
			drawableState = mergeDrawableStates(states, RECORD_STATE);
		} else {
			drawableState = super.onCreateDrawableState(extraSpace);
		}

		return drawableState;
	}

	@Override
	protected void drawableStateChanged() {
		// Disabling the drawable state changed calls for disabled
		// to discard the disabled alpha of the progress drawable state
		mForceEnabledStateToDiscardDisabledAlpha = true;
		super.drawableStateChanged();
		mForceEnabledStateToDiscardDisabledAlpha = false;
	}

	@Override
	public boolean isEnabled() {
		// Reports true only while drawableStateChanged runs, so the drawables get the enabled look
		// even though the bar is disabled.
		return mForceEnabledStateToDiscardDisabledAlpha ? true : super
				.isEnabled();
	}

}
