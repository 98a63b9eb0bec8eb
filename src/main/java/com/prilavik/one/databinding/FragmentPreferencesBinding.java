/*
 * Binds the preferences screen: a click handler, a view model and a fingerprint flag drive the row
 * clicks and visibilities. Each setter ORs its bit into mDirtyFlags and requests a rebind, while
 * the two observed LiveData values, loadFailed and loading, set their own bits through
 * onFieldChange. executeBindings takes and clears the bits and updates only the groups whose bit
 * is set; a new view model sets VIEW_MODEL, which makes both LiveData groups reregister and reread
 * their values.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import com.prilavik.one.BR;
import com.prilavik.one.R;
import com.prilavik.one.preferences.view.ui.PreferencesFragment;
import com.prilavik.one.preferences.viewmodel.PreferencesViewModel;

/**
 * Hand-written form of the binding generated for res/layout/fragment_preferences.xml (variables
 * clickHandler, viewModel, fingerprintVisible). Each row's click goes to its ClickHandler method (the
 * security row's to onAccountsClick, which opens SecurityFragment);
 * the retry row shows while viewModel.loadFailed is true, the progress bar while viewModel.loading
 * is true, and the security row only when fingerprintVisible.
 */
public class FragmentPreferencesBinding extends ViewDataBinding {
    /**
     * The only view kept public; no binding in this class writes its text.
     */
    public final TextView tvVersion;
    private final View retryRow;
    private final View retry;
    private final View loadingProgress;
    private final View pushSettings;
    private final View security;
    private final View accounts;
    private final View backendSystems;
    private final View manageAppSettings;
    private final View contactSupport;
    private final View sendLogs;
    private final View licenses;
    private final View privacyPolicy;
    private final View logout;
    private final View delete;
    private PreferencesFragment.ClickHandler mClickHandler;
    private PreferencesViewModel mViewModel;
    private boolean mFingerprintVisible;

    /**
     * One bit per input, the two LiveData values and the three variables; ALL is their OR, 0x1f.
     */
    private static final long LOAD_FAILED = 0x1L, LOADING = 0x2L, CLICK_HANDLER = 0x4L, VIEW_MODEL = 0x8L,
            FINGERPRINT_VISIBLE = 0x10L, ALL = 0x1fL;
    private long mDirtyFlags = ALL;

    public FragmentPreferencesBinding(DataBindingComponent component, View root) {
        // Two observer slots, matching the ids passed to updateLiveDataRegistration below.
        super(component, root, 2);  // observed LiveData: 0 = viewModel.loadFailed, 1 = viewModel.loading
        tvVersion = root.findViewById(R.id.tv_version);
        retryRow = root.findViewById(R.id.retry_row);
        retry = root.findViewById(R.id.retry);
        loadingProgress = root.findViewById(R.id.loading_progress);
        pushSettings = root.findViewById(R.id.push_settings);
        security = root.findViewById(R.id.security);
        accounts = root.findViewById(R.id.accounts);
        backendSystems = root.findViewById(R.id.backend_systems);
        manageAppSettings = root.findViewById(R.id.manage_app_settings);
        contactSupport = root.findViewById(R.id.contact_support);
        sendLogs = root.findViewById(R.id.send_logs);
        licenses = root.findViewById(R.id.licenses);
        privacyPolicy = root.findViewById(R.id.privacy_policy);
        logout = root.findViewById(R.id.logout);
        delete = root.findViewById(R.id.delete);
        setRootTag(root);
    }

    public static FragmentPreferencesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_preferences, parent, attach);
    }

    public PreferencesFragment.ClickHandler getClickHandler() { return mClickHandler; }
    public void setClickHandler(PreferencesFragment.ClickHandler clickHandler) { mClickHandler = clickHandler; dirty(CLICK_HANDLER); notifyPropertyChanged(BR.clickHandler); }
    public PreferencesViewModel getViewModel() { return mViewModel; }
    public void setViewModel(PreferencesViewModel viewModel) { mViewModel = viewModel; dirty(VIEW_MODEL); notifyPropertyChanged(BR.viewModel); }
    public boolean getFingerprintVisible() { return mFingerprintVisible; }
    public void setFingerprintVisible(boolean visible) { mFingerprintVisible = visible; dirty(FINGERPRINT_VISIBLE); notifyPropertyChanged(BR.fingerprintVisible); }
    private void dirty(long flag) { synchronized (this) { mDirtyFlags |= flag; } requestRebind(); }

    @Override public boolean setVariable(int id, Object value) {
        if (id == BR.clickHandler) setClickHandler((PreferencesFragment.ClickHandler) value);
        else if (id == BR.viewModel) setViewModel((PreferencesViewModel) value);
        else if (id == BR.fingerprintVisible) setFingerprintVisible((Boolean) value);
        else return false;
        return true;
    }
    @Override public void invalidateAll() { dirty(ALL); }
    @Override public boolean hasPendingBindings() { synchronized (this) { return mDirtyFlags != 0; } }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only ids 0 and 1 are registered, so 0 maps to LOAD_FAILED and any other id to LOADING;
        // returning true makes the base class schedule a rebind.
        synchronized (this) { mDirtyFlags |= localFieldId == 0 ? LOAD_FAILED : LOADING; }
        return true;
    }
    @Override protected void executeBindings() {
        long dirty;
        synchronized (this) { dirty = mDirtyFlags; mDirtyFlags = 0; }
        if ((dirty & CLICK_HANDLER) != 0) {
            final PreferencesFragment.ClickHandler h = mClickHandler;
            // Method references capture the handler at this point, so a new handler takes effect
            // only after its bit triggers a rebind; a null handler clears every listener.
            retry.setOnClickListener(h == null ? null : h::onRetryClick);
            pushSettings.setOnClickListener(h == null ? null : h::onPushSettingsClick);
            security.setOnClickListener(h == null ? null : h::onAccountsClick);
            accounts.setOnClickListener(h == null ? null : h::onAccountsClick);
            backendSystems.setOnClickListener(h == null ? null : h::onBackendSystemsClick);
            manageAppSettings.setOnClickListener(h == null ? null : h::onAppSettingsClick);
            contactSupport.setOnClickListener(h == null ? null : h::onContactSupportClick);
            sendLogs.setOnClickListener(h == null ? null : h::onSendLogsClick);
            licenses.setOnClickListener(h == null ? null : h::onLicensesClick);
            privacyPolicy.setOnClickListener(h == null ? null : h::onPrivacyPolicyClick);
            logout.setOnClickListener(h == null ? null : h::onLogoutClick);
            delete.setOnClickListener(h == null ? null : h::onDeleteClick);
        }
        // Runs on a new view model as well as on a loadFailed change, so the slot is moved to the
        // new LiveData and the old one is no longer observed.
        if ((dirty & (VIEW_MODEL | LOAD_FAILED)) != 0) {
            LiveData<Boolean> loadFailed = mViewModel != null ? mViewModel.getLoadFailed() : null;
            updateLiveDataRegistration(0, loadFailed);
            // Boolean.TRUE.equals treats a null view model, a null LiveData and a LiveData without
            // a value all as not failed, hiding the retry row.
            boolean failed = loadFailed != null && Boolean.TRUE.equals(loadFailed.getValue());
            retryRow.setVisibility(failed ? View.VISIBLE : View.GONE);
        }
        if ((dirty & (VIEW_MODEL | LOADING)) != 0) {
            LiveData<Boolean> loading = mViewModel != null ? mViewModel.getLoading() : null;
            updateLiveDataRegistration(1, loading);
            // Same rule as loadFailed: anything but a true value hides the progress bar.
            boolean busy = loading != null && Boolean.TRUE.equals(loading.getValue());
            loadingProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
        // Set only when the flag changes; GONE removes the security row from the layout entirely.
        if ((dirty & FINGERPRINT_VISIBLE) != 0) security.setVisibility(mFingerprintVisible ? View.VISIBLE : View.GONE);
    }
}
