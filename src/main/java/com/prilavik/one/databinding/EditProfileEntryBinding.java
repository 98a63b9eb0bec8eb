/*
 * Binds one editable setting row with text flowing both ways. Model changes go from setSetting or
 * a valueLive update to a dirty bit to executeBindings, which reregisters the observed LiveData,
 * refreshes hint, enabled state, input type and line count, and copies the value into the
 * EditText. User edits go the other way through the TextWatcher into valueLive; the mApplying
 * guard and the equality checks on both sides stop the two directions from feeding each other in a
 * loop.
 */
package com.prilavik.one.databinding;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.MutableLiveData;
import com.google.android.material.textfield.TextInputLayout;
import com.prilavik.one.BR;
import com.prilavik.one.R;
import com.prilavik.one.profile.viewmodels.EditProfileViewModel;

/**
 * Hand-written form of the binding generated for res/layout/edit_profile_entry.xml (variable
 * setting). The text is bound both ways to setting.valueLive; the hint shows the setting's default
 * value, or its key when it has none.
 */
public class EditProfileEntryBinding extends ViewDataBinding {
    public final TextInputLayout label;
    public final EditText value;
    private EditProfileViewModel.SettingEntry mSetting;
    // True while executeBindings applies values: setInputType re-sets the shown text, which is no user edit.
    private boolean mApplying;

    /**
     * Local field id under which valueLive is observed; the constructor reserves exactly one such
     * slot.
     */
    private static final int VALUE_LIVE = 0;
    /**
     * VALUE_LIVE_FLAG marks a valueLive change, SETTING_FLAG a new setting object, and ALL_FLAGS
     * is both (0x3).
     */
    private static final long VALUE_LIVE_FLAG = 0x1L, SETTING_FLAG = 0x2L, ALL_FLAGS = 0x3L;
    private long mDirtyFlags = ALL_FLAGS;

    public EditProfileEntryBinding(DataBindingComponent component, View root) {
        super(component, root, 1);
        label = root.findViewById(R.id.label);
        value = root.findViewById(R.id.value);
        value.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (mSetting == null || mApplying) return;
                MutableLiveData<String> live = mSetting.getValueLive();
                String text = s.toString();
                // Skipping equal text avoids writing valueLive with what it already holds, which
                // would fire onFieldChange and rebind the same text again.
                if (!text.equals(live.getValue())) live.setValue(text);
            }
        });
        setRootTag(root);
    }

    public static EditProfileEntryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.edit_profile_entry, parent, attach);
    }

    public EditProfileViewModel.SettingEntry getSetting() { return mSetting; }
    public void setSetting(EditProfileViewModel.SettingEntry setting) { mSetting = setting; dirty(SETTING_FLAG); notifyPropertyChanged(BR.setting); }
    private void dirty(long flag) { synchronized (this) { mDirtyFlags |= flag; } requestRebind(); }

    @Override public boolean setVariable(int id, Object value) {
        if (id != BR.setting) return false;
        setSetting((EditProfileViewModel.SettingEntry) value);
        return true;
    }
    @Override public void invalidateAll() { dirty(ALL_FLAGS); }
    @Override public boolean hasPendingBindings() { synchronized (this) { return mDirtyFlags != 0; } }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (localFieldId != VALUE_LIVE) return false;
        // Only the value bit is set, so a value change refreshes the text without redoing the
        // hint, input type or registration.
        synchronized (this) { mDirtyFlags |= VALUE_LIVE_FLAG; }
        return true;
    }

    @Override protected void executeBindings() {
        long dirty;
        synchronized (this) { dirty = mDirtyFlags; mDirtyFlags = 0; }
        EditProfileViewModel.SettingEntry setting = mSetting;
        mApplying = true;
        if ((dirty & SETTING_FLAG) != 0) {
            // Swapping the registration stops observing the previous setting's valueLive; with a
            // null setting nothing is observed.
            updateLiveDataRegistration(VALUE_LIVE, setting != null ? setting.getValueLive() : null);
            String hint = setting != null ? setting.getDefaultValue() : null;
            // Example: default "10" with key "limit" gives hint "10"; no default gives "limit"; no
            // setting gives no hint.
            label.setHint(hint != null ? hint : setting != null ? setting.getKey() : null);
            // A null setting leaves the field disabled; input type and line count stay as they
            // were.
            value.setEnabled(setting != null && setting.isEnabled());
            if (setting != null) {
                value.setInputType(setting.getInputFlags());
                value.setMaxLines(setting.getMaxLines());
            }
        }
        // Runs on every pass, not only on the value bit, because both a new setting and a value
        // change need the text refreshed.
        String text = setting != null ? setting.getValueLive().getValue() : null;
        // Comparing first skips setText when the text already matches, such as right after the
        // user typed it, which keeps the cursor in place.
        if (!TextUtils.equals(text, value.getText())) value.setText(text);
        mApplying = false;
    }
}
