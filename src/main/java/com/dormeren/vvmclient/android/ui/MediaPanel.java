package com.dormeren.vvmclient.android.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.tools.NetworkStatus;
import com.dormeren.common.android.ui.toolkit.MediaBar;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaFile;

/**
 * Panel showing either the media bar, a downloading bar or an info text for a
 * message.
 */
public class MediaPanel extends FrameLayout {

	/**
	 * Polling interval to check network state, in milliseconds.
	 */
	private static final long POLL_INTERVAL = 1 * 1000;
	/**
	 * Handler message code for polling network state.
	 */
	private static final int HANDLER_MSG_POLL_NETWORK = 1;
	/**
	 * Network state.
	 */
	private NetworkStatus mNetwork;
	/**
	 * text details in case of missing local file.
	 */
	private TextView mInfoText;
	private View mDownloadBar;
	private MediaBar mMediaBar = null;

	public MediaPanel(Context context) {
		super(context);
		setup(context);
	}

	public MediaPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public MediaPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	/**
	 * Updates the view to show the message audio file.
	 * 
	 * @param msg
	 *            the message
	 */
	public void setMessage(final com.dormeren.vvmclient.android.storage.Message msg) {
		String file = msg.getFile();
		// A poll left by the previous message of this panel no longer applies.
		mHandler.removeMessages(HANDLER_MSG_POLL_NETWORK);

		// Without a file, a missed call gets an empty media bar of zero length; any other message
		// shows the downloading bar or the no-network text.
		if (null == file) {
			if (msg.getType().equals(com.dormeren.vvmclient.android.storage.Message.Type.X_EMPTY_CALL_CAPTURE)) {
				showMediaBar();
				getMediaBar().setMediaLength(0);
				getMediaBar().setMediaSource(null, null);
			} else {
				MediaController.getInstance().reset();
				handleNoMessageFile();
			}

		} else {
			Uri fileUri = Uri.parse(file);
			MediaFile src = new MediaFile(fileUri);
			// The media source is identified by the message key.
			src.setId(msg.getKey());
			getMediaBar().setMediaSource(src, null);
			showMediaBar();
		}

	}

	/**
	 * Called when the message does not have a file.
	 */

	private void handleNoMessageFile() {
		if (mNetwork.isConnected()) {
			showDownloadingBar();
		} else {
			// Network is not available, display details and start polling.
			showInfoText(R.string.messageconsult_msg_unavailable_no_network);
			// Polling only switches to the downloading bar once connected; it does not fetch the
			// file itself.
			pollUntilNetworkReachable();
		}
	}

	/**
	 * Displays the media bar and hides other views.
	 */
	private void showMediaBar() {
		getDownloadingBar().setVisibility(View.INVISIBLE);
		getInfoText().setVisibility(View.INVISIBLE);
		getMediaBar().setVisibility(View.VISIBLE);
	}

	/**
	 * Displays the details text and hides other views.
	 * 
	 * @param textResId
	 *            the text to show in the details text view.
	 */
	private void showInfoText(int textResId) {
		getMediaBar().setVisibility(View.INVISIBLE);
		getDownloadingBar().setVisibility(View.INVISIBLE);

		TextView info = getInfoText();
		info.setText(textResId);
		info.setVisibility(View.VISIBLE);
	}

	/**
	 * Displays the downloading bar and hides other views.
	 */
	private void showDownloadingBar() {
		getMediaBar().setVisibility(View.INVISIBLE);
		getInfoText().setVisibility(View.INVISIBLE);
		getDownloadingBar().setVisibility(View.VISIBLE);
	}

	/**
	 * All three children start invisible until setMessage picks which one to show.
	 */
	private void setup(Context context) {
		mNetwork = NetworkStatus.get();
		LayoutInflater.from(context).inflate(R.layout.media_panel, this);

		// We might not show the media player immediately, so hide it for now.
		getMediaBar().setVisibility(View.INVISIBLE);
		getDownloadingBar().setVisibility(View.INVISIBLE);
		getInfoText().setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns the media bar.
	 * 
	 * @return the media bar.
	 */
	public MediaBar getMediaBar() {
		// Child views are looked up once and cached; setup inflates the layout before the first
		// call.
		if (null == mMediaBar) {
			mMediaBar = (MediaBar) findViewById(R.id.media_panel_media_bar);
		}
		return mMediaBar;
	}

	/**
	 * Returns the downloading bar.
	 * 
	 * @return the downloading bar.
	 */
	private View getDownloadingBar() {
		if (null == mDownloadBar) {
			mDownloadBar = findViewById(R.id.media_panel_downloading_bar);
		}
		return mDownloadBar;
	}

	/**
	 * Returns the info text.
	 * 
	 * @return the info text.
	 */
	private TextView getInfoText() {
		if (null == mInfoText) {
			mInfoText = (TextView) findViewById(R.id.media_panel_info_bar_text);
		}
		return mInfoText;
	}

	/**
	 * Called when network gets available while voice message is missing.
	 * Previous actions: poll and detect that phone is connected.
	 */
	private void onNetworkReachable() {
		showDownloadingBar();
	}

	/**
	 * Polls until network is reachable.
	 */
	void pollUntilNetworkReachable() {
		// don't accumulate handler messages.
		mHandler.removeMessages(HANDLER_MSG_POLL_NETWORK);

		// check, then either react or retry later.
		if (mNetwork.isConnected()) {
			onNetworkReachable();
		} else {
			Message msg = mHandler.obtainMessage(HANDLER_MSG_POLL_NETWORK);
			mHandler.sendMessageDelayed(msg, POLL_INTERVAL);
		}
	}

	/**
	 * Polling stops while the panel is off screen and starts again when it comes back still
	 * waiting for the network.
	 */
	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeMessages(HANDLER_MSG_POLL_NETWORK);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (View.VISIBLE == getInfoText().getVisibility()) {
			pollUntilNetworkReachable();
		}
	}

	/**
	 * Handler used to poll network reachability.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MSG_POLL_NETWORK:
				MediaPanel.this.pollUntilNetworkReachable();
				break;
			}
		}
	};
}
