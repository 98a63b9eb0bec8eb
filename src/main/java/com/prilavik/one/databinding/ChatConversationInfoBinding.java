/*
 * Shows one line of conversation info text with a single dirty bit: setText sets it and asks for a
 * rebind, and executeBindings clears it and copies the string into infoText.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.prilavik.one.BR;
import com.prilavik.one.R;

/** Hand-written form of the binding generated for res/layout/chat_conversation_info.xml (variable text). */
public class ChatConversationInfoBinding extends ViewDataBinding {
    public final TextView infoText;
    private String mText;
    /**
     * Set at creation so the first pass writes the text, clearing it while it is null.
     */
    private long mDirtyFlags = 0x1L;

    public ChatConversationInfoBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        infoText = root.findViewById(R.id.info_text);
        setRootTag(root);
    }

    public static ChatConversationInfoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.chat_conversation_info, parent, attach);
    }

    public String getText() { return mText; }
    public void setText(String text) { mText = text; dirty(0x1L); notifyPropertyChanged(BR.text); }
    /**
     * The lock keeps a bit set on another thread from being lost while executeBindings copies and
     * resets the flags.
     */
    private void dirty(long flag) { synchronized (this) { mDirtyFlags |= flag; } requestRebind(); }

    @Override public boolean setVariable(int id, Object value) {
        // Returns false for other ids; a non-String value throws ClassCastException.
        if (id == BR.text) setText((String) value);
        else return false;
        return true;
    }
    /**
     * Marks the one bit dirty again, so the next pass rewrites the text.
     */
    @Override public void invalidateAll() { dirty(0x1L); }
    @Override public boolean hasPendingBindings() { synchronized (this) { return mDirtyFlags != 0; } }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override protected void executeBindings() {
        long dirty;
        synchronized (this) { dirty = mDirtyFlags; mDirtyFlags = 0; }
        if ((dirty & 0x1L) != 0) infoText.setText(mText);
    }
}
