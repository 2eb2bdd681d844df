/*
 * Runs HTTPUpdateManager against a local UpdateServer and records which kind of update it reports
 * for each published code and version. The app has code 1 and version 1.0: a higher code is an
 * update, and the published major and minor numbers decide whether it is also major or minor.
 */
package com.dormeren.common.android.tools.update;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.stubs.UpdateServer;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/** How the update check compares the server's versions with the app's (code 1, version 1.0). */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {

	/** "update/major/minor" as reported, or "none". */
	static String check(UpdateServer server, int code, int major, int minor) {
		server.publish(code, major, minor, "new");
		AtomicReference<UpdateManager.UpdateInfos> found = new AtomicReference<UpdateManager.UpdateInfos>();
		// found is read right after checkForUpdates returns, so the test relies on the listener
		// being called before the return.
		new HTTPUpdateManager(VVMApplication.getConfiguration().getUpdateServerUrl(), found::set).checkForUpdates();
		UpdateManager.UpdateInfos i = found.get();
		return null == i ? "none" : i.isUpdate() + "/" + i.isMajorUpdate() + "/" + i.isMinorUpdate();
	}

	@Test
	public void versionsAreComparedWithTheApps() throws Exception {
		try (UpdateServer server = new UpdateServer(1, 1, 0, "-")) {
			// Code 1 at 1.0 equals the app, so nothing is reported. Code 2 at 1.0 is a plain
			// update, 1.1 also counts as minor, and code 3 at 2.0 as major.
			assertEquals("none", check(server, 1, 1, 0));
			assertEquals("true/false/false", check(server, 2, 1, 0));
			assertEquals("true/false/true", check(server, 2, 1, 1));
			assertEquals("true/true/false", check(server, 3, 2, 0));
			// an empty element keeps its default: here the dialog's text
			server.publish(2, 1, 0, "");
			AtomicReference<UpdateManager.UpdateInfos> found = new AtomicReference<UpdateManager.UpdateInfos>();
			// With an empty text element, the reported text is the operator_update_text resource.
			new HTTPUpdateManager(VVMApplication.getConfiguration().getUpdateServerUrl(), found::set).checkForUpdates();
			assertEquals(VVMApplication.getContext().getString(R.string.operator_update_text), found.get().getUpdateText());
		}
	}
}
