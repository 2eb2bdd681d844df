/*
 * Starts the user guide wizard built from the userguide_setup XML resource, with the platform
 * empty-view ID.
 */
package com.dormeren.vvmclient.android.ui.activity;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.wizard.WizardGroupActivity;

public class UserGuide extends WizardGroupActivity {

	public UserGuide() {
		super(R.xml.userguide_setup, android.R.id.empty);
	}
}
