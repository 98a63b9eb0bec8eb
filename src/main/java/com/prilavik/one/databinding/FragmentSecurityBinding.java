/*
 * Binds the security screen from three variables: a click handler wired to the fingerprint switch
 * and the change-password button, a SecurityState view model that decides whether the button
 * shows, and a flag that enables the switch. Each setter ORs one bit (0x1 handler, 0x2 view model,
 * 0x4 flag) and requests a rebind; executeBindings takes and clears the bits and refreshes only
 * the matching views. Nothing is observed, so a change inside SecurityState reaches the screen
 * only after setViewModel or invalidateAll.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.prilavik.one.BR;
import com.prilavik.one.R;
import com.prilavik.one.preferences.view.ui.SecurityFragment;
import com.prilavik.one.preferences.viewmodel.PreferencesViewModel;

/**
 * Hand-written form of the binding generated for res/layout/fragment_security.xml (variables
 * clickHandler, viewModel, fingerprintEnabled). The fingerprint switch can be used only when
 * fingerprintEnabled; the change-password button shows only when the server allows it.
 */
public class FragmentSecurityBinding extends ViewDataBinding {
    private final Switch toggleFingerprint;
    private final Button changePassword;
    private SecurityFragment.SecurityClickHandler mClickHandler;
    private PreferencesViewModel.SecurityState mViewModel;
    private boolean mFingerprintEnabled;
    /**
     * All three bits are set at the start so the first pass wires the listeners, the button
     * visibility and the switch state.
     */
    private long mDirtyFlags = 0x7L;

    public FragmentSecurityBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        toggleFingerprint = root.findViewById(R.id.toggle_fingerprint);
        changePassword = root.findViewById(R.id.change_password);
        setRootTag(root);
    }

    public static FragmentSecurityBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_security, parent, attach);
    }

    public SecurityFragment.SecurityClickHandler getClickHandler() { return mClickHandler; }
    public void setClickHandler(SecurityFragment.SecurityClickHandler clickHandler) { mClickHandler = clickHandler; dirty(0x1L); notifyPropertyChanged(BR.clickHandler); }
    public PreferencesViewModel.SecurityState getViewModel() { return mViewModel; }
    public void setViewModel(PreferencesViewModel.SecurityState viewModel) { mViewModel = viewModel; dirty(0x2L); notifyPropertyChanged(BR.viewModel); }
    public boolean getFingerprintEnabled() { return mFingerprintEnabled; }
    public void setFingerprintEnabled(boolean enabled) { mFingerprintEnabled = enabled; dirty(0x4L); notifyPropertyChanged(BR.fingerprintEnabled); }
    private void dirty(long flag) { synchronized (this) { mDirtyFlags |= flag; } requestRebind(); }

    @Override public boolean setVariable(int id, Object value) {
        // A null value for fingerprintEnabled fails when it is unboxed; unknown ids return false.
        if (id == BR.clickHandler) setClickHandler((SecurityFragment.SecurityClickHandler) value);
        else if (id == BR.viewModel) setViewModel((PreferencesViewModel.SecurityState) value);
        else if (id == BR.fingerprintEnabled) setFingerprintEnabled((Boolean) value);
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
            final SecurityFragment.SecurityClickHandler h = mClickHandler;
            // Method references capture the handler here, which is why a new handler needs its own
            // bit and a rebind; a null handler removes both listeners.
            toggleFingerprint.setOnClickListener(h == null ? null : h::onFingerprintToggle);
            changePassword.setOnClickListener(h == null ? null : h::onChangePasswordClick);
        }
        if ((dirty & 0x2L) != 0) {
            // A null view model counts as not allowed and hides the button with GONE.
            boolean allowed = mViewModel != null && mViewModel.getChangePasswordAllowed();
            changePassword.setVisibility(allowed ? View.VISIBLE : View.GONE);
        }
        // A disabled switch also receives no clicks, so its listener does not fire while the flag
        // is false.
        if ((dirty & 0x4L) != 0) toggleFingerprint.setEnabled(mFingerprintEnabled);
    }
}
