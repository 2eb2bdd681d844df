/*
 * Lets the user listen to the current active greeting and choose a greeting type to set up.
 * mPlaybackHandler owns playback. On each resume, init loads the active greeting into the shared
 * MediaController and sizes the seek bar. start and stop toggle playing. While running, a
 * self-posted message copies the player position into the seek bar and time labels until the
 * player leaves the PLAYING state. The switch button opens a single-choice dialog: the custom or
 * name entry records a temporary type and opens GreetingSetup, and the URL entry opens the
 * greetings URL unless the device is roaming. While an audio interrupt is active, the screen
 * closes in onCreate and again in onResume.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.tools.DateTimeUtils;
import com.dormeren.common.android.tools.NetworkStatus;
import com.dormeren.common.android.ui.toolkit.Activity;
import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.vvmclient.android.media.AudioMonitor;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaFile;
import com.dormeren.vvmclient.android.storage.Greeting;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;

public class GreetingSelect extends Activity {
    Button mSwitchButton = null;
    ImageButton mPlayButton = null;
    ImageButton mSpeakerButton = null;
    SeekBar mSeekBar = null;
    TextView mStartText = null;
    TextView mEndText = null;

    final GreetingManager mMgr = GreetingManager.getInstance();
    /**
     * Loaded in onCreate from greeting_type_entries, the same array the dialog lists, so a checked
     * dialog position indexes it directly.
     */
    String[] mGreetingTypes = null;

    /* Listeners */
    private final View.OnClickListener mPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles on the handler's own running flag, not on the player's state.
            if (mPlaybackHandler.running()) {
                mPlaybackHandler.stop();
            } else {
                mPlaybackHandler.start();
            }
        }
    };
    private final View.OnClickListener mSpeakerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageButton button = (ImageButton) view;
            // Flips the button's current selection. setSpeakerOn routes the audio, saves the value
            // in configuration and reselects the button.
            boolean set = !button.isSelected();
            mPlaybackHandler.setSpeakerOn(set);
        }
    };

    final DialogInterface.OnClickListener mSwitchClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The position is -1 when nothing is checked, for instance when the dialog opened
            // without a preselection and OK was pressed.
            int pos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
            if (-1 != pos) {
                String type = mGreetingTypes[pos];

                // Entries are matched by display text against string resources, so the array
                // entries and these strings must stay identical.
                if (getString(R.string.greeting_type_custom_text).equals(type)) {
                    mMgr.setTempGreetingType(Greeting.Type.CUSTOM_GREETING);
                    startActivity(new Intent(GreetingSelect.this, GreetingSetup.class));
                } else if (getString(R.string.greeting_type_name_text).equals(type)) {
                    mMgr.setTempGreetingType(Greeting.Type.NAME_GREETING);
                    startActivity(new Intent(GreetingSelect.this, GreetingSetup.class));
                } else if (getString(R.string.greeting_type_url_text).equals(type)) {
                    // While roaming, only a notice is shown; otherwise the operator URL is opened
                    // in a viewer when its resource holds text.
                    if(NetworkStatus.get().isRoaming()) {
                        alertRoaming();
                    } else if(!getString(R.string.operator_greetings_url).equals("")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.operator_greetings_url))));
                    }
                }
            }
        }
    };

    /**
     * Connects the generic update loop to the shared MediaController: the player supplies length,
     * position and stop condition.
     */
    final UpdateHandler mPlaybackHandler = new UpdateHandler() {
        final MediaController mCtl = MediaController.getInstance();

        @Override
        public void init() {
            setSpeakerOn(VVMApplication.getConfiguration().isSpeakerPhoneOn());
            Greeting greeting = mMgr.getActiveGreeting();
            // With no active greeting, the play button stays disabled and the seek bar and labels
            // are not set up.
            if (greeting == null) {
                mPlayButton.setEnabled(false);
                return;
            }

            Uri source = greeting.getFile();
            mCtl.reset();

            if (Greeting.Type.NAME_GREETING == greeting.getType()) {
                source = mMgr.buildPrompt(source);
            }

            final boolean ret = mCtl.setSource(new MediaFile(source));
            // super.init reads getLimit, so it has to run after setSource for the seek bar to
            // match the new media.
            super.init();
            // A failed setSource is reported as a storage problem and the play button is disabled.
            if (!ret) {
                alertStorageIssue();
                mPlayButton.setEnabled(false);
            } else {
                mPlayButton.setEnabled(true);
            }
        }

        @Override
        protected void updateProgress() {
            // Copies the player position, which showProgress formats as milliseconds.
            mProgress = mCtl.getCurrentPosition();
        }

        @Override
        public void forceProgress(final int progress) {
            mProgress = progress;
            // Seeks the player as the user drags, even when the update loop is not running.
            mCtl.seek(progress);
        }

        @Override
        public int getLimit() {
            return mCtl.getMediaLength();
        }

        @Override
        public boolean shouldStop() {
            // Any state other than PLAYING ends the loop, which includes reaching the end of the
            // media.
            return (MediaController.State.PLAYING != mCtl.getState());
        }

        @Override
        public void start() {
            // The speaker setting is read from configuration again on every start.
            mCtl.useLoudSpeaker(VVMApplication.getConfiguration().isSpeakerPhoneOn());
            mCtl.play();
            mPlayButton.setSelected(true);
            super.start();
        }

        @Override
        public void stop() {
            // The guard makes the second call harmless when onPause and then onStop both call
            // stop. Seeking to 0 makes the next start play from the beginning.
            if (mRunning) {
                mCtl.pause();
                mCtl.seek(0);
                mPlayButton.setSelected(false);
                super.stop();
            }
        }

        @Override
        public void setSpeakerOn(boolean speakerOn) {
            mCtl.useLoudSpeaker(speakerOn);
            super.setSpeakerOn(speakerOn);
        }
    };
    private final SeekBar.OnSeekBarChangeListener mControlBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // do nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // do nothing
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // showProgress also moves the bar programmatically, which fires this callback with
            // fromUser false; only real drags must seek.
            if (fromUser) {
                mPlaybackHandler.forceProgress(progress);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AudioMonitor monitor = AudioMonitor.getInstance();
        // While an interrupt is active, the screen shows a toast and closes without building its
        // views or registering its listeners.
        if (monitor.isInInterrupt()) {
            ToastManager.getInstance().shortToast(this, R.string.greeting_incall_cannot_launch_toast);
            finish();
        } else {
            View viewToLoad = LayoutInflater.from(this).inflate(R.layout.greeting_select_activity, null);
            setContentView(viewToLoad);

            TextView title = (TextView) findViewById(R.id.title_text);
            if (title != null) {
                title.setText(R.string.general_greeting_select_title);
            }

            findViewById(R.id.vvm_title_bar_add_button).setVisibility(View.VISIBLE);
            VVMApplication.setMenuKey(this);
            VVMApplication.setSpeakerphone(this);
            MediaController.registerForVolumeControl(this);

            mSeekBar = (SeekBar) findViewById(R.id.greeting_seekbar);
            mPlayButton = (ImageButton) findViewById(R.id.greeting_play_btn);
            mSpeakerButton = (ImageButton) findViewById(R.id.greeting_speaker_btn);
            mStartText = (TextView) findViewById(R.id.greeting_start_text);
            mEndText = (TextView) findViewById(R.id.greeting_end_text);
            mSwitchButton = (Button) findViewById(R.id.greetingselect_switch_btn);

            mPlayButton.setOnClickListener(mPlayClickListener);
            mSpeakerButton.setOnClickListener(mSpeakerClickListener);

            mSeekBar.setOnSeekBarChangeListener(mControlBarListener);

            mGreetingTypes = getResources().getStringArray(R.array.greeting_type_entries);

            // Registered here and removed in onDestroy.
            monitor.registerListener(mMonitor);

            mSwitchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Greeting current = mMgr.getActiveGreeting();
                    // A position of -1 opens the dialog with no entry preselected.
                    int pos = -1;

                    if (null != current) {
                        pos = getPositionForType(current.getType());
                    }

                    new AlertDialog.Builder(GreetingSelect.this).setTitle(R.string.greetingselect_type_prompt_title)
                            .setSingleChoiceItems(R.array.greeting_type_entries, pos, null)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, mSwitchClickListener).show();
                }
            });
        }
    }

    /**
     * Returns the index of the first entry whose text equals the type's standard display string,
     * or -1 if none does. With entries [A, B, C] and a type that displays B, the result is 1.
     */
    int getPositionForType(Greeting.Type type) {
        int index = 0;

        for (String choice : mGreetingTypes) {
            if (choice.equals(type.getStandardDisplayString())) {
                return index;
            }
            ++index;
        }

        return -1;
    }

    @Override
    protected void onResume() {
        super.onResume();

        AudioMonitor monitor = AudioMonitor.getInstance();

        if (monitor.isInInterrupt()) {
            finish();
        } else {
            // Reloading on every resume picks up a greeting changed in GreetingSetup and restores
            // the speaker state.
            mPlaybackHandler.init();

            // Attach global progress icon
            ProgressBar btn = (ProgressBar) findViewById(R.id.refresh_progressbar);
            if (VVMApplication.getSyncStatus()) {
                btn.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStop() {
        // Also called in onPause; stop does nothing the second time because it checks mRunning.
        mPlaybackHandler.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AudioMonitor.getInstance().unregisterListener(mMonitor);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        mPlaybackHandler.stop();
        super.onPause();
    }

    void alertRoaming() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.greeting_alert_roaming_title).setMessage(R.string.greeting_alert_roaming_msg)
                .setNeutralButton(R.string.greeting_alert_roaming_btn, null).show();
    }

    /**
     * Both callbacks currently take no action; interrupts are handled only through the
     * isInInterrupt checks in onCreate and onResume.
     */
    private final AudioMonitor.AudioStateListener mMonitor = new AudioMonitor.AudioStateListener() {
        @Override
        public void onInterrupted() {
            GreetingSelect.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // do nothing
                }
            });
        }

        @Override
        public void onBackFromInterrupt() {
            // do nothing
        }
    };

    /**
     * Periodic progress loop run on the UI thread through self-posted messages; subclasses supply
     * the position, the length, the stop condition and seeking.
     */
    private abstract class UpdateHandler extends Handler {
        /**
         * Target spacing between progress updates, in the same millisecond units as mProgress.
         */
        private static final int PROGRESS_UPDATE_INTERVAL = 20; /* 20ms */
        /**
         * The message code the loop posts to itself; any other code is ignored.
         */
        private static final int HANDLER_UPDATE_STEP = 1;
        protected int mProgress = 0;
        protected boolean mRunning = false;

        protected abstract boolean shouldStop();

        protected abstract void updateProgress();

        protected abstract int getLimit();

        public abstract void forceProgress(final int progress);

        @Override
        public void handleMessage(Message msg) {
            if (HANDLER_UPDATE_STEP == msg.what) {
                // Dropping pending copies keeps at most one update queued, even if start was
                // called again.
                removeMessages(HANDLER_UPDATE_STEP);
                updateProgress();
                // Once the player leaves PLAYING, stop resets the progress to 0 and clears the
                // queue, ending the loop.
                if (shouldStop()) {
                    stop();
                } else {
                    queueNextUpdate();
                    showProgress();
                }
            }
        }

        public void init() {
            mSeekBar.setMax(getLimit());
            showEndTime(getLimit());
            showProgress();
        }

        public void start() {
            // Progress restarts from zero and the first update is queued at once, to arrive one
            // interval later.
            mProgress = 0;
            mRunning = true;

            mSeekBar.setMax(getLimit());
            showEndTime(getLimit());
            showProgress();
            queueNextUpdate();
        }

        public void stop() {
            removeMessages(HANDLER_UPDATE_STEP);
            mRunning = false;

            mProgress = 0;
            showProgress();
            showEndTime(getLimit());
        }

        public boolean running() {
            return mRunning;
        }

        public void setSpeakerOn(boolean speakerOn) {
            VVMApplication.getConfiguration().setSpeakerPhoneStatus(speakerOn);
            mSpeakerButton.setSelected(speakerOn);
        }

        protected void showEndTime(int len) {
            mEndText.setText(" - " + DateTimeUtils.millisToString(len));
        }

        protected void showProgress() {
            final String progStr = DateTimeUtils.millisToString(mProgress);
            // The right label shows time remaining, based on progress and limit, replacing the
            // total length set by showEndTime.
            final String endStr = DateTimeUtils.remainingMillisToString(mProgress, getLimit());

            mStartText.setText(progStr);
            mEndText.setText(" - " + endStr);
            mSeekBar.setProgress(mProgress);
        }

        protected void alertStorageIssue() {
            new AlertDialog.Builder(GreetingSelect.this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.greeting_alert_storage_title).setMessage(R.string.greeting_alert_storage_msg)
                    .setNeutralButton(R.string.greeting_alert_storage_btn, null).show();
        }

        private void queueNextUpdate() {
            // The delay aligns updates to 20 ms steps of progress: at progress 1234 the remainder
            // is 14, so the next update comes in 6 ms; at 1240 the remainder is 0, so it comes in
            // 20 ms.
            sendMessageDelayed(obtainMessage(HANDLER_UPDATE_STEP), PROGRESS_UPDATE_INTERVAL - (mProgress % PROGRESS_UPDATE_INTERVAL));
        }
    }
}
