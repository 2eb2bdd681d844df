package com.dormeren.common.android.ui.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cyvitec.vvmclient.android.R;

/**
 * This ViewGroup amasses a list or adapter content into a passive view. You can
 * also easily change the view if new data is available within the adapter.
 * 
 * You can fling (swipe) through a rather huge list of data easily and quickly.
 * The panel recycles its views and requests them from the adapter upon demand ({@link #nextPanel()}).
 * You may declare this to be a cyclic list of panels,
 * which means if the flinger goes out of the ends it wraps around to the
 * beginning or end respectively.
 * <p>
 * A {@link SmartUpdateAdapter} is needed to provide the wanted details of that
 * view. Please note that you have to provide optimum speed in providing this
 * {@link SmartUpdateAdapter} if you want the <code>FlingPanel</code> to be fast
 * and lag-free.
 */
public class FlingPanel extends FrameLayout {

	/**
	 * Support/Library agnostic constant to show that the selection is invalid
	 * {@link AdapterView#INVALID_POSITION}
	 */
	public static final int INVALID_SELECTION = -1;

	/**
	 * Kinds of panel transition; NONE shows the panel without animation
	 */
	private static enum Animate {
		UPDATE, FORWARD, BACKWARD, NONE
	}

	private boolean mIsCyclic = false;
	/**
	 * Read by the fling detector to swap which direction goes to the next panel.
	 */
	boolean mInverseFlingMotion = false;

	SmartUpdateAdapter mAdapter = null;
	private final AdapterDataSetObserver mDataSetObserver = new AdapterDataSetObserver();

	int mPanelCount = 0;
	/**
	 * Data index of the shown panel; mValidSelection says whether it points at real data.
	 */
	int mSelection = 0;
	private boolean mValidSelection = false;

	private final ViewScrap mViews = new ViewScrap();

	/**
	 * mVisibleView is the shown child; mGoneView is the outgoing child, kept until its out
	 * animation is cleared.
	 */
	View mEmptyView = null;
	private View mVisibleView = null;
	private View mGoneView = null;

	private Animation mInAnimation;
	private Animation mOutAnimation;
	private boolean mBlockTouch = false;

	private Animation mOutBackwardAnimation;
	private Animation mInBackwardAnimation;
	private Animation mOutForwardAnimation;
	private Animation mInForwardAnimation;
	private Animation mOutUpdateAnimation;
	private Animation mInUpdateAnimation;

	private Animation mNoFurtherAnimation;
	private Animation mNoFurtherBackwardAnimation;
	private Animation mNoFurtherForwardAnimation;

	private boolean mFromUser = false;

	private OnPanelChangeListener mListener = null;
	private AdapterView.AdapterContextMenuInfo mContextMenuInfo;

	private final Animation.AnimationListener mAnimListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(final Animation animation) {
			notifyChangeStart();
		}

		@Override
		public void onAnimationRepeat(final Animation animation) {
			// not used
		}

		@Override
		public void onAnimationEnd(final Animation animation) {
			notifyChangeDone();
		}
	};

	/**
	 * Field initializers run after the super constructor, so getContext() already returns the
	 * context here.
	 */
	private final FlingDetector mFlingDetector = new FlingDetector(getContext()) {

		@Override
		void onFling(final Direction direction) {
			switch (direction) {
			case FORWARD:
				forwardPanel();
				break;
			case BACKWARD:
				backwardPanel();
				break;
			}

		}

		private void forwardPanel() {
			// A forward (rightward) fling shows the previous panel unless the motion is inverted.
			if (mInverseFlingMotion) {
				FlingPanel.this.nextPanel();
			} else {
				FlingPanel.this.previousPanel();
			}
		}

		private void backwardPanel() {
			if (mInverseFlingMotion) {
				FlingPanel.this.previousPanel();
			} else {
				FlingPanel.this.nextPanel();
			}
		}
	};

	/**
	 * Flipping your control into an infinite or limited List. The FlingPanel
	 * allows you to flip through infinite content, forward
	 * (next Panel) and backward (previous Panel).
	 * 
	 * @param context
	 *            You need the context
	 */
	public FlingPanel(final Context context) {
		super(context);
		initialize();
	}

	/**
	 * @param context
	 *            The context
	 * @param attrs
	 *            context attributes to be inflated from XML and more
	 * 
	 * @see #setCyclic(boolean)
	 * @see #setInverseFlingMotion(boolean)
	 * @see #setEmptyView(int)
	 */
	public FlingPanel(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize();
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.FlingPanel);
		final int count = a.getIndexCount();
		for (int i = 0; i < count; ++i) {
			final int attr = a.getIndex(i);

			// indices within R.styleable.FlingPanel
			switch (attr) {
			// These literal cases depend on the attribute order declared in the FlingPanel
			// styleable.
			case 0:
				setCyclic(a.getBoolean(attr, false));
				break;
			case 1:
				setInverseFlingMotion(a.getBoolean(attr, false));
				break;
			case 2:
				setEmptyView(a.getResourceId(attr, android.R.id.empty));
				break;
			}
		}
		a.recycle();
	}

	/**
	 * Setting this to true allows you an infinite flinging motion.
	 * 
	 * @param isCyclic
	 *            {@code boolean}
	 */
	public final void setCyclic(final boolean isCyclic) {
		mIsCyclic = isCyclic;
	}

	/**
	 * Setting this to true reverses the functionality of forward and backward.
	 * 
	 * @param invertedFling
	 *            {@code boolean}
	 */
	public final void setInverseFlingMotion(final boolean invertedFling) {
		mInverseFlingMotion = invertedFling;
	}

	/**
	 * If there is no content, this View is displayed
	 * 
	 * @param emptyView
	 *            {@link View} that provides the warning message
	 */
	public final void setEmptyView(final View emptyView) {
		if (null == emptyView) {
			// A null view becomes a blank layout, so mEmptyView is never null after construction.
			mEmptyView = new LinearLayout(getContext());
		} else {
			mEmptyView = emptyView;
		}
	}

	/**
	 * If there is no content this resource layout is displayed
	 * 
	 * @param emptyViewResId
	 *            {@code int} if android.R.id.empty, an empty layout will be used
	 * @see #setEmptyView(View)
	 */
	public final void setEmptyView(final int emptyViewResId) {
		if (android.R.id.empty == emptyViewResId) {
			setEmptyView(null);
		} else {
			// Inflated without a parent so that setCurrentView can add it to this panel later.
			setEmptyView(LayoutInflater.from(getContext()).inflate(
					emptyViewResId, null));
		}
	}

	/**
	 * If you change a panel you probably have to adjust the other ones by
	 * communicating within this Listener. Also useful is the behavior in case
	 * of completely new data.
	 * 
	 * @param listener
	 *            {@link OnPanelChangeListener}
	 */
	public void setOnPanelChangeListener(final OnPanelChangeListener listener) {
		mListener = listener;
	}

	/**
	 * This is used to actually set the Adapter which provides the data to show
	 * in the panels. You have to provide a special {@link SmartUpdateAdapter}
	 * in order to gather a fast and reliable performance.
	 * 
	 * @param adapter
	 */
	public void setAdapter(final SmartUpdateAdapter adapter) {
		if (mAdapter != null) {
			// The old adapter is detached first so its changes no longer refresh this panel.
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		updateFromAdapter();
	}

	void setInvalid() {
		// Only the count is reset; the shown view and selection stay until the next onChanged.
		mPanelCount = 0;
	}

	/**
	 * @return {@link SmartUpdateAdapter}
	 */
	public SmartUpdateAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Set the current panel of the flinger.<br>
	 * 
	 * Note:<br>
	 * Cyclic: means a cyclic flinger list when you increase the number you get
	 * back to the beginning of the list (<code>n+1</code> mod <code>FlingPanel.Count</code> )or set.
	 * 
	 * @param dataIndex
	 *            Based on the Cyclic or not the panel information will be taken
	 */
	public void setCurrentPanel(final int dataIndex) {
		setPanel(dataIndex, Animate.NONE, false);
	}

	void nextPanel() {
		// The index moves forward while the slide plays the backward animation, and the other way
		// round in previousPanel.
		setPanel(mSelection + 1, Animate.BACKWARD, true);
	}

	void previousPanel() {
		setPanel(mSelection - 1, Animate.FORWARD, true);
	}

	private void initialize() {
		prepareAnimations();
		setEmptyView(null);
	}

	private Animation loadAnim(final int anim) {
		final Animation toBeLoaded = AnimationUtils.loadAnimation(getContext(), anim);

		final long formerDuration = toBeLoaded.getDuration();
		// The loaded duration is replaced by computeDurationHint(); when that hint is 0 the
		// duration from the resource is kept.
		toBeLoaded.setDuration(0);
		toBeLoaded.setDuration(toBeLoaded.computeDurationHint());

		if (0 == toBeLoaded.getDuration()) {
			toBeLoaded.setDuration(formerDuration);
		}

		return toBeLoaded;
	}

	private void prepareAnimations() {
		mOutBackwardAnimation = loadAnim(R.anim.slide_out_backward);
		mInBackwardAnimation = loadAnim(R.anim.slide_in_backward);

		mOutForwardAnimation = loadAnim(R.anim.slide_out_forward);
		mInForwardAnimation = loadAnim(R.anim.slide_in_forward);

		mNoFurtherBackwardAnimation = loadAnim(R.anim.no_further_backward);
		mNoFurtherForwardAnimation = loadAnim(R.anim.no_further_forward);

		mOutUpdateAnimation = loadAnim(R.anim.fade_out);
		mInUpdateAnimation = loadAnim(R.anim.fade_in);
	}

	void updatePanelCount() {
		if (null == mAdapter) {
			mPanelCount = 0;
		} else {
			mPanelCount = mAdapter.getCount();
		}
	}

	void updateFromAdapter() {
		updatePanelCount();
		// Only a previously valid selection is followed across data changes; otherwise just the
		// count is refreshed.
		if (mValidSelection) {
			if (restoreCurrentPosition()) {
				// Same row still present: rebind the current view in place, without a transition.
				mViews.updateCurrent();
			} else {
				// Row gone: wrap or clamp the old index and fade to whatever is there now.
				mSelection = constrainSelection(mSelection);
				setPanel(mSelection, Animate.UPDATE, false);
			}
		}
		// With 0 panels, 0 < 0 is false, so the selection is marked invalid.
		mValidSelection = (mSelection < mPanelCount);
	}

	private boolean restoreCurrentPosition() {
		boolean succesful = false;

		if (0 != mPanelCount) {
			final long toBeFoundId = mViews.getCurrentId();
			// The search starts at the old index clamped into range, e.g. index 7 with 5 panels
			// starts at 4.
			int posId = Math.max(0,
					Math.min(mSelection, mPanelCount - 1));
			long realId = mAdapter.getItemId(posId);

			if (realId != toBeFoundId) {
				final Object object = mAdapter.getItem(posId);
				// The adapter decides from the item now at that index which way the shown row has
				// moved.
				final boolean mvForward = mAdapter.shallMoveForwardFrom(object);

				while (realId != toBeFoundId) {
					if (mvForward) {
						++posId;
					} else {
						--posId;
					}

					// Stops at either end; mSelection is then left unchanged and false is
					// returned.
					if (posId < 0 || (mPanelCount - 1) < posId) {
						break;
					}

					realId = mAdapter.getItemId(posId);
				}

				if (realId == toBeFoundId) {
					mSelection = posId;
					succesful = true;
				}
			} else {
				// ids are already the same
				succesful = true;
			}
		}

		return succesful;
	}

	private void cleanupViews() {
		if (null != mGoneView) {
			mGoneView.clearAnimation();
		}
		if (null != mVisibleView) {
			mVisibleView.clearAnimation();
		}
		removeGoneView();
	}

	void setPanel(int toBeSelected, final Animate animation, final boolean fromUsr) {
		// Any leftover outgoing view is stopped and removed first, so at most two children exist
		// during a transition.
		cleanupViews();

		// NONE binds nothing and keeps the previous animations, but setCurrentView starts none for
		// NONE.
		bindAnimations(animation);

		toBeSelected = constrainSelection(toBeSelected);
		// A fling that cannot move (end of a non-cyclic list, or one cyclic panel) plays the "no
		// further" animation on the shown view instead.
		if ((toBeSelected == mSelection)
				&& ((Animate.FORWARD == animation) || (Animate.BACKWARD == animation))) {
			if (null != mVisibleView) {
				mVisibleView.startAnimation(mNoFurtherAnimation);
			}
		} else {
			mFromUser = fromUsr;
			// Set before setCurrentView, whose NONE path notifies at once.
			mSelection = toBeSelected;
			mValidSelection = true;
			setCurrentView(toBeSelected, animation);
		}

	}

	private int constrainSelection(final int toBeSelected) {
		int corrected = 0;
		if (mIsCyclic && 0 < mPanelCount) {
			// Cyclic wraps both ways: with 5 panels, -1 gives 4 and 5 gives 0.
			corrected = (toBeSelected % mPanelCount);
			if (corrected < 0) {
				corrected += mPanelCount;
			}
		} else {
			// Non-cyclic clamps to [0, count-1]; with 0 panels every index becomes 0.
			corrected = Math.max(0, Math.min(toBeSelected, mPanelCount - 1));
		}
		return corrected;
	}

	private void removeGoneView() {
		removeView(mGoneView);
		mGoneView = null;
	}

	private void setCurrentView(final int newIndex, final Animate animation) {
		// handle old, unwanted view
		mGoneView = mVisibleView;
		final boolean firstPanel = (null == mGoneView);
		// The old view stays a child, hidden from layout, while its out animation runs;
		// cleanupViews removes it on the next change.
		if (Animate.NONE != animation && null != mGoneView) {
			mGoneView.setVisibility(View.GONE);
			mGoneView.startAnimation(mOutAnimation);
		} else {
			removeGoneView();
		}

		mVisibleView = mViews.getView(newIndex);
		if (null != mVisibleView) {
			mVisibleView.setVisibility(View.VISIBLE);

			addView(mVisibleView);

			if (Animate.NONE == animation) {
				// onFirstPanel fires only when nothing was shown before.
				if (firstPanel) {
					notifyFirstPanel();
				}
				notifyChangeDone();
			} else {
				// Only the incoming animation carries the listener, so start and done callbacks
				// fire once per transition.
				mInAnimation.setAnimationListener(mAnimListener);
				mVisibleView.startAnimation(mInAnimation);
			}
		}
	}

	void notifyChangeDone() {
		if (null != mListener) {
			int dataIndex = INVALID_SELECTION;
			if (mValidSelection) {
				dataIndex = mSelection;
			}
			mListener.onChanged(this, mVisibleView, dataIndex, mFromUser);
		}
	}

	void notifyChangeStart() {

		if (null != mListener) {
			mListener.onChangeStart(
					this,
					mGoneView,
					mVisibleView,
					(mVisibleView == mEmptyView) ? INVALID_SELECTION : mSelection,
					mFromUser);
		}
	}

	void notifyFirstPanel() {
		if (null != mListener) {
			mListener.onFirstPanel(this, mVisibleView,
					(mVisibleView == mEmptyView) ? INVALID_SELECTION
							: mSelection, mFromUser);
		}
	}

	private void bindAnimations(final Animate transTp) {
		switch (transTp) {
		case UPDATE:
			mInAnimation = mInUpdateAnimation;
			mOutAnimation = mOutUpdateAnimation;
			mNoFurtherAnimation = null;
			break;
		case FORWARD:
			mInAnimation = mInForwardAnimation;
			mOutAnimation = mOutForwardAnimation;
			mNoFurtherAnimation = mNoFurtherForwardAnimation;
			break;
		case BACKWARD:
			mInAnimation = mInBackwardAnimation;
			mOutAnimation = mOutBackwardAnimation;
			mNoFurtherAnimation = mNoFurtherBackwardAnimation;
			break;
		}
	}

	boolean anyRunningAnimations() {
		// True while either bound animation has started and not yet ended.
		return (mInAnimation != null && mInAnimation.hasStarted()
				&& !mInAnimation.hasEnded())
				|| (mOutAnimation != null && mOutAnimation.hasStarted() && !mOutAnimation
						.hasEnded());
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (!mBlockTouch) {
			mFlingDetector.onTouchEvent(event);
		}
		// Always consumes the event so the whole gesture keeps arriving here.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		boolean intercept = false;
		// During a transition touches are kept from the children and not fed to the fling
		// detector.
		if (anyRunningAnimations()) {
			// block the event propagation to the child Views
			intercept = true;
			mBlockTouch = true;
		} else {
			mBlockTouch = false;
		}

		return intercept;
	}

	/**
	 * To provide easy access to the {@link #mEmptyView} for derived stuff. The
	 * view is removed from this layout, too!
	 * 
	 * @return <i>mEmptyView</i>
	 */
	View getEmptyView() {
		// Detached first so that addView in setCurrentView never gets a view that already has a
		// parent.
		removeView(mEmptyView);
		return mEmptyView;
	}

	/**
	 * Two views alternate: the adapter always gets the one not on screen as convertView, because
	 * the shown one is about to animate out.
	 */
	private class ViewScrap {

		/**
		 * Row id until the first data view has been fetched.
		 */
		public static final long INVALID_ROW_ID = Long.MIN_VALUE;

		private View mUsedView = null;
		private View mCachedView = null;
		private long mCurrentRowId = INVALID_ROW_ID;

		public ViewScrap() {
		}

		public View getView(final int position) {
			View result;
			if (0 < mPanelCount) {
				final View tempView = mUsedView;
				mUsedView = mCachedView;
				mCachedView = tempView;
				mCachedView = mAdapter.getView(position, mCachedView,
						FlingPanel.this);
				// Remembered so restoreCurrentPosition can find this row again after the data
				// changes.
				mCurrentRowId = mAdapter.getItemId(position);
				result = mCachedView;
			} else {
				result = getEmptyView();
			}
			return result;
		}

		public void updateCurrent() {
			// The returned view is ignored, so the adapter must rebind the passed view for this to
			// show.
			mAdapter.getView(mSelection, mCachedView, FlingPanel.this);
		}

		public long getCurrentId() {

			return mCurrentRowId;
		}
	}

	class AdapterDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			updateFromAdapter();
		}

		@Override
		public void onInvalidated() {
			setInvalid();
		}
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		// One info object is created and then reused, with target view, position and id refreshed
		// on each call.
		if (null == mContextMenuInfo) {
			mContextMenuInfo = new AdapterView.AdapterContextMenuInfo(mVisibleView,
					mSelection, mSelection);
		} else {
			mContextMenuInfo.targetView = mVisibleView;
			mContextMenuInfo.position = mSelection;
			mContextMenuInfo.id = mSelection;
		}
		return mContextMenuInfo;
	}

	/**
	 * Notifies when the current showed panel changes.
	 */
	public interface OnPanelChangeListener {

		/**
		 * Called BEFORE the animation starts.<br>
		 * There are maximum 2 panels.<br>
		 * The panel <code>panelA</code> can also be the
		 * <code>FlingPanel.EmptyView</code>
		 * 
		 * <br>
		 * <b>Called by a touch event AND an internal animation!</b>
		 * 
		 * @param panel
		 *            {@link FlingPanel} which caused this
		 * @param panelA
		 *            The current Panel which must be manipulated beforehand
		 * @param panelB
		 *            The new Panel which can be manipulated now for sure
		 * @param dataIndex
		 *            The index of the data. On an empty adapter there is a
		 *            dummy panel the index will be {@link #INVALID_SELECTION}<br>
		 *            <br>
		 *            <i>TIP:</i><br>
		 *            Use {@link #INVALID_SELECTION} for checking against<br>
		 *            So use if(<code>index!=FlingPanel.INVALID_SELECTION</code>)<br>
		 *            and not if(<code>dataIndex</code>) (whereas <i>
		 *            <code>INVALID_SELECTION</code></i> is a reserved <b>negative value</b>
		 *            !!!)<br>
		 * @param fromUser
		 *            {@code boolean} <code>true</code> if the change comes from
		 *            a fling of the user, <code>false</code> if it was set
		 *            programmatically
		 * @see FlingPanel#nextPanel()
		 * @see FlingPanel#previousPanel()
		 */
		void onChangeStart(final FlingPanel panel, View panelA,
				final View panelB, final int dataIndex, final boolean fromUser);

		/**
		 * Called AFTER the animation stops.<br>
		 * The new panel can also be the <code>FlingPanel.EmptyView</code>
		 * 
		 * @param panel
		 *            {@link FlingPanel} which caused this
		 * @param newPanel
		 *            The new Panel which can be manipulated now for sure
		 * @param fromUser
		 *            {@code boolean} <code>true</code> if the change comes from
		 *            a fling of the user, <code>false</code> if it was set
		 *            programmatically
		 */
		void onChanged(final FlingPanel panel, final View newPanel,
				final int dataIndex, final boolean fromUser);

		/**
		 * Called when there was no visible panel before<br>
		 * <br>
		 * Useful, if the first show up is implicit and
		 * you have to set a specific text 
		 * 
		 * @param panel
		 *            {@link FlingPanel} which caused this
		 * @param newPanel
		 *            The newly shown Panel
		 * @param fromUser
		 *            {@code boolean} <code>true</code> if the change comes from
		 *            a fling of the user, <code>false</code> if it was set
		 *            programmatically
		 */
		void onFirstPanel(final FlingPanel panel, final View newPanel,
				final int dataIndex, final boolean fromUser);

	}

}
