package com.dormeren.vvmclient.android.service.imap;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dormeren.common.android.tools.NetworkStatus;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus.ProvisioningStatus;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;

import java.io.File;
import java.io.PrintStream;
import java.security.Security;
import java.util.HashMap;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Quota;
import javax.mail.Session;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.MessageIDTerm;

/**
 * Static facade over one shared IMAPStore and Session. Every public operation is synchronized on
 * the class. start() and release() count users of the connection, and the other public methods
 * assume a successful start() has not yet been balanced by the final release().
 */
public final class ImapClient {

    private static final String TAG = Application.getApplicationTag()
            + ImapClient.class.getSimpleName();

    private static String imap_server;
    private static int imap_port;
    private static String imap_user;
    private static String imap_password;
    private static String imap_conn;

    private static IMAPStore store;
    private static Session session;

    /**
     * Number of successful start() calls not yet matched by release(). The store is connected only
     * when this goes from 0 to 1 and closed only when it goes from 1 to 0.
     */
    private static int sessionCounter;

    public static final String MESSAGES_FOLDER = "Inbox";
    public static final String TRASH_FOLDER = "Trash";
    public static final String GREETINGS_FOLDER = "Greetings";

    private static final String BOOL_TRUE = "true";
    private static final String BOOL_FALSE = "false";

    private static final String MESSAGES_FOLDER_EXCEPTION = "Folder " + MESSAGES_FOLDER
            + " not opened";
    private static final String TRASH_FOLDER_EXCEPTION = "Folder " + TRASH_FOLDER + " not opened";
    private static final String GREETINGS_FOLDER_EXCEPTION = "Folder " + GREETINGS_FOLDER
            + " not opened";

    /**
     * Keyword flag added to a greeting by activateGreeting().
     */
    private static final Flags GREETINGS_ON = new Flags("$CNS-Greeting-On");

    static {
        // Runs once at class load, so the provider is registered before start() builds a session
        // or connects.
        Security.addProvider(new JSSEProvider());
    }

    /**
     * Opens a session to the remote IMAP server if one is not already opened,
     * and increments sessions count.
     * 
     * @return true if connection succeeded, false otherwise
     */
    public synchronized static boolean start() {

        // if roaming data allowed is false cancel Imap Client creation
        if (NetworkStatus.get().isRoaming()
                && !VVMApplication.getConfiguration().isAllowRoamingData()) {
            Log.i(TAG, "IMAP Client creation: roaming, aborting");
            return false;
        }
        // Roaming ok or allowed
        // Verify if user credentials are set and coherent before proceeding,
        // especially in the case of successive provisioning attempts of
        // variable outcome and status resolution.
        if (!NetworkStatus.get().isConnected()) {
            Log.i(TAG, "IMAP Client creation: " + "no connected network, aborting");
            return false;
        }
        if (!checkUpdateConfiguration()) {
            return false;
        }
        // connect the store only if no session is active yet
        startSession();
        // Only the first user connects; later callers share the connected store. A false return
        // leaves sessionCounter unchanged, so release() should follow only a true return.
        if (sessionCounter == 0) {
            try {
                connectStore();

                // update the provisioning status when blocked or provisioned
                SubscribingStatus statusInfo = SubscribingStatus.get();

                ProvisioningStatus status = statusInfo.getCurrentLocalStatus();

                // Both BLOCKED and PROVISIONED refresh the status once the server has accepted the
                // login.
                if (ProvisioningStatus.BLOCKED == status) {
                    // BLOCKED should not be reached normally, but is the way to
                    // attempt to remediate to errors that might have previously
                    // occurred.
                    statusInfo.updateStatus();
                } else if (ProvisioningStatus.PROVISIONED == status) {
                    statusInfo.updateStatus();
                }
            } catch (MessagingException e) {
                Log.i(TAG, "IMAP Client creation: could not connect store, "
                        + e.getLocalizedMessage());
                return false;
            }
        }
        sessionCounter++;
        if (Application.DEBUG) {
            Log.d(TAG, "New Imap Session started. Active sessions count: " + sessionCounter);
        }

        return true;
    }

    /**
     * Decrements sessions count and closes current session if no other
     * available
     */
    public synchronized static void release() {

        // Closes on the last release, before the decrement. With the counter at 0, nothing is
        // closed.
        if (1 == sessionCounter) {
            // Close current session
            closeStore();
        }

        // Keeps the counter from going below zero on an unmatched release().
        if (sessionCounter > 0) {
            sessionCounter--;
        }

        if (Application.DEBUG) {
            Log.d(TAG, "Imap Session stopped. Active sessions count: " + sessionCounter);
        }
    }

    /**
     * @param msgFolder
     * @return IMAP messages hashed by remote UID
     * @throws MessagingException
     */
    public synchronized static HashMap<Long, IMAPMessage> getMessages(String msgFolder)
            throws MessagingException {
        // store is non-null only between a successful start() and the final release().
        IMAPFolder folder = (IMAPFolder) store.getFolder(msgFolder);
        folder.open(Folder.READ_ONLY);
        if (!folder.isOpen()) {
            throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
        }

        // Runs before UIDs are read, so locally stored UIDs are remapped first if the server
        // renumbered the folder.
        checkUIDValidity(folder);

        Message[] messages = folder.getMessages();

        // Flags and UIDs for all messages are fetched in one request instead of one round trip per
        // message.
        FetchProfile fp = new FetchProfile();
        fp.add(IMAPFolder.FetchProfileItem.FLAGS);
        fp.add(UIDFolder.FetchProfileItem.UID);

        folder.fetch(messages, fp);

        HashMap<Long, IMAPMessage> remoteMsgs = new HashMap<Long, IMAPMessage>();
        for (Message msg : messages) {
            remoteMsgs.put(folder.getUID(msg), (IMAPMessage) msg);
        }
        // The folder is closed before returning, so callers should rely only on the prefetched
        // flags and UID of these messages.
        folder.close(false);

        return remoteMsgs;
    }

    /**
     * @param messageUid
     * @return
     * @throws MessagingException
     */
    public synchronized static MimeMessage getMessage(long messageUid) throws MessagingException {
        IMAPFolder folder = (IMAPFolder) store.getFolder(MESSAGES_FOLDER);

        folder.open(Folder.READ_ONLY);
        if (!folder.isOpen()) {
            throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
        }

        // getMessageByUID returns null when no message in the folder has this UID.
        IMAPMessage msg = (IMAPMessage) folder.getMessageByUID(messageUid);

        // Not found: retry once on a fresh Inbox folder instance
        if (msg == null) {
            folder.close(false);
            folder = (IMAPFolder) store.getFolder(MESSAGES_FOLDER);
            folder.open(Folder.READ_ONLY);
            if (!folder.isOpen()) {
                throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
            }
            msg = (IMAPMessage) folder.getMessageByUID(messageUid);

            if (msg == null) {
                if (Application.DEBUG) {
                    Log.d(TAG, "Message not downloaded for UID " + messageUid);
                }
                folder.close(false);
                throw new MessagingException("Message not downloaded for UID " + messageUid);
            }
        }
        // Prevent message from being marked as seen.
        msg.setPeek(true);
        // MimeMessages can be safely used after Folder is closed.
        MimeMessage mMimeMsg = new MimeMessage(msg);
        folder.close(false);

        return mMimeMsg;
    }

    /**
     * Modifies messages flags. Expunges the folder if deletion flag is
     * set.
     * 
     * @param messageUid
     * @param seen
     * @param deleted
     * @throws MessagingException
     */
    public synchronized static void modifyFlags(long messageUid, boolean seen, boolean deleted)
            throws MessagingException {
        Message targetMsg = null;
        // The message is looked for in Inbox first, then in Trash.
        IMAPFolder folder = (IMAPFolder) store.getFolder(MESSAGES_FOLDER);

        folder.open(Folder.READ_WRITE);
        if (!folder.isOpen()) {
            throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
        }

        targetMsg = folder.getMessageByUID(messageUid);
        // Not in the inbox folder, look for it in the trash
        if (targetMsg == null) {
            Log.d(TAG, "Message UID " + messageUid + "in the inbox folder");
            folder.close(false);
            folder = (IMAPFolder) store.getFolder(TRASH_FOLDER);
            folder.open(Folder.READ_WRITE);
            if (!folder.isOpen()) {
                throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
            }
            targetMsg = folder.getMessageByUID(messageUid);

            if (targetMsg == null) {
                if (Application.DEBUG) {
                    Log.d(TAG, "Message not updated for UID " + messageUid);
                }

                folder.close(false);
                throw new MessagingException("Message not updated for UID " + messageUid);
            }
        }

        // build Flags object to be set
        Flags newFlags = new Flags();
        if (seen) {
            newFlags.add(Flags.Flag.SEEN);
        }
        if (deleted) {
            newFlags.add(Flags.Flag.DELETED);
        }

        // setFlags with true only adds flags. seen=false does not clear an existing \Seen flag,
        // and with both arguments false no flag changes.
        targetMsg.setFlags(newFlags, true);

        // Deleted messages are expunged here and again by close(true).
        if (deleted)
            folder.expunge();
        // Folders close will expunge the message.
        folder.close(true);
    }

    /**
     * @return Set hash containing all greetings pieces, empty set if no
     *         greetings are found
     * @throws MessagingException
     */
    public synchronized static HashMap<Long, IMAPMessage> getGreetings() throws MessagingException {

        IMAPFolder gfolder = (IMAPFolder) store.getFolder(GREETINGS_FOLDER);
        gfolder.open(Folder.READ_ONLY);
        if (!gfolder.isOpen()) {
            throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
        }

        Message[] greetings = gfolder.getMessages();

        FetchProfile fp = new FetchProfile();
        fp.add(IMAPFolder.FetchProfileItem.FLAGS);
        fp.add(UIDFolder.FetchProfileItem.UID);

        gfolder.fetch(greetings, fp);

        HashMap<Long, IMAPMessage> remoteGreetings = new HashMap<Long, IMAPMessage>();
        for (Message greeting : greetings) {
            remoteGreetings.put(gfolder.getUID(greeting), (IMAPMessage) greeting);
        }

        // Close without expunge (no deletion operation in this method)
        gfolder.close(false);

        return remoteGreetings;
    }

    /**
     * Gets a greeting from server
     * 
     * @param msgUID
     * @return the greeting
     * @throws MessagingException
     */
    public synchronized static MimeMessage getGreeting(long msgUID) throws MessagingException {

        IMAPFolder gfolder = (IMAPFolder) store.getFolder(GREETINGS_FOLDER);
        gfolder.open(Folder.READ_ONLY);

        if (!gfolder.isOpen()) {
            throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
        }

        IMAPMessage msg = (IMAPMessage) gfolder.getMessageByUID(msgUID);

        // The UID is expected to be present; no fallback search here.
        if (msg == null) {

            if (Application.DEBUG) {
                Log.d(TAG, "Greeting not downloaded for UID " + msgUID);
            }

            gfolder.close(false);

            throw new MessagingException("Greeting not downloaded for UID " + msgUID);
        }

        // Prevent message from being marked as seen

        msg.setPeek(true);

        // MimeMessages can be safely used after Folder is closed.
        MimeMessage mMimeMsg = new MimeMessage(msg);
        gfolder.close(false);

        return mMimeMsg;
    }

    /**
     * Marks server greeting as active.
     * 
     * @param msgUID
     * @throws MessagingException
     */
    public synchronized static void activateGreeting(long msgUID) throws MessagingException {

        IMAPFolder gfolder = (IMAPFolder) store.getFolder(GREETINGS_FOLDER);
        gfolder.open(Folder.READ_WRITE);
        if (!gfolder.isOpen()) {
            throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
        }

        IMAPMessage msg = (IMAPMessage) gfolder.getMessageByUID(msgUID);
        if (msg == null) {
            if (Application.DEBUG) {
                Log.d(TAG, "Greeting not activated for UID " + msgUID);
            }

            gfolder.close(false);
            throw new MessagingException("Greeting not activated for UID " + msgUID);
        }

        // set ON flag for the greeting
        msg.setFlags(GREETINGS_ON, true);

        gfolder.close(false); // Close without deletion operations (expunge)
    }

    /**
     * Deletes the first greeting message on server.
     * 
     * @throws MessagingException
     */
    public synchronized static void deleteGreeting() throws MessagingException {

        IMAPFolder gfolder = (IMAPFolder) store.getFolder(GREETINGS_FOLDER);
        gfolder.open(Folder.READ_WRITE);
        if (!gfolder.isOpen()) {
            throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
        }
        // Setting deleted on the greeting message and closing with expunge
        // removes it
        Message[] gmessages = gfolder.getMessages();
        // Only the first message by sequence number is deleted. An empty folder leaves the server
        // unchanged.
        if (gmessages.length == 0) {
            gfolder.close(false);
            return;
        }
        IMAPMessage greeting = (IMAPMessage) gmessages[0];
        greeting.setFlag(Flags.Flag.DELETED, true);

        gfolder.close(true); // Close with deletion.
    }

    /**
     * Uploads a new greeting to the server.
     * 
     * @param i_fileURI
     * @param isVS
     * @return Returns the UID of the uploaded greeting
     * @throws MessagingException
     */
    public synchronized static long uploadGreeting(Uri i_fileURI, boolean isVS)
            throws MessagingException {

        IMAPFolder gfolder = (IMAPFolder) store.getFolder(GREETINGS_FOLDER);
        gfolder.open(Folder.READ_WRITE); // Open in explicit RW mode.

        if (!gfolder.isOpen()) {
            throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
        }

        MimeMessage msg = new MimeMessage(session);
        msg.setHeader("Content-Transfer-Encoding", "base64");
        msg.setHeader("MIME-Version", "1.0");

        if (isVS) {
            msg.setHeader("X-CNS-Greeting-Type", "voice-signature");
        } else {
            msg.setHeader("X-CNS-Greeting-Type", "normal-greeting");
        }

        // The URI's path is used directly as a local file path.
        File greetingFile = new File(i_fileURI.getPath());

        MimeBodyPart attachmentPart = new MimeBodyPart();
        attachmentPart.setDataHandler(new DataHandler(new FileDataSource(greetingFile.getPath())));
        attachmentPart.setFileName(greetingFile.getName());
        // The part is labelled audio/amr whatever the file holds.
        attachmentPart.setHeader("Content-Type", "audio/amr");

        Multipart mpart = new MimeMultipart();
        mpart.addBodyPart(attachmentPart);

        msg.setContent(mpart);

        // The server assigns the UID during APPEND; uids[0] carries it for the single appended
        // message.
        AppendUID[] uids = gfolder.appendUIDMessages(new MimeMessage[] {
            msg
        });
        // Reopen the folder to fetch the appended greeting.
        gfolder.close(false);
        // The folder is reopened so the appended message shows up in its message list.
        gfolder.open(Folder.READ_WRITE);
        IMAPMessage greeting = (IMAPMessage) gfolder.getMessageByUID(uids[0].uid);
        long newGreetingUID = gfolder.getUID(greeting);
        gfolder.close(false);

        return newGreetingUID;
    }

    /**
     * Moves a message from a folder to another, creating the target folder if needed.
     * 
     * @param srcMsgUID
     * @param srcFolderName
     * @param dstFolderName
     * @return the next UID of the target folder, or srcMsgUID if the message was not found
     * @throws MessagingException
     */
    public synchronized static long moveMessage(long srcMsgUID, String srcFolderName,
            String dstFolderName) throws MessagingException {
        Message targetMsg = null;
        IMAPFolder sFolder = (IMAPFolder) store.getFolder(srcFolderName);
        sFolder.open(Folder.READ_WRITE);
        if (!sFolder.isOpen()) {
            throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
        }
        targetMsg = sFolder.getMessageByUID(srcMsgUID);

        // A missing message is not an error: srcMsgUID comes back unchanged and the source folder
        // is closed.
        if (targetMsg == null) {
            if (Application.DEBUG) {
                Log.d(TAG, "NO message in " + srcFolderName + " for UID" + srcMsgUID);
            }

            sFolder.close(false);
            return srcMsgUID;
        }
        long newUid = 0L;
        // Get target folder, create if not existing.
        IMAPFolder tFolder = (IMAPFolder) store.getFolder(dstFolderName);
        if (!tFolder.exists()) {
            // A folder that does not exist has no type to read, so it is created to hold messages.
            boolean result = tFolder.create(Folder.HOLDS_MESSAGES);
            if (!result) {
                sFolder.close(false);
                throw new MessagingException("Create target folder error");
            }
        }

        tFolder.open(Folder.READ_WRITE);
        if (!tFolder.isOpen()) {
            throw new MessagingException(TRASH_FOLDER_EXCEPTION);
        }

        // The copy happens before the original is flagged and expunged, so a failed copy leaves
        // the source message in place.
        sFolder.copyMessages(new Message[] {
            targetMsg
        }, tFolder);
        targetMsg.setFlag(Flags.Flag.DELETED, true);
        sFolder.expunge();

        newUid = tFolder.getUIDNext();

        tFolder.close(true);
        // close(true) expunges the source again after the explicit expunge above.
        sFolder.close(true); // Force expunge

        return newUid;
    }

    /**
     * Close subscriptions for Android
     * 
     * @return true if command OK
     * @throws MessagingException
     */
    public synchronized static boolean closeNUT() throws MessagingException {

        IMAPFolder folder = (IMAPFolder) store.getFolder(MESSAGES_FOLDER);
        folder.open(Folder.READ_ONLY);
        if (!folder.isOpen()) {
            throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
        }

        // The custom command needs an open folder for its protocol connection, which is why Inbox
        // is opened read-only around it.
        Boolean result = (Boolean) folder.doCommand(new CloseNutCommand());

        folder.close(false);
        return result.booleanValue();
    }

    /**
     * Changes the password
     * 
     * @param old_pass
     * @param new_pass
     * @return true if operation done, false if not
     * @throws MessagingException
     */
    public synchronized static boolean changePassword(String old_pass, String new_pass)
            throws MessagingException {

        IMAPFolder folder = (IMAPFolder) store.getFolder(MESSAGES_FOLDER);
        folder.open(Folder.READ_ONLY);
        if (!folder.isOpen()) {
            throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
        }

        String result = (String) folder.doCommand(new ChangePasswordCommand(old_pass, new_pass));

        folder.close(false);

        // Only an exact "OK" counts as success; any other text, such as error words, gives false.
        return "OK".equals(result);

    }

    /**
     * @return ratio quota used/total
     * @throws MessagingException
     */
    public synchronized static float checkQuotaUsage() throws MessagingException {

        // Quotas are read for the root ("") and only the first resource of the first quota is
        // used.
        Quota[] quotas = store.getQuota("");
        if (quotas.length < 1 || quotas[0].resources.length < 1) {
            // No quota reported.
            throw new MessagingException("Missing quota");
        }

        Quota.Resource res = quotas[0].resources[0];
        // A zero limit yields 0 instead of dividing by zero. For example, usage 300 and limit 1200
        // give 0.25.
        float usage = (res.limit == 0) ? 0F : (float) res.usage / res.limit;

        return usage;
    }

    /**
     * Verifies if imap connection parameters are up to date with provisioning state, and if not,
     * starts or updates them.
     * 
     * @return true if configuration ok or updated
     */
    private static boolean checkUpdateConfiguration() {

        SubscribingStatus statusInfo = SubscribingStatus.get();

        // Getting and checking provisioning status (prevents unneeded local
        // re-provisioning)
        ProvisioningStatus status = statusInfo.getCurrentLocalStatus();
        // Connection parameters are read only when the local provisioning status is known.
        if (ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL != status
                && ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN != status
                && ProvisioningStatus.LOCALLY_UNKNOWN_NOSIM != status
                && ProvisioningStatus.UNKNOWN != status) {
            // Continue only if provisioning status is known

            ServiceConfiguration config = VVMApplication.getServiceConfiguration();

            // imap_conn is not checked. Any value other than "imaps" or "imaptls" leads to a plain
            // imap connection.
            if ("".equals(config.getParameter("imap_server"))
                    || 0 == config.getIntParameter("imap_port")
                    || "".equals(config.getParameter("imap_user"))
                    || "".equals(config.getParameter("imap_password"))) {
                // Missing parameters, canceling operation

                Log.i(TAG, "IMAP Client creation: missing or incorrect parameters");
                return false;
            } else {
                imap_server = config.getParameter("imap_server");
                imap_port = config.getIntParameter("imap_port");
                imap_user = config.getParameter("imap_user");
                imap_password = config.getParameter("imap_password");
                imap_conn = config.getParameter("imap_conn");
                return true;
            }
        } else {
            Log.i(TAG, "IMAP Client creation: provisioning status unknown, not"
                    + " initiating IMAP connection");
            return false;
        }
    }

    /**
     * Starts IMAP session by building IMAP store object
     */
    private synchronized static void startSession() {

        // The session is built once and kept across store reconnects, so its timeout and TLS
        // properties come from the configuration seen at the first start().
        if (session == null) {

            Properties props = new Properties();

            // Socket I/O timeout in milliseconds; not set means infinite timeout
            String timeoutParam = "mail.imap"
                    + (("imaps".equals(imap_conn)) ? "s."
                            : ".") + "timeout";

            props.put(timeoutParam, VVMApplication.getServiceConfiguration().getIntParameter(
                    "imap_io_timeout"));

            // STARTTLS upgrades a plain connection. Because it is also marked required, the
            // connection fails instead of staying unencrypted when the server does not offer it.
            if ("imaptls".equals(imap_conn)) {

                props.put("mail.imap.ssl.enable", BOOL_FALSE);
                props.put("mail.imap.starttls.enable", BOOL_TRUE);
                props.put("mail.imap.starttls.required", BOOL_TRUE);
            } else if ("imaps".equals(imap_conn)) {

                // With imaps, SSL is used from the first byte on the configured port, without
                // falling back to a plain socket.
                props.put("mail.imaps.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                props.put("mail.imaps.socketFactory.fallback", BOOL_FALSE);
                props.put("mail.imaps.socketFactory.port", Integer.toString(imap_port));
                props.put("mail.imaps.ssl.enable", BOOL_TRUE);
            }

            // getInstance creates a new Session instead of sharing the JVM-wide default one.
            session = Session.getInstance(props);

            if (Application.DEBUG) {
                session.setDebugOut(new PrintStream(new IMAPLogOutputStream(
                        Application.getApplicationTag() + "-ImapClientDebug")));
                session.setDebug(true);
            }
        }
    }

    /**
     * Establishes IMAP connection, even if already connected (reconnection)
     * 
     * @throws MessagingException
     */
    private static void connectStore() throws MessagingException {
        // Sanity close at beginning
        closeStore();
        // "imaptls" also uses the "imap" protocol; its encryption comes from the STARTTLS
        // properties set in startSession().
        if ("imaps".equals(imap_conn)) {
            store = (IMAPStore) session.getStore("imaps");
        } else {
            store = (IMAPStore) session.getStore("imap");
        }

        store.connect(imap_server, imap_port, imap_user, imap_password);
    }

    /**
     * Close failures are only logged. The reference is always cleared, so the next connectStore()
     * starts from a new store.
     */
    private static void closeStore() {
        if (store != null) {
            try {
                if (store.isConnected())
                    store.close();
            } catch (MessagingException me) {
                if (Application.DEBUG) {
                    Log.d(TAG, "IMAP Client, store close failed: " + me.getLocalizedMessage());
                }
            }
            store = null;
        }
    }

    /**
     * Remaps local message UIDs when the Inbox UIDVALIDITY differs from the stored value, and then
     * stores the new value.
     */
    private static void checkUIDValidity(IMAPFolder folder) throws MessagingException {

        long old_validity = VVMApplication.getServiceConfiguration().getIntParameter(
                "inbox_uidvalidity");
        long new_validity = folder.getUIDValidity();

        // rebuild messages UIDs in case of UIDVALIDITY change
        if (old_validity != new_validity) {

            // A stored 0 means no UIDVALIDITY has been recorded yet, so there is nothing to remap.
            if (old_validity == 0) {
                // first use. storing new uidvalidity from server
                VVMApplication.getServiceConfiguration().setIntParameter(
                        "inbox_uidvalidity", (int) new_validity);
            } else {
                // uidvalidity changed, reset use uids
                Log.i(TAG, "Inbox UIDVALIDITY changed, resetting messages IDs");

                // Only rows whose SYNC state is not PARTIAL are remapped, using their Message-ID
                // header.
                Cursor msgs = VVMApplication.getContext().getContentResolver()
                        .query(VVMProvider.Messages.CONTENT_URI, new String[] {
                                "_id",
                                "MESSAGE_UID",
                                "MESSAGE_ID"
                        }, "SYNC" + "!=\""
                                + com.dormeren.vvmclient.android.storage.Message.SyncState.PARTIAL.value()
                                + "\"", null, null);
                String message_id;
                if (msgs != null) {

                    while (msgs.moveToNext()) {

                        message_id = msgs.getString(msgs
                                .getColumnIndex("MESSAGE_ID"));

                        if (message_id != null) {
                            // search on server for message with same id
                            Message[] found_messages = folder.search(new MessageIDTerm(message_id));

                            // The UID is updated only on a unique match. Zero or several matches
                            // leave the local UID as it was.
                            if (found_messages.length == 1) {
                                long new_uid = folder.getUID(found_messages[0]);

                                ContentValues values = new ContentValues();
                                values.put("MESSAGE_UID", new_uid);

                                VVMApplication.getContext().getContentResolver()
                                        .update(VVMProvider.Messages.CONTENT_URI, values,
                                                "MESSAGE_ID" + "=?", new String[] {
                                                    message_id
                                                });
                            }
                            // Nothing if nothing found, message could
                            // have been deleted by end user.
                        }
                    }
                    msgs.close();
                }

                // The new value is stored only after remapping, so an exception during the search
                // makes the remap run again next time.
                VVMApplication.getServiceConfiguration().setIntParameter(
                        "inbox_uidvalidity", (int) new_validity);
            }
        }
    }

    /**
     * Returns true only for a non-null string with non-whitespace content; for example, "  " gives
     * false.
     */
    public static boolean isNotNULL(String args) {

        if (args != null && !"".equals(args.trim())) {
            return true;
        }
        return false;
    }

    /**
     * Retrieves the transcribed text for the given message.
     * 
     * @param messageUid
     * @return true if the message text is correctly transcribed or false
     *         otherwise
     * @throws MessagingException
     */
    public synchronized static boolean getTranscriptionText(long messageUid)
            throws MessagingException {

        IMAPFolder folder = (IMAPFolder) store.getFolder(MESSAGES_FOLDER);
        folder.open(Folder.READ_ONLY);

        if (!folder.isOpen()) {
            throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
        }
        IMAPMessage msg = (IMAPMessage) folder.getMessageByUID(messageUid);
        // When the UID is not in Inbox, the command is sent from Trash without checking that the
        // message is there.
        if (msg == null) {
            if (Application.DEBUG) {
                Log.d(TAG, "NO message in inbox for UID" + messageUid);
            }
            folder.close(false);

            folder = (IMAPFolder) store.getFolder(TRASH_FOLDER);
            folder.open(Folder.READ_ONLY);
            if (!folder.isOpen()) {
                throw new MessagingException(TRASH_FOLDER_EXCEPTION);
            }
        }
        String result = (String) folder.doCommand(new OnDemandStranscriptionCommand(String
                .valueOf(messageUid)));
        folder.close(false);

        // Only an exact "OK" counts as success; error words returned by the command give false.
        return "OK".equals(result);
    }

}
