package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.vvmclient.android.storage.Message;

import java.util.ArrayList;

/**
 * 
 * 
 * this class is the top level class for message actions i.e. components that
 * apply on messages all message actions based class have a group id and an
 * index that serve to sort displayed actions theses actions also encapsulate
 * common test that specifies whether the action should be presented for a given
 * message action derived component should provide an implementation of
 * {@link Action#apply(boolean)} and {@link #mustBePresent(Message)}
 */
public abstract class MessageAction extends Action {

	private boolean mOnlyUpdate = false;

	/**
	 * please refer to {@link #setMessages} and {@link #addMessage}
	 */
	protected ArrayList<Message> mMessages = new ArrayList<Message> ();

	/**
	 * The copy gets its own shallow list of the same Message objects, so setMessages on a copy
	 * clears only the copy's list and never the prototype's.
	 */
	public Action copy() {
		MessageAction action = (MessageAction) super.copy();
		action.mMessages = (ArrayList<Message>) mMessages.clone();
		return action;
	}

	@Override
	public void apply(boolean silent) {

		// The flag is set by applyNoUpdate, so a later apply only commits the changes already made
		// in memory instead of running the action again.
		if (mOnlyUpdate) {
			updateMessages();
		} else {
			apply(silent, true);
		}
	}

	/**
	 * apply the action without committing the modification of a message it will
	 * only change the value of the attributes to the message without changing
	 * the database this method could be used to affect the appearance of the
	 * layout without actually committing those changes, so that we could preview
	 * and undo the changes without hurting the database
	 */
	public void applyNoUpdate() {

		// The action runs first without committing, then the flag is set, then it is pushed, so
		// whatever later applies it from the stack only persists the preview.
		apply(true, false);
		mOnlyUpdate = true;
		ActionStack.getInstance().push(this);
	}

	/**
	 * update the applied message changes in the storage
	 */
	public void updateMessages() {

		for (Message msg : mMessages) {
			msg.updateInStorage();
		}
	}

	public ArrayList<Message> getMessages() {
		return mMessages;
	}

	public Message getMessage() {

		// Returns null when no message passed mustBePresent.
		return mMessages.isEmpty() ? null : mMessages.get(0);
	}

	/**
	 * set the message to this instance of the action besides affecting the
	 * message to the instance, this methods also calls mustBePresent();
	 * 
	 * @param message : message affected to the action
	 * @return true if mustBePresent for this (message, action) couple, return
	 *         true, otherwise false
	 */

	/*package*/ boolean setMessage(Message message) {

		// The list is cleared first, so a rejected message leaves the action with no messages and
		// returns false.
		mMessages.clear();
		return addMessage(message);
	}

	/**
	 * set the messages to this instance of the action besides affecting the
	 * messages to the instance, this methods also calls mustBePresent();
	 * 
	 * @param messages messages that will be affected to this action
	 * @return true if messages passed mustBePresent tests and get added to the
	 *         message list
	 */

	/*package*/ boolean setMessages(ArrayList<Message> messages) {

		// Messages that fail mustBePresent are dropped; the result is false when none pass,
		// including for an empty input list.
		mMessages.clear();
		for (Message message : messages) {
			addMessage(message);
		}
		return !mMessages.isEmpty();
	}

	/**
	 * add message and only if it passes, the tests offered by
	 * {@link #mustBePresent(Message)}
	 * 
	 * @param message
	 * @return true if mustBePresent passes
	 */
	/*package*/boolean addMessage(Message message) {

		// Only accepted messages ever enter mMessages, so everything applied has passed this test.
		boolean add = mustBePresent(message);
		if (add) {
			mMessages.add(message);
		}
		return add;
	}

	/**
	 * indicate whether the action must be presented for the given message this
	 * method is put check whether the configuration and message (or more
	 * precisely its properties) doesn't comply to present the action for that
	 * message defaults implementation will use feature settings only derived
	 * classes could refine the behavior providing also message properties based
	 * testing
	 */
	/*package*/ boolean mustBePresent(Message message) {

		// The default ignores the message and depends only on the user setting for this feature.
		return mConfiguration.isUserEnabled(mFeature);
	}

	/**
	 * must be present is overridden in a different manner here the default
	 * implementation will check that at least one message are present
	 */
	public boolean mustBePresent() {

		// True once at least one message has been accepted.
		return !mMessages.isEmpty();
	}

	public String toString() {

		return super.toString()
				+ "- messages       = {\n" + mMessages + "}\n";
	}

	/**
	 * apply the action on the messages; the second flag tells whether the
	 * changes are committed to the storage
	 */
	protected abstract void apply(boolean silent, boolean commit);

}
