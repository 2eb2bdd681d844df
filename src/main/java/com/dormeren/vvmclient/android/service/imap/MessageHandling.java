/*
 * Keeps a local voicemail store, reached through a content provider, in step with an IMAP mailbox,
 * and runs one-off server operations. A lazily created singleton holds the Context and
 * MainService, and two lifetimes read from configuration. synchronize() fetches inbox and trash
 * UID maps, builds a local UID-to-status map, downloads unknown messages, then reconciles read
 * flags, deletions, favorites and trash moves before it drops leftover partial rows and raises
 * notifications. synchronizeGreetings() uploads, activates, downloads and prunes greetings.
 * setContext() must be called before any method that reads mContext, and each path that starts
 * ImapClient releases it before returning.
 */
package com.dormeren.vvmclient.android.service.imap;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.service.notification.GreetingErrorNotification;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.service.notification.PINCodeErrorNotification;
import com.dormeren.vvmclient.android.service.notification.QuotaNotification;
import com.dormeren.vvmclient.android.service.notification.V2TErrorNotivication;
import com.dormeren.vvmclient.android.service.status.WifiStatus;
import com.dormeren.vvmclient.android.storage.Greeting;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.sun.mail.imap.IMAPMessage;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * One shared instance whose synchronized methods lock that instance, so synchronize, greeting
 * sync, password change, closeNUT and transcription never overlap on the shared ImapClient;
 * addPartialMessage and synchronizeGreetings take no lock themselves.
 */
public class MessageHandling {
	
	private static final String TAG = VVMApplication.getApplicationTag() + "-IMAPClient";

	/**
	 * Singleton for the message handling logic.
	 */
	private static MessageHandling mInstance = null;
	/**
	 * Set once by setContext(); later calls keep the first value, so methods that use it throw
	 * NullPointerException if setContext() never ran.
	 */
	private static Context mContext = null;
	/**
	 * Captured when the instance is built and may be null then; synchronize() and
	 * synchronizeGreetings() fetch it again when it is null.
	 */
	MainService mService = VVMApplication.getService();

	/**
	 * Both lifetimes are configured in days and held in milliseconds, at 86400000 ms per day. The
	 * product is a long, so large values do not overflow: "7" gives 604800000. A missing or
	 * non-numeric parameter throws while the singleton is being built.
	 */
	private final long mUnreadLifetime = DateUtils.DAY_IN_MILLIS * Long.parseLong(
			VVMApplication.getServiceConfiguration().getParameter("unread_message_lifetime"));
	private final long mReadLifetime = DateUtils.DAY_IN_MILLIS * Long.parseLong(
			VVMApplication.getServiceConfiguration().getParameter("read_message_lifetime"));

	/**
	 * Runs once, on the first getInstance() call; restoreWifi() also goes through WifiStatus. The
	 * lifetime initializers run here too, so a bad configuration value surfaces as an exception
	 * from getInstance().
	 */
	private MessageHandling() {
		WifiStatus.get().checkDisableWifi();
	}

	/**
	 * First caller wins: a later context is ignored even if it differs, so pass a long-lived
	 * context here.
	 */
	public static synchronized void setContext(Context context) {
		if (mContext == null) {
			mContext = context;
		}
	}

	/**
	 * Lazy creation under the class lock, so concurrent first calls still build a single instance.
	 */
	public static synchronized MessageHandling getInstance() {
		if (mInstance == null) {
			mInstance = new MessageHandling();
		}
		return mInstance;
	}

	/**
	 * Records a message that is known only by its sender and duration, with SYNC set to PARTIAL
	 * and no MESSAGE_UID. Returns false without inserting when checkStorage() reports
	 * STORAGE_ERROR_FULL or throws.
	 */
	public boolean addPartialMessage(String sender, int duration) {
		boolean added = false;
		try {
			int storage_status = VVMApplication.checkStorage();
			if (VVMApplication.STORAGE_ERROR_FULL == storage_status) {
				Log.i(TAG, "Storage is full. Stop add partial message.");
				return added;
			}
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "IllegalArgumentException in addPartialMessage");
			return added;
		}
		ContentValues values = new ContentValues();
		values.put("SENDER", sender);
		values.put("DURATION", duration);
		// PARTIAL rows are later matched by sender in addFullMessage() and upgraded, and any left
		// over are deleted near the end of synchronize().
		values.put("SYNC", Message.SyncState.PARTIAL.value());

		// A null Uri from insert() means the provider stored nothing, so the method returns false.
		if (mContext.getContentResolver().insert(VVMProvider.Messages.CONTENT_URI, values) != null) {
			added = true;
		}
		return added;
	}

	/**
	 * Downloads one message by UID and fills two value sets: values for a full row and
	 * valuesForText with only the UID and transcription text. A row with the same MESSAGE_ID gets
	 * only the text update. Otherwise a PARTIAL row with a matching sender is upgraded in place,
	 * and failing that a new row is inserted. Returns false on a MessagingException, a failed file
	 * store, or when no row was written.
	 */
	private boolean addFullMessage(long messageUID) {
		MimeMessage mMimeMsg;
		try {
			mMimeMsg = ImapClient.getMessage(messageUID);
		} catch (MessagingException me) {
			Log.i(TAG, "Download new message failed: " + me.getLocalizedMessage());
			return false;
		}

		ContentValues values = new ContentValues();
		ContentValues valuesForText = new ContentValues();
		Cursor cursor;
		try {
			values.put("MESSAGE_UID", messageUID);
			valuesForText.put("MESSAGE_UID", messageUID);
			String message_id = mMimeMsg.getMessageID();
			values.put("MESSAGE_ID", message_id);

			String from;

			if (mMimeMsg.getFrom() == null) {
				from = mContext.getString(R.string.operator_anonymous_sender);
			} else {
				// Only the first From address is used, cut at its first "@": "user@host" becomes
				// "user". A string with no "@" is kept whole.
				from = mMimeMsg.getFrom()[0].toString().split("@")[0];
			}
			values.put("SENDER", from);
			if (Application.DEBUG) {
				if (mMimeMsg.getFrom() != null)
					Log.d(TAG, "Raw from in MimeMessage:" + mMimeMsg.getFrom()[0].toString());
				else
					Log.d(TAG, "Raw sender in MimeMessage = null");
			}
			values.put("DEPOSIT_DATE", mMimeMsg.getSentDate().getTime());
			values.put("SUBJECT", mMimeMsg.getSubject());
			// The SEEN flag drives both STATUS here and whether LIFETIME starts counting when the
			// row is written.
			boolean read = mMimeMsg.isSet(Flags.Flag.SEEN);
			values.put("STATUS", read ? Message.Status.READ.value() : Message.Status.UNREAD.value());
			values.put("TYPE", mMimeMsg.getHeader("Message-Context", null));

			String content_duration = mMimeMsg.getHeader("Content-Duration", null);
			// A missing Content-Duration header stores 0. A present value is parsed as an integer
			// number of units as sent by the server.
			values.put("DURATION", content_duration == null ? 0 : Integer.valueOf(content_duration));
			String tag = null;
			values.put("TAG", tag);
			// CLEAN marks a fully downloaded row. This keeps it out of the PARTIAL cleanup at the
			// end of synchronize().
			values.put("SYNC", Message.SyncState.CLEAN.value());

			// Only multipart messages are scanned. A single-part message is saved with no FILE and
			// no VTCTEXT.
			if ("multipart".equalsIgnoreCase(new ContentType(mMimeMsg.getContentType()).getPrimaryType())) {
				try {
					Multipart mp = (Multipart) mMimeMsg.getContent();
					for (int i = 0; i < mp.getCount(); i++) {
						Part part = mp.getBodyPart(i);
						// Part type header values, or null when the part lacks the header. Only
						// the first value is consulted below.
						String part_type[] = part.getHeader("X-SwVvmg-Part-Type");

						String disposition = part.getDisposition();
						// Check if attached file (may also be in-line though).
						if (null != disposition && (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE))) {
							if (Application.DEBUG)
								Log.d(TAG, "Found message part for message-ID " + mMimeMsg.getMessageID() + ", filename: " + part.getFileName());

							// Each attachment or inline part is written to storage. With several
							// such parts, values keeps the FILE path of the last one.
							String msgPath = VVMProvider.storeMessageFile(mMimeMsg.getMessageID(), part.getFileName(), part.getInputStream());
							// An empty path signals a storage problem. The whole add is abandoned
							// so no row points at a missing file.
							if ("".equals(msgPath)) {
								Log.i(TAG, "External storage problem for new message " + mMimeMsg.getMessageID());
								return false;
							}

							values.put("FILE", msgPath);
						}

						// Text is kept only when configuration allows text display or
						// user-requested text, and the part is tagged with type "text". It goes
						// into both value sets so the MESSAGE_ID update path below can refresh it
						// too.
						if ((VVMApplication.getConfiguration().isDisplayTextMessage() || VVMApplication.getConfiguration().isUserDemandTextMessages())
								&& part_type != null && part_type.length > 0 && "text".equalsIgnoreCase(part_type[0]) && part.getContent() != null) {
							values.put("VTCTEXT", part.getContent().toString());
							valuesForText.put("VTCTEXT", part.getContent().toString());
						}
					}
				} catch (IOException ioe) {
					// An I/O error while reading parts is only logged; the row is still written
					// with whatever parts were processed before it.
					Log.i(TAG, "I/O exception on new message: " + ioe.getLocalizedMessage());
				}
			}

			long msgTime = mMimeMsg.getSentDate().getTime();
			// NEW_LIFETIME counts from the sent date: sent at T with a 7-day unread lifetime gives
			// T + 604800000.
			values.put("NEW_LIFETIME", mUnreadLifetime + msgTime);
			// A read message expires from now plus the read lifetime. An unread one stores 0 until
			// synchronize() sets LIFETIME when it becomes read.
			values.put("LIFETIME", read ? (System.currentTimeMillis() + mReadLifetime) : 0);
			// Looks for an existing row by MESSAGE_ID, not by UID. A null MESSAGE_ID is passed as
			// the string "null".
			cursor = mContext.getContentResolver().query(VVMProvider.Messages.CONTENT_URI, new String[] { "_id" },
					"MESSAGE_ID=?", new String[] { String.valueOf(message_id) }, null);

			// On a match only the UID and text columns are written. This is the path a second sync
			// round takes for messages already added in round one.
			if (cursor != null && cursor.moveToFirst()) {
				cursor.close();
				if (Application.DEBUG)
					Log.d(TAG, "Updating the text message for the message with ID: " + message_id);

				int result = mContext.getContentResolver().update(VVMProvider.Messages.CONTENT_URI, valuesForText,
						"MESSAGE_ID=?", new String[] { String.valueOf(message_id) });

				return (result > 0);
			} else if (cursor != null) cursor.close();

			// Partial rows are matched on the Sender header, not on From, with the same cut at
			// "@", and the anonymous string when the header is missing.
			String partialSender = mMimeMsg.getSender() == null ? mContext.getString(R.string.operator_anonymous_sender)
					: mMimeMsg.getSender().toString().split("@")[0];
			cursor = mContext.getContentResolver().query(VVMProvider.Messages.CONTENT_URI, new String[] { "_id" },
					"SENDER=? AND SYNC=\"" + Message.SyncState.PARTIAL.value() + "\"",
					new String[] { partialSender }, null);

		} catch (MessagingException me) {
			Log.i(TAG, "Getting new message information failed: " + me.getLocalizedMessage());
			return false;
		}
		boolean saved;
		// Only the first matching PARTIAL row is upgraded. Other partial rows with the same sender
		// stay until synchronize() deletes every PARTIAL row.
		if (cursor != null && cursor.moveToFirst()) {
			long msgId = cursor.getLong(cursor.getColumnIndex("_id"));
			cursor.close();
			if (Application.DEBUG)
				Log.d(TAG, "Updating new message added from SYNC, internal ID: " + msgId);
			// The upgrade writes the full value set over the partial row by _id, so that row gains
			// MESSAGE_UID and SYNC becomes CLEAN.
			saved = mContext.getContentResolver().update(VVMProvider.Messages.CONTENT_URI, values, "_id=" + msgId, null) > 0;
		} else {
			if (cursor != null) cursor.close();
			if (Application.DEBUG)
				Log.d(TAG, "Adding new message not received from SYNC");
			saved = mContext.getContentResolver().insert(VVMProvider.Messages.CONTENT_URI, values) != null;
		}
		return saved;
	}

	/**
	 * The following message handling calls:
	 * <ul>
	 * <li><b>markAsRead()</b> - changes the flag of a server message to SEEN
	 * <li><b>deleteServerMessage()</b> - changes the flag of a server message to
	 * DELETED; it does not delete the message from the server.
	 * <li><b>deleteLocalMessage()</b> - delete a message from the local
	 * storage.
	 * </ul>
	 * 
	 * @param messageUID
	 *            - The UID of the message that needs to undergo the operation
	 * @return boolean - true if the operation succeeded
	 */
	private boolean modifyFlags(long messageUID, boolean read, boolean deleted) {
		// Any MessagingException from the server call becomes false. The synchronize() callers
		// shown ignore this result.
		boolean modified;
		try {
			ImapClient.modifyFlags(messageUID, read, deleted);
			modified = true;
		} catch (MessagingException e) {
			Log.i(TAG, "Modifying message failed, " + e.getLocalizedMessage());
			modified = false;
		}
		return modified;
	}

	private boolean markAsRead(long messageUID) {
		// read=true, deleted=false.
		return modifyFlags(messageUID, true, false);
	}
	
	private boolean deleteServerMessage(long messageUID) {
		if (Application.DEBUG)
			Log.d(TAG, "deleting server message, id " + messageUID);
		// read=false, deleted=true.
		return modifyFlags(messageUID, false, true);
	}
	
	/**
	 * A refused delete leaves the row with SYNC DELETED, so the next synchronize() query finds it
	 * and tries again.
	 */
	private boolean deleteLocalMessage(long messageUID, String messageFile) {
		boolean deleted = false;
		// Nothing is deleted unless checkStorage() returns STORAGE_OK. The file is removed before
		// the row, and success means exactly one row was deleted.
		if (VVMApplication.checkStorage() != VVMApplication.STORAGE_OK) {
			Log.d(TAG, "storage is not ok");
		} else {
			if (Application.DEBUG)
				Log.d(TAG, "deleting local message, id " + messageUID);
			VVMProvider.deleteStorageFile(messageFile);
			if (mContext.getContentResolver().delete(VVMProvider.Messages.CONTENT_URI,
					"MESSAGE_UID = \"" + messageUID + "\"", null) == 1)
				deleted = true;
		}
		return deleted;
	}

	/**
	 * Finds the row for a UID and sets both LIFETIME and NEW_LIFETIME to 0, the epoch value of new
	 * Date(0). Returns true when at least one row changed, and false when no row has that UID.
	 */
	private boolean updateFavoriteMsgLifetime(long messageUID) {
		if (Application.DEBUG)
			Log.d(TAG, "updating local favorite message, id " + messageUID);

		String msg_id;
		boolean updated = false;
		Cursor cursor = mContext.getContentResolver().query(
				VVMProvider.Messages.CONTENT_URI, new String[] { "_id" },
				"MESSAGE_UID=\"" + messageUID + "\"",
				null, null);
		if (cursor != null && cursor.getCount() >= 1) {
			cursor.moveToFirst();
			msg_id = cursor.getString(cursor.getColumnIndex("_id"));
			cursor.close();
			ContentValues values = new ContentValues();
			long oldDate = new Date(0).getTime();
			// The row's own _id is written back with the lifetimes, so the update leaves the id
			// unchanged.
			values.put("_id", msg_id);
			values.put("LIFETIME", oldDate);
			values.put("NEW_LIFETIME", oldDate);
			updated = mContext.getContentResolver().update(VVMProvider.Messages.CONTENT_URI,
					values, "_id=\"" + msg_id + "\"", null) > 0;
		}
		return updated;
	}

	/**
	 * Returns the UID the message gets in the trash folder. On failure the input UID comes back
	 * unchanged, so callers detect success by comparing the two.
	 */
	private long moveToTrash(long messageUID) {
		long newUID = messageUID;
		try {
			newUID = ImapClient.moveMessage(messageUID, ImapClient.MESSAGES_FOLDER, ImapClient.TRASH_FOLDER);
		} catch (MessagingException e) {
			Log.i(TAG, "Moving message failed, " + e.getLocalizedMessage());
		}
		return newUID;
	}

	/**
	 * Mirror of moveToTrash() from trash to the inbox, with the same unchanged-UID signal for
	 * failure.
	 */
	private long removeFromTrash(long messageUID) {
		long newUID = messageUID;
		try {
			newUID = ImapClient.moveMessage(messageUID, ImapClient.TRASH_FOLDER, ImapClient.MESSAGES_FOLDER);
		} catch (MessagingException e) {
			Log.i(TAG, "Moving message failed, " + e.getLocalizedMessage());
		}
		return newUID;
	}

	/**
	 * This call synchronizes the local storage with the one on the server.
	 * 
	 * @return int - The number of new messages, or -1 on failure
	 */
	public synchronized int synchronize() {
		// TAG and FILE are read later by the deletion and trash steps, and Message.fromCursor()
		// rebuilds rows from this same projection.
		String[] msgProjection = {"_id", "MESSAGE_UID", "MESSAGE_ID",
			"SYNC", "TAG", "STATUS", "FILE"};

		// list of server messages; use message UID as key
		HashMap<Long, IMAPMessage> remoteMsgs = new HashMap<Long, IMAPMessage>();
		HashMap<Long, IMAPMessage> remoteTrashMsgs = new HashMap<Long, IMAPMessage>();

		// local messages list; use message UID as key
		HashMap<Long, Integer> localMsgs = new HashMap<Long, Integer>();

		ContentResolver cresolver = mContext.getContentResolver();
		// return_msgs counts messages downloaded this run; remote_modified_msgs counts server-side
		// changes and drives the single change notification.
		int return_msgs = 0, remote_modified_msgs = 0;
		// Up to five extra attempts to obtain the service before the sync gives up with -1.
		for (int i = 5; null == mService && i > 0; i--) {
			Log.e(TAG, "mService becomes null, get it again." + i);
			mService = VVMApplication.getService();
		}

		if (null == mService) {
			if (Application.DEBUG)
				Log.d(TAG, "IMAP synchronize failed, get service failed");
			return_msgs = -1;
		} else {
			// Every return after this point calls onSyncEnd(); onError() is skipped only for the
			// local-storage abort and the round-two add failure.
			mService.onSyncStart();
			Log.i(TAG, "IMAP synchronize run start");

			if (!ImapClient.start()) {
				if (Application.DEBUG)
					Log.d(TAG, "IMAP synchronize failed, client could not start");

				mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
				mService.onSyncEnd();
				return_msgs = -1;
			} else {
				try { // get the messages from the server
					// Both folders are needed: the trash map tells a message deleted on the server
					// from one that was only moved to trash.
					remoteMsgs = ImapClient.getMessages(ImapClient.MESSAGES_FOLDER);
					remoteTrashMsgs = ImapClient.getMessages(ImapClient.TRASH_FOLDER);
				} catch (MessagingException e) {
					ImapClient.release();
					if (Application.DEBUG)
						Log.d(TAG, "IMAP synchronize failed, getting remote messages, step 1: " + e.getLocalizedMessage());

					mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
					mService.onSyncEnd();
					return -1;
				}

				Cursor cursor = cresolver.query(VVMProvider.Messages.CONTENT_URI, msgProjection, null, null, null);
				if (cursor != null) { // create a list of local messages
					while (cursor.moveToNext())
					{
						localMsgs.put(cursor.getLong(cursor.getColumnIndex("MESSAGE_UID")),
								cursor.getInt(cursor.getColumnIndex("STATUS")));
					}
					cursor.close();
				} else {
					ImapClient.release();
					if (Application.DEBUG)
						Log.d(TAG, "IMAP synchronize failed, getting local messages, step 2");
					mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
					mService.onSyncEnd();
					return -1;
				}

				// Set when an add fails while storage is still OK, which triggers a single retry
				// round below.
				boolean first_failed = false;
				// add server messages unknown to the local storage
				for (Map.Entry<Long, IMAPMessage> remoteMsg : remoteMsgs.entrySet()) {
					if (!localMsgs.containsKey(remoteMsg.getKey())) {
						// Counted before the add, so a failed message is counted too. A retry
						// resets the count to 0.
						return_msgs++;
						if (!addFullMessage(remoteMsg.getKey())) {
							// A storage problem aborts at once with -1, since retrying cannot
							// help.
							if (VVMApplication.checkStorage() != VVMApplication.STORAGE_OK) {
								ImapClient.release();
								if (Application.DEBUG)
									Log.d(TAG, "IMAP synchronize failed, locally adding new message (round 1) "
											+ remoteMsg.getKey() + ", step 1");

								mService.onSyncEnd();
								return -1;
							} else {
								first_failed = true;
								break;
							}
						}
					}
				}

				// Retry once after a failure that was not caused by local storage. The server
				// lists are fetched again, so messages that disappeared in the meantime are
				// skipped. localMsgs is not refreshed, so messages added in round 1 pass through
				// addFullMessage() again and take its MESSAGE_ID update path; they are counted anew.
				if (first_failed) {
					return_msgs = 0;
					try { // get the messages from the server again
						// and re-try messages addition
						remoteMsgs = ImapClient.getMessages(ImapClient.MESSAGES_FOLDER);
						remoteTrashMsgs = ImapClient.getMessages(ImapClient.TRASH_FOLDER);
					} catch (MessagingException e) {
						ImapClient.release();
						if (Application.DEBUG)
							Log.d(TAG, "IMAP synchronize failed, locally adding new message, step 1 (round 2): " + e.getLocalizedMessage());

						mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
						mService.onSyncEnd();
						return -1;
					}
					for (Map.Entry<Long, IMAPMessage> remoteMsg : remoteMsgs.entrySet()) {
						if (!localMsgs.containsKey(remoteMsg.getKey())) {
							return_msgs++;
							// In round two any failure aborts, whatever the storage state.
							if (!addFullMessage(remoteMsg.getKey())) {
								ImapClient.release();
								if (Application.DEBUG)
									Log.d(TAG, "IMAP synchronize failed, locally adding new message (round 2) "
											+ remoteMsg.getKey() + ", step 3");

								mService.onSyncEnd();
								return -1;
							}
						}
					}
				}

				// mark as read on the server the unseen messages whose local status is 0
				for (Map.Entry<Long, IMAPMessage> remoteMsg : remoteMsgs.entrySet()) {
					try {
						if (!remoteMsg.getValue().isSet(Flags.Flag.SEEN))
							if (localMsgs.containsKey(remoteMsg.getKey()))
								if (localMsgs.get(remoteMsg.getKey()) == 0) {
									markAsRead(remoteMsg.getKey());

									ContentValues values = new ContentValues();
									// Starts the read lifetime when the local read is pushed to
									// the server. Example: now N with a 3-day read lifetime gives
									// N + 259200000.
									values.put("LIFETIME", (System.currentTimeMillis()+ mReadLifetime));
									mContext.getContentResolver().update(VVMProvider.Messages.CONTENT_URI,
											values, "MESSAGE_UID=\"" + remoteMsg.getKey() + "\"", null);
								}
					} catch (MessagingException e) {
						ImapClient.release();
						if (Application.DEBUG)
							Log.d(TAG, "IMAP synchronize failed, marking message " + remoteMsg.getKey()
									+ " as read, step 4: " + e.getLocalizedMessage());

						mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
						mService.onSyncEnd();
						return -1;
					}
				}

				// check for modified messages (read flag changes) - messages in local storage
				cursor = cresolver.query(VVMProvider.Messages.CONTENT_URI, msgProjection,
						"STATUS=\"" + Message.Status.UNREAD.value() + "\"",
						null, null);
				long target_messageUID;
				if (cursor != null) {
					while (cursor.moveToNext()) {
						target_messageUID = cursor.getLong(cursor.getColumnIndex("MESSAGE_UID"));
						try {
							IMAPMessage mRemoteMsg = remoteMsgs.get(target_messageUID);

							// A missing remote message is handled by the deletion steps below.
							if (null != mRemoteMsg && mRemoteMsg.isSet(Flags.Flag.SEEN)) {
								remote_modified_msgs++;
								Message localMsg = Message.fromCursor(cursor);
								localMsg.setStatus(Message.Status.READ);
								localMsg.setLifeTime(System.currentTimeMillis()+ mReadLifetime);
								localMsg.updateInStorage();
							}
						} catch (MessagingException e) {
							ImapClient.release();
							if (Application.DEBUG)
								Log.d(TAG, "IMAP synchronize failed, checking message " + target_messageUID
										+ " read status, step 5: " + e.getLocalizedMessage());
							mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
							mService.onSyncEnd();
							return -1;
						}
					}
					cursor.close();
				} else {
					ImapClient.release();
					if (Application.DEBUG)
						Log.d(TAG, "IMAP synchronize failed, getting local messages, step 7");
					mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
					mService.onSyncEnd();
					return -1;
				}

				// check for deleted local messages
				// use case: user has deleted messages from local storage but they are still in remote
				cursor = cresolver.query(VVMProvider.Messages.CONTENT_URI, msgProjection,
						"SYNC=\"" + Message.SyncState.DELETED.value() + "\"", null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						target_messageUID = cursor.getLong(cursor.getColumnIndex("MESSAGE_UID"));
						// delete local and server message
						deleteLocalMessage(target_messageUID, cursor.getString(cursor.getColumnIndex("FILE")));
						deleteServerMessage(target_messageUID);
						// Removing the UID from remoteMsgs makes the later trash step treat the
						// message as gone from the inbox.
						remoteMsgs.remove(target_messageUID);
					}
					cursor.close();
				} else {
					ImapClient.release();
					if (Application.DEBUG)
						Log.d(TAG, "IMAP synchronize failed, getting local messages, step 6");
					mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
					mService.onSyncEnd();
					return -1;
				}

				// Rows not tagged "favorites", including rows with no tag. A UID missing from the
				// inbox is deleted locally when it is also absent from trash; otherwise it is
				// restored from trash unless tagged "trash" locally.
				cursor = cresolver.query(VVMProvider.Messages.CONTENT_URI, msgProjection,
						"TAG<>? OR TAG IS NULL", new String[]{"favorites"}, null);

				if (cursor != null) {
					// delete local messages that were deleted from server -
					// check for local non-favorite messages only
					while (cursor.moveToNext()) {
						target_messageUID = cursor.getLong(cursor.getColumnIndex("MESSAGE_UID"));

						if (target_messageUID != 0 && !remoteMsgs.containsKey(target_messageUID)) {
							if (!remoteTrashMsgs.containsKey(target_messageUID)) {
								remote_modified_msgs++;
								deleteLocalMessage(target_messageUID, cursor.getString(cursor.getColumnIndex("FILE")));
							} else {
								// Message is in the server trash: move it back to the inbox
								// unless it is tagged as trash locally.
								String tag = cursor.getString(cursor.getColumnIndex("TAG"));
								// A local trash tag means the server copy should stay in trash, so
								// no restore is attempted.
								if (null != tag && tag.equalsIgnoreCase("trash"))
									continue;

								long newUID = removeFromTrash(target_messageUID);
								if (newUID != target_messageUID) { // move successful
									Message localMsg = Message.fromCursor(cursor);
									localMsg.setMessageUId(newUID);
									localMsg.updateInStorage(); // update local version with the new UID

									try {
										IMAPMessage mRemoteMsg = remoteTrashMsgs.get(target_messageUID);

										// If remote message is not null and not read but local version is read, 
										// mark new UID as read
										if (null != mRemoteMsg && !mRemoteMsg.isSet(Flags.Flag.SEEN) &&
												localMsg.getStatus() == Message.Status.READ) {
											markAsRead(newUID);
											localMsg.setLifeTime(System.currentTimeMillis()+ mReadLifetime);
											localMsg.updateInStorage(); // update local version 
										}
									} catch (MessagingException e) {
										ImapClient.release();
										if (Application.DEBUG)
											Log.d(TAG, "IMAP synchronize failed, marking message " + newUID
													+ " as read, step 7: " + e.getLocalizedMessage());
										mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
										mService.onSyncEnd();
										return -1;
									}
								}
							}
						}
					}
					cursor.close();
				} else {
					ImapClient.release();
					if (Application.DEBUG)
						Log.d(TAG, "IMAP synchronize failed, getting local messages, step 7");
					mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
					mService.onSyncEnd();
					return -1;
				}

				// Favorite rows picked by this lifetime filter that are no longer in the server
				// inbox have both lifetimes set to 0 by updateFavoriteMsgLifetime().
				cursor = cresolver.query(VVMProvider.Messages.CONTENT_URI, msgProjection,
						"TAG=? AND (LIFETIME<DATE(\"NOW\") OR NEW_LIFETIME<DATE(\"NOW\"))",
						new String[]{"favorites"}, null);

				if (cursor != null) {
					// update favorite messages time from local storage
					while (cursor.moveToNext()) {
						target_messageUID = cursor.getLong(cursor.getColumnIndex("MESSAGE_UID"));

						if (target_messageUID != 0 && !remoteMsgs.containsKey(target_messageUID)) {
							updateFavoriteMsgLifetime(target_messageUID);
						}
					}
					cursor.close();
				} else {
					ImapClient.release();
					if (Application.DEBUG)
						Log.d(TAG, "IMAP synchronize failed, getting local favorite messages, step 7.1");
					mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
					mService.onSyncEnd();
					return -1;
				}

				// check for local trash messages (local-remote consistency) - messages in local storage
				// use case: user has moved messages to trash from local storage but they are still in remote
				cursor = cresolver.query(VVMProvider.Messages.CONTENT_URI, msgProjection,
						"TAG=\"trash\"", null, null);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						target_messageUID = cursor.getLong(cursor.getColumnIndex("MESSAGE_UID"));

						// Only messages still in the inbox and absent from server trash are moved.
						// A failed move leaves the row as it is for the next sync.
						if (target_messageUID != 0 && remoteMsgs.containsKey(target_messageUID) &&
								!remoteTrashMsgs.containsKey(target_messageUID)) {
							long newUID = moveToTrash(target_messageUID);
							if (newUID != target_messageUID) { // move successful
								Message localMsg = Message.fromCursor(cursor);
								localMsg.setMessageUId(newUID);
								localMsg.updateInStorage();
							}
						}
					}
					cursor.close();
				} else {
					ImapClient.release();
					if (Application.DEBUG)
						Log.d(TAG, "IMAP synchronize failed, getting local messages, step 8");
					mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
					mService.onSyncEnd();
					return -1;
				}

				// update partial messages - delete ALL local partial messages
				int leftover_msgs = cresolver.delete(VVMProvider.Messages.CONTENT_URI,
						"SYNC=\""+ Message.SyncState.PARTIAL.value() +"\"", null);
				if (leftover_msgs > 0)
					remote_modified_msgs += leftover_msgs;
				if (Application.DEBUG)
					Log.d(TAG, "Partial messages remaining after sync (now removed): " + leftover_msgs);

				// deal with notifications
				if (remote_modified_msgs > 0) {
					new NewMessageNotification().newRemotelyModifiedMessages();
				}

				// Quota is checked only when new messages arrived. A failed check leaves usage at
				// 0. Usage at or above the quota_threshold value shows the notification, otherwise
				// it is cancelled: threshold "80" with usage 85 shows it, usage 70 cancels it.
				if (return_msgs > 0) {
					float q_usage = 0;
					try {
						q_usage = ImapClient.checkQuotaUsage();
					} catch (MessagingException e) {
						if (Application.DEBUG)
							Log.d(TAG, "IMAP synchronize failed, checking quota:" + e.getLocalizedMessage());
					}
					if (Application.DEBUG)
						Log.d(TAG, "IMAP current quota: " + q_usage);
					if (q_usage >= Float
							.valueOf(VVMApplication.getServiceConfiguration().getParameter("quota_threshold"))) {
						new QuotaNotification().displayNotification();
					} else {
						new QuotaNotification().cancelQuotaNotification();
					}
				}

				ImapClient.release();
				Log.i(TAG, "IMAP synchronize run completed");

				mService.onSyncEnd();
			}
		}

		// After a retry this counts only the messages found in round two.
		return return_msgs;
	}
	
	/**
	 * Does nothing and returns true unless the GREETINGSYNCNEED flag is set. On failure the flag
	 * stays set, so a later call tries again.
	 */
	public boolean synchronizeGreetings() {
		ServiceConfiguration config = VVMApplication.getServiceConfiguration();
		boolean resultOK;
		// Check if greeting synchronization is needed
		if (!config.getBoolParameter(MainService.GREETINGSYNCNEED)) {
			resultOK = true;
		} else {
			// On releases before Ice Cream Sandwich a custom APN is set for the sync and the
			// default restored afterwards, whatever the result.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	        	VVMApplication.setCustomApn();
			resultOK = synchronizeGreetingsInternal();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	        	VVMApplication.setDefaultApn();
	        if (resultOK) {
	        	config.setBoolParameter(MainService.GREETINGSYNCNEED, false);
	    		config.setIntParameter(MainService.GREETINGSYNCTRY, 0);
	    		if (null == mService) {
	    			Log.e(TAG, "mService becomes null, get it again.");
		    		mService = VVMApplication.getService();
	    		}
	    		mService.onStdGreetingSyncEnd();
	    	} else {
	    		// Increase number of tries and check for notification
	    		int mRetries = config.getIntParameter(MainService.GREETINGSYNCTRY) + 1;
	    		if (mRetries >= Integer.valueOf(config.getParameter("max_greeting_uploads"))) {
	    			config.setIntParameter(MainService.GREETINGSYNCTRY, 0);
	    			new GreetingErrorNotification().displayNotification();
	    		} else {
	    			config.setIntParameter(MainService.GREETINGSYNCTRY, mRetries);
	    		}
			}
    	}
    	
    	return resultOK;
	}
	
	/**
	 * Order matters: unsent greetings are uploaded first, so their server IDs exist when
	 * activation runs and they appear in the remote list fetched afterwards instead of being
	 * pruned. Then the pending greeting is activated, server greetings are matched or downloaded,
	 * and local greetings missing on the server are deleted.
	 */
	private synchronized boolean synchronizeGreetingsInternal() {
		ContentResolver cresolver = mContext.getContentResolver();
		boolean result;
		
		if (!ImapClient.start()) {
			if (Application.DEBUG)
				Log.d(TAG, "IMAP greetings synchronize failed, client could not start");
			result = false;
		} else {
			// Upload local greetings to server
			Cursor cursor = cresolver.query(VVMProvider.Greetings.CONTENT_URI, GreetingManager.GREETING_QUERY_FIELDS,
					"SERVER_ID= 0", null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Upload greeting to server
					Greeting greeting = Greeting.fromCursor(cursor);
					long remoteUID;
					try {
						// The boolean passed tells ImapClient whether this is a name greeting.
						remoteUID = ImapClient.uploadGreeting(greeting.getFile(),
								Greeting.Type.NAME_GREETING == greeting.getType());
					} catch (MessagingException e) {
						if (Application.DEBUG)
							Log.d(TAG, "Upload greeting failed, " + e.getMessage());
						
						mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_greeting)));
						ImapClient.release();
						cursor.close();
						return false;
					}
					// Update local copy of the new greeting with the new server UID
					greeting.setServerId(remoteUID);
					greeting.updateInStorage();
				}
				cursor.close();
			} else {
				ImapClient.release();
				if (Application.DEBUG)
					Log.d(TAG, "Could not access local greetings");
				return false;
			}
			
			// Only the first row with ACTIVE = 2 is activated on the server, using the server ID
			// set by the upload step.
			cursor = cresolver.query(VVMProvider.Greetings.CONTENT_URI, GreetingManager.GREETING_QUERY_FIELDS,
					"ACTIVE = 2", null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					try {
						Greeting greeting = Greeting.fromCursor(cursor);
						// Activate local copy of the greeting on server
						ImapClient.activateGreeting(greeting.getServerId());
						greeting.setState(Greeting.State.ACTIVE);
						greeting.updateInStorage();
					} catch (MessagingException e) {
						ImapClient.release();
						if (Application.DEBUG)
							Log.d(TAG, "IMAP greetings synchronize failed, activating local greeting "
									+ e.getMessage());
						return false;
					}
				}
				cursor.close();
			}
			
			HashMap<Long, IMAPMessage> remoteGreetings;
			try {
				remoteGreetings = ImapClient.getGreetings();
			} catch (MessagingException e) {
				ImapClient.release();
				if (Application.DEBUG)
					Log.d(TAG, "IMAP greetings synchronize failed, getting server greetings: "
							+ e.getMessage());
				return false;
			}

			for (Map.Entry<Long, IMAPMessage> entry : remoteGreetings.entrySet()) {
				Long remoteUID = entry.getKey();
				IMAPMessage remoteGreeting = entry.getValue();
				
				cursor = cresolver.query(VVMProvider.Greetings.CONTENT_URI,
						GreetingManager.GREETING_QUERY_FIELDS,
						"SERVER_ID = " + remoteUID, null, null);
				
				if (cursor != null && cursor.moveToFirst()) {
					// Update state of local greetings based on server
					try {
						Greeting greeting = Greeting.fromCursor(cursor);
						// Local state follows the server's "$CNS-Greeting-On" flag on each
						// greeting already known locally.
						greeting.setState(remoteGreeting.getFlags().contains("$CNS-Greeting-On") ? 
								Greeting.State.ACTIVE : Greeting.State.INACTIVE);
						greeting.updateInStorage();
					} catch (MessagingException e) {
						ImapClient.release();
						if (Application.DEBUG)
							Log.d(TAG, "IMAP greetings synchronize failed, getting server greeting status: "
									+ e.getMessage());
						return false;
					} finally {
						cursor.close();
					}
				} else {
					// Download server greeting not found in local storage
					try {
						MimeMessage mimeGreeting = ImapClient.getGreeting(remoteUID);
						Greeting.Type newGType;
						// Only "voice-signature" maps to a name greeting; any other or missing
						// type header is stored as a custom greeting.
						if ("voice-signature".equals(mimeGreeting.getHeader("X-CNS-Greeting-Type", null))) {
							newGType = Greeting.Type.NAME_GREETING;
						} else {
							// Save all other greeting types as custom
							newGType = Greeting.Type.CUSTOM_GREETING;
						}
						
						Multipart mp = (Multipart) mimeGreeting.getContent();
						
						for (int i = 0; i < mp.getCount(); i++) {
							Part part = mp.getBodyPart(i);
							
							// Check if attached file
							String disposition = part.getDisposition();
							if (null != disposition && 
									(disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE))) {
									
								if (Application.DEBUG)
									Log.d(TAG, "Found file part for new greeting, ID " + 
											mimeGreeting.getMessageID() + ", filename: " + part.getFileName());
								
								// A greeting row is created only when the attachment file was
								// written. A null Uri is logged and that part skipped.
								Uri uri = GreetingManager.getInstance()
										.createAttachmentFromInputStream(part.getInputStream(),
												newGType, remoteUID);
								Greeting.State state = remoteGreeting.getFlags()
										.contains("$CNS-Greeting-On") ? 
												Greeting.State.ACTIVE : Greeting.State.INACTIVE;
								if (null != uri) {
									// Set activation based on server response.
									Greeting.createInStorage(uri, newGType, remoteUID, state);
								} else {
									if (Application.DEBUG)
										Log.d(TAG, "Could not create greeting attachment for " + remoteUID);
								}
								
							}	
						}
					} catch (IOException ioe) {
						// Download errors for one greeting are only logged, and the loop continues
						// with the next server greeting.
						Log.i(TAG, "I/O exception on server greeting download: " + ioe.getLocalizedMessage());
					} catch (MessagingException me) {
						Log.i(TAG, "Parsing exception on server greeting download: " + me.getLocalizedMessage());
					}
				}
				
				// Closes the cursor left open when the lookup matched no row.
				if (null != cursor) cursor.close();
			}
			
			// check for deleted local greetings
			cursor = cresolver.query(VVMProvider.Greetings.CONTENT_URI, GreetingManager.GREETING_QUERY_FIELDS,
					"SERVER_ID<> 0", null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// delete local greetings no longer on the server
					Greeting greeting = Greeting.fromCursor(cursor);
					if (!remoteGreetings.containsKey(greeting.getServerId())) {
						// Only custom and name greetings are deleted when missing on the server;
						// other types stay even if their server ID is gone.
						if (greeting.getType() == Greeting.Type.CUSTOM_GREETING
								|| greeting.getType() == Greeting.Type.NAME_GREETING) {
							greeting.deleteInStorage();
						}
					}
				}
				cursor.close();
			} else {
				ImapClient.release();
				if (Application.DEBUG)
					Log.d(TAG, "Could not access local greetings");
				return false;
			}

			ImapClient.release();
			result = true;
		}
		
		return result;
	}

	/**
	 * Returns true only when the server accepted the change. A start failure or server error shows
	 * the PIN error notification instead.
	 */
	public synchronized boolean changePassword(String oldpwd, String newpwd) {
		boolean result = false;
		if (!ImapClient.start()) {
			if (Application.DEBUG)
				Log.d(TAG, "Change password failed, client could not start");
			new PINCodeErrorNotification().displayNotification();
		} else {
			try {
				ImapClient.changePassword(oldpwd, newpwd);
				result = true;
			} catch (MessagingException e) {
				if (Application.DEBUG)
					Log.d(TAG, "Change password failed, " + e.getLocalizedMessage());
				new PINCodeErrorNotification().displayNotification();
			} finally {
				ImapClient.release();
			}
		}
		return result;
	}

	/**
	 * The result comes from ImapClient.closeNUT(). A start failure or exception reports a network
	 * error through the service and returns false.
	 */
	public synchronized boolean closeNUT() {
		boolean result = false;
		if (!ImapClient.start()) {
			if (Application.DEBUG)
				Log.d(TAG, "Close NUT failed, client could not start");
			mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_closenut)));
		} else {
			try {
				result = ImapClient.closeNUT();
			} catch (MessagingException e) {
				if (Application.DEBUG)
					Log.d(TAG, "Close NUT failed, " + e.getLocalizedMessage());
				mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_closenut)));
			} finally {
				ImapClient.release();
			}
		}
		return result;
	}

	/**
	 * True means the server call completed without an exception; storing the text is left to
	 * ImapClient. Failures show the transcription error notification.
	 */
	public synchronized boolean getTranscription(long uid) {
		boolean result = false;
		if (!ImapClient.start()) {
			if (Application.DEBUG)
				Log.d(TAG, "Get transcription failed, client could not start");
			new V2TErrorNotivication().displayNotification();
		} else {
			try {
				ImapClient.getTranscriptionText(uid);
				result = true;
			} catch (MessagingException e) {
				if (Application.DEBUG)
					Log.d(TAG, "Get transcription failed, " + e.getLocalizedMessage());
				new V2TErrorNotivication().displayNotification();
			} finally {
				ImapClient.release();
			}
		}
		return result;
	}
	
	/**
	 * Pairs with the checkDisableWifi() call made when the instance was built.
	 */
	public void restoreWifi() {
		WifiStatus.get().restoreWifi();
	}
}
