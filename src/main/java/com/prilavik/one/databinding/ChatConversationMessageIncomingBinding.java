/*
 * Binds a message row layout that has no variables of its own and wraps one nested
 * MessageContentBinding built over the message_content view. Invalidation, pending checks and
 * rebinding all pass straight through to that child, so this class only tracks a single dirty bit
 * of its own.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.prilavik.one.R;

/**
 * Hand-written form of the binding generated for res/layout/chat_conversation_message_incoming.xml
 * (no variables; the user's own messages). Its content is the included message_content layout.
 */
public class ChatConversationMessageIncomingBinding extends ViewDataBinding {
    public final MessageContentBinding messageContent;
    /**
     * Starts dirty so the first executeBindings runs and also rebinds the child.
     */
    private long mDirtyFlags = 0x1L;

    public ChatConversationMessageIncomingBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        messageContent = new MessageContentBinding(component, root.findViewById(R.id.message_content));
        // Registers this binding as the child's container, so the child rebinds as part of this
        // binding's passes.
        setContainedBinding(messageContent);
        setRootTag(root);
    }

    public static ChatConversationMessageIncomingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.chat_conversation_message_incoming, parent, attach);
    }

    @Override public boolean setVariable(int id, Object value) { return false; }
    @Override public void invalidateAll() {
        synchronized (this) { mDirtyFlags = 0x1L; }
        messageContent.invalidateAll();
        requestRebind();
    }
    @Override public boolean hasPendingBindings() {
        // Pending when the own bit is set or the child still has work; the lock covers only the
        // own bit.
        synchronized (this) { if (mDirtyFlags != 0) return true; }
        return messageContent.hasPendingBindings();
    }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override protected void executeBindings() {
        // The flag is cleared before the child rebinds, so a change that arrives during that
        // rebind sets it again rather than being lost.
        synchronized (this) { mDirtyFlags = 0; }
        executeBindingsOn(messageContent);
    }
}
