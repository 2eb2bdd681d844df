/*
 * Drives the app end to end against stub peers: a VoicemailPlatform that answers SMS and serves
 * IMAP, an SmsNetwork that carries SMS between it and the app, and a Phone that launches the app
 * and runs its loopers. Most tests call provisioned first, which launches the app, pumps its
 * STATUS SMS to the platform and waits for a first sync. Deposits then reach the app through SYNC
 * SMS, and assertions read the app's provider tables through rows and messages. Every wait goes
 * through await, which fails the test if its condition never holds, and the platform is closed
 * after each test.
 */
package com.dormeren.vvmclient.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import javax.mail.MessagingException;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.stubs.SmsNetwork;
import com.dormeren.stubs.SmsProvider;
import com.dormeren.stubs.VoicemailPlatform;
import com.dormeren.stubs.host.Phone;
import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.service.imap.ImapClient;
import com.dormeren.vvmclient.android.service.sms.client.ClientSMSManager;
import com.dormeren.vvmclient.android.service.sms.client.ClientSms;
import com.dormeren.vvmclient.android.service.sms.server.ServerSms;
import com.dormeren.vvmclient.android.service.sms.server.StatusServerSms;
import com.dormeren.vvmclient.android.service.sms.server.SyncServerSms;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus.ProvisioningStatus;
import com.dormeren.vvmclient.android.storage.Greeting;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.activity.Navigation;
import com.dormeren.vvmclient.android.ui.activity.NUTSmsActivity;

/** The voicemail service's jobs, each met as a phone meets it: SMS in, the service started by the system. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailServiceTest {

	/** An AMR-NB file: header and three 12.2 kbit/s frames. */
	static final byte[] AMR = amr();

	/**
	 * Built per test with SMS prefix //VVM, the number 12345 the app sends to, and IMAP user
	 * user1. The last value is the PIN pinChange starts from.
	 */
	final VoicemailPlatform vp;
	/**
	 * Set by each test that needs it. net can only be built after launch, because SmsNetwork takes
	 * phone.app().
	 */
	Phone phone;
	SmsNetwork net;

	public VoicemailServiceTest() throws Exception {
		vp = new VoicemailPlatform("//VVM", "12345", "user1", "secret", "1234");
	}

	/**
	 * JUnit runs this after every test, failed ones included, so no platform carries over into the
	 * next test.
	 */
	@After
	public void stopPlatform() throws Exception {
		vp.close();
	}

	static byte[] amr() {
		// 6 + 3 × 32 = 102 bytes: the 6-byte header, then a marker byte at offsets 6, 38 and 70,
		// with zeros in between; i reaches 102 and stops.
		byte[] a = new byte[6 + 3 * 32];
		System.arraycopy("#!AMR\n".getBytes(), 0, a, 0, 6);
		for (int i = 6; i < a.length; i += 32) a[i] = 0x3c;
		return a;
	}

	/** The app is started and the platform answers its STATUS SMS; returns once a sync has run after it. */
	void provisioned(char status) throws Exception {
		// Set before launch, because the platform answers the app's STATUS SMS with this status.
		vp.setStatus(status);
		phone = new Phone(System.out);
		phone.launch();
		// Gives the app time to send its STATUS SMS before the network exists to carry it.
		phone.run(500);
		net = new SmsNetwork(phone.app(), vp);
		net.pumpFromApp();
		// Waits until the platform's answer has replaced the initial unknown status.
		await(() -> status() != ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL);
		Result cb = new Result();
		// A full sync is waited for, so later deposits start from a mailbox the app already
		// matches.
		service().triggerSynchronization(cb);
		result(cb, "sync");
	}

	void await(BooleanSupplier condition) {
		// phone.waitFor polls with a limit of 20000. A false return fails the test here rather
		// than at a later assertion.
		assertTrue(phone.waitFor(condition, 20000));
	}

	static ServiceConfiguration config() {
		return VVMApplication.getServiceConfiguration();
	}

	static ProvisioningStatus status() {
		return SubscribingStatus.get().getCurrentLocalStatus();
	}

	static IMainService service() {
		return VVMApplication.getIService();
	}

	/** The rows of a table of the app's provider; the where clause takes its values as parameters. */
	static List<ContentValues> rows(Uri uri, String where, Object... values) {
		// Values become strings through String.valueOf, e.g. messages("MESSAGE_UID=?", 7L) passes
		// {"7"}. A null where returns every row.
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++) args[i] = String.valueOf(values[i]);
		List<ContentValues> rows = new ArrayList<ContentValues>();
		// Sorted by _id, so rows come in insertion order; the cursor is closed once each row is
		// copied.
		Cursor c = VVMApplication.getContext().getContentResolver().query(uri, null, where, args, "_id");
		while (c.moveToNext()) {
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
			rows.add(row);
		}
		c.close();
		return rows;
	}

	static List<ContentValues> messages(String where, Object... values) {
		return rows(VVMProvider.Messages.CONTENT_URI, where, values);
	}

	static Message message(long uid) {
		Cursor c = VVMApplication.getContext().getContentResolver().query(VVMProvider.Messages.CONTENT_URI, null,
				"MESSAGE_UID=?", new String[] { String.valueOf(uid) }, null);
		// Expects a row with this uid to exist; the result of moveToFirst is not checked.
		c.moveToFirst();
		Message m = Message.fromCursor(c);
		c.close();
		return m;
	}

	static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) VVMApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 14 is the new voicemail notification in Job 2, 19 the quota one in Job 5 and 28 the
		// PIN one in Job 6.
		return shadowOf(nm).getNotification(id);
	}

	/** Deposits voicemails, delivers the last SYNC SMS and returns once all are downloaded. */
	List<Long> deposit(int count, String text) {
		String sms = null;
		// Senders and lengths follow i: for count 3, senders 0612345670 to 0612345672 and lengths
		// 10 to 12. Only the last SYNC SMS is delivered, and its sync has to bring in all of them.
		for (int i = 0; i < count; i++) sms = vp.depositVoicemail("061234567" + i, 10 + i, AMR, text);
		net.deliver(sms);
		// Taken from the platform's INBOX, so messages deposited earlier in the test count as
		// well.
		final int total = vp.uids("INBOX").size();
		await(() -> messages("SYNC=? AND FILE IS NOT NULL", Message.SyncState.CLEAN.value()).size() == total);
		return vp.uids("INBOX");
	}

	/** A callback recording the results the service sends back, e.g. "closeNUT=true". */
	static final class Result extends MainServiceCallback {
		/**
		 * Copy-on-write, so find can walk the list while the service adds results.
		 */
		final List<String> events = new java.util.concurrent.CopyOnWriteArrayList<String>();

		@Override
		public void triggerSynchronizationResult(boolean result) { events.add("sync=" + result); }
		@Override
		public void closeNUTResult(boolean result) { events.add("closeNUT=" + result); }
		@Override
		public void updatePasswordResult(boolean result) { events.add("updatePassword=" + result); }
		@Override
		public void onGetTranscriptionEnd(boolean result) { events.add("transcription=" + result); }

		String find(String prefix) {
			// Returns the first event that starts with the prefix, e.g. "sync=" matches
			// "sync=true".
			for (String e : events) if (e.startsWith(prefix)) return e;
			return null;
		}
	}

	/** Waits for the service's answer of one kind ("sync", "closeNUT"...) and returns it. */
	boolean result(Result cb, String kind) {
		await(() -> cb.find(kind + "=") != null);
		// True only for a result that ends in true; "sync=false" gives false.
		return cb.find(kind + "=").endsWith("true");
	}

	// ---- jobs ----

	/**
	 * Job 1: the unknown status sends the STATUS SMS; the platform's answer (st=P) is stored and
	 * BootStrap's poll shows it; the Activate SMS that follows makes the platform answer st=N.
	 */
	@Test
	public void statusSmsProvisionsThePhone() {
		// The platform's answer to STATUS will carry st=P.
		vp.setStatus('P');
		phone = new Phone(System.out);
		phone.launch();
		phone.run(500);
		// A fresh install opens on the activation SMS screen.
		assertEquals(NUTSmsActivity.class, phone.top().getClass());
		// The activation gateway took the number: the screen hands back to BootStrap, which polls.
		phone.top().setResult(25);
		phone.top().finish();
		phone.run(500);
		// The status stays unknown until the platform answers.
		assertEquals(ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL, status());
		org.robolectric.shadows.ShadowSmsManager.TextSmsParams sent = shadowOf(android.telephony.SmsManager.getDefault())
				.getLastSentTextMessageParams();
		assertEquals("12345", sent.getDestinationAddress());
		assertEquals("STATUS", sent.getText());
		net = new SmsNetwork(phone.app(), vp);
		// pumpFromApp returns the number of SMS it carried: only the STATUS SMS so far.
		assertEquals(1, net.pumpFromApp());
		await(() -> status() == ProvisioningStatus.PROVISIONED);
		String provisioned = phone.app().getString(R.string.bootstrap_provisioned_error_dialog_title);
		// The provisioned state shows a dialog with this title.
		await(() -> ShadowDialog.getLatestDialog().isShowing()
				&& provisioned.equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
		// The IMAP port and user now come from the platform's STATUS answer.
		assertEquals(vp.port(), config().getIntParameter("imap_port"));
		assertEquals("user1", config().getParameter("imap_user"));

		// The second pump carries the Activate SMS, after which the platform reports new.
		assertEquals(1, net.pumpFromApp());
		await(() -> status() == ProvisioningStatus.NEW);
		assertEquals('N', vp.status());
	}

	/**
	 * Job 2: SYNC ev=NM notifies, then the sync downloads the message (over the partial row: one row
	 * in the end, whichever of the SMS and a sync already under way comes first).
	 */
	@Test
	public void newVoicemailIsNotifiedAndDownloaded() throws Exception {
		provisioned('R');
		net.deliver(vp.depositVoicemail("0612345678", 10, AMR, "Please call me back"));
		long uid = vp.uids("INBOX").get(0);
		// All of these must hold together: one clean row with a file, no second row, and a
		// notification counting 1, so a partial row that lingers beside the full one fails.
		await(() -> messages("SYNC=? AND FILE IS NOT NULL", Message.SyncState.CLEAN.value()).size() == 1
				&& messages(null).size() == 1 && notification(14) != null && notification(14).number == 1);
		ContentValues m = messages(null).get(0);
		assertEquals("0612345678", m.getAsString("SENDER"));
		assertEquals(10, (int) m.getAsInteger("DURATION"));
		assertEquals("Voice-message", m.getAsString("TYPE"));
		assertEquals(uid, (long) m.getAsLong("MESSAGE_UID"));
		// The deposit date is the platform's Date header, parsed to the millisecond.
		assertEquals(new javax.mail.internet.MailDateFormat().parse(vp.header("INBOX", uid, "Date")).getTime(),
				(long) m.getAsLong("DEPOSIT_DATE"));
		assertEquals("Please call me back", m.getAsString("VTCTEXT"));
		// The stored file holds exactly the deposited bytes.
		assertArrayEquals(AMR, Files.readAllBytes(new File(m.getAsString("FILE")).toPath()));
	}

	/** Under automatic transcription (vtc=A) a deposit's text is kept only when the platform's vt displays text. */
	@Test
	public void automaticTextFollowsTheDisplaySetting() throws Exception {
		vp.setVtc("A");
		// Automatic transcription is on, but the platform won't display text.
		vp.setDisplayText(false);
		provisioned('R');
		net.deliver(vp.depositVoicemail("0612345678", 10, AMR, "Please call me back"));
		// Waiting for the file ensures the download has run before the text is checked.
		await(() -> messages("FILE IS NOT NULL").size() == 1);
		assertNull(messages(null).get(0).getAsString("VTCTEXT"));
	}

	/** Job 3: read, trash, untrash, delete and favourite made in the app reach the platform on the next sync. */
	@Test
	public void changesInTheAppGoBackOnSync() throws Exception {
		provisioned('R');
		List<Long> uids = deposit(4, null);
		// uids 0 to 3 play read, trashed, deleted and favourite.
		Message read = message(uids.get(0)), trashed = message(uids.get(1)), favourite = message(uids.get(3));
		read.setStatus(Message.Status.READ);
		read.updateInStorage();
		trashed.setTag("trash");
		trashed.updateInStorage();
		message(uids.get(2)).deleteInStorage();
		favourite.setTag("favorites");
		favourite.updateInStorage();
		// The favourite is removed on the platform only, while its row keeps the tag.
		vp.remove("INBOX", uids.get(3));
		service().triggerSynchronization(null);
		// INBOX keeps only the read message, the trashed one moves to Trash under a new uid, the
		// locally deleted one is gone, and three rows stay.
		await(() -> vp.uids("INBOX").equals(List.of(uids.get(0))) && vp.uids("Trash").size() == 1
				&& messages(null).size() == 3 && messages("MESSAGE_UID=?", vp.uids("Trash").get(0)).size() == 1);
		assertTrue(vp.flags("INBOX", uids.get(0)).contains("\\Seen"));
		// The favourite's row survives the platform removal with its tag.
		assertEquals("favorites", messages("MESSAGE_UID=?", uids.get(3)).get(0).getAsString("TAG"));

		// The trashed row now carries the Trash folder's uid.
		trashed = message(vp.uids("Trash").get(0));
		// Clearing the tag untrashes the message.
		trashed.setTag(null);
		trashed.updateInStorage();
		service().triggerSynchronization(null);
		await(() -> vp.uids("INBOX").size() == 2 && vp.uids("Trash").isEmpty());
		long key = trashed.getKey();
		// The untrashed message comes after the read one in INBOX, and its row takes that new uid.
		await(() -> vp.uids("INBOX").get(1).equals(messages("_id=?", key).get(0).getAsLong("MESSAGE_UID")));
	}

	/** Job 4: a recorded greeting is uploaded and activated; the platform's greetings are listed back. */
	@Test
	public void greetingsAreUploadedAndListed() throws Exception {
		provisioned('R');
		GreetingManager gm = GreetingManager.getInstance();
		// Records into a temporary file, and committing it starts the upload.
		assertTrue(gm.startTempRecord(Greeting.Type.CUSTOM_GREETING));
		gm.stopTempRecord();
		assertTrue(gm.commitTempFile());
		await(() -> vp.uids("Greetings").size() == 1
				&& rows(VVMProvider.Greetings.CONTENT_URI, "ACTIVE=?", Greeting.State.ACTIVE.value()).size() == 1);
		long serverId = vp.uids("Greetings").get(0);
		// The uploaded greeting is flagged active on the platform.
		assertTrue(vp.flags("Greetings", serverId).contains(VoicemailPlatform.GREETING_ON));
		assertEquals(serverId, (long) rows(VVMProvider.Greetings.CONTENT_URI, null).get(0).getAsLong("SERVER_ID"));

		// A greeting deposited on the platform reaches the app through its SMS.
		net.deliver(vp.depositGreeting(true, AMR, false));
		await(() -> rows(VVMProvider.Greetings.CONTENT_URI, "TYPE=?", Greeting.Type.NAME_GREETING.value()).size() == 1);
		ContentValues name = rows(VVMProvider.Greetings.CONTENT_URI, "TYPE=?", Greeting.Type.NAME_GREETING.value()).get(0);
		assertEquals(vp.uids("Greetings").get(1), name.getAsLong("SERVER_ID"));
		// The deposited greeting comes back as a name greeting, stored inactive.
		assertEquals(Greeting.State.INACTIVE.value(), name.getAsInteger("ACTIVE"));
	}

	/** Job 5: new messages that fill the platform past the threshold show the quota notification. */
	@Test
	public void quotaNotification() throws Exception {
		// A 1 KB limit, so a single deposit takes the mailbox past the threshold.
		vp.setQuotaLimitKb(1);
		provisioned('R');
		// No quota notification before the deposit.
		assertNull(notification(19));
		deposit(1, null);
		await(() -> notification(19) != null);
		assertEquals(VVMApplication.getContext().getString(R.string.notification_quota),
				notification(19).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/** Job 6: XCHANGE_TUI_PWD changes the PIN; a wrong old PIN fails with the PIN notification. */
	@Test
	public void pinChange() throws Exception {
		provisioned('R');
		Result cb = new Result();
		service().updatePassword(cb, "1234", "56789");
		assertTrue(result(cb, "updatePassword"));
		assertEquals("56789", vp.pin());
		// The change time is stored, and no PIN notification is raised on success.
		assertTrue(config().getLongParameter("last_password_change") > 0);
		assertNull(notification(28));

		cb = new Result();
		// A wrong old PIN leaves the platform's PIN as it was and raises notification 28.
		service().updatePassword(cb, "0000", "4321");
		assertFalse(result(cb, "updatePassword"));
		assertEquals("56789", vp.pin());
		assertNotNull(notification(28));
	}

	/** Job 7: XCLOSE_NUT takes the platform from new to ready. */
	@Test
	public void closeNut() throws Exception {
		// st=N is stored as NEW.
		provisioned('N');
		assertEquals(ProvisioningStatus.NEW, status());
		Result cb = new Result();
		service().closeNUT(cb);
		assertTrue(result(cb, "closeNUT"));
		// XCLOSE_NUT moves the platform to ready.
		assertEquals('R', vp.status());
	}

	/** Job 8: XTRANSCRIBE_ makes the platform transcribe; its SYNC ev=MBU brings the text to the message. */
	@Test
	public void transcriptionOnDemand() throws Exception {
		provisioned('R');
		long uid = deposit(1, null).get(0);
		// The transcript is keyed by the message's Message-ID header.
		vp.setTranscript(vp.header("INBOX", uid, "Message-ID"), "Meet me at noon");
		Result cb = new Result();
		service().getTranscription(cb, uid);
		assertTrue(result(cb, "transcription"));
		// The request goes out as one SMS, which the platform answers with SYNC ev=MBU.
		assertEquals(1, net.pumpFromApp());
		await(() -> "Meet me at noon".equals(messages(null).get(0).getAsString("VTCTEXT")));
		// The transcribed message keeps its uid.
		assertEquals(vp.uids("INBOX").get(0), messages(null).get(0).getAsLong("MESSAGE_UID"));
	}

	/** Job 9: a sync left pending (no network, then no card) runs when the network connects, then when the card is mounted. */
	@Test
	public void networkAndMediaBroadcastsRunThePendingSync() throws Exception {
		provisioned('R');
		Context app = phone.app();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored later; null means offline.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		net.deliver(vp.depositVoicemail("0611111111", 20, AMR, null));
		// With no network, the SMS alone makes a partial row that holds the sender.
		await(() -> messages("SYNC=?", Message.SyncState.PARTIAL.value()).size() == 1);
		phone.run(1000);
		assertEquals("0611111111", messages(null).get(0).getAsString("SENDER"));
		shadowOf(cm).setActiveNetworkInfo(online);
		// The connectivity broadcast runs the pending sync.
		phone.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> messages("SYNC=? AND FILE IS NOT NULL", Message.SyncState.CLEAN.value()).size() == 1);

		// The card goes: nothing can be written under its path until it is mounted again.
		File messagesDir = new File(VVMProvider.getStoragePath(), "messages");
		File moved = new File(messagesDir.getParentFile(), "messages.mounted");
		// A plain file in place of the messages folder makes every write under it fail, as with a
		// removed card.
		assertTrue(messagesDir.renameTo(moved) && messagesDir.createNewFile());
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		net.deliver(vp.depositVoicemail("0622222222", 20, AMR, null));
		await(() -> messages("SYNC=?", Message.SyncState.PARTIAL.value()).size() == 1);
		phone.run(1000);
		// After a second of phone time the row is still partial.
		assertEquals(1, messages("SYNC=?", Message.SyncState.PARTIAL.value()).size());
		// The folder is restored before the card is marked mounted again.
		assertTrue(messagesDir.delete() && moved.renameTo(messagesDir));
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		phone.broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		// The mount broadcast runs the pending sync, and both messages end up clean.
		await(() -> messages("SYNC=? AND FILE IS NOT NULL", Message.SyncState.CLEAN.value()).size() == 2);
	}

	/** Job 10: the operator's legacy voicemail SMS is removed from the SMS store; others stay. */
	@Test
	public void legacyVoicemailSmsIsFiltered() {
		phone = new Phone(System.out);
		phone.launch();
		Context app = phone.app();
		// Installs the stub SMS store that filtering reads and deletes.
		SmsProvider.install(app);
		String legacy = "You have 1 new voice message";
		// The same text is stored from two senders, and the app then receives both.
		SmsProvider.receive(app, "888", legacy);
		SmsProvider.receive(app, "0611111111", legacy);
		SmsNetwork.deliverTextToApp(app, "0611111111", legacy);
		SmsNetwork.deliverTextToApp(app, "888", legacy);
		// Only the copy from 888 is removed.
		await(() -> SmsProvider.bodies(app, "888").isEmpty());
		assertEquals(List.of(legacy), SmsProvider.bodies(app, "0611111111"));
	}

	/** Job 11: a sync against a stopped platform reports through onError to the open screen's error dialog. */
	@Test
	public void failedSyncShowsTheErrorDialog() throws Exception {
		phone = new Phone(System.out);
		// The STATUS SMS is delivered before launch, so the app reaches ready without a screen.
		net = new SmsNetwork(phone.app(), vp);
		net.deliver(vp.statusSms());
		await(() -> status() == ProvisioningStatus.READY);
		// Called before launch, so the launch that follows meets a stored version code and opens
		// Navigation.
		Application.synchronizeStoredVersionCode();
		phone.launch();
		phone.run(1500);
		assertEquals(Navigation.class, phone.top().getClass());
		String sms = vp.depositVoicemail("0611111111", 20, AMR, null);
		// The platform stops before its SYNC SMS arrives, so the sync that SMS starts fails.
		vp.close();
		net.deliver(sms);
		Context app = phone.app();
		String error = app.getString(R.string.service_error_network, app.getString(R.string.service_error_in_sync));
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& error.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().split("\n")[0]));
		// The dialog belongs to the activity on top.
		assertEquals(phone.top(), ShadowDialog.getLatestDialog().getOwnerActivity());
		Result cb = new Result();
		service().triggerSynchronization(cb);
		// A sync asked for now also reports false.
		assertFalse(result(cb, "sync"));
	}

	// ---- rules ----

	/** The platform's SMS text: STATUS and SYNC fields, the five statuses, the anonymous sender, malformed text. */
	@Test
	public void serverSmsParsing() {
		StatusServerSms st = (StatusServerSms) ServerSms.createSMS(
				"//VVM:STATUS:st=B;rc=0;srv=10.1.2.3;ipt=1143;u=u1;pw=a=b;dn=321;pw_len=5-7;g_len=60;vs_len=9;vtc=B;lang=fr;x=y;z");
		assertEquals(ProvisioningStatus.BLOCKED, st.getStatus());
		assertEquals("10.1.2.3", st.getImapServer());
		assertEquals(1143, st.getImapPort());
		assertEquals("u1", st.getImapUsername());
		assertEquals("a=b", st.getImapPW());
		assertEquals("321", st.getDestinationNumber());
		assertEquals(5, st.getMinTUIPWLength());
		assertEquals(7, st.getMaxTUIPWLength());
		assertEquals(60, st.getMaxGreetingLength());
		assertEquals(9, st.getMaxVSLength());
		assertEquals("B", st.getVtc());
		assertNull(st.getVt());
		ProvisioningStatus[] statuses = { ProvisioningStatus.NEW, ProvisioningStatus.READY, ProvisioningStatus.PROVISIONED,
				ProvisioningStatus.UNKNOWN, ProvisioningStatus.BLOCKED };
		for (int i = 0; i < statuses.length; i++) {
			// The characters N, R, P, U and B map in order to the five statuses.
			assertEquals(statuses[i], ((StatusServerSms) ServerSms.createSMS("//VVM:STATUS:st=" + "NRPUB".charAt(i))).getStatus());
		}

		SyncServerSms sync = (SyncServerSms) ServerSms.createSMS("//VVM:SYNC:ev=NM;id=3;c=1;t=v;s=0612;dt=02/08/2008 12:53 +0200;l=30");
		assertEquals(SyncServerSms.EventType.NEWMESSAGE, sync.getType());
		assertEquals("0612", sync.getMessageSender());
		assertEquals(30, sync.getMessageLength());
		assertEquals(VVMApplication.getContext().getString(R.string.operator_anonymous_sender),
				((SyncServerSms) ServerSms.createSMS("//VVM:SYNC:ev=NM;s=;l=5")).getMessageSender());
		assertEquals(SyncServerSms.EventType.MAILBOXUPDATE, ((SyncServerSms) ServerSms.createSMS("//VVM:SYNC:ev=MBU")).getType());
		assertEquals(SyncServerSms.EventType.GREETINGSUPDATE, ((SyncServerSms) ServerSms.createSMS("//VVM:SYNC:ev=GU")).getType());
		// A STATUS with no fields and an unknown NOTIFY type give null.
		assertNull(ServerSms.createSMS("//VVM:STATUS"));
		assertNull(ServerSms.createSMS("//VVM:NOTIFY:ev=NM"));
	}

	/** A port SMS starts the service only from the platform's number, with the client prefix and three fields. */
	@Test
	public void binarySmsSenderAndPrefixAreChecked() {
		phone = new Phone(System.out);
		phone.launch();
		phone.run(500);
		Context app = phone.app();
		String status = "//VVM:STATUS:st=R;srv=127.0.0.1;ipt=1143;u=u1;pw=p";
		// Each of these is rejected: a wrong sender, a wrong prefix, and a STATUS with no fields.
		SmsNetwork.deliverToApp(app, "99999", status, SmsNetwork.APP_PORT);
		SmsNetwork.deliverToApp(app, "12345", status.replace("//VVM", "//ABC"), SmsNetwork.APP_PORT);
		SmsNetwork.deliverToApp(app, "12345", "//VVM:STATUS", SmsNetwork.APP_PORT);
		assertNull(shadowOf(phone.app()).peekNextStartedService());
		SmsNetwork.deliverToApp(app, "12345", status, SmsNetwork.APP_PORT);
		Intent started = shadowOf(phone.app()).getNextStartedService();
		assertEquals(MainService.class.getName(), started.getComponent().getClassName());
		// The started service gets the SMS as a ServerSms extra that holds the original text.
		assertEquals(status, ((ServerSms) started.getSerializableExtra(ServerSms.SMSMESSAGE)).getOrigSms());
	}

	/** Five SMS a window, then the block: denied requests send nothing until the counter is reset. */
	@Test
	public void smsCounterWindow() {
		phone = new Phone(System.out);
		ClientSMSManager sms = ClientSMSManager.getInstance();
		org.robolectric.shadows.ShadowSmsManager sent = shadowOf(android.telephony.SmsManager.getDefault());
		// Five STATUS SMS fill the window.
		for (int i = 0; i < 5; i++) {
			assertTrue(sms.sendSMS(ClientSms.SMSType.STATUS));
			assertEquals("12345", sent.getLastSentTextMessageParams().getDestinationAddress());
			sent.clearLastSentTextMessageParams();
		}
		// The sixth and seventh requests are denied whatever their type, and nothing is sent.
		assertFalse(sms.sendSMS(ClientSms.SMSType.ACTIVATE));
		assertFalse(sms.sendSMS(ClientSms.SMSType.STATUS));
		assertNull(sent.getLastSentTextMessageParams());
		// After reset the counter starts again and an Activate SMS goes out.
		sms.reset();
		assertTrue(sms.sendSMS(ClientSms.SMSType.ACTIVATE));
		assertEquals("Activate:pv=11;ct=vvmclient", sent.getLastSentTextMessageParams().getText());
	}

	/** A message missing on the platform (not downloaded, its flags not set, no greeting to delete) leaves no folder, and so no connection, open. */
	@Test
	public void missingMessageLeavesNoFolderOpen() throws Exception {
		provisioned('R');
		assertTrue(ImapClient.start());
		// Deleting a greeting when none exists must not leave a folder open.
		ImapClient.deleteGreeting();
		try {
			// Uid 99 is not on the platform, so both calls throw MessagingException.
			ImapClient.getMessage(99);
			fail();
		} catch (MessagingException expected) {
		}
		try {
			ImapClient.modifyFlags(99, true, false);
			fail();
		} catch (MessagingException expected) {
		}
		// One connection, ImapClient's own, means no folder kept another one open.
		await(() -> vp.connections() == 1);
		ImapClient.release();
	}

	/** A SIM whose serial cannot be read while one is stored counts as removed once, not at every status query. */
	@Test
	public void unreadableSimSerialResetsTheAccountOnce() throws Exception {
		provisioned('R');
		// A serial the test SIM does not report.
		config().setParameter("sim_serial_number", "8933150000000000001");
		// The status query treats the SIM as changed and clears the IMAP user.
		assertEquals(ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN, SubscribingStatus.get().getCurrentStatus());
		assertEquals("", config().getParameter("imap_user"));
		// Carries the STATUS SMS the reset sent, and the platform's answer restores the account.
		net.pumpFromApp();
		await(() -> status() == ProvisioningStatus.READY && "user1".equals(config().getParameter("imap_user")));
		// A second query does not reset the account again.
		assertEquals(ProvisioningStatus.READY, SubscribingStatus.get().getCurrentStatus());
		assertEquals("user1", config().getParameter("imap_user"));
	}

	/** Changes made on the platform (listened, deleted, mailbox renumbered) reach the app on the next sync. */
	@Test
	public void serverChangesReachTheApp() throws Exception {
		provisioned('R');
		List<Long> uids = deposit(3, null);
		// Seen on the platform becomes READ in the app.
		vp.setFlag("INBOX", uids.get(0), "\\Seen", true);
		// A message removed on the platform loses its row.
		vp.remove("INBOX", uids.get(1));
		service().triggerSynchronization(null);
		await(() -> messages(null).size() == 2 && messages("STATUS=?", Message.Status.READ.value()).size() == 1);
		// Reading the message sets LIFETIME to a time in the future.
		assertTrue(messages("MESSAGE_UID=?", uids.get(0)).get(0).getAsLong("LIFETIME") > System.currentTimeMillis());

		String id = vp.header("INBOX", uids.get(2), "Message-ID");
		// Gives every INBOX message a new uid.
		vp.renumber();
		service().triggerSynchronization(null);
		// The row matched by Message-ID takes the message's new uid.
		await(() -> vp.uids("INBOX").get(1).equals(messages("MESSAGE_ID=?", id).get(0).getAsLong("MESSAGE_UID")));
		// Renumbering adds no second row.
		assertEquals(2, messages(null).size());
	}
}
