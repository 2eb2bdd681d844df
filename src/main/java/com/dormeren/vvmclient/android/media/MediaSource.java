package com.dormeren.vvmclient.android.media;

import android.media.MediaPlayer;

/**
 * Something MediaController can play: it hands its data to the player, the controller prepares
 * it.
 */
public interface MediaSource {

	/**
	 * Sets the player's data source. Returns false when the media can't be opened.
	 */
	boolean open(MediaPlayer player);

	/**
	 * The key of the stored item this media belongs to, -1 when none.
	 */
	long getId();
}
