/*
 * Binds a row for a message from another sender: two variables drive the name text and the
 * visibility of the name and avatar, and a nested MessageContentBinding renders the body. Each
 * setter ORs its bit into mDirtyFlags (0x1 for senderName, 0x2 for isFollowUp) and schedules a
 * rebind. executeBindings takes and clears the bits under the lock, touches only the views whose
 * bit was set, then always rebinds the child.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.prilavik.one.BR;
import com.prilavik.one.R;

/**
 * Hand-written form of the binding generated for res/layout/chat_conversation_others_message.xml
 * (variables senderName, isFollowUp). A follow-up message of the same sender hides the name and
 * keeps the avatar's space empty. Its content is the included message_content layout.
 */
public class ChatConversationOthersMessageBinding extends ViewDataBinding {
    public final ImageView actorIcon;
    public final TextView senderNameText;
    public final MessageContentBinding messageContent;
    private String mSenderName;
    private boolean mIsFollowUp;
    /**
     * Both bits are set at the start so the first pass writes the name and both visibilities.
     */
    private long mDirtyFlags = 0x3L;

    public ChatConversationOthersMessageBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        actorIcon = root.findViewById(R.id.actor_icon);
        senderNameText = root.findViewById(R.id.sender_name_text);
        messageContent = new MessageContentBinding(component, root.findViewById(R.id.message_content));
        setContainedBinding(messageContent);
        setRootTag(root);
    }

    public static ChatConversationOthersMessageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.chat_conversation_others_message, parent, attach);
    }

    public String getSenderName() { return mSenderName; }
    public void setSenderName(String senderName) { mSenderName = senderName; dirty(0x1L); notifyPropertyChanged(BR.senderName); }
    public boolean getIsFollowUp() { return mIsFollowUp; }
    public void setIsFollowUp(boolean isFollowUp) { mIsFollowUp = isFollowUp; dirty(0x2L); notifyPropertyChanged(BR.isFollowUp); }
    /**
     * Bits are OR-ed, so several setter calls before one rebind collapse into a single pass that
     * applies all of them.
     */
    private void dirty(long flag) { synchronized (this) { mDirtyFlags |= flag; } requestRebind(); }

    @Override public boolean setVariable(int id, Object value) {
        // A null value for isFollowUp fails when it is unboxed to boolean; an unknown id returns
        // false and changes nothing.
        if (id == BR.senderName) setSenderName((String) value);
        else if (id == BR.isFollowUp) setIsFollowUp((Boolean) value);
        else return false;
        return true;
    }
    @Override public void invalidateAll() {
        messageContent.invalidateAll();
        dirty(0x3L);
    }
    @Override public boolean hasPendingBindings() {
        synchronized (this) { if (mDirtyFlags != 0) return true; }
        return messageContent.hasPendingBindings();
    }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override protected void executeBindings() {
        long dirty;
        synchronized (this) { dirty = mDirtyFlags; mDirtyFlags = 0; }
        if ((dirty & 0x1L) != 0) senderNameText.setText(mSenderName);
        if ((dirty & 0x2L) != 0) {
            // Example: isFollowUp true makes the name GONE, taking no space, and the avatar
            // INVISIBLE, keeping its space; false shows both.
            senderNameText.setVisibility(mIsFollowUp ? View.GONE : View.VISIBLE);
            actorIcon.setVisibility(mIsFollowUp ? View.INVISIBLE : View.VISIBLE);
        }
        // Runs on every pass, even with no own bits set, because the child keeps its own dirty
        // state.
        executeBindingsOn(messageContent);
    }
}
