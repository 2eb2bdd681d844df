/*
 * Forwards the Cursor methods it implements to one wrapped cursor, so a subclass can override only
 * the calls it wants to change and inherit the rest unchanged. All state lives in the wrapped
 * cursor: position, columns, registered observers, extras and whether it is open. Moving, closing
 * or reading through the wrapper therefore acts directly on the wrapped instance. The type
 * parameter lets subclasses reach methods of a more specific cursor type through mWrappedCursor
 * without a cast.
 */
package com.dormeren.common.android.tools;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

/**
 * A very basic Cursor wrapper, doing nothing more than propagating inherited Cursor methods to the
 * wrapped one. Acts like a normal Cursor instance.
 */
public abstract class CursorWrapper<T extends Cursor> implements Cursor {

    /**
     * The delegate that receives every forwarded call. It is protected so subclasses can use it
     * directly. Nothing here checks it for null, so a null cursor makes each forwarded call throw
     * NullPointerException.
     */
    protected T mWrappedCursor;

    /**
     * Keeps a reference to the caller's cursor, not a copy. The wrapper and the caller share one
     * cursor, so a close through either reference closes it for both.
     */
    public CursorWrapper(T cursor) {
        mWrappedCursor = cursor;
    }

    /**
     * Re-runs the wrapped cursor's query. Observers registered through this wrapper were
     * registered on the wrapped cursor, so they receive its change notifications.
     */
    @Override
    public boolean requery() {
        return mWrappedCursor.requery();
    }

    /**
     * Closing the wrapper closes the wrapped cursor. Afterwards, isClosed reports the wrapped
     * cursor's state.
     */
    @Override
    public void close() {
        mWrappedCursor.close();

    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        mWrappedCursor.copyStringToBuffer(columnIndex, buffer);

    }

    @Override
    public void deactivate() {
        mWrappedCursor.deactivate();

    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return mWrappedCursor.getBlob(columnIndex);
    }

    @Override
    public int getColumnCount() {
        return mWrappedCursor.getColumnCount();
    }

    @Override
    public int getColumnIndex(String columnName) {
        return mWrappedCursor.getColumnIndex(columnName);
    }

    /**
     * Under the Cursor contract, a missing column makes this throw IllegalArgumentException,
     * whereas getColumnIndex returns -1.
     */
    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        return mWrappedCursor.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return mWrappedCursor.getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        return mWrappedCursor.getColumnNames();
    }

    @Override
    public int getCount() {
        return mWrappedCursor.getCount();
    }

    @Override
    public double getDouble(int columnIndex) {
        return mWrappedCursor.getDouble(columnIndex);
    }

    @Override
    public Bundle getExtras() {
        return mWrappedCursor.getExtras();
    }

    @Override
    public float getFloat(int columnIndex) {
        return mWrappedCursor.getFloat(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        return mWrappedCursor.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        return mWrappedCursor.getLong(columnIndex);
    }

    /**
     * The wrapper has no position of its own. Every getX call reads the row at the wrapped
     * cursor's position.
     */
    @Override
    public int getPosition() {
        return mWrappedCursor.getPosition();
    }

    @Override
    public short getShort(int columnIndex) {
        return mWrappedCursor.getShort(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        return mWrappedCursor.getString(columnIndex);
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return mWrappedCursor.getWantsAllOnMoveCalls();
    }

    @Override
    public boolean isAfterLast() {
        return mWrappedCursor.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() {
        return mWrappedCursor.isBeforeFirst();
    }

    @Override
    public boolean isClosed() {
        return mWrappedCursor.isClosed();
    }

    @Override
    public boolean isFirst() {
        return mWrappedCursor.isFirst();
    }

    @Override
    public boolean isLast() {
        return mWrappedCursor.isLast();
    }

    @Override
    public boolean isNull(int columnIndex) {
        return mWrappedCursor.isNull(columnIndex);
    }

    /**
     * The offset is relative to the current row. For example, from position 2, move(-3) lands
     * before the first row at -1 and returns false.
     */
    @Override
    public boolean move(int offset) {
        return mWrappedCursor.move(offset);
    }

    @Override
    public boolean moveToFirst() {
        return mWrappedCursor.moveToFirst();
    }

    @Override
    public boolean moveToLast() {
        return mWrappedCursor.moveToLast();
    }

    @Override
    public boolean moveToNext() {
        return mWrappedCursor.moveToNext();
    }

    @Override
    public boolean moveToPosition(int position) {
        return mWrappedCursor.moveToPosition(position);
    }

    @Override
    public boolean moveToPrevious() {
        return mWrappedCursor.moveToPrevious();
    }

    /**
     * Observers are attached to the wrapped cursor itself. Unregistering must go through this
     * wrapper, or straight to that same cursor, to reach them.
     */
    @Override
    public void registerContentObserver(ContentObserver observer) {
        mWrappedCursor.registerContentObserver(observer);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mWrappedCursor.registerDataSetObserver(observer);

    }

    @Override
    public Bundle respond(Bundle extras) {
        return mWrappedCursor.respond(extras);
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        mWrappedCursor.setNotificationUri(cr, uri);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        mWrappedCursor.unregisterContentObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mWrappedCursor.unregisterDataSetObserver(observer);

    }

    /**
     * Returns the wrapped cursor's FIELD_TYPE_* constant for the column in the current row.
     */
    @Override
    public int getType(int columnIndex) {
        return mWrappedCursor.getType(columnIndex);
    }

    @Override
    public Uri getNotificationUri() {
        return mWrappedCursor.getNotificationUri();
    }

    /**
     * Extras are stored on the wrapped cursor. getExtras returns what was set here.
     */
    @Override
    public void setExtras(Bundle extras) {
        mWrappedCursor.setExtras(extras);
    }
}
