/*
 * Shows a chat actor row and reports taps on it. Each data setter ORs its bit into mDirtyFlags
 * (actor 0x1, selectable 0x2) and asks for a rebind. executeBindings later takes and clears the
 * bits under the lock and refreshes only the views those bits cover. The listener has no bit
 * because it is read when a tap happens, not drawn.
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
import com.prilavik.one.chat.view.adapters.ActorSelectedListener;

/**
 * Hand-written form of the binding generated for res/layout/chat_actor_with_conversation.xml
 * (variables actor, actorSelectedListener, selectable). A tap on a selectable row calls
 * actorSelectedListener.onActorSelected(actor).
 */
public class ChatActorWithConversationBinding extends ViewDataBinding {
    public final ImageView actorIcon;
    public final TextView actorName;
    public final ImageView conversationIcon;
    public final ImageView selectedIcon;
    private ChatActorItem mActor;
    private ActorSelectedListener mActorSelectedListener;
    private boolean mSelectable;
    /**
     * Starts with every bit set so the first pass fills all views even if no setter has run.
     */
    private long mDirtyFlags = 0x7L;

    public ChatActorWithConversationBinding(DataBindingComponent component, View root) {
        // Zero observed fields, which is why onFieldChange has nothing to handle.
        super(component, root, 0);
        actorIcon = root.findViewById(R.id.actor_icon);
        actorName = root.findViewById(R.id.actor_name);
        conversationIcon = root.findViewById(R.id.conversation_icon);
        selectedIcon = root.findViewById(R.id.selected_icon);
        // Reads the fields at tap time, so later setter calls take effect without a new listener;
        // taps on unselectable rows or with no listener are ignored.
        root.setOnClickListener(v -> {
            if (mSelectable && mActorSelectedListener != null) mActorSelectedListener.onActorSelected(mActor);
        });
        // Lets DataBindingUtil.getBinding find this binding from the root view.
        setRootTag(root);
    }

    public static ChatActorWithConversationBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.chat_actor_with_conversation, parent, attach);
    }

    public ChatActorItem getActor() { return mActor; }
    public void setActor(ChatActorItem actor) { mActor = actor; dirty(0x1L); notifyPropertyChanged(BR.actor); }
    public ActorSelectedListener getActorSelectedListener() { return mActorSelectedListener; }
    public void setActorSelectedListener(ActorSelectedListener listener) { mActorSelectedListener = listener; notifyPropertyChanged(BR.actorSelectedListener); }
    public boolean getSelectable() { return mSelectable; }
    public void setSelectable(boolean selectable) { mSelectable = selectable; dirty(0x2L); notifyPropertyChanged(BR.selectable); }
    /**
     * The lock keeps a setter on another thread from losing its bit while executeBindings copies
     * and resets the flags.
     */
    private void dirty(long flag) { synchronized (this) { mDirtyFlags |= flag; } requestRebind(); }

    @Override public boolean setVariable(int id, Object value) {
        // Unknown ids return false; a wrong value type throws ClassCastException, and a null for
        // selectable throws on unboxing.
        if (id == BR.actor) setActor((ChatActorItem) value);
        else if (id == BR.actorSelectedListener) setActorSelectedListener((ActorSelectedListener) value);
        else if (id == BR.selectable) setSelectable((Boolean) value);
        else return false;
        return true;
    }
    @Override public void invalidateAll() { dirty(0x7L); }
    @Override public boolean hasPendingBindings() { synchronized (this) { return mDirtyFlags != 0; } }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override protected void executeBindings() {
        long dirty;
        synchronized (this) { dirty = mDirtyFlags; mDirtyFlags = 0; }
        // A null actor clears the name and hides both icons.
        if ((dirty & 0x1L) != 0) {
            actorName.setText(mActor != null ? mActor.getActor().getName() : null);
            conversationIcon.setVisibility(mActor != null && mActor.getHasConversation() ? View.VISIBLE : View.GONE);
            selectedIcon.setVisibility(mActor != null && mActor.isSelected() ? View.VISIBLE : View.GONE);
        }
        if ((dirty & 0x2L) != 0) {
            getRoot().setEnabled(mSelectable);
            // Unselectable rows are disabled and drawn at 40% opacity.
            getRoot().setAlpha(mSelectable ? 1f : 0.4f);
        }
    }
}
