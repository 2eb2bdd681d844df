/*
 * Image button that paints a count badge over its top right corner after the normal button
 * drawing, and paints nothing extra at 0 or below. The badge drawable and the text color come from
 * resources, and the text size scales with screen density.
 */
package com.dormeren.common.android.ui.toolkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

import com.cyvitec.vvmclient.android.R;

/**
 * An image button with a counter badge in its top right corner, drawn while the count is above 0.
 */
public class CounterOverlayButton extends ImageButton {

	private int mCount;
	private final Drawable mBadge;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CounterOverlayButton(Context context) {
		super(context);
		mBadge = context.getResources().getDrawable(R.drawable.message_count_bg);
		mTextPaint.setColor(context.getResources().getColor(R.color.counter_indicator_text));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// 12 px per density unit: 12 px at mdpi, 24 px at density 2.
		mTextPaint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
	}

	public int getCount() {
		return mCount;
	}

	/**
	 * Only asks for a redraw: it is called while laying out.
	 */
	public void setCount(int count) {
		if (count != mCount) {
			mCount = count;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCount > 0) {
			String text = String.valueOf(mCount);
			// The badge is a square 1.6 times the text size: 12 px text gives (int) 19.2 = 19 px,
			// drawn from (width - 19, 0) to (width, 19).
			int size = (int) (mTextPaint.getTextSize() * 1.6f);
			int right = getWidth();
			mBadge.setBounds(right - size, 0, right, size);
			mBadge.draw(canvas);
			// x is the badge's centre. The baseline is the badge's middle minus half of ascent +
			// descent, and ascent is negative, so the glyphs sit midway vertically.
			canvas.drawText(text, right - size / 2f, size / 2f - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
		}
	}
}
