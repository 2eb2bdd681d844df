package com.dormeren.vvmclient.android.tools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.storage.Greeting;
import com.dormeren.vvmclient.android.storage.VVMProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

/**
 * Handle accesses to the greetings.
 */
public final class GreetingManager {
    /**
     * The log tag.
     */
    static final String TAG = Application.getApplicationTag() + GreetingManager.class.getSimpleName();

    /**
     * The default maximum greeting duration in milliseconds.
     */
    public static final int DEFAULT_MAX_GREETING_DURATION = 5 * 60 * 1000;

    /**
     * The default maximum voice signature duration in milliseconds.
     */
    public static final int DEFAULT_MAX_VOICESIG_DURATION = 30 * 1000;

    /**
     * The greetings default audio codec.
     */
    public static final int AUDIO_CODEC = MediaRecorder.AudioEncoder.AMR_NB;

    /**
     * The greetings file type.
     */
    public static final int FILE_FORMAT = MediaRecorder.OutputFormat.AMR_NB;

    /**
     * The greeting fields to retrieved by default.
     */
    public static final String[] GREETING_QUERY_FIELDS = new String[] {
            "_id",
            "FILE",
            "TYPE",
            "SERVER_ID",
            "ACTIVE",
        };

    /**
     * The constant for a local greeting.
     */
    public static final long LOCAL_GREETING_UID = 0L;

    /**
     * The temporary greeting path.
     */
    private static final String TEMP_PATH = VVMProvider.Greetings.STORAGE_FOLDER + "/.temp-";

    /**
     * The temporary prompt path.
     */
    private static final File PROMPT_TEMP_FILE = new File(VVMProvider.Greetings.STORAGE_FOLDER + "/prompt_temp.amr");

    /**
     * The greeting manager instance.
     */
    private static GreetingManager mInstance = null;

    // Recording variables
    /**
     * The media recorder.
     */
    private MediaRecorder mRec = null;

    /**
     * Set to true when recording a message.
     */
    boolean mRecording = false;

    /**
     * The current temporary type being recorded/saved.
     */
    Greeting.Type mCurrentType = Greeting.Type.DEFAULT_GREETING;

    private final ContentResolver mResolver;

    /**
     * Constructs a new greeting manager object default.
     */
    private GreetingManager() {
        // The resolver is held for the whole life of the singleton, so every query below goes
        // through it.
        mResolver = VVMApplication.getContext().getContentResolver();
    }

    /**
     * Gets the unique instance of the {@link GreetingManager} class.
     *
     * @return the {@link GreetingManager} instance.
     */
    public static synchronized GreetingManager getInstance() {
        // Created lazily on first use. Synchronized so that concurrent first calls share one
        // instance.
        if (mInstance == null) {
            mInstance = new GreetingManager();
        }

        return mInstance;
    }

    /**
     * Gets the currently active greeting. Even pending activation greeting.
     *
     * @return an object representing the currently active greeting.
     */
    public Greeting getActiveGreeting() {
        Greeting greeting = null;

        // Matches any state other than inactive, pending included. If several rows match, only the
        // first one returned is used.
        Cursor cursor = mResolver.query(VVMProvider.Greetings.CONTENT_URI, GREETING_QUERY_FIELDS,
                "ACTIVE != " + Greeting.State.INACTIVE.value(), null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                greeting = Greeting.fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return greeting;
    }

    /**
     * Gets the greeting from database for the given type.
     *
     * @param type
     *            the greeting type looked for.
     * @return the found greeting, or {@code null} if there is no greeting with the given type in database (and storage).
     */
    public Greeting getGreeting(Greeting.Type type) {
        Greeting greeting = null;

        Cursor cursor = mResolver.query(VVMProvider.Greetings.CONTENT_URI, GREETING_QUERY_FIELDS,
                "TYPE = " + type.value(), null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                greeting = Greeting.fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return greeting;
    }

    /**
     * Indicates if the user has any greeting.
     *
     * @return {@code true} if a greeting exists.
     */
    public boolean hasGreeting() {
        boolean ret = false;

        Cursor cursor = mResolver.query(VVMProvider.Greetings.CONTENT_URI, GREETING_QUERY_FIELDS, null,
                null, null);

        try {
            if (cursor != null) {
                ret = (cursor.getCount() != 0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Indicates if the user has a local greeting.
     *
     * @return {@code true} if a greeting exists.
     */
    public boolean hasLocalGreeting() {
        boolean ret = false;

        // Zero is LOCAL_GREETING_UID, so this finds greetings that have no server copy.
        Cursor cursor = mResolver.query(VVMProvider.Greetings.CONTENT_URI, GREETING_QUERY_FIELDS,
                "SERVER_ID = 0", null, null);

        try {
            if (cursor != null) {
                ret = (cursor.getCount() != 0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Indicates if the user has a greeting pending activation.
     *
     * @return {@code true} if a greeting pending activation exists.
     */
    public boolean hasPendingActivationGreeting() {
        boolean ret = false;

        Cursor cursor = mResolver.query(VVMProvider.Greetings.CONTENT_URI, GREETING_QUERY_FIELDS,
                "ACTIVE = " + Greeting.State.PENDING.value(), null, null);

        try {
            if (cursor != null) {
                ret = (cursor.getCount() != 0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Gets the maximum duration for the current greeting type in milliseconds.
     *
     * @return the maximum duration for the current type in milliseconds.
     */
    public int getMaxDuration() {
        return GreetingManager.getMaxDuration(mCurrentType);
    }

    /**
     * Gets the maximum duration for the given greeting type in milliseconds.
     *
     * @param type
     *            The greeting type looked for.
     *
     * @return the maximum duration for the given greeting type in milliseconds.
     */
    public static int getMaxDuration(Greeting.Type type) {
        // Types other than the name and custom greeting keep 0. MediaRecorder.setMaxDuration
        // treats 0 as no limit, so recording is unbounded for those types.
        int value = 0;
        
        ServiceConfiguration serviceConfiguration = VVMApplication.getServiceConfiguration();
            
        if (Greeting.Type.NAME_GREETING == type) {
            int time = serviceConfiguration.getIntParameter("vs_max_length");

            if (time > 0) {
                // The configuration gives seconds and the result is in milliseconds: 120 becomes
                // 120000. A missing or non-positive value falls back to the default.
                value = (int) (1000 * (long) time);
            } else {
                value = GreetingManager.DEFAULT_MAX_VOICESIG_DURATION;
            }
        } else if (Greeting.Type.CUSTOM_GREETING == type) {
            int time = serviceConfiguration.getIntParameter("greetings_max_length");

            if (time > 0) {
                value = (int) (1000 * (long) time);
            } else {
                value = GreetingManager.DEFAULT_MAX_GREETING_DURATION;
            }
        }

        return value;
    }

    /**
     * Moves the temporary file to a new greeting file and inserts it in database. Greetings of the other
     * types are disabled.
     *
     * @return {@code true} if a successful SQL insert was done.
     */
    public boolean commitTempFile() {
        boolean retVal = false;
        File temp = getTempFile();

        // With no temporary file, nothing was recorded, so the method returns false and leaves the
        // database untouched.
        if (temp.exists()) {
            // The previous row must be looked up before the new one is inserted. After the insert,
            // both rows have the same type and getGreeting could return either.
            Greeting previous = getGreeting(mCurrentType);

            // The new file name is random for local greetings, so renaming onto it never
            // overwrites the file still referenced by the previous greeting.
            File file = buildGreetingFile(mCurrentType, LOCAL_GREETING_UID);

            // Moves the temporary file to the greeting file.
            temp.renameTo(file);

            // Then a new database entry is added.
            Greeting greeting = Greeting.createInStorage(Uri.fromFile(file), mCurrentType, LOCAL_GREETING_UID, Greeting.State.PENDING);

            // The old greeting is only removed once the insert succeeded. A failed insert
            // therefore keeps the previous greeting in place.
            if (null != greeting) {
                // The previous greeting of this type is deleted.
                if (previous != null) {
                    previous.deleteInStorage();
                }

                // Then we inactivate the other greetings.
                disableOtherGreetings(mCurrentType);

                // We are good !
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Disables the greetings of all types in database except the given one.
     *
     * @param typeInserted
     *            the type of the greeting inserted.
     */
    private void disableOtherGreetings(Greeting.Type typeInserted) {
        ContentValues greeting = new ContentValues();
        // Only rows of other types are set inactive. Rows of the inserted type keep their state,
        // including the new pending one.
        greeting.put("ACTIVE", Greeting.State.INACTIVE.value());

        // Disable all other greetings.
        mResolver.update(VVMProvider.Greetings.CONTENT_URI, greeting,
                "TYPE != " + typeInserted.value(), null);
    }

    /**
     * Activates the greeting of the current type if it is inactive: its state is set to PENDING and updated in storage.
     *
     * @return {@code true} if a successful SQL update or no update was done.
     */
    public boolean switchActiveGreeting() {
        boolean retVal = false;

        // Returns false when no greeting of the current type exists. Returns true without writing
        // when it is already active or pending.
        Greeting activeGreeting = getGreeting(mCurrentType);

        if (activeGreeting != null) {
            // Already active or pending.
            if (Greeting.State.INACTIVE != activeGreeting.getState()) {
                retVal = true;
            } else {
                activeGreeting.setState(Greeting.State.PENDING);
                retVal = activeGreeting.updateInStorage();

                if (retVal) {
                    // Deactivate the greetings of the other types.
                    disableOtherGreetings(mCurrentType);
                }
            }
        }

        return retVal;
    }

    /**
     * Deletes the temporary greeting file.
     */
    public void deleteTempFile() {
        deleteTempFileIfPresent(mCurrentType);
    }

    /**
     * Deletes all the temporary greeting files, regardless of their state (recorded or not).
     */
    public void deleteAllTempFiles() {
        // Also ensures the storage folder exists, as a side effect of deleteTempFileIfPresent.
        for (Greeting.Type type : Greeting.Type.values()) {
            deleteTempFileIfPresent(type);
        }
    }

    /**
     * Builds a greeting file for the given type and server identifier. Local greetings get a random name.
     *
     * @param type
     *            the greeting type added when building the filename.
     * @param serverId
     *            the unique identifier to differentiate two greetings of the same type on the server.
     *
     * @return the greeting file object.
     */
    public File buildGreetingFile(Greeting.Type type, long serverId) {
        // If serverId = 0 then it is a local greeting (not present on server).
        boolean isLocalGreeting = LOCAL_GREETING_UID == serverId;

        // Name is the lowercased type, then "-local-" plus a random UUID, or "-remote-" plus the
        // server id. For server id 42 the suffix is "-remote-42.amr", so downloading the same
        // server greeting again writes to the same file.
        return new File(VVMProvider.Greetings.STORAGE_FOLDER + "/" + type.toString().toLowerCase()
                + (isLocalGreeting ? "-local-" : "-remote-") + (isLocalGreeting ? UUID.randomUUID().toString() : serverId)
                + ".amr");
    }

    /**
     * Builds a greeting or signature file from an existing inputStream.
     *
     * @param stream
     *            the InputStream containing data to be written to the new greeting file.
     * @param type
     *            the greeting type added when building the filename.
     * @param serverId
     *            the unique identifier to differentiate two greetings of the same type on the server.
     *
     * @return the URI to the created file.
     */
    public Uri createAttachmentFromInputStream(InputStream stream, Greeting.Type type, long serverId) {
        // We define the file name.
        File file = buildGreetingFile(type, serverId);

        // We make sure the folder exists.
        file.getParentFile().mkdirs();

        // Try to create a new file containing the stream
        try {
            // The input stream is not closed here; it stays with the caller.
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            // Incoming buffer.
            byte[] buf = new byte[4096];
            // The loop ends when read returns 0 or -1. Each pass writes only the bytes actually
            // read into the 4096-byte buffer.
            int numRead;

            // Copies the stream to the file.
            while ((numRead = stream.read(buf)) > 0) {
                fileOutputStream.write(buf, 0, numRead);
            }

            fileOutputStream.close();

            // Return the uri to the file.
            return Uri.fromFile(file);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "Could not create greeting attachment file\n" + e.getMessage());
            // A failed create or write removes the partial file and returns null, so no
            // half-written greeting is left behind.
            file.delete();
            return null;
        } catch (IOException e) {
            Log.w(TAG, "Could not write to greeting attachment file\n" + e.getMessage());
            file.delete();
            return null;
        }
    }

    /**
     * Adds the operator prompt audio message at the end of the given audio file.
     *
     * @param uri
     *            the file URI to be prompted with service message.
     *
     * @return the new file URI or the original URI in case an issue occurs with the new one.
     */
    public Uri buildPrompt(Uri uri) {
        // Any failure in this block, including a missing operator_vs_prompt raw resource or a
        // failed cast of the stream, leaves the original uri as the result.
        try {
            // Get prompt id from resources.
            int promptId = Class.forName(R.class.getName() + "$raw").getDeclaredField("operator_vs_prompt")
                    .getInt(null);

            AssetManager.AssetInputStream prompt = (AssetManager.AssetInputStream) VVMApplication.getContext().getResources()
                    .openRawResource(promptId);
            // The same prompt_temp.amr file is overwritten on every call, so a URI returned
            // earlier points to the newest result.
            FileOutputStream fos = new FileOutputStream(PROMPT_TEMP_FILE, false);
            // An AMR file starts with a 6-byte header. The result is the greeting bytes followed
            // by the prompt without its header, so only one header remains. For a 1000-byte
            // greeting and a 506-byte prompt, the buffer is 1500 bytes.
            File greeting = new File(uri.getPath());

            // Write in a buffer: the 6 bytes of the prompt AMR header are left out.
            byte[] buffer = new byte[(int) (greeting.length() + prompt.available() - 6)];
            FileInputStream fis = new FileInputStream(greeting);

            // Set the greeting into the begin of the buffer.
            fis.read(buffer);

            // Set the prompt into the end of the buffer.
            prompt.skip(6);
            prompt.read(buffer, (int) greeting.length(), prompt.available());

            // Write buffer in a prompt file.
            fos.write(buffer);
            fos.close();
            fis.close();
            prompt.close();

            uri = Uri.fromFile(PROMPT_TEMP_FILE);
        } catch (Exception e) {
            // return original Uri if error occurs on the new one.
        }

        return uri;
    }

    /**
     * Sets the type of the greeting to be created for recording or archive.
     *
     * @param type
     *            The new type of the greeting.
     */
    public void setTempGreetingType(Greeting.Type type) {
        mCurrentType = type;
    }

    /**
     * Gets the type of the greeting to be created for recording or archive.
     *
     * @return The type of the greeting.
     */
    public Greeting.Type getTempGreetingType() {
        return mCurrentType;
    }

    /**
     * Starts the recording of the temporary greeting file for the given type.
     * The maximum duration is the one of the given greeting type.
     *
     * @param type
     *            the greeting type added when building the filename.
     *
     * @return {@code true} if the recording started. {@code false} if anything went wrong while initializing the record.
     */
    public boolean startTempRecord(Greeting.Type type) {
        // Delete a previous temporary file for this type.
        deleteTempFileIfPresent(type);

        // Must come before setMaxDuration below, because getMaxDuration reads the current type.
        setTempGreetingType(type);

        // Initialize the recorder.
        mRec = new MediaRecorder();
        // MediaRecorder needs this order: source, then output format, then encoder and encoder
        // settings, all before prepare.
        mRec.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRec.setOutputFormat(FILE_FORMAT);
        mRec.setAudioEncoder(AUDIO_CODEC);
        mRec.setAudioEncodingBitRate(12492);
        mRec.setOutputFile(getTempFile(type).getAbsolutePath());
        // Recording stops by itself at this limit in milliseconds. For a type whose limit is 0,
        // there is no limit.
        mRec.setMaxDuration(getMaxDuration());

        // Start the recording.
        try {
            mRec.prepare();
            mRec.start();
            mRecording = true;

            return true;
        } catch (Exception e) {
            // We release the recording.
            mRec.release();
            // After a failed prepare or start, the recorder is released and dropped, so
            // stopTempRecord finds nothing to stop.
            mRec = null;

            mRecording = false;

            // And we notify the UI.
            return false;
        }
    }

    /**
     * Starts the recording of the temporary greeting file for the current type.
     *
     * @return {@code true} if the recording started. {@code false} if anything went wrong while initializing the record.
     */
    public boolean startTempRecord() {
        return startTempRecord(mCurrentType);
    }

    /**
     * Stops the recording of the temporary greeting file, but do not put it as an entry in the database.
     */
    public void stopTempRecord() {
        // If the recording is on.
        if (mRecording) {
            // Does nothing when no recording is running. The recorded file stays as the temporary
            // file until commitTempFile turns it into a greeting.
            mRecording = false;

            // Stop the recording.
            if (mRec != null) {
                try {
                    mRec.stop();
                } catch (RuntimeException e) {
                    // Stopped at once, or already halted at the maximum duration: the recorder
                    // is still released.
                } finally {
                    mRec.release();
                    mRec = null;
                }
            }
        }
    }

    /**
     * Indicates that media recording is in process.
     *
     * @return {@code true} if media recording is in progress.
     */
    public boolean isTempRecording() {
        return mRecording;
    }

    /**
     * Gets a new temporary file for the given greeting type, and returns its URI.
     *
     * @return a file uri for the current greeting type.
     */
    public Uri getTempFileUri() {
        return getTempFileUri(mCurrentType);
    }

    /**
     * Gets the existing temporary file for the given greeting type, if it exists, as completed. Returns its URI.
     *
     * @return the file URI for the current greeting type.
     */
    public Uri getExistingTempFileUri() {
        File file = getTempFile();

        // Unlike getTempFileUri, this returns null when nothing has been recorded for the current
        // type.
        return file.exists() ? Uri.fromFile(file) : null;
    }

    /**
     * Gets a new temporary file for the given greeting type, and returns its URI.
     *
     * @param type
     *            the greeting type used to build file name.
     *
     * @return a file uri for the given greeting type.
     */
    public Uri getTempFileUri(Greeting.Type type) {
        // Returns a URI whether or not the file exists.
        return Uri.fromFile(getTempFile(type));
    }

    /**
     * Gets the temporary file for the current greeting type.
     *
     * @return a temporary file object for the current greeting type.
     */
    public File getTempFile() {
        return getTempFile(mCurrentType);
    }

    /**
     * Gets the last modified date of the given file.
     *
     * @return the last modified date of the file, formatted as yyyy/MM/dd.
     */
    public String getFileLastModifiedTime(String filePathFromURI) {
        File file = new File(filePathFromURI);

        Calendar cal = Calendar.getInstance();
        // lastModified returns 0 for a missing file, so a missing file formats as time zero rather
        // than failing. The format uses the default locale and time zone.
        long sentDate = file.lastModified();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        cal.setTimeInMillis(sentDate);
        String formattedDate = formatter.format(cal.getTime());

        return formattedDate;
    }

    /**
     * Gets a temporary file based on the type.
     *
     * @param type
     *            the greeting type used to build file name.
     *
     * @return a temporary file object for the given greeting type.
     */
    public File getTempFile(Greeting.Type type) {
        // One fixed, dot-prefixed file per type in the storage folder, so a new recording for a
        // type replaces the previous temporary one.
        return new File(TEMP_PATH + type.toString().toLowerCase());
    }

    /**
     * Deletes the temporary file for the given type if it is present.
     *
     * @param type
     *            the greeting type used to build file name.
     */
    private void deleteTempFileIfPresent(Greeting.Type type) {
        File temp = getTempFile(type);

        // The parent folder is created when the file is absent, so the recorder can write its
        // output there. If the file exists, the folder already does.
        if (temp.exists()) {
            temp.delete();
        } else {
            // We make sure the folder exists.
            temp.getParentFile().mkdirs();
        }
    }
}
