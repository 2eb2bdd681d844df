/*
 * Checks the build: every resource id in the committed R class must match the R.txt that aapt
 * writes under target/aapt, and a fresh launch must end on the activation SMS screen.
 */
package com.dormeren.vvmclient.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.stubs.host.Phone;
import com.dormeren.vvmclient.android.ui.activity.NUTSmsActivity;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

	/** Every resource aapt built has the id the committed R gives it. */
	@Test
	public void committedIdsEqualAapts() throws Exception {
		int checked = 0;
		for (String line : Files.readAllLines(Paths.get("target/aapt/R.txt"))) {
			// Each line holds int, the resource type, the name and the value. A limit of 4 keeps
			// the value whole.
			String[] f = line.split(" ", 4);
			// int styleable entries are attribute indexes inside an array, not resource ids, so
			// they are skipped; int[] lines fail the first test.
			if (f[0].equals("int") && !f[1].equals("styleable")) {
				Field field = Class.forName(R.class.getName() + "$" + f[1]).getField(f[2]);
				// Integer.decode reads the 0x hexadecimal form aapt writes.
				assertEquals(f[1] + "/" + f[2], Integer.decode(f[3]).intValue(), field.getInt(null));
				checked++;
			}
		}
		// More than 250 matches stops an empty or wrong R.txt from passing with nothing checked.
		assertTrue(checked > 250);
	}

	/** A fresh install starts on the activation-SMS screen. */
	@Test
	public void startReachesActivationScreen() {
		Phone phone = new Phone(System.out);
		phone.launch();
		// One second of phone time is enough for launch to hand over to the activation screen.
		phone.run(1000);
		assertEquals(NUTSmsActivity.class, phone.top().getClass());
	}
}
