/*
 * Shows who created a conversation and when, from two strings the caller has already formatted;
 * nothing is formatted here. Each setter ORs its bit (title 0x1, date 0x2) into mDirtyFlags and
 * requests a rebind. executeBindings copies and clears the bits under the lock and rewrites only
 * the matching text.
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

/** Hand-written form of the binding generated for res/layout/chat_conversation_created.xml (variables createdByTitle, createdByDate). */
public class ChatConversationCreatedBinding extends ViewDataBinding {
    public final TextView createdByTitleText;
    public final TextView createdByDateText;
    private String mCreatedByTitle, mCreatedByDate;
    /**
     * Both bits are set, so the first pass writes both texts before any setter runs, with null
     * clearing them.
     */
    private long mDirtyFlags = 0x3L;

    public ChatConversationCreatedBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        createdByTitleText = root.findViewById(R.id.created_by_title_text);
        createdByDateText = root.findViewById(R.id.created_by_date_text);
        // Lets DataBindingUtil.getBinding find this binding from the root.
        setRootTag(root);
    }

    public static ChatConversationCreatedBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.chat_conversation_created, parent, attach);
    }

    public String getCreatedByTitle() { return mCreatedByTitle; }
    public void setCreatedByTitle(String title) { mCreatedByTitle = title; dirty(0x1L); notifyPropertyChanged(BR.createdByTitle); }
    public String getCreatedByDate() { return mCreatedByDate; }
    public void setCreatedByDate(String date) { mCreatedByDate = date; dirty(0x2L); notifyPropertyChanged(BR.createdByDate); }
    /**
     * The lock keeps a bit set on another thread from being lost while executeBindings copies and
     * resets the flags.
     */
    private void dirty(long flag) { synchronized (this) { mDirtyFlags |= flag; } requestRebind(); }

    /**
     * Returns false for other ids; a non-String value throws ClassCastException.
     */
    @Override public boolean setVariable(int id, Object value) {
        if (id == BR.createdByTitle) setCreatedByTitle((String) value);
        else if (id == BR.createdByDate) setCreatedByDate((String) value);
        else return false;
        return true;
    }
    @Override public void invalidateAll() { dirty(0x3L); }
    @Override public boolean hasPendingBindings() { synchronized (this) { return mDirtyFlags != 0; } }
    /**
     * No observed fields are tracked, so there is never a field change to handle.
     */
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override protected void executeBindings() {
        long dirty;
        synchronized (this) { dirty = mDirtyFlags; mDirtyFlags = 0; }
        if ((dirty & 0x1L) != 0) createdByTitleText.setText(mCreatedByTitle);
        if ((dirty & 0x2L) != 0) createdByDateText.setText(mCreatedByDate);
    }
}
