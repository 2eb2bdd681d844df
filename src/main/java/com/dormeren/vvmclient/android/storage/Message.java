package com.dormeren.vvmclient.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.contacts.ContactCache;
import com.dormeren.common.android.contacts.ContactWrapper;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaSource;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.io.File;
import java.io.Serializable;

/**
 * Class attached to a message with easier access to informations.
 * <p>
 * This modelizes a row in the VVM Provider messages table. Each field is a Java
 * object reflecting the table's one. On cursor access to the row, an object
 * from this class is generated.
 * </p>
 * <p>
 * When updated, the update values are not immediately applied to the table in
 * the VVM Provider. You have to call {@link #updateInStorage()} to do so. On
 * {@link #updateInStorage()}, figures in this object keep their states.
 * </p>
 */
public final class Message implements Serializable {

    /**
     * Cursor.getColumnIndex() returns -1 when the cursor has no column of that name.
     */
    private static final int INVALID_COLUMN = -1;

    private static final String TAG = VVMApplication.getApplicationTag() + Message.class.getSimpleName();

    /**
     * Used to give a Message object as Intent extra.
     */
    public static final String MESSAGE_OBJ = "MESSAGE_OBJ";

    /**
     * Corresponds to VVM Provider messages table's _id field
     */
    private final long mKey;

    /**
     * Corresponds to VVM Provider messages table's MESSAGE_ID field
     */
    private String     mMessageId     = null;

    /**
     * Corresponds to VVM Provider messages table's MESSAGE_UID field
     */
    private long     mMessageUId       = 0;

    /**
     * Corresponds to VVM Provider messages table's SENDER field
     */
    private String     mSender        = null;

    /**
     * Corresponds to VVM Provider messages table's TYPE field
     */
    private Type       mType          = null;

    /**
     * Corresponds to VVM Provider messages table's DEPOSIT_DATE field
     */
    private long       mDepositDate   = 0;

    /**
     * Corresponds to VVM Provider messages table's DURATION field
     */
    private long       mDuration      = 0;

    /**
     * Corresponds to VVM Provider messages table's FILE field
     */
    private String     mFile          = null;

    /**
     * Corresponds to VVM Provider messages table's VTCTEXT field
     */
    private String     mText          = null;

    /**
     * Corresponds to VVM Provider messages table's VTCREQUESTING field
     */
    private long     mV2TRequsting      = 0;

    /**
     * Corresponds to VVM Provider messages table's SUBJECT field
     */
    private String     mSubject       = null;

    /**
     * Corresponds to VVM Provider messages table's CONTACT_ID field
     */
    private long       mContactId      = -1;

    /**
     * Corresponds to VVM Provider messages table's NEW_LIFETIME field
     */
    private long       mNewLifeTime = 0;

    /**
     * Corresponds to VVM Provider messages' table's LIFETIME field
     */
    private long       mLifeTime      = 0;

    /**
     * Corresponds to VVM Provider messages table's STATUS field
     */
    private Status     mStatus        = null;

    /**
     * Corresponds to VVM Provider messages table's TAG field
     */
    private String     mTag           = null;

    /**
     * Corresponds to VVM Provider messages table's SYNC field
     */
    private SyncState  mSynchronizationState = null;

    /**
     * Being transient, this map is null after Java deserialization. updateContentValues() gives a
     * new empty one, which is needed before any setter is called.
     */
    private transient ContentValues mUpdateValues = new ContentValues();

    /**
     * Set only after deleteInStorage() has written SYNC = DELETED. From then on, updateInStorage()
     * and deleteInStorage() both return false.
     */
    private boolean    mDeleted       = false;

    private Message(long key) {
        mUpdateValues.clear();
        mKey = key;
    }

    /**
     * Drops any pending changes that were not written. This also re-creates the map after
     * deserialization, since it is transient.
     */
    public void updateContentValues() {
        mUpdateValues = new ContentValues();
    }

    /**
     * Generates {@link Message} object from given row.
     *
     * @param cursor
     *            The {@link Cursor} to get the row properties from
     * @return The new row object or null if the cursor is closed or has no _id
     *         column.
     */
    public static Message fromCursor(Cursor cursor) {

        // Reads only the current row and never moves the cursor. A missing column leaves that
        // field at its default: null, 0, or -1 for CONTACT_ID.
        Message message = null;

        // Early exit if the cursor is closed
        if (cursor.isClosed()) {
            return message;
        }

        int idxColumn = cursor.getColumnIndex("_id");

        // Early exit the id field is missing
        if (INVALID_COLUMN == idxColumn) {
            return message;
        }

        // _id is mandatory as an access key
        message = new Message(cursor.getLong(idxColumn));

        // Pairing columns and member fields
        idxColumn = cursor.getColumnIndex("MESSAGE_ID");
        if (INVALID_COLUMN != idxColumn) {
            message.mMessageId = cursor.getString(idxColumn);
        }
        
        idxColumn = cursor.getColumnIndex("SENDER");
        if (INVALID_COLUMN != idxColumn) {
            message.mSender = cursor.getString(idxColumn);
        }
        idxColumn = cursor.getColumnIndex("DEPOSIT_DATE");
        if (INVALID_COLUMN != idxColumn) {
            message.mDepositDate = cursor.getLong(idxColumn);
        }
        idxColumn = cursor.getColumnIndex("DURATION");
        if (INVALID_COLUMN != idxColumn) {
            message.mDuration = cursor.getLong(idxColumn);
        }
        idxColumn = cursor.getColumnIndex("FILE");
        if (INVALID_COLUMN != idxColumn) {
            message.mFile = cursor.getString(idxColumn);
        }
        idxColumn = cursor.getColumnIndex("SUBJECT");
        if (INVALID_COLUMN != idxColumn) {
            message.mSubject = cursor.getString(idxColumn);
        }
        idxColumn = cursor.getColumnIndex("CONTACT_ID");
        if (INVALID_COLUMN != idxColumn) {
            message.mContactId = cursor.getLong(idxColumn);
        }
        idxColumn = cursor.getColumnIndex("NEW_LIFETIME");
        if (INVALID_COLUMN != idxColumn) {
            message.mNewLifeTime = cursor.getLong(idxColumn);
        }
        idxColumn = cursor.getColumnIndex("LIFETIME");
        if (INVALID_COLUMN != idxColumn) {
            message.mLifeTime = cursor.getLong(idxColumn);
        }
        idxColumn = cursor.getColumnIndex("TAG");
        if (INVALID_COLUMN != idxColumn) {
            message.mTag = cursor.getString(idxColumn);
        }
        idxColumn = cursor.getColumnIndex("TYPE");
        if (INVALID_COLUMN != idxColumn) {
            // An unknown or null TYPE string gives VOICE.
            message.mType = Type.getTypeFromString(cursor.getString(idxColumn));
        }
        idxColumn = cursor.getColumnIndex("STATUS");
        if (INVALID_COLUMN != idxColumn) {
            // STATUS is stored as the ordinal. A value outside 0..1 gives UNREAD.
            message.mStatus = Status.fromInt(cursor.getInt(idxColumn));
        }
        idxColumn = cursor.getColumnIndex("SYNC");
        if (INVALID_COLUMN != idxColumn) {
            // SYNC is stored as the ordinal. A value outside 0..2 gives CLEAN.
            message.mSynchronizationState = SyncState.fromInt(cursor.getInt(idxColumn));
        }
        
        idxColumn = cursor.getColumnIndex("VTCTEXT");
        if (INVALID_COLUMN != idxColumn) {
            message.mText = cursor.getString(idxColumn);
        }
        
        idxColumn = cursor.getColumnIndex("VTCREQUESTING");
        if (INVALID_COLUMN != idxColumn) {
            message.mV2TRequsting = cursor.getInt(idxColumn);
        }
        
        idxColumn = cursor.getColumnIndex("MESSAGE_UID");
        if (INVALID_COLUMN != idxColumn) {
            message.mMessageUId = cursor.getLong(idxColumn);
        }

        return message;
    }

    /**
     * Applies to the table row caught by this object updated values.
     * <p>
     * Updated values in this table are kept after this operation. The updated
     * value map is cleared from updates after a successful operation.
     * </p>
     *
     * @return Whether this operation succeeded or not.
     */
    public boolean updateInStorage() {

        // Early exit if this row was deleted or useless update to apply
        if (mDeleted || 0 == mUpdateValues.size())
            return false;

        Log.i(TAG, "About to update VVMProvider Message table\n- record #" + mKey + "\n- updated values {\n"
                +  mUpdateValues.toString() + "\n}");

        // Targets the row by _id. Success means exactly one row changed. On any other count the
        // pending values are kept, so a later call sends them again.
        if (1 == VVMApplication.getContext().getContentResolver().update(VVMProvider.Messages.CONTENT_URI,
                mUpdateValues, "_id = " + mKey, null)) {

            // Reset the update set
            mUpdateValues.clear();

            return true;
        } else
            return false;
    }

    /**
     * Delete the table row caught by this object from storage.
     *
     * @return Whether this operation succeeded or not.
     */
    public boolean deleteInStorage() {

        if (mDeleted)
            return false;

        // The media file is removed before the row is touched. A failed update below does not
        // bring it back.
        deleteAttachment();

        // The row is not removed, only marked SYNC = DELETED. Any other pending changes are
        // written in the same update. If the state is already DELETED and nothing else is pending,
        // nothing is sent and this returns false.
        SyncState oldValue = mSynchronizationState;
        setSynchronizationState(SyncState.DELETED);
        if (updateInStorage()) {
            mDeleted = true;
        } else {
            // Puts the in-memory state back after the update failed.
            setSynchronizationState(oldValue);
            return false;
        }


        return true;
    }

    private boolean deleteAttachment() {
        if(TextUtils.isEmpty(mFile))
            return false;
        
        MediaController mediaController = MediaController.getInstance();
        MediaSource source = mediaController.getSource();
        
        // If the media controller currently holds this message, it is reset before its file is
        // deleted.
        if (null != source && source.getId() == mKey)
            mediaController.reset();
        
        File file = new File(mFile);
        return file.delete();
    }

    public long getKey() {
        return mKey;
    }
    
    public String getMessageId() {
        return mMessageId;
    }

    /**
     * Null is ignored. Any other value must parse as a decimal long, because the column is written
     * as a number. Long.valueOf throws NumberFormatException otherwise.
     */
    public void setMessageId(String messageId) {
        if (null != messageId && !messageId.equals(mMessageId)) {
            mMessageId = messageId;
            mUpdateValues.put("MESSAGE_ID", Long.valueOf(messageId));
        }
    }
    
    public long getMessageUId() {
        return mMessageUId;
    }

    /**
     * Each setter queues a column only when the value actually changes. Setting the same value
     * again adds no update.
     */
    public void setMessageUId(long messageUID) {
        if(messageUID != mMessageUId) {
            mMessageUId = messageUID;
            mUpdateValues.put("MESSAGE_UID", messageUID);
        }
    }

    public String getSender() {
        return mSender;
    }

    /**
     * sender must not be null, since equals() is called on it. The same holds for setFile, setText
     * and setSubject.
     */
    public void setSender(String sender) {
        if (!sender.equals(mSender)) {
            mSender = sender;
            mUpdateValues.put("SENDER", sender);
        }
    }

    public Type getType() {
        return mType;
    }

    /**
     * type must not be null. It is written in its string form, for example "Voice-message" for
     * VOICE.
     */
    public void setType(Type type) {
        if (type != mType) {
            mType = type;
            mUpdateValues.put("TYPE", type.toString());
        }
    }

    public long getDepositDate() {
        return mDepositDate;
    }

    public void setDepositDate(long depositDate) {
        if (depositDate != mDepositDate) {
            mDepositDate = depositDate;
            mUpdateValues.put("DEPOSIT_DATE", depositDate);
        }
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        if (duration != mDuration) {
            mDuration = duration;
            mUpdateValues.put("DURATION", duration);
        }
    }

    public String getFile() {
        return mFile;
    }

    public void setFile(String file) {
        if (!file.equals(mFile)) {
            mFile = file;
            mUpdateValues.put("FILE", file);
        }
    }
    
    public String getText() {
        return mText;
    }

    public void setText(String text) {
        if (!text.equals(mText)) {
            mText = text;
            mUpdateValues.put("VTCTEXT", text);
        }
    }

    public long isV2TRequesting() {
        return mV2TRequsting;
    }
    
    public void setV2TRequesting(long isRequesting) {
        if (isRequesting != mV2TRequsting) {
            mV2TRequsting = isRequesting;
            mUpdateValues.put("VTCREQUESTING", isRequesting);
        }
    }
    
    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        if (!subject.equals(mSubject)) {
            mSubject = subject;
            mUpdateValues.put("SUBJECT", subject);
        }
    }

    public long getNewLifeTime() {
        return mNewLifeTime;
    }

    public void setNewLifeTime(long newLifeTime) {
        if (newLifeTime != mNewLifeTime) {
            mNewLifeTime = newLifeTime;
            mUpdateValues.put("NEW_LIFETIME", newLifeTime);
        }
    }

    public long getLifeTime() {
        return mLifeTime;
    }

    public void setLifeTime(long lifeTime) {
        if (lifeTime != mLifeTime) {
            mLifeTime = lifeTime;
            mUpdateValues.put("LIFETIME", lifeTime);
        }
    }

    /**
     * Lifetimes are compared with System.currentTimeMillis(). If both LIFETIME and NEW_LIFETIME
     * are 0, the message always counts as expired.
     */
    public boolean hasExpired() {
        return getProperLifeTime() <= System.currentTimeMillis();
    }

    /**
     * LIFETIME wins unless it is 0. For example, LIFETIME 0 and NEW_LIFETIME 5000 give 5000, while
     * LIFETIME 7000 and NEW_LIFETIME 5000 give 7000.
     */
    public long getProperLifeTime() {
        return (0 == mLifeTime ? mNewLifeTime : mLifeTime);
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * status must not be null. The ordinal is stored.
     */
    public void setStatus(Status status) {
        if (status != mStatus) {
            mStatus = status;
            mUpdateValues.put("STATUS", status.value());
        }
    }

    public String getTag() {
        return mTag;
    }

    /**
     * Compared by reference, so an equal but distinct string still queues an update. null is
     * accepted here.
     */
    public void setTag(String tag) {
        if (tag != mTag) {
            mTag = tag;
            mUpdateValues.put("TAG", tag);
        }
    }

    public SyncState getSynchronizationState() {
        return mSynchronizationState;
    }

    /**
     * Must not be null. The ordinal is stored.
     */
    public void setSynchronizationState(SyncState synchronizationState) {
        if (synchronizationState != mSynchronizationState) {
            mSynchronizationState = synchronizationState;
            // null (no state read) queues nothing
            if (null == synchronizationState)
                mUpdateValues.remove("SYNC");
            else
                mUpdateValues.put("SYNC", synchronizationState.value());
        }
    }

    /**
     * Gives the message author's contact associated caught in the contact cache
     * if any.
     *
     * @return The author's {@link ContactWrapper} or null if none
     */
    public ContactWrapper getCachedContactInfo() {
        // The lookup is keyed by the sender string, not by CONTACT_ID.
        return ContactCache.getInstance().getContact(mSender);
    }

    public ContactWrapper getFreshContactInfo() {
        return ContactCache.getInstance().getUpToDateContact(mSender);
    }

    public void refreshContactInfo() {
        ContactCache.getInstance().refreshContact(mSender);
    }

    /**
     * VVM Provider table messages' TYPE field value types
     */
    public enum Type {

        /** "Voice-message" */
        VOICE,
        /** "X-empty-call-capture-message" */
        X_EMPTY_CALL_CAPTURE,
        /** "X-voice-infotainment-message" */
        X_VOICE_INFOTAINMENT;

        private static final String STR_SUFFIX = "_STR";
        private static final String VOICE_STR = "Voice-message";
        private static final String X_EMPTY_CALL_CAPTURE_STR = "X-empty-call-capture-message";
        private static final String X_VOICE_INFOTAINMENT_STR = "X-voice-infotainment-message";

        private static final String FORMATTED_TEXTID_SUFFIX = "_FORMATTED_TEXTID";
        private static final int VOICE_FORMATTED_TEXTID = R.plurals.message_type_voice;
        private static final int X_EMPTY_CALL_CAPTURE_FORMATTED_TEXTID = R.plurals.message_type_missed_call;
        private static final int X_VOICE_INFOTAINMENT_FORMATTED_TEXTID = R.plurals.message_type_infotainment;

        private static final String TEXTID_SUFFIX = "_TEXTID";
        private static final int VOICE_TEXTID = R.string.message_type_voice;
        private static final int X_EMPTY_CALL_CAPTURE_TEXTID = R.string.message_type_missed_call;
        private static final int X_VOICE_INFOTAINMENT_TEXTID = R.string.message_type_infotainment;

        private static final String ICONID_SUFFIX = "_ICONID";
        private static final int VOICE_ICONID = R.drawable.message_type_voice_mail_icon;
        private static final int X_EMPTY_CALL_CAPTURE_ICONID = R.drawable.message_type_missed_call_icon;
        private static final int X_VOICE_INFOTAINMENT_ICONID = R.drawable.message_type_infotainment_icon;

        /**
         * Matches case-insensitively against the string forms, so "voice-message" gives VOICE. No
         * match, including null, gives VOICE.
         */
        static final Type getTypeFromString(String str) {
            for (Type type : Type.values()) {
                if (type.toString().equalsIgnoreCase(str)) {
                    return type;
                }
            }
            return VOICE;
        }

        @Override
        public String toString() {

            try {
                // Looks up the constant named after the enum name plus "_STR", for example
                // VOICE_STR. A new or renamed constant needs matching *_STR, *_FORMATTED_TEXTID,
                // *_TEXTID and *_ICONID fields. Otherwise these methods return "" or
                // android.R.id.empty.
                return (String) Type.class.getDeclaredField(name() + STR_SUFFIX).get(null);
            } catch (Exception e) {
                return "";
            }
        }

        public int getFormattedTextId() {
            try {
                return (Integer) Type.class.getDeclaredField(name() + FORMATTED_TEXTID_SUFFIX).get(null);
            } catch (Exception e) {
                return android.R.id.empty;
            }
        }

        public int getTextId() {
            try {
                return (Integer) Type.class.getDeclaredField(name() + TEXTID_SUFFIX).get(null);
            } catch (Exception e) {
                return android.R.id.empty;
            }
        }

        public int getIconId() {
            try {
                return (Integer) Type.class.getDeclaredField(name() + ICONID_SUFFIX).get(null);
            } catch (Exception e) {
                return android.R.id.empty;
            }
        }
    }

    /**
     * VVM Provider table messages' STATUS field value types
     */
    public enum Status {

        /** 0 */
        READ,
        /** 1 */
        UNREAD;

        /**
         * Gets the status from its integer value
         *
         * @param i
         *            The integer to convert to a status value.
         * @return The corresponding {@link Status} or {@link #UNREAD} if
         *         unknown
         */
        static Status fromInt(int i) {

            try {
                // The stored value is the ordinal, so reordering these constants changes what
                // existing rows mean. A negative value is also caught here.
                return values()[i];
            } catch (ArrayIndexOutOfBoundsException e) {
                return UNREAD;
            }
        }

        public Integer value() {
            return ordinal();
        }

        @Override
        public String toString() {
            return String.valueOf(value());
        }
    }

    /**
     * VVM Provider messages' table <b>SYNC<b/> field.
     */
    public enum SyncState {

        /**
         * The message headers has been registered but the according media file
         * doesn't exists. (0)
         */
        CLEAN,
        /**
         * At least one segment is present in the cache. Another new segment is
         * being downloaded. (1)
         */
        PARTIAL,
        /**
         * The message has been deleted. (2)
         */
        DELETED;

        /**
         * Gets the synchronization state enum from its integer value.
         *
         * @param value
         *            The converted value.
         * @return The corresponding {@link SyncState} or
         *         {@link SyncState#CLEAN} if none fits.
         */
        static SyncState fromInt(int value) {
            try {
                // Same ordinal rule as Status. Reordering the constants changes the meaning of
                // stored SYNC values.
                return values()[value];
            } catch (ArrayIndexOutOfBoundsException exception) {
                return CLEAN;
            }
        }

        public Integer value() {
            return ordinal();
        }

        @Override
        public String toString() {
            return "" + ordinal();
        }
    }

    @Override
    public String toString() {
        return "- key             = " + mKey + "\n- message id      = " + mMessageId + "\n- sender          = "
                + mSender + "\n- type            = " + mType + "\n- deposit date    = " + mDepositDate
                + "\n- duration        = " + mDuration + "\n- file            = " + mFile
                + "\n- text\t\t\t  = " + mText
                + "\n- subject         = " + mSubject + "\n- contact id      = " + mContactId + "\n- new lifetime    = "
                + mNewLifeTime + " \n- lifetime        = " + mLifeTime + "\n- status          = " + mStatus + "\n- tag             = "
                + mTag + "\n- synchronization = "
                + mSynchronizationState + "\n";
    }
}
