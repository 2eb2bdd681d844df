/*
 * OutputStream that buffers bytes and writes each completed line, trimmed, to the Android debug
 * log under the given tag.
 */
package com.dormeren.vvmclient.android.service.imap;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class IMAPLogOutputStream extends OutputStream {
    private ByteArrayOutputStream mBos = new ByteArrayOutputStream();
    private final String mTagName;

    public IMAPLogOutputStream(String tag) {
        mTagName = tag;
    }

    @Override
    public void write(int oneByte) {
        // Text after the last newline stays buffered and is not logged; trim also drops a carriage
        // return before the newline.
        if (oneByte == '\n') {
            Log.d(mTagName, new String(mBos.toByteArray()).trim());
            mBos = new ByteArrayOutputStream();
        } else {
            mBos.write(oneByte);
        }
    }

}
