package com.dormeren.vvmclient.android.ui.actions;

import android.content.Context;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;

import java.util.ArrayList;

/**
 * Helper class allowing to compute the list of actions that allowed for given
 * messages according to presence policies
 * 
 */
public class MessageActionPolicyResolver {

	/** action allowed for the messages */
	private final ArrayList<MessageAction> mAllowedActions;
	/**
	 * messages for which actions are computed
	 */
	private final ArrayList<Message> mMessages;

	/** known actions */
	private final ArrayList<Action> mKnownActions;

	/** application context */
	private final Context mContext;

	/**
	 * create a resolver with a message and computer the allowed message actions
	 * for this message
	 * 
	 * @param context application context to be affected to actions subjected to
	 *            the resolver
	 * @param message that is messages to be resolved
	 */
	public MessageActionPolicyResolver(Context context, Message message) {
		mAllowedActions = new ArrayList<MessageAction> ();
		mMessages = new ArrayList<Message> ();
		// A single message is wrapped in a list so both constructors share computeActionList.
		mMessages.add(message);
		mContext = context;
		mKnownActions = ActionSetupLoader.getInstance(R.xml.actions_setup)
			.getKnownActions();
		// The allowed actions are computed here, so getAllowedActions is ready as soon as the
		// constructor returns.
		computeActionList();
	}

	/**
	 * create a resolver with messages and computer the allowed message actions
	 * for this list
	 * 
	 * @param context application context to be affected to actions subjected to
	 *            the resolver
	 * @param messages that are messages to be resolved
	 */
	public MessageActionPolicyResolver(Context context,
		ArrayList<Message> messages) {
		mAllowedActions = new ArrayList<MessageAction> ();
		// The caller's list is kept as given; each action copies its elements into its own list.
		mMessages = messages;
		mContext = context;
		mKnownActions = ActionSetupLoader.getInstance(R.xml.actions_setup)
			.getKnownActions();
		computeActionList();
	}

	/**
	 * compute the list of actions allowed for the set of messages
	 */
	private void computeActionList() {
		for (Action knownAction : mKnownActions) {
			// Each known action is copied so the loader's prototypes never receive a context or
			// messages. Every known action must be a MessageAction, otherwise this cast throws
			// ClassCastException.
			MessageAction action = (MessageAction) knownAction.copy();
			action.setContext(mContext);
			// Only actions that accepted at least one message are kept, in the order of the known
			// actions.
			if (action.setMessages(mMessages)) {
				mAllowedActions.add(action);
			}
		}
	}

	/**
	 * return the list of allowed actions for the entity under resolution
	 * 
	 * @return
	 */
	public ArrayList<MessageAction> getAllowedActions() {
		// The internal list is returned, so changes by the caller affect this resolver.
		return mAllowedActions;
	}

	/**
	 * filter message action according to a given group Id
	 * 
	 * @param messageActions original list
	 * @param groupId identifier of the wanted group
	 * @return list of actions stamped with the provided group
	 */
	public static ArrayList<MessageAction> filterGroup(
		ArrayList<MessageAction> messageActions, int groupId) {
		// Always a new list, possibly empty.
		ArrayList<MessageAction> actions = new ArrayList<MessageAction> ();
		for (MessageAction action : messageActions) {
			if (groupId == action.getGroup()) {
				actions.add(action);
			}
		}
		return actions;
	}

	/**
	 * filter message action according to a action Id
	 * 
	 * @param messageActions original list
	 * @param actionId identifier of the wanted action
	 * @return the asked action or null if it doesn't exist in the list
	 */
	public static MessageAction filterAction(ArrayList<MessageAction> messageActions,
		int actionId) {
		for (MessageAction action : messageActions) {
			// The first action with a matching id wins; null when none matches.
			if (actionId == action.getId()) {
				return action;
			}
		}
		return null;
	}

	/**
	 * Returns the first active action according to the type of a message
	 * 
	 * @param context
	 * @param message
	 * @return
	 */
	public static MessageAction getMainAction(Context context, Message message) {
		MessageAction mainAction;
		// Empty call captures get MarkAsRead as their main action; every other type gets
		// ListenMessage.
		if (Message.Type.X_EMPTY_CALL_CAPTURE == message.getType()) {
			mainAction = new MarkAsRead();
		} else {
			mainAction = new ListenMessage();
		}
		mainAction.setContext(context);
		// The result of setMessage is not checked. If mustBePresent rejects the message, the
		// action is still returned, with no messages.
		mainAction.setMessage(message);
		return mainAction;
	}

	/**
	 * Returns the MarkAsRead action for a given message
	 * 
	 * @param context
	 * @param message
	 * @return
	 */
	public static MarkAsRead getMarkAsRead(Context context, Message message) {
		MarkAsRead markAsRead = new MarkAsRead();
		markAsRead.setContext(context);
		markAsRead.setMessage(message);
		return markAsRead;
	}
}
