package com.dormeren.vvmclient.android.storage;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.net.Uri;

import com.dormeren.common.android.tools.CursorWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * Cursor over groups of messages.
 * <p>
 * The rows of the internal cursor are gathered into {@link Message} objects,
 * sorted and grouped according to the given {@link GroupSort}. The wrapped
 * {@link MatrixCursor} holds one row per group, with the key of the group
 * header message.
 * </p>
 */
public class MessageGroupCursor extends CursorWrapper<MatrixCursor> {

    /** The regular cursor to access the VVM Provider DB with */
    protected final Cursor mIntCursor;

    /** Tells how the internal cursor's groups should be sorted */
    private final GroupSort mGroupSort;

    final DataSetObservable mDataSetObservable = new DataSetObservable();

    private ArrayList<MessageGroup> mMessageGroups = new ArrayList<MessageGroup>();

    public MessageGroupCursor(Cursor intCursor, GroupSort groupSort) {
        // The wrapped cursor is created by loadData() through resetData().
        super(null);

        mIntCursor = intCursor;
        mGroupSort = groupSort;

        loadData();
    }

    private void resetData() {
        mMessageGroups.clear();
        mWrappedCursor = new MatrixCursor(new String[] {
                "_id"
        });
    }

    private void loadData() {
        resetData();

        // An empty internal cursor leaves no groups and an empty matrix cursor.
        if (mIntCursor.moveToFirst()) {
            ArrayList<Message> messageList = new ArrayList<Message>();

            while (!mIntCursor.isAfterLast()) {
                messageList.add(Message.fromCursor(mIntCursor));
                mIntCursor.moveToNext();
            }

            // Sorts the whole message collection by the way provided in the
            // selected GroupSort enum instance
            Collections.sort(messageList, mGroupSort.getMessageComparator());

            // Fills the message groups map according to the selected GroupSort
            // instance
            TreeMap<String, MessageGroup> messageGroupMap = new TreeMap<String, MessageGroup>();
            for (Message message : messageList) {
                String key = mGroupSort.getGroupKey(message);

                if (messageGroupMap.containsKey(key)) {
                    MessageGroup messageGroup = messageGroupMap.get(key);
                    messageGroup.add(message);
                } else {
                    MessageGroup messageGroup = new MessageGroup(message);
                    messageGroupMap.put(key, messageGroup);
                }
            }

            // Converts the map to this instance public grouping object
            mMessageGroups = new ArrayList<MessageGroup>(messageGroupMap.values());

            // Sorts the whole group collection by the way provided in the
            // selected GroupSort instance
            Collections.sort(mMessageGroups, mGroupSort.getMessageGroupComparator());

            // Fills the matrix cursor with groups messages id to bind with their
            // group object
            for (MessageGroup messageGroup : mMessageGroups) {
                // Now that the group is full, build the summary info
                messageGroup.computeSummaryInfo();

                // Fill the matrix cursor row
                mWrappedCursor.newRow().add(messageGroup.getHeaderMessage().getKey());
            }
        }
    }

    /**
     * Returns the {@link MessageGroup} object at current
     * {@link CursorWrapper#mWrappedCursor} position.
     * 
     * @return The corresponding {@link MessageGroup}
     */
    public MessageGroup getCurrent() {
        // Rows were added in mMessageGroups order, so the row position is the group index.
        return mMessageGroups.get(mWrappedCursor.getPosition());
    }

    @Override
    public int getType(int i) {
        return 0;
    }

    @Override
    public boolean requery() {
        boolean success = mIntCursor.requery();

        if (success) {
            // Rebuilds all groups from the requeried rows. Observers are then notified through
            // mDataSetObservable, because they are registered there rather than on the wrapped
            // cursor.
            loadData();
            mDataSetObservable.notifyChanged();
        }

        return success;
    }

    @Override
    public void close() {
        // Closes the internal cursor first, then the wrapped one.
        mIntCursor.close();
        super.close();
    }

    @Override
    public void deactivate() {
        mIntCursor.deactivate();
        super.deactivate();
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        // Content observers go to the internal cursor, so changes in the provider are reported
        // through it.
        mIntCursor.registerContentObserver(observer);
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        mIntCursor.setNotificationUri(cr, uri);
    }

    @Override
    public Uri getNotificationUri() {
        return null;
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        mIntCursor.unregisterContentObserver(observer);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }
}
