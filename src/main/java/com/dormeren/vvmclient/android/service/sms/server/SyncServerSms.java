/*
 * Parses a SYNC server SMS into an event type, message type, sender and message length. It walks
 * the semicolon-separated key=value pairs the same way the STATUS parser does, with its own key
 * table. Fields whose keys are absent keep their defaults: null enums, a zero length and an empty
 * sender.
 */
package com.dormeren.vvmclient.android.service.sms.server;

import android.util.Log;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SyncServerSms extends ServerSms {

	private static final long serialVersionUID = -1100495227355308744L;

	private static final String TAG = VVMApplication.getApplicationTag() + "-SyncServerSmsHandling";

	public static enum EventType {
		NEWMESSAGE, MAILBOXUPDATE, GREETINGSUPDATE
	}

	private enum MessageType {
		VOICE, VIDEO, FAX, INFOTAINMENT, ECC
	}

	private enum StatusParameter {
		ev, id, c, t, s, dt, l
	}

	/**
	 * Maps key text to the enum that the switch dispatches on; the map is shared by all instances
	 * and cannot be written through this reference.
	 */
	private static Map<String, StatusParameter> sStatusParameters;
	static {
		Map<String, StatusParameter> mStatusParameters = new HashMap<String, StatusParameter>();
		mStatusParameters.put("ev", StatusParameter.ev);
		mStatusParameters.put("id", StatusParameter.id);
		mStatusParameters.put("c", StatusParameter.c);
		mStatusParameters.put("t", StatusParameter.t);
		mStatusParameters.put("s", StatusParameter.s);
		mStatusParameters.put("dt", StatusParameter.dt);
		mStatusParameters.put("l", StatusParameter.l);
		sStatusParameters = Collections.unmodifiableMap(mStatusParameters);
	}

	private EventType type;
	private MessageType message_type;
	private int message_length;
	/**
	 * Starts as an empty string rather than null, so getMessageSender returns a string even with
	 * no s pair.
	 */
	private String message_sender = "";

	public SyncServerSms(final String incoming_sms) {
		super(incoming_sms);

		String mParameters[] = incoming_sms.split(":", 3);
		if (mParameters.length < 3)
			return;
		String incoming_params[] = mParameters[2].split(";");

		for (int i = 0; i < incoming_params.length; i++) {
			String keyvalue[] = incoming_params[i].split("=", 2);
			if ((keyvalue.length == 2)
					&& sStatusParameters.containsKey(keyvalue[0]))
				switch (sStatusParameters.get(keyvalue[0])) {
				// An unrecognised value only logs, leaving type null or at the value set by an
				// earlier ev pair.
				case ev:
					if (keyvalue[1].equals("NM"))
						type = EventType.NEWMESSAGE;
					else if (keyvalue[1].equals("MBU"))
						type = EventType.MAILBOXUPDATE;
					else if (keyvalue[1].equals("GU"))
						type = EventType.GREETINGSUPDATE;
					else
						Log.i(TAG, "Unkown event type: " + keyvalue[1]);
					break;
				// Value letters are case-sensitive, so "V" is logged as unknown and leaves
				// message_type unchanged.
				case t:
					if (keyvalue[1].equals("v"))
						message_type = MessageType.VOICE;
					else if (keyvalue[1].equals("o"))
						message_type = MessageType.VIDEO;
					else if (keyvalue[1].equals("f"))
						message_type = MessageType.FAX;
					else if (keyvalue[1].equals("i"))
						message_type = MessageType.INFOTAINMENT;
					else if (keyvalue[1].equals("e"))
						message_type = MessageType.ECC;
					else
						Log.i(TAG, "Unkown message type: " + keyvalue[1]);
					break;
				// The anonymous text comes from the app resources through the application context,
				// so that context must exist when the SMS is parsed.
				case s:
					// An empty sender means an anonymous caller
					if ("".equals(keyvalue[1]))
						message_sender = VVMApplication.getContext().getString(
								R.string.operator_anonymous_sender);
					else
						message_sender = keyvalue[1];
					break;
				case l:
					try {
						// A non-numeric length logs the error and keeps 0, or the value from an
						// earlier l pair.
						message_length = Integer.parseInt(keyvalue[1]);
					} catch (NumberFormatException e) {
						Log.e(TAG, e.getMessage());
					}
					break;
				// id, c and dt are in the table but reach this branch, so their values are
				// dropped.
				default:
					break;
				}
		}
	}

	public EventType getType() {
		return type;
	}

	public MessageType getMessageType() {
		return message_type;
	}

	public String getMessageSender() {
		return message_sender;
	}

	public int getMessageLength() {
		return message_length;
	}

}
