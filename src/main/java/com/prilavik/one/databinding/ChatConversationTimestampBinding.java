/*
 * Binds a single timestamp string to one TextView. setTimestamp or setVariable stores the value
 * and sets the only dirty bit, and executeBindings copies the stored string into the view when
 * that bit is set, so the text changes at the next rebind, not inside the setter.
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

/** Hand-written form of the binding generated for res/layout/chat_conversation_timestamp.xml (variable timestamp). */
public class ChatConversationTimestampBinding extends ViewDataBinding {
    public final TextView timestampText;
    private String mTimestamp;
    /**
     * Starts dirty so the first rebind writes the text even if no timestamp was ever set; a null
     * string shows as empty text.
     */
    private long mDirtyFlags = 0x1L;

    public ChatConversationTimestampBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        timestampText = root.findViewById(R.id.timestamp_text);
        setRootTag(root);
    }

    public static ChatConversationTimestampBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.chat_conversation_timestamp, parent, attach);
    }

    public String getTimestamp() { return mTimestamp; }
    public void setTimestamp(String timestamp) { mTimestamp = timestamp; dirty(0x1L); notifyPropertyChanged(BR.timestamp); }
    private void dirty(long flag) { synchronized (this) { mDirtyFlags |= flag; } requestRebind(); }

    @Override public boolean setVariable(int id, Object value) {
        if (id == BR.timestamp) setTimestamp((String) value);
        else return false;
        return true;
    }
    /**
     * Sets the same single bit a setter would, forcing the stored text to be written again.
     */
    @Override public void invalidateAll() { dirty(0x1L); }
    @Override public boolean hasPendingBindings() { synchronized (this) { return mDirtyFlags != 0; } }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override protected void executeBindings() {
        long dirty;
        synchronized (this) { dirty = mDirtyFlags; mDirtyFlags = 0; }
        // The bits are read and cleared together under the lock, so a setter on another thread
        // either lands in this pass or leaves its bit set for the next one.
        if ((dirty & 0x1L) != 0) timestampText.setText(mTimestamp);
    }
}
