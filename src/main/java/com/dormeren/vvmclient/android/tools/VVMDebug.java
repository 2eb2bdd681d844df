/*
 * Builds mock voicemail data for testing. A wipe deletes every row in the messages provider, then
 * MOCK_MSG_COUNT rows are inserted with random sender, duration, deposit date within the last
 * week, status, raw media resource, type, tag and lifetimes. setParams is the one entry point
 * reachable from outside; VVMLooper calls it when the service connects, and its body is empty.
 */
package com.dormeren.vvmclient.android.tools;

import android.content.ContentValues;
import android.net.Uri;
import android.text.format.DateUtils;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.VVMProvider;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class VVMDebug {
	private static final int MOCK_MSG_COUNT = 10;
	private static final boolean MOCK_ALLOW_NO_MEDIA = true;
	private static Random mRandomizer = new Random();
	private static final boolean ENABLE_MOCKUP = false;
	
	private static void wipeAndNewData()
	{
		resetData();
		
		for (int i=0;i<MOCK_MSG_COUNT;i++)
		{
			fillData();
		}
	}

	private static String getRandomName(){
		String[] arrayName= {"0100000001", "0100000002", "0100000003", "+910000000004", "Sample Person", "Anonymous", "0100000000" };
		String n = arrayName[mRandomizer.nextInt(arrayName.length)];
		return n;
	}
	
	private static String getRandomMedia()
	{
		String media = null;
		int res_id;
		try
		{
			// Each public field of the raw resource class holds one int resource id, read with
			// getInt(null).
			Field[] fields = Class.forName(R.class.getName()+"$raw").getFields();
			int max = fields.length;
			// one index past the end yields no media
    	    if (MOCK_ALLOW_NO_MEDIA) max++;
    	    // When the drawn index equals fields.length, the array access throws and the catch
    	    // returns null. With n raw files, each pick therefore has a 1 in n+1 chance of no
    	    // media.
    	    res_id = fields [mRandomizer.nextInt(max)].getInt(null);
		}
		catch (Exception e) { return media; }
		
		media = Application.getResourceUri(res_id).toString();
		return media;
	}
	
	private static String getRandomType()
	{
		Message.Type types [] = Message.Type.values();
			
		Message.Type type = types [mRandomizer.nextInt(types.length)];
		return type.toString();
 
	}
	
	private static Long getRandomDate()
	{
 
		// The cast applies to DAY_IN_MILLIS alone, so the bound is 604800000 ms, which fits in an
		// int; dates fall up to seven days before now.
		Long time = System.currentTimeMillis() - mRandomizer.nextInt((int) DateUtils.DAY_IN_MILLIS*7);
		return time;
	}
	
	private static String getRandomTag()
	{
		// index 0 stays null: no tag
		String arrayTag[] = new String[3];
		arrayTag[1]="trash";
		arrayTag[2]="favorites";		
		// Index 0 is null, so about one message in three has no tag.
		return arrayTag[mRandomizer.nextInt(arrayTag.length)];
 
	}
	
	private static Uri fillData()
	{
		ContentValues cv = new ContentValues();
	
		// A random 130-bit number written in base 32 serves as the message id.
		cv.put("MESSAGE_ID", new BigInteger(130,new SecureRandom()).toString(32));
		cv.put("SENDER", getRandomName());
		// nextInt(40)+1 gives durations from 1 to 40; STATUS below gets 0 or 1.
		cv.put("DURATION", mRandomizer.nextInt(40)+1);
		
		Long date = getRandomDate();
		cv.put("DEPOSIT_DATE", date);
		cv.put("STATUS", mRandomizer.nextInt(2));
		cv.put("FILE", getRandomMedia());
		cv.put("TYPE", getRandomType());
		cv.put("TAG", getRandomTag());

	
		// Both lifetimes are counted from the deposit date: 15 days while new and 25 days overall.
		cv.put("NEW_LIFETIME", date+15*DateUtils.DAY_IN_MILLIS);
		cv.put("LIFETIME", date+25*DateUtils.DAY_IN_MILLIS);
		cv.put("SYNC", 0);

		Uri uri = VVMApplication.getContext().getContentResolver().insert(VVMProvider.Messages.CONTENT_URI, cv);	
		return uri;
	}
	
	
	private static void resetData()
	{
		// The where clause "1" matches every row, so all messages are deleted.
		VVMApplication.getContext().getContentResolver().delete(VVMProvider.Messages.CONTENT_URI, "1", null);
	}

	static void setParams() {
		
	}
	
	
}
