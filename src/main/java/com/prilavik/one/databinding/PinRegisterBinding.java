/*
 * Keeps four one-digit fields and the view model's four digit LiveData values in step in both
 * directions. Each field gets a text watcher in the constructor that writes typed text into its
 * digit. executeBindings copies the digit values into the fields when the view model is set or the
 * binding is invalidated. Both directions write only when the values differ, so a rebind's setText
 * reaches the watcher, finds the value already equal and stops instead of looping. No LiveData is
 * observed, so later view-model changes reach the fields only after the binding is marked dirty
 * again.
 */
package com.prilavik.one.databinding;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.MutableLiveData;
import com.prilavik.one.BR;
import com.prilavik.one.R;
import com.prilavik.one.auth.viewmodel.PinViewModel;
import com.prilavik.one.views.ScreenHeader;

/**
 * Hand-written form of the binding generated for res/layout/fragment_pin_register.xml
 * ({@code <data class="PinRegisterBinding">}, variable viewModel). The four digit fields are bound two-way to
 * viewModel.firstDigit … fourthDigit: the view model's values are shown when it is set, and every typed change is
 * written back.
 */
public class PinRegisterBinding extends ViewDataBinding {
    public final EditText firstDigit;
    public final EditText secondDigit;
    public final EditText thirdDigit;
    public final EditText fourthDigit;
    public final ImageView fourDigitCheck;
    public final ScreenHeader toolbar;
    private PinViewModel mViewModel;
    /**
     * A single bit, for viewModel. It starts set, but the first pass copies nothing until a view
     * model exists.
     */
    private long mDirtyFlags = 0x1L;

    public PinRegisterBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        firstDigit = root.findViewById(R.id.first_digit);
        secondDigit = root.findViewById(R.id.second_digit);
        thirdDigit = root.findViewById(R.id.third_digit);
        fourthDigit = root.findViewById(R.id.fourth_digit);
        fourDigitCheck = root.findViewById(R.id.four_digit_check);
        toolbar = root.findViewById(R.id.toolbar);
        // The watchers are attached before any view model is set. Until one is, they return early,
        // so text typed before setViewModel is kept only in the field.
        bindBack(firstDigit, 0);
        bindBack(secondDigit, 1);
        bindBack(thirdDigit, 2);
        bindBack(fourthDigit, 3);
        setRootTag(root);
    }

    public static PinRegisterBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_pin_register, parent, attach);
    }

    /** The view model's LiveData of digit {@code index}. */
    private static MutableLiveData<String> digit(PinViewModel viewModel, int index) {
        // Indexes 0 to 2 give the first three digits. Every other index, 3 included, gives the
        // fourth.
        switch (index) {
            case 0: return viewModel.getFirstDigit();
            case 1: return viewModel.getSecondDigit();
            case 2: return viewModel.getThirdDigit();
            default: return viewModel.getFourthDigit();
        }
    }

    /** The inverse binding: a typed change of {@code field} goes to the view model's digit {@code index}. */
    private void bindBack(EditText field, int index) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                PinViewModel viewModel = mViewModel;
                if (viewModel == null) return;
                String text = s.toString();
                // Comparing first keeps a rebind's own setText from writing the same value back,
                // which would dispatch the LiveData to its observers again.
                if (!text.equals(digit(viewModel, index).getValue())) digit(viewModel, index).setValue(text);
            }
        });
    }

    public PinViewModel getViewModel() { return mViewModel; }
    public void setViewModel(PinViewModel viewModel) { mViewModel = viewModel; dirty(0x1L); notifyPropertyChanged(BR.viewModel); }
    private void dirty(long flag) { synchronized (this) { mDirtyFlags |= flag; } requestRebind(); }

    @Override public boolean setVariable(int id, Object value) {
        if (id == BR.viewModel) setViewModel((PinViewModel) value);
        else return false;
        return true;
    }
    @Override public void invalidateAll() { dirty(0x1L); }
    @Override public boolean hasPendingBindings() { synchronized (this) { return mDirtyFlags != 0; } }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override protected void executeBindings() {
        long dirty;
        synchronized (this) { dirty = mDirtyFlags; mDirtyFlags = 0; }
        // The bit is cleared even when the view model is null. setViewModel marks it again, so the
        // values are copied once a view model arrives.
        if ((dirty & 0x1L) != 0 && mViewModel != null) {
            EditText[] fields = {firstDigit, secondDigit, thirdDigit, fourthDigit};
            for (int i = 0; i < fields.length; i++) {
                String value = digit(mViewModel, i).getValue();
                // A null digit counts as empty, so an empty field whose value is null is left
                // alone. This avoids a setText that would fire the watcher and write an empty
                // string into the digit.
                if (!TextUtils.equals(fields[i].getText(), value == null ? "" : value)) fields[i].setText(value);
            }
        }
    }
}
