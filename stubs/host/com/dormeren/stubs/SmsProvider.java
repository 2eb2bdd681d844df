// Stands in for the phone's SMS store (the telephony provider, authorities "sms" and "mms-sms"),
// which Robolectric lacks: the SMS the messaging app stored, one conversation thread per address,
// the thread of an address (content://mms-sms/threadID?recipient=), a conversation's messages
// (content://mms-sms/conversations/<thread>) and one SMS by id (content://sms/<id>) to update or
// delete. Rows live in an in-memory SQLite database.
package com.dormeren.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

public final class SmsProvider extends ContentProvider {

    private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

    private SQLiteDatabase db;

    /** Puts the SMS store on the phone (empty). */
    public static void install(Context app) {
        SmsProvider provider = Robolectric.setupContentProvider(SmsProvider.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms-sms", provider);
    }

    /** Stores an incoming SMS as the messaging app does. */
    public static Uri receive(Context app, String from, String body) {
        ContentValues values = new ContentValues();
        values.put("address", from);
        values.put("body", body);
        return app.getContentResolver().insert(SMS_INBOX, values);
    }

    /** The bodies of the stored SMS from an address. */
    public static List<String> bodies(Context app, String from) {
        List<String> bodies = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] {"body"}, "address=?",
                new String[] {from}, "_id")) {
            while (c.moveToNext()) {
                bodies.add(c.getString(0));
            }
        }
        return bodies;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient TEXT UNIQUE)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " body TEXT, date INTEGER, read INTEGER DEFAULT 0, type INTEGER DEFAULT 1)");
        return true;
    }

    /** The conversation thread of an address, made on first use as the provider does. */
    private synchronized long thread(String recipient) {
        ContentValues values = new ContentValues();
        values.put("recipient", recipient);
        db.insertWithOnConflict("threads", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        try (Cursor c = db.query("threads", new String[] {"_id"}, "recipient=?", new String[] {recipient}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** The selection narrowed to one column value, with its argument first. */
    private static String[] args(String value, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        args.add(value);
        if (selectionArgs != null) {
            args.addAll(List.of(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    private static String where(String column, String selection) {
        return column + "=?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if ("mms-sms".equals(uri.getAuthority()) && "threadID".equals(path.get(0))) {
            String id = String.valueOf(thread(uri.getQueryParameter("recipient")));
            return db.query("threads", projection, "_id=?", new String[] {id}, null, null, null);
        }
        if ("mms-sms".equals(uri.getAuthority()) && "conversations".equals(path.get(0))) {
            return db.query("sms", projection, where("thread_id", selection), args(path.get(1), selectionArgs), null, null, sortOrder);
        }
        if (path.size() == 1 && path.get(0).matches("\\d+")) {
            return db.query("sms", projection, where("_id", selection), args(path.get(0), selectionArgs), null, null, sortOrder);
        }
        return db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues initial) {
        ContentValues values = new ContentValues(initial);
        values.put("thread_id", thread(values.getAsString("address")));
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        return ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, values));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("sms", values, where("_id", selection), args(uri.getLastPathSegment(), selectionArgs));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("sms", where("_id", selection), args(uri.getLastPathSegment(), selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/sms";
    }
}
