package com.dormeren.vvmclient.android.storage;

import android.content.Context;
import android.database.MatrixCursor;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message.Status;
import com.dormeren.vvmclient.android.storage.Message.Type;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class gives a way to access easily data given in {@link MessageGroup}s.
 */
public final class MessageGroup {

    /** Message list containing the whole group */
    final ArrayList<Message> mMessages = new ArrayList<Message>();

    /**
     * Cursor holding the key of each {@link Message} of this group
     */
    private final ChildrenCursor mCursor = new ChildrenCursor();

    /** How much each message type makes of unread messages */
    final HashMap<Type, Integer> mUnreadCounters = new HashMap<Type, Integer>();
    /** How much each message type makes of all messages */
    final HashMap<Type, Integer> mTypeCounters = new HashMap<Type, Integer>();

    /**
     * A global summary of the group Messages types and unreads built from
     * {@link MessageGroup#mUnreadCounters} and {@link MessageGroup#mTypeCounters}
     */
    String mSummaryString = null;

    /** Context to get resources estates */
    private final Context mContext = VVMApplication.getContext();

    /**
     * Valid only after computeSummaryInfo(). Before that, hasUnreads() returns false.
     */
    private int mUnreadTotal;

    /** The message highlighted in this group */
    private final Message mHeaderMsg;

    public MessageGroup(Message headerMessage) {
        mHeaderMsg = headerMessage;
        // The header is also the first member, so it is row 0 of the children cursor.
        add(headerMessage);
    }

    /**
     * Add a message in this group.
     *
     * @param message The message to add into this group
     */
    public void add(Message message) {
        // The cursor row and the list entry are added together. This keeps cursor position equal
        // to list index, which ChildrenCursor.getCurrent() relies on.
        mCursor.newRow().add(message.getKey());
        mMessages.add(message);
    }

    public boolean isSingleItemGroup() {
        return 1 == mMessages.size();
    }

    public Message getHeaderMessage() {
        return mHeaderMsg;
    }

    /**
     * Returns a human-readable summary of what messages and what type of
     * messages are included in this {@link MessageGroup}. Every type is
     * associated with a counter that indicates the number of messages of that
     * type in this group.
     *
     * @return The summary text
     */
    public String getSummaryString() {
        // Computed once and cached. Messages added afterwards are not reflected until
        // computeSummaryInfo() runs again.
        if (null == mSummaryString) {
            computeSummaryInfo();
        }

        return mSummaryString;
    }

    /**
     * Reports whether this group contains unread messages
     *
     * @return true if there's at least one UNREAD {@link Message} in this
     *         group, false otherwise
     */
    public boolean hasUnreads() {
        return mUnreadTotal > 0;
    }

    void computeSummaryInfo() {
        buildMessageCounters();
        buildSummaryString();
    }

    /**
     * Returns the cursor over this group's {@link Message} rows.
     *
     * @return The children cursor, or null if the group holds a single
     *         message
     */
    public ChildrenCursor getCursor() {
        // A group with a single message exposes no children cursor.
        return mCursor.getCount() > 1 ? mCursor : null;
    }

    public ArrayList<Message> getMessages() {
        return mMessages;
    }

    private void buildMessageCounters() {
        // Every Type starts at 0 on each rebuild. This lets incrementCounter() add to the value
        // from get() without a null check.
        initCounterMap(mTypeCounters);
        initCounterMap(mUnreadCounters);

        mUnreadTotal = 0;

        for (Message message : mMessages) {
            Type type = message.getType();

            if (Status.UNREAD == message.getStatus()) {
                incrementCounter(mUnreadCounters, type);
                ++mUnreadTotal;
            }

            incrementCounter(mTypeCounters, type);
        }
    }

    private void initCounterMap(HashMap<Type, Integer> counterMap) {
        for (Type type : Type.values()) {
            counterMap.put(type, 0);
        }
    }

    private void incrementCounter(HashMap<Type, Integer> counterMap, Type type) {
        counterMap.put(type, counterMap.get(type) + 1);
    }

    private void buildSummaryString() {
        StringBuilder stringBuilder = new StringBuilder();
        boolean firstType = true;

        for (Type type : Type.values()) {
            Integer totalTypedMsgs = mTypeCounters.get(type);
            Integer unreadTypedMsgs = mUnreadCounters.get(type);

            // Types with no messages are left out, and the separator goes only between entries.
            // For example, 2 voice messages both unread plus 3 missed calls with 1 unread give two
            // entries: all-unread, then read/unread.
            if (totalTypedMsgs > 0) {
                if (!firstType) {
                    stringBuilder.append(mContext.getString(R.string.message_type_counters_separator));
                }

                // Handle the case where all messages are unread
                if (unreadTypedMsgs.equals(totalTypedMsgs)) {
                    stringBuilder
                            .append(mContext.getString(R.string.message_type_all_unread_counter_text, mContext
                                            .getResources().getQuantityString(type.getFormattedTextId(),
                                                    unreadTypedMsgs.intValue(), unreadTypedMsgs)));
                }

                // Handle the case where all messages are read
                else if (unreadTypedMsgs.equals(0)) {
                    stringBuilder.append(mContext.getString(R.string.message_type_all_read_counter_text, mContext
                            .getResources().getQuantityString(type.getFormattedTextId(), totalTypedMsgs.intValue(),
                                    totalTypedMsgs)));
                }

                // Handle the case where messages are read and unread
                else {
                    // The plural form follows the unread count, and the total is passed as a
                    // further format argument.
                    stringBuilder.append(mContext.getString(
                            R.string.message_type_read_unread_counter_text,
                            mContext.getResources().getQuantityString(type.getFormattedTextId(),
                            unreadTypedMsgs.intValue(), unreadTypedMsgs),
                            totalTypedMsgs));
                }

                firstType = false;
            }
        }

        mSummaryString = stringBuilder.toString();
    }

    /**
     * Restricted cursor which will only be used to give child rows in a group
     * list.
     */
    public class ChildrenCursor extends MatrixCursor {
        public ChildrenCursor() {
            super(new String[] {
                "_id"
            });
        }

        public Message getCurrent() {
            // Position maps directly to the list index, because add() keeps the rows and the list
            // in step.
            return mMessages.get(getPosition());
        }
    }
}
