/*
 * Shows the committed standard greeting, either a custom or a name greeting, in a media bar, and
 * lets the user switch to an edit mode to replace it. In edit mode the user picks a type from a
 * menu dialog, then records after a countdown or uses audio returned from the media library. The
 * edit button hides itself and shows the save, cancel and record buttons, and save or cancel
 * switches back. Save commits through GreetingManager and reloads mCurrentGreeting, while cancel
 * restores it and deletes the temp file. GreetingManager's temp greeting type carries the chosen
 * type from the dialog to save and to the media-library check in onResume. A proximity listener,
 * registered in onResume and removed in onPause, dims the window when something is near and the
 * earpiece is in use, and touches are swallowed while it is dimmed.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.tools.NetworkStatus;
import com.dormeren.common.android.ui.toolkit.Activity;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.common.android.ui.toolkit.CountdownRelativeLayout;
import com.dormeren.common.android.ui.toolkit.MediaBar;
import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaFile;
import com.dormeren.vvmclient.android.storage.Greeting;
import com.dormeren.vvmclient.android.storage.MediaLib;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.GreetingMenuLoader;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.util.ArrayList;

/**
 * Implements OnClickListener for the buttons of the edit menu dialog and SensorEventListener for
 * the proximity sensor.
 */
public class StdGreetingActivity extends Activity implements
		View.OnClickListener, SensorEventListener {
	private MediaBar mMediaBar = null;

	// 系统可用播放栏按钮事件 播放、暂停
	private ToggleButton mPlayPauseBtn;
	// 系统可用标题栏按钮 编辑、保存、取消
	private Button mEditBtn;
	private Button mSaveBtn;
	private Button mCancelBtn;
	// 系统可用播放栏按钮 录制
	private ToggleButton mRecordBtn;

	/**
	 * mEditGreeting is the stored greeting of the type picked in the dialog, and mCurrentGreeting
	 * is the committed one shown in view mode. mCurrentGreeting comes from the "GREETING_OBJ"
	 * extra and is replaced after a successful save.
	 */
	Greeting mEditGreeting = null;
	Greeting mCurrentGreeting = null;
	/**
	 * The order must match stdgreeting_edit_options_dialog_array, because createEditDialog labels
	 * mMenu[i] with menulist[i]. Reordering either list mislabels the buttons.
	 */
	private int[] mMenu = new int[] { R.id.menu_customgreeting,
			R.id.menu_namegreeting, R.id.menu_purchasegreeting,
			R.id.menu_cancelgreeting };
	private Dialog mEditDialog = null;
	final GreetingManager mGreetingMgr = GreetingManager.getInstance();
	CountdownRelativeLayout mCountDownOverlay = null;
	// 媒体库中选中音频的ID
	private long mMediaID = 0;
	// 是否正在倒数计时
	private boolean mCountdown = false;
	// 问候语菜单
	private ArrayList<Integer> mGreetingMenus = GreetingMenuLoader.getInstance().getMenuOrder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View viewToLoad = LayoutInflater.from(this).inflate(R.layout.standard_greeting, null);
		setContentView(viewToLoad);

		// Must run before initGreeting, because it assigns mPlayPauseBtn, which initGreeting
		// dereferences. Its listeners use mMediaBar and mCountDownOverlay only when clicked, after
		// both are assigned below.
		initView();

		mMediaBar = (MediaBar) findViewById(R.id.stdgreeting_media_panel);

		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			mCurrentGreeting = (Greeting) bundle.getSerializable("GREETING_OBJ");
		}

		// Needs mMediaBar, found just above, and the greeting read from the extras.
		initGreeting();

		// 注册音量控制
		MediaController.registerForVolumeControl(this);
		
		VVMApplication.setMenuKey(this);

		// Only looked up here. The listener is registered in onResume and unregistered in onPause.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mywindow = getWindow();
		
		mCountDownOverlay = (CountdownRelativeLayout) this
				.findViewById(R.id.greeting_countdown_overlay);
	}

	// 标题栏按钮事件初始化
	private void initView() {
		TextView header = (TextView) findViewById(R.id.title_text);
		if (header != null) {
			header.setVisibility(View.GONE);
		}
		// 编辑图标
		mEditBtn = (Button) findViewById(R.id.vvm_title_bar_edit_button);
		// 保存图标
		mSaveBtn = (Button) findViewById(R.id.vvm_title_bar_save_button);
		// 取消图标
		mCancelBtn = (Button) findViewById(R.id.vvm_title_bar_cancel_button);
		// 录制图标
		mRecordBtn = (ToggleButton) findViewById(R.id.media_bar_record_btn);

		// 编辑按钮
		if (mEditBtn != null && !mGreetingMenus.isEmpty()) {
			mEditBtn.setVisibility(View.VISIBLE);
			mEditBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 存储空间是否已经用完
					if (VVMApplication.checkStorage() == VVMApplication.STORAGE_ERROR_FULL) {
						ToastManager.getInstance()
								.shortToast(StdGreetingActivity.this,
										R.string.greeting_error_storage_full);
					} else {
						createEditDialog();
					}
				}
			});
		}

		// 保存按钮
		if (mSaveBtn != null) {
			mSaveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 录制模式直接保存 判断是否在录制模式
					if (mRecordBtn.isChecked()) {
						mPlayPauseBtn.setEnabled(true);
						mRecordBtn.setChecked(false);
						mCountDownOverlay.stopCountDown();
						mCountdown = false;
						mMediaBar.setRecordMode(false);
						mMediaID = 0;
					}

					//是否处于播放模式
					if(mPlayPauseBtn.isChecked()){
						mMediaBar.stopPlayBack();
					}

					// If nothing was recorded or picked, there is no source, and only the toast is
					// shown while edit mode stays active.
					if (mMediaBar.hasMediaSource()) {
						// 提交文件
						boolean result = commitGreeting();
						if (result == true) {
							// 保存成功后获取问候语
							mCurrentGreeting = mGreetingMgr
									.getGreeting(mGreetingMgr
											.getTempGreetingType());
							setViewMode();
							initGreeting();
						}
					} else {
						ToastManager.getInstance().shortToast(
								StdGreetingActivity.this,
								R.string.general_media_file_empty_error_toast);
					}
				}
			});
		}

		// 取消按钮
		if (mCancelBtn != null) {
			mCancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 取消录制模式
					if (mRecordBtn.isChecked()) {
						mCountDownOverlay.stopCountDown();
						mCountdown = false;
						mMediaBar.setRecordMode(false);
						mRecordBtn.setChecked(false);
					}

					// Points the media bar back at the committed greeting before the temp file it
					// may be using is deleted.
					setAudioByType(mCurrentGreeting);
					// 删除临时文件
					mGreetingMgr.deleteTempFile();
					setViewMode();
					initGreeting();
				}
			});
		}

		// 录制按钮
		if (mRecordBtn != null) {
			mRecordBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 判断是否在录音模式
					if (mRecordBtn.isChecked()) {
						// Playback is disabled while recording. The countdown runs first, and
						// startCounter enters record mode when it ends.
						mPlayPauseBtn.setEnabled(false);
						// 开始录音后将媒体类型保存到临时区
						GreetingManager.getInstance().setTempGreetingType(
								mGreetingMgr.getTempGreetingType());

						startCounter();
					} else {
						mPlayPauseBtn.setEnabled(true);
						mCountDownOverlay.stopCountDown();
						mCountdown = false;
						mMediaBar.setRecordMode(false);
						mMediaID = 0;
					}

				}
			});
		}

		// 播放按钮
		mPlayPauseBtn = (ToggleButton) findViewById(R.id.media_bar_play_pause_btn);
		// 初始化时禁用播放按钮
		mPlayPauseBtn.setEnabled(false);
	}

	// 初始化问候语
	private void initGreeting() {
		TextView des = (TextView) findViewById(R.id.std_greeting_type);

		// With no greeting or no file there is nothing to play, so the play bar is hidden and the
		// source is cleared.
		if (mCurrentGreeting == null || mCurrentGreeting.getFile() == null) {
			// 隐藏播放栏并清除声音文件
			findViewById(R.id.std_record_layout).setVisibility(View.GONE);

			mPlayPauseBtn.setEnabled(false);
			mMediaBar.setMediaSource(null, null);
		} else {

			MediaFile media = new MediaFile(mCurrentGreeting.getFile());

			String date = GreetingManager.getInstance().getFileLastModifiedTime(
					mCurrentGreeting.getFile().getPath());

			TextView recordTime = (TextView) findViewById(R.id.std_greeting_record_time);
			recordTime.setText(date);
			// A name greeting's file path goes through buildPrompt before playback, and a custom
			// greeting is played as is. Any other type leaves the description text unchanged.
			if (mCurrentGreeting.getType() == Greeting.Type.NAME_GREETING) {
				media = new MediaFile(mGreetingMgr.buildPrompt(media.getPath()));
				des.setText(R.string.stdgreeting_name_greeting_record_reminder_text);
			} else if (mCurrentGreeting.getType() == Greeting.Type.CUSTOM_GREETING) {
				des.setText(R.string.stdgreeting_custom_greeting_record_reminder_text);
			}

			// 显示播放栏和设置声音文件
			findViewById(R.id.std_record_layout).setVisibility(View.VISIBLE);
			mPlayPauseBtn.setEnabled(true);

			mMediaBar.setMediaSource(media, null);
		}
	}

	// 录音倒数后执行的方法
	private void startCounter() {
		// Called twice per recording. With mCountdown false, the first call sets it and starts the
		// overlay. On finish, onFinish calls back in, sees true, clears it and turns record mode
		// on. Each stop path clears mCountdown so the next press starts a fresh countdown.
		if (mCountdown == true) {
			mCountdown = false;
			mMediaBar.setRecordMode(true);
		} else {
			mCountdown = true;
			mCountDownOverlay
					.setOnFinishListener(new CountdownRelativeLayout.OnFinishListener() {

						@Override
						public void onFinish() {
							startCounter();
						}
					});
			mCountDownOverlay.startCountDown();
		}
	}

	/**
	 * Edit mode shows save, cancel and record and hides edit. setViewMode is the exact inverse.
	 */
	private void setEditMode() {
		mEditBtn.setVisibility(View.GONE);
		mSaveBtn.setVisibility(View.VISIBLE);
		mCancelBtn.setVisibility(View.VISIBLE);
		mRecordBtn.setVisibility(View.VISIBLE);
	}

	private void setViewMode() {
		mEditBtn.setVisibility(View.VISIBLE);
		mSaveBtn.setVisibility(View.GONE);
		mCancelBtn.setVisibility(View.GONE);
		mRecordBtn.setVisibility(View.GONE);
	}

	// 保存选中问候语
	private boolean commitGreeting() {
		boolean result;
		// With no temp file, the user only chose a type, so the stored greeting of that type
		// becomes active. Otherwise the recorded or picked temp file is committed.
		if (mGreetingMgr.getExistingTempFileUri() == null) {
			result = mGreetingMgr.switchActiveGreeting();
		} else {
			result = mGreetingMgr.commitTempFile();
		}
		if (result) {
			// 保存成功
			ToastManager.getInstance().shortToast(StdGreetingActivity.this,
					R.string.general_greeting_recorded_toast);
			return true;
		} else {
			ToastManager.getInstance().shortToast(StdGreetingActivity.this,
					R.string.greeting_save_failure_toast);
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Re-enable the greeting edit menu button
		mEditBtn.setEnabled(true);

		// Each greeting-type case sets the reminder text, stores the type as the temp type for
		// save, loads that type's stored audio into the media bar and closes the dialog.
		TextView des = (TextView) findViewById(R.id.std_greeting_type);
		switch (v.getId()) {
		case R.id.menu_customgreeting:
			setEditMode();
			des.setText(R.string.stdgreeting_custom_greeting_record_reminder_text);
			mGreetingMgr.setTempGreetingType(Greeting.Type.CUSTOM_GREETING);
			mEditGreeting = mGreetingMgr
					.getGreeting(Greeting.Type.CUSTOM_GREETING);
			setAudioByType(mEditGreeting);
			mEditDialog.cancel();
			break;

		case R.id.menu_namegreeting:
			setEditMode();
			des.setText(R.string.stdgreeting_name_greeting_record_reminder_text);
			mGreetingMgr.setTempGreetingType(Greeting.Type.NAME_GREETING);
			mEditGreeting = mGreetingMgr
					.getGreeting(Greeting.Type.NAME_GREETING);
			setAudioByType(mEditGreeting);
			mEditDialog.cancel();
			break;

		case R.id.menu_purchasegreeting:
			// When roaming, an alert is shown and the menu dialog stays open. Otherwise a view
			// intent for the operator greetings URL is launched when that string is set, and the
			// dialog closes.
			if (NetworkStatus.get().isRoaming()) {
				alertRoaming();
			} else {
				if (!getString(R.string.operator_greetings_url).equals("")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(getString(R.string.operator_greetings_url)));
					startActivity(intent);

				}
				mEditDialog.cancel();
			}
			break;

		case R.id.menu_cancelgreeting:
			mEditDialog.cancel();
			break;

		default:
			Log.v(VVMApplication.getApplicationTag(), "should not get here");
			break;
		}
	}

	// 根据选中菜单类型绑定不同的声音文件
	private void setAudioByType(Greeting greeting) {
		// Play is enabled up front and disabled again when there is no greeting or its file path
		// is null, so the button tracks whether a source exists.
		mPlayPauseBtn.setEnabled(true);
		if (greeting == null) {
			mMediaBar.setMediaSource(null, null);
			mPlayPauseBtn.setEnabled(false);
		} else {
			MediaFile media = new MediaFile(greeting.getFile());
			if (media.getPath() == null) {
				mMediaBar.setMediaSource(null, null);
				mPlayPauseBtn.setEnabled(false);
			} else {
				if (greeting.getType() == Greeting.Type.NAME_GREETING) {
					media = new MediaFile(mGreetingMgr.buildPrompt(media
							.getPath()));
				}
				mMediaBar.setMediaSource(media, null);
			}
		}
	}

	// 漫游弹出框
	void alertRoaming() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.greeting_alert_roaming_title)
				.setMessage(R.string.greeting_alert_roaming_msg)
				.setNeutralButton(R.string.greeting_alert_roaming_btn, null)
				.show();
	}

	// 菜单创建
	private void createEditDialog() {

		// Disable the greeting edit menu button
		mEditBtn.setEnabled(false);

		View view = LayoutInflater.from(this).inflate(R.layout.greetingmenu, null);

		mEditDialog = new Dialog(this, R.style.dialog);
		mEditDialog.setContentView(view);
		// The dialog cannot be dismissed by back, and the first search-key press is consumed. It
		// can only be closed through a menu button, which re-enables the edit button.
		mEditDialog.setCancelable(false);
		mEditDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
		final String[] menulist = getResources().getStringArray(
				R.array.stdgreeting_edit_options_dialog_array);

		for (int i = 0; i < mMenu.length; i++) {
			// Cancel is always shown, and the other entries only when listed in mGreetingMenus.
			// For example, if only custom is listed, the name and purchase buttons are hidden and
			// the dialog shows custom and cancel.
			if (!mGreetingMenus.contains(mMenu[i]) && mMenu[i] != R.id.menu_cancelgreeting) {
				((Button) view.findViewById(mMenu[i])).setVisibility(View.GONE);

			} else {
				((Button) view.findViewById(mMenu[i])).setText(menulist[i]);
				((Button) view.findViewById(mMenu[i]))
						.setOnClickListener(this);
				((Button) view.findViewById(mMenu[i]))
						.setVisibility(View.VISIBLE);
			}
		}
		mEditDialog.show();
	}

	/* (non-Javadoc)
	 * @see com.dormeren.common.android.ui.toolkit.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Leaves record mode before the base class handles back.
			if (mRecordBtn.isChecked()) {
				mMediaBar.setRecordMode(false);
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/* (non-Javadoc)
	 * @see com.dormeren.common.android.ui.toolkit.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		//设置扬声器/听筒播放声音
		VVMApplication.setSpeakerphone(this, mMediaBar.getMediaController());

		// The brightness is captured before the sensor can dim the window, so the far branch has
		// a value to restore. The listener is removed again in onPause.
		try {
			// The system setting is 0 to 255, and window brightness takes a fraction. For example,
			// a setting of 128 gives 128 / 255f ≈ 0.502.
			oldBrightness = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS) / 255f;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		
		Bundle bundle = getIntent().getExtras();

		if (null != bundle) {
			Long mediaID = (Long) bundle.get("MEDIA_RETURN_ID");

			// A name greeting rejects picked audio longer than the allowed maximum for that type.
			// The pick is read once, so later resumes keep what save or cancel left.
			if (null != mediaID) {
				getIntent().removeExtra("MEDIA_RETURN_ID");
				// 获取媒体库中的音频文件
				if (Greeting.Type.NAME_GREETING.equals(mGreetingMgr
						.getTempGreetingType())
						&& MediaLib.getDurationByMediaID(mediaID) > GreetingManager
								.getMaxDuration(Greeting.Type.NAME_GREETING)) {
					ToastManager
							.getInstance()
							.shortToast(
									this,
									R.string.stdgreeting_name_greeting_select_media_too_long_toast);
				} else {
					mMediaID = mediaID;
					Uri uri = null;
					// Looks up the library row by _id and parses its AUDIO_DATA column as the
					// source URI. If there is no row, uri stays null and the media bar gets a file
					// with a null URI.
					Cursor cursor = Application.getContext()
							.getContentResolver()
							.query(MediaLib.CONTENT_URI,
									MediaLib.MEDIALIB_QUERY_FIELDS, "_id="
											+ mMediaID, null, null);
					try {
						if (cursor != null && cursor.moveToNext()) {
							int FILE_NAME = cursor
									.getColumnIndex("AUDIO_DATA");
							uri = Uri.parse(cursor.getString(FILE_NAME));
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

					MediaFile media = new MediaFile(uri);
					mMediaBar.setMediaSource(media, null);
					mMediaBar.enableBack();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// 退出时若仍在录制则停止录制
		if (mRecordBtn.isChecked()) {
			mMediaBar.setRecordMode(false);
			mRecordBtn.setChecked(false);
			// 正在倒数计时
			if (mCountdown == true) {
				mCountdown = false;
			}
		}

		// 恢复当前问候语并删除临时文件
		setAudioByType(mCurrentGreeting);
		mGreetingMgr.deleteTempFile();

		if (mEditDialog != null) {
			mEditDialog.dismiss();
		}

		super.onDestroy();
		System.gc();
	}

	/* (non-Javadoc)
	 * @see com.dormeren.common.android.ui.toolkit.Activity#onPause()
	 */
	@Override
	protected void onPause() {

		// Stops playback and recording with the same resets as the save button, so nothing runs
		// while the activity is not visible.
		if (mPlayPauseBtn.isChecked()) {
			mMediaBar.stopPlayBack();
		}

		if (mRecordBtn.isChecked()) {
			mPlayPauseBtn.setEnabled(true);
			mCountDownOverlay.stopCountDown();
			mCountdown = false;
			mMediaBar.setRecordMode(false);
			mMediaID = 0;
			mRecordBtn.setChecked(false);
		}

		sensorManager.unregisterListener(this, proximitySensor);
		super.onPause();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Window brightness fraction used while the device is held to the ear.
	 */
	private final static float DIM_SCREEN_BRIGHTNESS = 0.05f;
	
	float oldBrightness;
    Window mywindow;
    public SensorManager sensorManager;
    public Sensor proximitySensor;
    /**
     * Static, so the flag is shared by every instance. It is set on a near reading and read by
     * dispatchTouchEvent.
     */
    public static boolean isDetected = false;

	// 距离传感器：贴近时调暗屏幕，离开时恢复亮度
	synchronized public void onSensorChanged(SensorEvent event) {
		float distance = event.values[0];
		if (!(VVMApplication.getConfiguration().isSpeakerPhoneOn())) {
			if (Math.abs(distance - 0.0) < 0.0000001f) {
				try {
					oldBrightness = Settings.System.getInt(
							getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS) / 255f;
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}
				if(VVMApplication.isWakelocked()){
						WindowManager.LayoutParams lp = mywindow.getAttributes();
						lp.screenBrightness = DIM_SCREEN_BRIGHTNESS;
						mywindow.setAttributes(lp);
					}
					isDetected = true;
				} else {
					 WindowManager.LayoutParams lp = mywindow.getAttributes();
					if((VVMApplication.isWakelocked()
							||isDetected)||(Math.abs(DIM_SCREEN_BRIGHTNESS-lp.screenBrightness)<0.0000001f)){
						lp.screenBrightness = oldBrightness;
						mywindow.setAttributes(lp);
					}				
					isDetected = false;
				}
			}

		}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
	    // While the window is dimmed for the earpiece, touches are consumed, so a cheek against
	    // the screen cannot press buttons.
	    if (!(VVMApplication.getConfiguration().isSpeakerPhoneOn())
	            && isDetected && VVMApplication.isWakelocked()) {
	        return true;
	    }
	    return super.dispatchTouchEvent(ev);
    }

}
