package com.dormeren.vvmclient.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.cyvitec.vvmclient.android.R;

/**
 * Class to build the about dialog.
 */
public final class AboutDialog {
	
	/**
	 * Builds the about dialog.
	 * @param context the context.
	 * @return the dialog built.
	 */
    public static Dialog build(Context context){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(R.string.preferences_about_dialog_title);
		// The about text is a format string whose only argument is the app build string.
		builder.setMessage(context.getString(R.string.preferences_about_dialog_text,
				context.getResources().getString(R.string.app_build)));
		// A null listener means the button only dismisses the dialog.
		builder.setPositiveButton(R.string.preferences_about_dialog_done_btn, null);

		return builder.create();
	}
}
