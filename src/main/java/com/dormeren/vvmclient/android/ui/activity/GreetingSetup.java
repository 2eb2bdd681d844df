package com.dormeren.vvmclient.android.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.tools.DateTimeUtils;
import com.dormeren.common.android.ui.toolkit.Activity;
import com.dormeren.common.android.ui.toolkit.CountdownRelativeLayout;
import com.dormeren.common.android.ui.toolkit.DualStateSeekBar;
import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.common.android.ui.toolkit.wizard.WizardGroupActivity;
import com.dormeren.common.android.ui.toolkit.wizard.WizardPage;
import com.dormeren.vvmclient.android.media.AudioMonitor;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaController.State;
import com.dormeren.vvmclient.android.media.MediaFile;
import com.dormeren.vvmclient.android.storage.Greeting;
import com.dormeren.vvmclient.android.storage.Greeting.Type;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * Greeting recording and replay Activity.
 */
public class GreetingSetup extends Activity {

	private static final String TAG = VVMApplication.getApplicationTag() + "-GreetingSetup";

	// UI controls, enable/disable as needed
	Button mSaveButton = null;
	/**
	 * Shows recording time in record mode and playback position otherwise.
	 */
	DualStateSeekBar mControlBar = null;
	ImageButton mRecordButton = null;
	ImageButton mPlayButton = null;
	ImageButton mSpeakerButton = null;
	TextView mStartText = null;
	TextView mEndText = null;
	private ListView mChoice = null;
	private String[] mChoiceArray = null;
	
	// manages greeting IO 
	final GreetingManager mMgr = GreetingManager.getInstance();

	// true when shown as a page of the NUT wizard
	private boolean inNUT = false;

	CountdownRelativeLayout mCountDownOverlay = null;

	/**
	 * Launches appropriate controls and prepares dialog according to the
	 * allowed use cases.
	 * 
	 * @param savedInstanceState Activity-provided
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recording or playing during an interruption is not allowed, so the screen closes right
		// away.
		if (AudioMonitor.getInstance().isInInterrupt()) {
			ToastManager.getInstance().shortToast(this, R.string.greeting_incall_cannot_launch_toast);
			finish();
			return;
		}

		Bundle extras = getIntent().getExtras();
		// check whether the dialog was opened from the NUT wizard
		if(extras!= null){
			inNUT = extras.getBoolean(WizardPage.EXTRA_WIZARD_MODE);
		}

		View viewToLoad = LayoutInflater.from(this).inflate(R.layout.greeting_setup, null); 

		this.setContentView(viewToLoad);

		// set title
		TextView titleView = (TextView)this.findViewById(R.id.title_text);
		if(titleView != null)
			titleView.setText(R.string.greetingsetup_title);

		MediaController.registerForVolumeControl(this);

		mControlBar = (DualStateSeekBar)findViewById(R.id.greeting_seekbar);
		mRecordButton = (ImageButton)findViewById(R.id.greeting_record_btn);
		mPlayButton = (ImageButton)findViewById(R.id.greeting_play_btn);
		mSpeakerButton = (ImageButton)findViewById(R.id.greeting_speaker_btn);
		mStartText = (TextView)findViewById(R.id.greeting_start_text);
		mEndText = (TextView)findViewById(R.id.greeting_end_text);
		mSaveButton = (Button)findViewById(R.id.greetingsetup_ok_btn);
		
		mCountDownOverlay = (CountdownRelativeLayout) findViewById(R.id.greeting_countdown_overlay);

		mRecordButton.setOnClickListener(mRecordClickListener);
		mPlayButton.setOnClickListener(mPlayClickListener);
		mSpeakerButton.setOnClickListener(mSpeakerClickListener);
		mSaveButton.setOnClickListener(mSaveClickListener);
		mControlBar.setOnSeekBarChangeListener(mControlBarListener);

		// monitor telephony and notification state
		AudioMonitor.getInstance().registerListener(mMonitor);

		mSpeakerButton.setSelected(VVMApplication.getConfiguration().isSpeakerPhoneOn());
		
		((TextView)findViewById(R.id.greeting_notice_text)).setText(mMgr.getTempGreetingType().getNotice());

		if (inNUT) {
			findViewById(R.id.greeting_notice_text).setVisibility(View.GONE);
			
			mChoice = (ListView)findViewById(R.id.greeting_chooser_nut);
			mChoice.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
			mChoice.setAdapter(ArrayAdapter.createFromResource(this, R.array.greeting_type_entries_nut, R.layout.greeting_select_radio));
			mChoice.setVisibility(View.VISIBLE);
			mChoiceArray = getResources().getStringArray(R.array.greeting_type_entries_nut);

			mChoice.setOnItemClickListener(mChoiceClickListener);

			// default option selected
			mMgr.setTempGreetingType(Type.DEFAULT_GREETING);
		}
		
		final Button cancelButton = (Button)findViewById(R.id.greetingsetup_cancel_btn);
		
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// In the wizard, the wizard's own validation replaces Save and Cancel and arrives through
		// onNewIntent.
		for (Button btn : new Button[] { mSaveButton, cancelButton }) {
			btn.setVisibility(inNUT ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Disables controls in all cases where neither recording nor playback can take place.
	 */
	void disableControls() {
		mPlaybackHandler.stop();
		mRecordHandler.stop();
		mRecordButton.setEnabled(false);
		mPlayButton.setEnabled(false);
		mControlBar.setEnabled(false);
		mStartText.setText("");
		mEndText.setText("");		
	}
	
	/**
	 * Map UI array to supported Greeting Types.
	 * @param position the selected position in the UI array
	 * @return the type of greeting configured by the selected position
	 */
	Type getTypeForPosition(int position) {
		String value = mChoiceArray[position];
		for (Type type : Type.values()) {
			if (type.getStandardDisplayString().equals(value))
				return  type;
		}
		// Null means the entry matches no Type. The caller treats this as the standard greeting.
		return null;
	}

	/**
	 * Maps the active greeting type to the position in the UI array.
	 * @param type active greeting type
	 * @return the corresponding position in the UI array
	 */
	private int getPositionForType(Type type) {
		// A null type stands for the default entry.
		String displayString = (type == null) ? this.getString(R.string.greeting_type_default_text) : type.getStandardDisplayString();

		for (int index = 0; index < mChoiceArray.length; index++) {
			if (mChoiceArray[index].equals(displayString))
				return index;
		}
		Log.v(TAG, "invalid greeting type, set to 0");
		// An unknown type falls back to the first entry in the list.
		return 0;
	}

	/**
	 * Initializes both record and playback control handlers.
	 */
	@Override
	protected void onResume() {
		super.onResume();
 
		if (inNUT) { // apply specific initialization in case we are invoked from within the NUT
			
			Greeting active_greeting = mMgr.getActiveGreeting();
			Type type_tmp = mMgr.getTempGreetingType();
			
			// Three cases: nothing active and a non-recordable type selected (default shown,
			// controls off), an active greeting (its type wins over the temporary one), or a
			// custom or name type chosen before anything was saved.
			if ((active_greeting == null) && (type_tmp != Type.CUSTOM_GREETING) && (type_tmp != Type.NAME_GREETING)) { // case 1: no active greeting, neither custom nor name selected
				Log.v(TAG, "default, temp greeting type: " + type_tmp.toString());
				
				mChoice.setItemChecked(getPositionForType(null), true);
				this.disableControls();

				return;
			}
			else if (active_greeting != null) { // case 2, active greeting exists: select the active greeting type
				Log.v(TAG, "non default, temp greeting type: " + type_tmp.toString());

				Type type = active_greeting.getType();
				mChoice.setItemChecked(getPositionForType(type), true); // retrieve  active type (and not temp Type)
				mMgr.setTempGreetingType(type);
			}
			else { // case 3, custom or name greeting selected but no active greeting yet
				Log.v(TAG, "non default, temp greeting type: " + type_tmp.toString());
				
				mChoice.setItemChecked(getPositionForType(type_tmp), true); // keep the temp type
				mMgr.setTempGreetingType(type_tmp);		
			}
		}

		mRecordHandler.init();
		mPlaybackHandler.init();
	}

	/**
	 * As soon as some greeting type is selected, we can proceed to save an affiliated greeting.
	 * @param intent an intent coming from WizardGroupActivity upon validation
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Expects the wizard intent to carry extras.
		if (intent.getExtras().getBoolean(WizardGroupActivity.EXTRA_WIZARD_VALIDATE)) {
			// Nothing is committed for the standard entry. The wizard is acknowledged in both
			// cases.
			if (getTypeForPosition(mChoice.getCheckedItemPosition()) != null) // otherwise, it says to use the standard
				commitGreeting(); 

			((WizardGroupActivity)getParent()).acknowledgeValidate();
		}
	}

	/**
	 * Ensures record and playback are stopped before halting.
	 */
	@Override
	protected void onStop() {
		// Stopping in both onPause and onStop is harmless, because each handler's stop does
		// nothing once it is no longer running.
		mRecordHandler.stop();
		mPlaybackHandler.stop();
		super.onStop();
	}
	
	/**
	 * Frees up unneeded temp files at termination time.
	 */
	@Override
	protected void onDestroy() {
		// Temporary recordings that were never committed are discarded here.
		mMgr.deleteAllTempFiles();
		AudioMonitor.getInstance().unregisterListener(mMonitor);
		super.onDestroy();
	}

	/**
	 * Ensures record and playback are halted when the user leaves this screen.
	 */
	@Override
	protected void onPause() {
		mRecordHandler.stop();
		mPlaybackHandler.stop();
		super.onPause();
	}

	/**
	 * Acts upon the user clicking the OK button by committing the custom greeting change, if needed.
	 */
	void commitGreeting() {
		if(Type.CUSTOM_GREETING.equals(mMgr.getTempGreetingType()) || 
				Type.NAME_GREETING.equals(mMgr.getTempGreetingType())) {
			mRecordHandler.stop();
			mPlaybackHandler.stop();

			boolean ret;
			// Without a new temporary recording, the existing stored greeting of the selected type
			// is made active instead.
			if(mMgr.getExistingTempFileUri() == null) {  // no new recording: switch to the existing custom or name greeting
				ret = mMgr.switchActiveGreeting();
			}
			else { // commit a previously recorded tmp custom or name file
				ret = mMgr.commitTempFile();
			}
			ToastManager.getInstance().shortToast(this, ret ? R.string.general_greeting_recorded_toast : R.string.greeting_save_failure_toast);
		}
	}

	/**
	 * Pop up an alert explaining the disconnection further to roaming.
	 */
	void alertRoaming() {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.greeting_alert_roaming_title)
		.setMessage(R.string.greeting_alert_roaming_msg)
		.setNeutralButton(R.string.greeting_alert_roaming_btn, null)
		.show();
	}

	/**
	 * Enables or disables the Save button.
	 * @param saveable decides the button state
	 */
	void setSaveable(boolean saveable) { mSaveButton.setEnabled(saveable); }

	/**
	 * Enables validation of the current step only if we are in NUT. 
	 * @param allow decides the button state
	 */
	void allowNext(boolean allow) {
		if (inNUT)
			((NUT)getParent()).enableValidate(allow);
	}

	private final OnItemClickListener mChoiceClickListener = new OnItemClickListener() {
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Type type = getTypeForPosition(position);
			mMgr.setTempGreetingType(type);

			if(type.equals(Type.CUSTOM_GREETING) || type.equals(Type.NAME_GREETING)) {
				// ensure recording is halted, as the user may select CUSTOM twice while recording
				if(mMgr.isTempRecording()) mRecordButton.performClick(); 
				mRecordHandler.init();
				mPlaybackHandler.init();
			} else {
				disableControls();
				allowNext(true); 
			}
		}	
	};

	/**
	 * On click, toggles recording and handles actions allowing to stop the current playback. 
	 */
	private final OnClickListener mRecordClickListener = new OnClickListener() {  	
		@Override public void onClick(View v) {
			if (mRecordHandler.running()) {
				mRecordHandler.stop();
				mPlaybackHandler.init();
			} else {
				// Save stays disabled until a finished recording reloads playback.
				setSaveable(false);
				mPlaybackHandler.stop();
				mRecordHandler.start();
			}
		}
	};

	/**
	 * On click, toggles playback. 
	 */
	private final OnClickListener mPlayClickListener = new OnClickListener() {  	
		@Override public void onClick(View v) {
			if (mPlaybackHandler.running()) { 
				mPlaybackHandler.stop();
			} else {
				mPlaybackHandler.start();
			}
		}
	};

	/**
	 * On click, toggles speakerphone both in the UI and the MediaController, which is the one managing the actual playback. 
	 */
	private final OnClickListener mSpeakerClickListener = new OnClickListener() {
		@Override public void onClick(View btn) {
			ImageButton toggle = (ImageButton)btn;
			// The new state is the inverse of what the button currently shows. The handler both
			// stores it and updates the button.
			boolean selected = !toggle.isSelected();
			mPlaybackHandler.setSpeakerOn(selected);
		}
	};

	/**
	 * OK commits the greeting and closes this screen.
	 */
	private final OnClickListener mSaveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			commitGreeting();	
			finish();
		}
	};

	/**
	 * Runs a countdown, then records a temporary greeting up to the maximum duration.
	 */
	final UpdateHandler mRecordHandler = new UpdateHandler() {
		private long mStartTime;
		private int mLimit;
		private boolean mCountdown = false; // Manage the countdown before record

		@Override
		protected void updateProgress() {
			// Progress is the wall-clock time in ms since recording began, so recording stops on
			// its own once it reaches the maximum duration.
			mProgress = (int)(System.currentTimeMillis() - mStartTime);
		}

		// Seeking has no meaning while recording, so seek-bar moves are ignored here.
		@Override
		public void forceProgress(int progress) { /* no op */ }

		@Override
		public int getLimit() { return mLimit; }

		@Override
		public boolean shouldStop() {
			return (mProgress >= getLimit());
		}

		@Override
		public void init() {
			mLimit = mMgr.getMaxDuration();
			mRecordButton.setEnabled(true);		
			super.init();
		}

		@Override
		public void start() {
			// Start runs in two phases. The first call shows the countdown, and the overlay's
			// finish listener calls start() again, which then begins the actual recording.
			if(mCountdown) {
				mCountdown = false;
				if(!mMgr.startTempRecord()) {
					alertStorageIssue();
				} else {
					mControlBar.setRecordMode(true);
					mRecordButton.setSelected(true);
					// Playback is blocked while recording; the record button is likewise disabled
					// during playback.
					mPlayButton.setEnabled(false);
					mStartTime = System.currentTimeMillis();
					super.start();
				}
			} else {
				mCountdown = true;
				mLimit = mMgr.getMaxDuration();
				// Calls the base init, not this handler's init, so the display shows the full
				// limit without running the override's steps again.
				super.init();
				mCountDownOverlay.setOnFinishListener(new CountdownRelativeLayout.OnFinishListener() {
					
					@Override
					public void onFinish() {
						start();						
					}
				});
				mCountDownOverlay.startCountDown();
			}
		}

		@Override
		public void stop() {
			// Always cancels a running countdown, even before recording has begun, and clears the
			// flag so the next start shows a fresh countdown.
			mCountDownOverlay.stopCountDown();
			mCountdown = false;
			if(mRunning) {
				mMgr.stopTempRecord();
				mRecordButton.setSelected(false);
				// Reloads playback so the temporary file just recorded becomes playable and
				// saveable.
				mPlaybackHandler.init();  
				super.stop();
			}
		}
	};

	/**
	 * Plays the temporary or stored greeting, and updates progress and end time in the dialog appropriately.
	 * Any disruption to the PLAYING state (playback completion, call, etc.) prompts an immediate stop() to this handler.
	 */
	final UpdateHandler mPlaybackHandler = new UpdateHandler() {
		final MediaController mCtl = MediaController.getInstance();

		@Override
		public void init() {
			mCtl.reset();
			setSpeakerOn(VVMApplication.getConfiguration().isSpeakerPhoneOn());

			Type currentType = mMgr.getTempGreetingType();
			Uri playURI = mMgr.getExistingTempFileUri();

			if (playURI == null) { //no previously recorded temporary file
				Greeting accessor = mMgr.getGreeting(currentType);

				// No temporary file and no stored greeting of this type. Play and Save stay
				// disabled and the wizard cannot move on.
				if (accessor == null) { //standard or unknown
					mPlayButton.setEnabled(false);
					setSaveable(false);
					allowNext(false);
					return;  
				}
				playURI = accessor.getFile(); 
				// A stored greeting is saveable only while it is inactive. Saving one that is
				// already active would change nothing.
				setSaveable(Greeting.State.INACTIVE == accessor.getState());

				allowNext(true);
			} else { 
				setSaveable(true); //previously recorded file, and no change since
				allowNext(true);
			}

			// A name greeting is played through the prompt built around it, not as the bare
			// recording.
			if (Type.NAME_GREETING == currentType) {
				playURI = mMgr.buildPrompt(playURI);
			}

			if (!mCtl.setSource(new MediaFile(playURI))) {
				alertStorageIssue();
				mPlayButton.setEnabled(false);
			} else {
				mPlayButton.setEnabled(true);
				mControlBar.setRecordMode(false);
				super.init();
			}
		}

		@Override
		protected void updateProgress() {
			mProgress = mCtl.getCurrentPosition();
		}

		@Override
		public void forceProgress(int progress) {
			mProgress = progress;
			mCtl.seek(progress);
		}

		@Override
		public int getLimit() { return mCtl.getMediaLength(); }

		// Any state other than PLAYING ends the handler, including normal completion of the media.
		@Override
		public boolean shouldStop() { return (State.PLAYING != mCtl.getState()); }

		/** 
		 * Begins playback and its progress display.
		 */
		@Override
		public void start() {
			// Applies the stored speaker setting each time, as it may have changed since init.
			mCtl.useLoudSpeaker(VVMApplication.getConfiguration().isSpeakerPhoneOn());
			mCtl.play();

			mPlayButton.setSelected(true);
			mRecordButton.setEnabled(false);

			super.start();
		}

		@Override
		public void stop() {
			if(mRunning) {
				mCtl.pause();
				// Rewinds so the next play starts from the beginning.
				mCtl.seek(0); // next play starts again from beginning
				mRecordButton.setEnabled(true);
				mPlayButton.setSelected(false);
				super.stop();
			}
		}

		@Override
		public void setSpeakerOn(boolean on) { 
			mCtl.useLoudSpeaker(on);
			super.setSpeakerOn(on);
		}
	};

	/**
	 * Seeks playback when the user drags the seek bar.
	 */
	private final OnSeekBarChangeListener mControlBarListener = new OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar,
				int progress, boolean fromTouch) {
			// Reacts only to user drags. showProgress also sets the bar, and reacting to that
			// would seek playback to where it already is.
			if(fromTouch)
				mPlaybackHandler.forceProgress(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seek) {	
		}

		@Override
		public void onStopTrackingTouch(SeekBar seek) {	
		}
	};

	/**
	 * Sets up a reusable pattern for Handlers that update progress continuously. 
	 */
	private abstract class UpdateHandler extends Handler {
		private static final int HANDLER_UPDATE_STEP =1;

		private static final int PROGRESS_UPDATE_INTERVAL = 20; /* ms */

		protected int mProgress = 0;
		protected boolean mRunning = false;

		/**
		 * Refreshes the current progress value.
		 * Called regularly by the Handler.
		 */
		protected abstract void updateProgress();

		/**
		 * A method that determines whether the handler should stop.
		 * @return true if it should, false otherwise
		 */
		protected abstract boolean shouldStop();
				
		/**
		 * A method that determines the end of available media for the current task.
		 * @return the recording limit for recording, and the media length for playback.
		 */
		protected abstract int getLimit();
		
		/**
		 * Causes progress to specific position without restarting task. Allows seeking.
		 * @param progress
		 */ 
		public abstract void forceProgress(int progress);

		@Override
		public void handleMessage(Message msg) {
			// Ticks run every 20 ms while running, update progress, and stop the handler once its
			// own end condition is met.
			if(HANDLER_UPDATE_STEP == msg.what) {
				// Drops any other pending update so only one tick is queued at a time, even when a
				// tick was sent late.
				removeMessages(HANDLER_UPDATE_STEP); // we may have missed an update
				updateProgress();
				if (shouldStop()) {
					stop();
				} else {
					queueNextUpdate();
					showProgress();
				}
			}
		}

		public void init() {
			mControlBar.setMax(getLimit());
			showEndTime(getLimit());
			showProgress();
		}

		/**
		 * Initiates a progression on the dialog elements. 
		 * Calling start again resets the progress display to 0.
		 */
		public void start() {
			// Paired with the release in stop(). The overrides call the base stop only while
			// running, so each acquire is released once.
			VVMApplication.acquireWakelock();
			mProgress = 0;
			mRunning = true;
			// The seek bar works in milliseconds, the same unit as the limit and the progress.
			mControlBar.setMax(getLimit());
			showEndTime(getLimit());
			showProgress();
			queueNextUpdate();
		}

		/**
		 * Stops this handler's progression and resets the progress display.
		 */
		public void stop() {
			VVMApplication.releaseWakelock();
			removeMessages(HANDLER_UPDATE_STEP);
			mRunning = false;
			mProgress = 0;
			showProgress();
			showEndTime(getLimit());
		}

		public boolean running() {
			return mRunning;
		}

		/**
		 * Updates the UI component to show the correct speaker use indicator.
		 * @param on whether the speaker is on.
		 */
		public void setSpeakerOn(boolean on){ 
			VVMApplication.getConfiguration().setSpeakerPhoneStatus(on);
			mSpeakerButton.setSelected(on);  
		}

		protected void showEndTime(int time) {
			mEndText.setText(" - " + DateTimeUtils.millisToString(time));
		}

		protected void showProgress()	{
			String progStr = DateTimeUtils.millisToString(mProgress);
			String endStr = DateTimeUtils.remainingMillisToString(mProgress, getLimit());
			mStartText.setText(progStr);
			mEndText.setText(" - " + endStr);

			mControlBar.setProgress(mProgress);
		}
		/**
		 * Pop up an alert explaining the inability to record or play due to a storage issue.
		 */
		protected void alertStorageIssue() {
			new AlertDialog.Builder(GreetingSetup.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.greeting_alert_storage_title)
			.setMessage(R.string.greeting_alert_storage_msg)
			.setNeutralButton(R.string.greeting_alert_storage_btn, null)
			.show();
		}

		private void queueNextUpdate() {
			// aligns the next update to a multiple of the update interval
			sendMessageDelayed(obtainMessage(HANDLER_UPDATE_STEP),
					PROGRESS_UPDATE_INTERVAL - (mProgress % PROGRESS_UPDATE_INTERVAL));
		}
	};

	/**
	 * Releases the wakelock when audio is interrupted (e.g. by a phone call).
	 */
	private final AudioMonitor.AudioStateListener mMonitor = new AudioMonitor.AudioStateListener() {    	
		@Override
		public void onInterrupted() { 
			// Released at once, since stopping the handlers here would not reach the release in
			// stop().
			VVMApplication.releaseWakelock(); // in case recording is about to occur or already is ongoing...
			
			GreetingSetup.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
				}
			});
		}

		@Override
		public void onBackFromInterrupt() { }
	};
}
