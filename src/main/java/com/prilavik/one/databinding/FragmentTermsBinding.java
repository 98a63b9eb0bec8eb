/*
 * Binds eight variables of the terms screen to its buttons, panels and texts. Each setter stores
 * its value, sets one bit in mDirtyFlags and asks for a rebind. executeBindings later takes the
 * collected bits and writes only the matching views, so several setters called together cost a
 * single pass. setVariable routes id-based calls to the same setters.
 */
package com.prilavik.one.databinding;

import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.prilavik.one.BR;
import com.prilavik.one.R;

/**
 * Hand-written form of the binding generated for res/layout/fragment_terms.xml (variables acceptListener,
 * cancelListener, retryListener, loading, loadingText, terms, contentVisible, errorVisible): the listeners go to the
 * accept, cancel and retry buttons; loading shows the loading panel with loadingText; terms is the text of the
 * terms; contentVisible and errorVisible show the terms panel and the error panel.
 */
public class FragmentTermsBinding extends ViewDataBinding {
    public final View termsContent;
    public final TextView termsText;
    public final Button acceptButton;
    public final Button cancelButton;
    public final View termsError;
    public final ImageButton retryButton;
    public final View termsLoading;
    public final TextView loadingText;
    private View.OnClickListener mAcceptListener;
    private View.OnClickListener mCancelListener;
    private View.OnClickListener mRetryListener;
    private boolean mLoading;
    private String mLoadingText;
    private Spannable mTerms;
    private boolean mContentVisible;
    private boolean mErrorVisible;
    /**
     * One bit per variable, in setter order: 0x1 accept, 0x2 cancel, 0x4 retry, 0x8 loading, 0x10
     * loadingText, 0x20 terms, 0x40 contentVisible, 0x80 errorVisible. All eight start set, so the
     * first pass runs even if no setter was called. That pass hides the three panels, because the
     * booleans are false, and sets the texts and listeners to null.
     */
    private long mDirtyFlags = 0xFFL;

    public FragmentTermsBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        termsContent = root.findViewById(R.id.terms_content);
        termsText = root.findViewById(R.id.terms_text);
        acceptButton = root.findViewById(R.id.accept_button);
        cancelButton = root.findViewById(R.id.cancel_button);
        termsError = root.findViewById(R.id.terms_error);
        retryButton = root.findViewById(R.id.retry_button);
        termsLoading = root.findViewById(R.id.terms_loading);
        loadingText = root.findViewById(R.id.loading_text);
        // setRootTag stores this binding on the root view, which is how DataBindingUtil finds the
        // binding of an already bound view.
        setRootTag(root);
    }

    public static FragmentTermsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_terms, parent, attach);
    }

    public View.OnClickListener getAcceptListener() { return mAcceptListener; }
    /**
     * Every setter keeps the same order: store the value, mark its bit through dirty, then notify
     * observers of its BR id. The view changes only on the next executeBindings, not during this
     * call.
     */
    public void setAcceptListener(View.OnClickListener listener) { mAcceptListener = listener; dirty(0x1L); notifyPropertyChanged(BR.acceptListener); }
    public View.OnClickListener getCancelListener() { return mCancelListener; }
    public void setCancelListener(View.OnClickListener listener) { mCancelListener = listener; dirty(0x2L); notifyPropertyChanged(BR.cancelListener); }
    public View.OnClickListener getRetryListener() { return mRetryListener; }
    public void setRetryListener(View.OnClickListener listener) { mRetryListener = listener; dirty(0x4L); notifyPropertyChanged(BR.retryListener); }
    public boolean getLoading() { return mLoading; }
    public void setLoading(boolean loading) { mLoading = loading; dirty(0x8L); notifyPropertyChanged(BR.loading); }
    public String getLoadingText() { return mLoadingText; }
    public void setLoadingText(String text) { mLoadingText = text; dirty(0x10L); notifyPropertyChanged(BR.loadingText); }
    public Spannable getTerms() { return mTerms; }
    public void setTerms(Spannable terms) { mTerms = terms; dirty(0x20L); notifyPropertyChanged(BR.terms); }
    public boolean getContentVisible() { return mContentVisible; }
    public void setContentVisible(boolean visible) { mContentVisible = visible; dirty(0x40L); notifyPropertyChanged(BR.contentVisible); }
    public boolean getErrorVisible() { return mErrorVisible; }
    public void setErrorVisible(boolean visible) { mErrorVisible = visible; dirty(0x80L); notifyPropertyChanged(BR.errorVisible); }
    /**
     * The bit is set under the lock because setters and executeBindings may run on different
     * threads. requestRebind is called outside the lock and schedules the pass rather than running
     * it here.
     */
    private void dirty(long flag) { synchronized (this) { mDirtyFlags |= flag; } requestRebind(); }

    /**
     * Returns false for an id that is not one of this layout's variables, so a caller setting
     * variables by id can tell which bindings took them. The three booleans arrive boxed.
     */
    @Override public boolean setVariable(int id, Object value) {
        if (id == BR.acceptListener) setAcceptListener((View.OnClickListener) value);
        else if (id == BR.cancelListener) setCancelListener((View.OnClickListener) value);
        else if (id == BR.retryListener) setRetryListener((View.OnClickListener) value);
        else if (id == BR.loading) setLoading((Boolean) value);
        else if (id == BR.loadingText) setLoadingText((String) value);
        else if (id == BR.terms) setTerms((Spannable) value);
        else if (id == BR.contentVisible) setContentVisible((Boolean) value);
        else if (id == BR.errorVisible) setErrorVisible((Boolean) value);
        else return false;
        return true;
    }
    /**
     * Marking all eight bits makes the next pass rewrite every view from the stored values.
     */
    @Override public void invalidateAll() { dirty(0xFFL); }
    @Override public boolean hasPendingBindings() { synchronized (this) { return mDirtyFlags != 0; } }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override protected void executeBindings() {
        long dirty;
        // The bits are copied and cleared in one locked step. A setter that runs during the rest
        // of this pass sets a fresh bit and triggers another pass, so its change is not lost.
        synchronized (this) { dirty = mDirtyFlags; mDirtyFlags = 0; }
        if ((dirty & 0x1L) != 0) acceptButton.setOnClickListener(mAcceptListener);
        if ((dirty & 0x2L) != 0) cancelButton.setOnClickListener(mCancelListener);
        if ((dirty & 0x4L) != 0) retryButton.setOnClickListener(mRetryListener);
        // Example: after setLoading(true) alone, dirty is 0x8, so only this line runs. The loading
        // panel turns VISIBLE while the terms and error panels keep their state. False uses GONE,
        // so a hidden panel takes no space.
        if ((dirty & 0x8L) != 0) termsLoading.setVisibility(mLoading ? View.VISIBLE : View.GONE);
        if ((dirty & 0x10L) != 0) loadingText.setText(mLoadingText);
        if ((dirty & 0x20L) != 0) termsText.setText(mTerms);
        if ((dirty & 0x40L) != 0) termsContent.setVisibility(mContentVisible ? View.VISIBLE : View.GONE);
        if ((dirty & 0x80L) != 0) termsError.setVisibility(mErrorVisible ? View.VISIBLE : View.GONE);
    }
}
