/*
 * Binds four flags and a click listener to the text, indicator, image and progress bar of one
 * message's content. It uses the same dirty-bit scheme as the other bindings: each setter marks
 * one bit and requests a rebind, and executeBindings applies only the marked views. All five bits
 * start set, so the first pass hides the indicator, progress bar and image, shows the text and
 * leaves the image not clickable.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.prilavik.one.BR;
import com.prilavik.one.R;

/**
 * Hand-written form of the binding generated for res/layout/message_content.xml (variables
 * showMessageIndicator, imageLoading, hasImage, imageClickListener, imageOnly). The layouts of own
 * and others' messages include it as message_content.
 */
public class MessageContentBinding extends ViewDataBinding {
    public final TextView messageText;
    public final ImageView messageIndicator;
    public final ImageView chatImage;
    public final ProgressBar imageProgress;
    private boolean mShowMessageIndicator, mImageLoading, mHasImage, mImageOnly;
    private View.OnClickListener mImageClickListener;
    /**
     * Bits: 0x1 showMessageIndicator, 0x2 imageLoading, 0x4 hasImage, 0x8 imageClickListener, 0x10
     * imageOnly.
     */
    private long mDirtyFlags = 0x1fL;

    public MessageContentBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        messageText = root.findViewById(R.id.message_text);
        messageIndicator = root.findViewById(R.id.message_indicator);
        chatImage = root.findViewById(R.id.chat_image);
        imageProgress = root.findViewById(R.id.image_progress);
        setRootTag(root);
    }

    public static MessageContentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.message_content, parent, attach);
    }

    public boolean getShowMessageIndicator() { return mShowMessageIndicator; }
    public void setShowMessageIndicator(boolean show) { mShowMessageIndicator = show; dirty(0x1L); notifyPropertyChanged(BR.showMessageIndicator); }
    public boolean getImageLoading() { return mImageLoading; }
    public void setImageLoading(boolean loading) { mImageLoading = loading; dirty(0x2L); notifyPropertyChanged(BR.imageLoading); }
    public boolean getHasImage() { return mHasImage; }
    public void setHasImage(boolean hasImage) { mHasImage = hasImage; dirty(0x4L); notifyPropertyChanged(BR.hasImage); }
    public View.OnClickListener getImageClickListener() { return mImageClickListener; }
    public void setImageClickListener(View.OnClickListener listener) { mImageClickListener = listener; dirty(0x8L); notifyPropertyChanged(BR.imageClickListener); }
    public boolean getImageOnly() { return mImageOnly; }
    public void setImageOnly(boolean imageOnly) { mImageOnly = imageOnly; dirty(0x10L); notifyPropertyChanged(BR.imageOnly); }
    private void dirty(long flag) { synchronized (this) { mDirtyFlags |= flag; } requestRebind(); }

    /**
     * Unknown ids return false. The four booleans arrive boxed.
     */
    @Override public boolean setVariable(int id, Object value) {
        if (id == BR.showMessageIndicator) setShowMessageIndicator((Boolean) value);
        else if (id == BR.imageLoading) setImageLoading((Boolean) value);
        else if (id == BR.hasImage) setHasImage((Boolean) value);
        else if (id == BR.imageClickListener) setImageClickListener((View.OnClickListener) value);
        else if (id == BR.imageOnly) setImageOnly((Boolean) value);
        else return false;
        return true;
    }
    @Override public void invalidateAll() { dirty(0x1fL); }
    @Override public boolean hasPendingBindings() { synchronized (this) { return mDirtyFlags != 0; } }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override protected void executeBindings() {
        long dirty;
        // The bits are copied and cleared under the lock and applied outside it. A setter called
        // meanwhile marks a new bit and asks for another pass.
        synchronized (this) { dirty = mDirtyFlags; mDirtyFlags = 0; }
        if ((dirty & 0x1L) != 0) messageIndicator.setVisibility(mShowMessageIndicator ? View.VISIBLE : View.GONE);
        if ((dirty & 0x2L) != 0) imageProgress.setVisibility(mImageLoading ? View.VISIBLE : View.GONE);
        // hasImage and imageLoading are applied independently, so when both are true the progress
        // bar and the image show together.
        if ((dirty & 0x4L) != 0) chatImage.setVisibility(mHasImage ? View.VISIBLE : View.GONE);
        if ((dirty & 0x8L) != 0) {
            // Setting a listener makes the view clickable, but clearing it to null leaves the view
            // clickable. Deriving clickable from the listener means an image without a listener
            // does not react to presses.
            chatImage.setOnClickListener(mImageClickListener);
            chatImage.setClickable(mImageClickListener != null);
        }
        // imageOnly is inverted. True hides the text with GONE, so an image-only message has no
        // empty text row. False shows it.
        if ((dirty & 0x10L) != 0) messageText.setVisibility(mImageOnly ? View.GONE : View.VISIBLE);
    }
}
