package com.dormeren.common.android.ui.toolkit;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.tools.DateTimeUtils;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaFile;
import com.dormeren.vvmclient.android.media.MediaSource;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.storage.Greeting;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * Basic MediaBar that groups in a consistent and sensible way many of the UI
 * controls conventionally associated to media.<br>
 * <p>
 * Notes: <list>
 * <li>For playback operations, this implementation uses a {@link MediaController}
 * instance.</li>
 * <li>For media recording operations it uses {@link GreetingManager#startTempRecord()}.
 * </li>
 * </list>
 * <p>
 * Typical usage: <br>
 * <pre class="prettyexamples">
 * MediaBar myMediaBar = (MediaBar)findViewById(R.id.my_media_bar_id);
 * myMediaBar.setMediaSource(source, null);
 * myMediaBar.setThresholdReachedListener(...);
 * ...
 * </pre>
 * </p>
 *
 * @see MediaController
 * 
 */
public class MediaBar extends RelativeLayout {

	/**
	 * Refreshes are aligned on multiples of this period of the current position.
	 */
	private static final long PROGRESS_UPDATE_INTERVAL = 40; // millis
	
	private static final int HANDLER_MSG_REFRESH = 1;
	private static final int HANDLER_MSG_DELAY = 2;
	ToggleButton mPlayPauseButton;
	ToggleButton mRecButton;
	TextView mCurrentTimeText;
	private TextView mEndTimeText;
	private int mMediaLength = 0;
	SeekBar mSeekBar;
	private ThresholdReachedListener mListener = null;
	private float mThreshold = 0;
	private boolean mRecordMode;
	/**
	 * Whether starting the playback is disabled
	 */
	private boolean mDisabled = false;
	private com.dormeren.vvmclient.android.storage.Message mMsg;
	/**
	 * The embedded media controller target
	 */
	MediaController mMediaController = new MediaController();
	
	/**
	 * Start time of the current recording
	 */
	private long mStartTime;
	
	int mPlaybackDelay;
	boolean mPlaybackDelayToast;
	
	/**
	 * the meaning of this property is to identify if current playback is on delay.
	 */
	boolean mOnDelay = false;
	
	private final OnClickListener mPlayPauseListener = new OnClickListener() {
		public void onClick(View v) {
			Checkable button = (Checkable)v;
			ToggleButton record = (ToggleButton) findViewById(R.id.media_bar_record_btn);
			if (button.isChecked()) {
				// Recording is disabled during playback only when the media has a non-zero length.
				if( null!= record && 0 != mMediaController.getMediaLength())
					record.setEnabled(false);
				
				//With the speaker phone on, play at once; otherwise after the configured delay.
				if(VVMApplication.getConfiguration().isSpeakerPhoneOn())
					startPlayback();
				else {
					Context context = getContext();
					if(mPlaybackDelayToast) {
						ToastManager.getInstance().bestDurationToast(context, context.getString(R.string.messageconsult_playback_delay_toast,
								Long.valueOf(mPlaybackDelay)), mPlaybackDelay);
					}
					
					// The delay is in seconds: 3 gives a start after 3000 ms. mOnDelay keeps the
					// button checked while waiting.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_MSG_DELAY), mPlaybackDelay*1000L);
					mOnDelay = true;
				}
			} else {
				if(null != record)
					record.setEnabled(true);
				// Stopping also removes a pending delayed start.
				stopPlayBack();
				if(mPlaybackDelayToast)
					ToastManager.getInstance().clearToast();
			}
		}
	};
	
	private final SeekBar.OnSeekBarChangeListener mUserSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
			if (fromTouch) {
				// Only user drags seek. Progress set by refreshNow has fromTouch false, so it does
				// not loop back here.
				mMediaController.seek(progress);
				queueNextRefresh(refreshNow());
			}
		}
	};


	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (HANDLER_MSG_REFRESH == msg.what) {
				queueNextRefresh(refreshNow());
			}
			else if(HANDLER_MSG_DELAY ==  msg.what) {
				// Duplicate delayed starts are dropped, and mOnDelay is cleared first, so playback
				// starts once.
				removeMessages(HANDLER_MSG_DELAY);
				if(mOnDelay) {
					mOnDelay = false;
					startPlayback();
				}
			}
		}
	};

	public MediaBar(Context context) {
		super(context);
		setup(context);
	}

	public MediaBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	/**
	 * Sets the media source for this media bar. Once set, update the layout and
	 * reset the media bar to start from the beginning.
	 * 
	 * @param src the media source endpoint
	 * @param msg the message the media belongs to, if any
	 * @return <code>true</code> if the media source is successfully loaded,
	 *         <code>false</code> else.
	 */
	public boolean setMediaSource(MediaSource src, com.dormeren.vvmclient.android.storage.Message msg) {
		boolean ret = mMediaController.setSource(src);
		mMsg = msg;
		update();

		// The play button is enabled only when a source is set.
		if (null == src)
			mPlayPauseButton.setEnabled(false);
		else
			mPlayPauseButton.setEnabled(true);

		return ret;
	}

	/**
	 * Whether or not a media source is currently set to this media bar.
	 * 
	 * @return <code>true</code> if a media source is set,
	 *         <code>false</code> else.
	 */
	public boolean hasMediaSource() {
		return mMediaController.getSource() != null;
	}

	public void setThresholdReachedListener(ThresholdReachedListener listener, float threshold) {
		mThreshold = threshold;
		mListener = listener;
	}

	public void useLoudSpeaker(boolean flag) {
		mMediaController.useLoudSpeaker(flag);
	}

	public void startPlayBack() {
		if(!mDisabled) {
			// A click goes through the same path as the user's: delay, toast and record button
			// state. It happens only from IDLE.
			if(MediaController.State.IDLE == mMediaController.getState())
				mPlayPauseButton.performClick();
		}
	}
	
	private void setup(Context context) {
		LayoutInflater.from(context).inflate(R.layout.media_bar, this);
		mPlayPauseButton = (ToggleButton) findViewById(R.id.media_bar_play_pause_btn);
		mRecButton = (ToggleButton)findViewById(R.id.media_bar_record_btn);
		mCurrentTimeText = (TextView) findViewById(R.id.media_bar_current_time);
		mEndTimeText = (TextView) findViewById(R.id.media_bar_end_time);
		mSeekBar = (SeekBar) findViewById(R.id.media_bar_seek_bar);

		mPlayPauseButton.setOnClickListener(mPlayPauseListener);
		
		
		mSeekBar.setOnSeekBarChangeListener(mUserSeekListener);

		// The delay is in seconds. The toast setting is read only when the delay is positive.
		mPlaybackDelay = context.getResources().getInteger(R.attr.operator_playback_delay);
		mPlaybackDelayToast = mPlaybackDelay > 0 ? context.getResources().getBoolean(R.attr.operator_playback_delay_toast) : false;
		update();
	}

		
	@Override
	 protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(changed) {
			Rect hitRect = new Rect();
			getDrawingRect(hitRect);
			//Delegate touches on the bar's area, minus its bottom 80 pixels, to the seek bar
			hitRect.bottom -= 80;
			setTouchDelegate(new TouchDelegate(hitRect, mSeekBar));
		}
	}

	/**
	 * (Re-)render the media bar according to media properties
	 */
	private final void update() {
		mMediaLength = mMediaController.getMediaLength();

		// The leading "-" shows the time left.
		mEndTimeText.setText("-" + DateTimeUtils.millisToString(mMediaLength));
		mSeekBar.setMax(mMediaLength);
		queueNextRefresh(refreshNow());
	}

	void startPlayback() {
		if (mMediaController.play()) {
			// An unread message is marked read only once playback really started. In read-only
			// mode the storage is not updated, but the notification is still cancelled.
			if(null != mMsg && mMsg.getStatus().equals(com.dormeren.vvmclient.android.storage.Message.Status.UNREAD)) {
				if(!VVMApplication.readOnlyMode()) {
					mMsg.setStatus(com.dormeren.vvmclient.android.storage.Message.Status.READ);
					mMsg.updateInStorage();
				}
				NewMessageNotification.cancelNotification();
			}
			queueNextRefresh(refreshNow());
		}
		else
			if(mPlayPauseButton.isChecked())	//Playback failed: uncheck the button
				mPlayPauseButton.toggle();
	}

	public void stopPlayBack() {
		mMediaController.pause();
		mHandler.removeMessages(HANDLER_MSG_DELAY);
		mOnDelay = false;
		mPlayPauseButton.setChecked(false);
	}

	final void queueNextRefresh(long delay) {
		// At most one refresh is pending. Refreshes continue only while PLAYING; otherwise the
		// record button is enabled again.
		mHandler.removeMessages(HANDLER_MSG_REFRESH);

		if (MediaController.State.PLAYING == mMediaController.getState()) {
			Message msg = mHandler.obtainMessage(HANDLER_MSG_REFRESH);
			mHandler.sendMessageDelayed(msg, delay);
		}else{
			ToggleButton record = (ToggleButton) findViewById(R.id.media_bar_record_btn);
			if(null != record){
				record.setEnabled(true);
			}
		}
	}

	final long refreshNow() {
		if (null == mMediaController)
			return PROGRESS_UPDATE_INTERVAL;

		int pos;
		if ( mRecordMode ) {
			// In record mode, the position is the wall-clock time since setRecordMode(true).
			pos = (int)( System.currentTimeMillis() - mStartTime );
			
			mCurrentTimeText.setText(DateTimeUtils.millisToString(pos));
			
			int maxDuration = GreetingManager.getInstance().getMaxDuration();
			// Past the maximum duration, recording is stopped, and the temporary file becomes the
			// media source.
			if ( pos > maxDuration ){
				mPlayPauseButton.setEnabled(true);
				mRecButton.setChecked(false);
				setRecordMode(false);
				mEndTimeText.setText("-" + DateTimeUtils.millisToString(maxDuration));
				mSeekBar.setProgress(0);
			}
			else {
				mEndTimeText.setText("-" + DateTimeUtils.millisToString(maxDuration - pos));
				mSeekBar.setProgress(pos);
			}
			
		}
		else {
			boolean isPlay = (MediaController.State.PLAYING == mMediaController.getState());
	
			pos = mMediaController.getCurrentPosition();
			float ratio = (float)pos;
	
			// Example: position 6000 of 10000 gives 0.6, so a threshold of 0.5 is reached.
			if(isPlay)
				ratio = (float)pos / (float)mMediaLength ;
			else
				ratio = 1.0f;
	
			if (null != mListener && isPlay && ratio >= mThreshold) {
				// A listener returning true is removed and fires once. One returning false is
				// called on every refresh past the threshold.
				if (mListener.onThresholdReached())
					setThresholdReachedListener(null, mThreshold);
			}
	
			mCurrentTimeText.setText(DateTimeUtils.millisToString(pos));
			mEndTimeText.setText("-" + DateTimeUtils.millisToString(mMediaController.getMediaLength() - pos));
			
			mSeekBar.setProgress(pos);
			
			// The button stays checked while a delayed start is pending.
			mPlayPauseButton.setChecked(isPlay || mOnDelay);
		}
		// The next refresh falls on the next multiple of 40 ms. For position 1015, the remainder
		// is 15, giving 25 ms. The result is always between 1 and 40.
		long remainder = pos % PROGRESS_UPDATE_INTERVAL;
		return PROGRESS_UPDATE_INTERVAL - remainder;

	}

	public void pauseAndDisable() {
		// Also drops a pending delayed start.
		stopPlayBack();
		mPlayPauseButton.setEnabled(false);
		// Only startPlayBack checks this flag; the disabled button blocks clicks.
		mDisabled = true;
	}
	
	public void enableBack(){
		mPlayPauseButton.setEnabled(true);
		mDisabled = false;
	}

	public boolean isPlayed(){
		return (MediaController.State.PLAYING == mMediaController.getState()) || ( MediaController.State.PAURSE == mMediaController.getState())
				|| ( MediaController.State.COMPLETED == mMediaController.getState());
	}
	
	public void setMediaLength(int length){
		mEndTimeText.setText("-" + DateTimeUtils.millisToString(length));
		mSeekBar.setMax(length);
		queueNextRefresh(refreshNow());
	}
	
	public void setRecordMode(boolean recordMode){
		mRecordMode = recordMode;
		
		if ( mRecordMode ) {
			GreetingManager.getInstance().startTempRecord();
			VVMApplication.acquireWakelock();
			mStartTime = System.currentTimeMillis();
			
			// PLAYING is set so that queueNextRefresh keeps refreshing during recording. A wake
			// lock is held until recording stops.
			mMediaController.setState(MediaController.State.PLAYING);
			
			mSeekBar.setMax( GreetingManager.getInstance().getMaxDuration() );
			
			queueNextRefresh(refreshNow());
		}
		else {
			GreetingManager.getInstance().stopTempRecord();
			VVMApplication.releaseWakelock();
			
			// The recorded temporary file becomes the source, so it can be played back at once. A
			// name greeting is first turned into a prompt.
			Uri uri = Uri.parse(GreetingManager.getInstance().getTempFile().getPath());
			
			if ( Greeting.Type.NAME_GREETING == GreetingManager.getInstance().getTempGreetingType()) {
				uri = GreetingManager.getInstance().buildPrompt(uri);
			}
			
			MediaFile mediaFile = new MediaFile(uri);
			setMediaSource(mediaFile, null);
			
			mEndTimeText.setText("-" + DateTimeUtils.millisToString(mMediaController.getMediaLength()));
		}
		
		refreshDrawableState();
	}
	
	public void reset() {
		mMediaController.reset();
	}
	
	public MediaController getMediaController() {
		return mMediaController;
	}
	
	/**
	 * Callback interface for to be called when media playback's progress is
	 * greater than the set threshold
	 */
	public interface ThresholdReachedListener {
		/**
		 * Returns true to stop receiving further calls.
		 */
		boolean onThresholdReached();
	}

}
