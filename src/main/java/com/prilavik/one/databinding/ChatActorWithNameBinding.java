/*
 * Binds one actor's name into a row with a single dirty bit: setActor sets it and requests a
 * rebind, and executeBindings clears it and writes the name. Only the name is bound; actorIcon is
 * just exposed as a public field.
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
import com.prilavik.one.chat.model.ChatActorItem;

/** Hand-written form of the binding generated for res/layout/chat_actor_with_name.xml (variable actor). */
public class ChatActorWithNameBinding extends ViewDataBinding {
    public final ImageView actorIcon;
    public final TextView actorName;
    private ChatActorItem mActor;
    /**
     * Set at creation so the first pass writes the name, with null clearing it, even before
     * setActor runs.
     */
    private long mDirtyFlags = 0x1L;

    public ChatActorWithNameBinding(DataBindingComponent component, View root) {
        // No observable fields are tracked.
        super(component, root, 0);
        actorIcon = root.findViewById(R.id.actor_icon);
        actorName = root.findViewById(R.id.actor_name);
        setRootTag(root);
    }

    public static ChatActorWithNameBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.chat_actor_with_name, parent, attach);
    }

    public ChatActorItem getActor() { return mActor; }
    public void setActor(ChatActorItem actor) { mActor = actor; dirty(0x1L); notifyPropertyChanged(BR.actor); }
    /**
     * The lock keeps a bit set on another thread from being lost while executeBindings copies and
     * resets the flags.
     */
    private void dirty(long flag) { synchronized (this) { mDirtyFlags |= flag; } requestRebind(); }

    @Override public boolean setVariable(int id, Object value) {
        // Returns false for any other id so the caller knows the layout lacks that variable.
        if (id == BR.actor) setActor((ChatActorItem) value);
        else return false;
        return true;
    }
    @Override public void invalidateAll() { dirty(0x1L); }
    @Override public boolean hasPendingBindings() { synchronized (this) { return mDirtyFlags != 0; } }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override protected void executeBindings() {
        long dirty;
        synchronized (this) { dirty = mDirtyFlags; mDirtyFlags = 0; }
        // A null actor empties the name.
        if ((dirty & 0x1L) != 0) actorName.setText(mActor != null ? mActor.getActor().getName() : null);
    }
}
