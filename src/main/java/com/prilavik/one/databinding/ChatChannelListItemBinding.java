/*
 * Fills one channel row and forwards taps. The setters for channel, isUnread and hasLastMessage
 * each OR in their own bit (0x1, 0x2, 0x4) and request a rebind. executeBindings copies and clears
 * the bits under the lock and updates only the matching views, so changing isUnread alone leaves
 * the title and time untouched. The click listener has no bit because it is read at tap time.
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
import com.prilavik.one.chat.model.ChatChannel;
import com.prilavik.one.chat.view.adapters.ChannelClickListener;

/**
 * Hand-written form of the binding generated for res/layout/chat_channel_list_item.xml (variables
 * clickListener, channel, isUnread, hasLastMessage). A tap on the row calls
 * clickListener.onChannelClick(channel); the label shows the time of the last message.
 */
public class ChatChannelListItemBinding extends ViewDataBinding {
    public final TextView channelLabel;
    public final ImageView statusIcon;
    public final TextView channelTitle;
    public final ImageView chatIcon;
    public final TextView lastMessage;
    private ChannelClickListener mClickListener;
    private ChatChannel mChannel;
    private boolean mIsUnread;
    private boolean mHasLastMessage;
    /**
     * All three bits are set, so the first pass fills every view.
     */
    private long mDirtyFlags = 0x7L;

    public ChatChannelListItemBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        channelLabel = root.findViewById(R.id.channel_label);
        statusIcon = root.findViewById(R.id.status_icon);
        channelTitle = root.findViewById(R.id.channel_title);
        chatIcon = root.findViewById(R.id.chat_icon);
        lastMessage = root.findViewById(R.id.last_message);
        // Passes the channel current at tap time, possibly null; with no listener the tap does
        // nothing.
        root.setOnClickListener(v -> {
            if (mClickListener != null) mClickListener.onChannelClick(mChannel);
        });
        // Lets DataBindingUtil.getBinding find this binding from the root.
        setRootTag(root);
    }

    public static ChatChannelListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.chat_channel_list_item, parent, attach);
    }

    public ChannelClickListener getClickListener() { return mClickListener; }
    public void setClickListener(ChannelClickListener listener) { mClickListener = listener; notifyPropertyChanged(BR.clickListener); }
    public ChatChannel getChannel() { return mChannel; }
    public void setChannel(ChatChannel channel) { mChannel = channel; dirty(0x1L); notifyPropertyChanged(BR.channel); }
    public boolean getIsUnread() { return mIsUnread; }
    public void setIsUnread(boolean isUnread) { mIsUnread = isUnread; dirty(0x2L); notifyPropertyChanged(BR.isUnread); }
    public boolean getHasLastMessage() { return mHasLastMessage; }
    public void setHasLastMessage(boolean hasLastMessage) { mHasLastMessage = hasLastMessage; dirty(0x4L); notifyPropertyChanged(BR.hasLastMessage); }
    /**
     * The lock keeps a bit set on another thread from being lost while executeBindings copies and
     * resets the flags.
     */
    private void dirty(long flag) { synchronized (this) { mDirtyFlags |= flag; } requestRebind(); }

    /**
     * Unknown ids return false; a wrong type throws ClassCastException, and null for either
     * Boolean fails on unboxing.
     */
    @Override public boolean setVariable(int id, Object value) {
        if (id == BR.clickListener) setClickListener((ChannelClickListener) value);
        else if (id == BR.channel) setChannel((ChatChannel) value);
        else if (id == BR.isUnread) setIsUnread((Boolean) value);
        else if (id == BR.hasLastMessage) setHasLastMessage((Boolean) value);
        else return false;
        return true;
    }
    @Override public void invalidateAll() { dirty(0x7L); }
    @Override public boolean hasPendingBindings() { synchronized (this) { return mDirtyFlags != 0; } }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override protected void executeBindings() {
        long dirty;
        synchronized (this) { dirty = mDirtyFlags; mDirtyFlags = 0; }
        if ((dirty & 0x1L) != 0) {
            channelTitle.setText(mChannel != null ? mChannel.getName() : null);
            ChatChannel.LastMessage last = mChannel != null ? mChannel.getLastMessage() : null;
            // Shows only the time of day, in the device's 12- or 24-hour setting, so a message
            // from an earlier day shows just its time. With no last message the label is cleared.
            channelLabel.setText(last != null
                    ? android.text.format.DateFormat.getTimeFormat(getRoot().getContext()).format(last.getCreatedAt())
                    : null);
        }
        // INVISIBLE keeps the icon's space, so the row layout does not shift when the unread state
        // changes.
        if ((dirty & 0x2L) != 0) statusIcon.setVisibility(mIsUnread ? View.VISIBLE : View.INVISIBLE);
        // GONE removes the preview's space. Only its visibility is bound here, and it follows
        // hasLastMessage, not the channel's own last message.
        if ((dirty & 0x4L) != 0) lastMessage.setVisibility(mHasLastMessage ? View.VISIBLE : View.GONE);
    }
}
