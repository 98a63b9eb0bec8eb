/*
 * Binds the profile screen to a ProfileViewModel exposing ten LiveData fields plus isOwnProfile,
 * and to a Handlers object that receives the button clicks. Each LiveData has a local field id
 * that doubles as its bit in mDirtyFlags, and the next bit marks a new view model. onFieldChange
 * sets the bit of the field that changed; executeBindings refreshes every view whose field bit or
 * view-model bit is set, and read reregisters the observer in the same step, so a new view model
 * replaces all old observers.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import com.prilavik.one.BR;
import com.prilavik.one.R;
import com.prilavik.one.profile.view.ui.ProfileFragment;
import com.prilavik.one.profile.viewmodels.ProfileViewModel;

/**
 * Hand-written form of the binding generated for res/layout/fragment_profile.xml (variables
 * handlers, viewModel). The view model's LiveData fields drive the texts and which buttons show;
 * the buttons call the handlers.
 */
public class FragmentProfileBinding extends ViewDataBinding {
    public final ImageFilterView banner;
    public final ImageView back;
    public final ImageView settings;
    public final ImageView profile;
    public final TextView name;
    public final TextView subtitle;
    public final TextView description;
    public final Button subscribeButton;
    public final Button editButton;
    public final ImageView newChat;
    public final ImageView sendMail;
    public final ImageView callPhone;
    public final FrameLayout cardsContent;
    private ProfileFragment.Handlers mHandlers;
    private ProfileViewModel mViewModel;

    // Local field ids of the view model's LiveData; each is also its dirty bit.
    private static final int NAME = 0, SUBTITLE = 1, SUBTITLE_AVAILABLE = 2, DESCRIPTION_AVAILABLE = 3,
            CAN_SUBSCRIBE = 4, SUBSCRIBE_IN_PROGRESS = 5, CHAT_ENABLED = 6, EMAIL_AVAILABLE = 7,
            PHONE_AVAILABLE = 8, SUBSCRIBED = 9, FIELD_COUNT = 10;
    /**
     * Worked value: FIELD_COUNT 10 gives 1 << 10 = 1024, one bit above the field bits 0 to 9.
     */
    private static final long VIEW_MODEL_FLAG = 1L << FIELD_COUNT;
    /**
     * (1024 << 1) - 1 = 2047, the eleven low bits: every field plus the view model.
     */
    private static final long ALL_FLAGS = (VIEW_MODEL_FLAG << 1) - 1;
    private long mDirtyFlags = ALL_FLAGS;

    public FragmentProfileBinding(DataBindingComponent component, View root) {
        // Reserves FIELD_COUNT observer slots, one per LiveData id 0 to 9.
        super(component, root, FIELD_COUNT);
        banner = root.findViewById(R.id.banner);
        back = root.findViewById(R.id.back);
        settings = root.findViewById(R.id.settings);
        profile = root.findViewById(R.id.profile);
        name = root.findViewById(R.id.name);
        subtitle = root.findViewById(R.id.subtitle);
        description = root.findViewById(R.id.description);
        subscribeButton = root.findViewById(R.id.subscribe_button);
        editButton = root.findViewById(R.id.edit_button);
        newChat = root.findViewById(R.id.new_chat);
        sendMail = root.findViewById(R.id.send_mail);
        callPhone = root.findViewById(R.id.call_phone);
        cardsContent = root.findViewById(R.id.cards_content);
        // These listeners are set once and read mHandlers at click time, so setHandlers needs no
        // dirty bit or rebind; a click with no handler set does nothing.
        back.setOnClickListener(v -> { if (mHandlers != null) mHandlers.onBackClicked(v); });
        editButton.setOnClickListener(v -> { if (mHandlers != null) mHandlers.onEditClicked(v); });
        settings.setOnClickListener(v -> { if (mHandlers != null) mHandlers.onSettingsClicked(v); });
        subscribeButton.setOnClickListener(v -> { if (mHandlers != null) mHandlers.onSubscribeClicked(v); });
        newChat.setOnClickListener(v -> { if (mHandlers != null) mHandlers.onNewChatClicked(v); });
        sendMail.setOnClickListener(v -> { if (mHandlers != null) mHandlers.onEmailClicked(v); });
        callPhone.setOnClickListener(v -> { if (mHandlers != null) mHandlers.onCallClicked(v); });
        setRootTag(root);
    }

    public static FragmentProfileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_profile, parent, attach);
    }

    public ProfileFragment.Handlers getHandlers() { return mHandlers; }
    public void setHandlers(ProfileFragment.Handlers handlers) { mHandlers = handlers; notifyPropertyChanged(BR.handlers); }
    public ProfileViewModel getViewModel() { return mViewModel; }
    public void setViewModel(ProfileViewModel viewModel) { mViewModel = viewModel; dirty(VIEW_MODEL_FLAG); notifyPropertyChanged(BR.viewModel); }
    private void dirty(long flag) { synchronized (this) { mDirtyFlags |= flag; } requestRebind(); }

    @Override public boolean setVariable(int id, Object value) {
        if (id == BR.handlers) setHandlers((ProfileFragment.Handlers) value);
        else if (id == BR.viewModel) setViewModel((ProfileViewModel) value);
        else return false;
        return true;
    }
    @Override public void invalidateAll() { dirty(ALL_FLAGS); }
    @Override public boolean hasPendingBindings() { synchronized (this) { return mDirtyFlags != 0; } }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Ids outside 0 to 9 return false, so no bit is set and no rebind is requested.
        if (localFieldId < 0 || localFieldId >= FIELD_COUNT) return false;
        synchronized (this) { mDirtyFlags |= 1L << localFieldId; }
        return true;
    }

    /** Registers the LiveData of field [id] when it or the view model changed; returns its value. */
    private <T> T read(long dirty, int id, LiveData<T> data) {
        // Registers only when needed but always returns the current value; a null LiveData clears
        // the slot and yields null.
        if ((dirty & (VIEW_MODEL_FLAG | 1L << id)) != 0) updateLiveDataRegistration(id, data);
        return data != null ? data.getValue() : null;
    }

    /**
     * Null counts as false, so a LiveData without a value hides or disables its view.
     */
    private static boolean isTrue(Boolean value) { return value != null && value; }

    private static void show(View view, boolean visible) { view.setVisibility(visible ? View.VISIBLE : View.GONE); }

    @Override protected void executeBindings() {
        long dirty;
        synchronized (this) { dirty = mDirtyFlags; mDirtyFlags = 0; }
        ProfileViewModel vm = mViewModel;
        // Each block runs on its own field bit or on a new view model, so one LiveData change
        // updates just one view.
        if ((dirty & (VIEW_MODEL_FLAG | 1L << NAME)) != 0)
            name.setText(read(dirty, NAME, vm != null ? vm.getName() : null));
        if ((dirty & (VIEW_MODEL_FLAG | 1L << SUBTITLE)) != 0)
            subtitle.setText(read(dirty, SUBTITLE, vm != null ? vm.getSubtitle() : null));
        if ((dirty & (VIEW_MODEL_FLAG | 1L << SUBTITLE_AVAILABLE)) != 0)
            show(subtitle, isTrue(read(dirty, SUBTITLE_AVAILABLE, vm != null ? vm.getSubtitleAvailable() : null)));
        if ((dirty & (VIEW_MODEL_FLAG | 1L << DESCRIPTION_AVAILABLE)) != 0)
            show(description, isTrue(read(dirty, DESCRIPTION_AVAILABLE, vm != null ? vm.getDescriptionAvailable() : null)));
        if ((dirty & (VIEW_MODEL_FLAG | 1L << CAN_SUBSCRIBE)) != 0)
            show(subscribeButton, isTrue(read(dirty, CAN_SUBSCRIBE, vm != null ? vm.getCanSubscribe() : null)));
        if ((dirty & (VIEW_MODEL_FLAG | 1L << SUBSCRIBE_IN_PROGRESS)) != 0)
            subscribeButton.setEnabled(isTrue(read(dirty, SUBSCRIBE_IN_PROGRESS, vm != null ? vm.getSubscribeInProgress() : null)));
        // Example: subscribed true shows profile_subscribed; false or no value shows
        // profile_subscribe.
        if ((dirty & (VIEW_MODEL_FLAG | 1L << SUBSCRIBED)) != 0)
            subscribeButton.setText(isTrue(read(dirty, SUBSCRIBED, vm != null ? vm.getSubscribed() : null))
                    ? R.string.profile_subscribed : R.string.profile_subscribe);
        if ((dirty & (VIEW_MODEL_FLAG | 1L << CHAT_ENABLED)) != 0)
            show(newChat, isTrue(read(dirty, CHAT_ENABLED, vm != null ? vm.getChatEnabled() : null)));
        if ((dirty & (VIEW_MODEL_FLAG | 1L << EMAIL_AVAILABLE)) != 0)
            show(sendMail, isTrue(read(dirty, EMAIL_AVAILABLE, vm != null ? vm.getEmailAvailable() : null)));
        if ((dirty & (VIEW_MODEL_FLAG | 1L << PHONE_AVAILABLE)) != 0)
            show(callPhone, isTrue(read(dirty, PHONE_AVAILABLE, vm != null ? vm.getPhoneAvailable() : null)));
        // isOwnProfile is a plain value, not observed, so the edit and settings buttons refresh
        // only when a view model is set or everything is invalidated.
        if ((dirty & VIEW_MODEL_FLAG) != 0) {
            boolean own = vm != null && vm.isOwnProfile();
            show(editButton, own);
            show(settings, own);
        }
    }
}
