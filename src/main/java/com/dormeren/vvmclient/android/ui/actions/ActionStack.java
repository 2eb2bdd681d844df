package com.dormeren.vvmclient.android.ui.actions;

import java.util.Stack;

/**
 * This singleton is used to push the different actions. It should be used just
 * for pushing and committing.
 * 
 */
public final class ActionStack {
    private static ActionStack mInstance = null;

    private final Stack<Action> mStack = new Stack<Action>();

    private ActionStack() {
    }

    public static synchronized ActionStack getInstance() {
        if (mInstance == null) {
            mInstance = new ActionStack();
        }
        return mInstance;
    }

    void push(Action action) {
        mStack.push(action);
    }

    /**
     * Applies actions last-pushed-first, in silent mode, emptying the stack. If apply() throws,
     * the remaining actions stay on the stack.
     */
    public void commit() {
        while (!mStack.empty()) {
            mStack.pop().apply(true);
        }
    }
}
