/*
 * Maps a layout resource id to the binding class made for that layout, so a caller holding an
 * inflated root view and its layout id gets the matching ViewDataBinding. The single-view
 * getDataBinder tests the id against each known layout in turn and builds that binding from the
 * given component and view. The other lookups (several root views, a tag, a variable id) answer
 * null or 0 whatever they are given. As a result, only single-root layouts named in the chain get
 * a binding here.
 */
package androidx.databinding;

import android.view.View;
import com.prilavik.one.R;
import com.prilavik.one.databinding.*;

/** DataBindingUtil does {@code new androidx.databinding.DataBinderMapperImpl()}; AGP generates it per app: layout id → binding. */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * The checks run top to bottom and stop at the first equal id, so each layout appears once and
     * the order has no effect on the result.
     */
    @Override public ViewDataBinding getDataBinder(DataBindingComponent c, View view, int layoutId) {
        if (layoutId == R.layout.fragment_pin_register) return new PinRegisterBinding(c, view);
        if (layoutId == R.layout.fragment_terms) return new FragmentTermsBinding(c, view);
        if (layoutId == R.layout.fragment_backend_systems) return new FragmentBackendSystemsBinding(c, view);
        if (layoutId == R.layout.fragment_push_settings) return new FragmentPushSettingsBinding(c, view);
        if (layoutId == R.layout.fragment_preferences) return new FragmentPreferencesBinding(c, view);
        if (layoutId == R.layout.fragment_security) return new FragmentSecurityBinding(c, view);
        if (layoutId == R.layout.fragment_profile) return new FragmentProfileBinding(c, view);
        if (layoutId == R.layout.edit_profile_entry) return new EditProfileEntryBinding(c, view);
        if (layoutId == R.layout.chat_actor_with_name) return new ChatActorWithNameBinding(c, view);
        if (layoutId == R.layout.chat_actor_with_conversation) return new ChatActorWithConversationBinding(c, view);
        if (layoutId == R.layout.chat_channel_list_item) return new ChatChannelListItemBinding(c, view);
        if (layoutId == R.layout.chat_conversation_created) return new ChatConversationCreatedBinding(c, view);
        if (layoutId == R.layout.chat_conversation_timestamp) return new ChatConversationTimestampBinding(c, view);
        if (layoutId == R.layout.chat_conversation_message_incoming) return new ChatConversationMessageIncomingBinding(c, view);
        if (layoutId == R.layout.chat_conversation_others_message) return new ChatConversationOthersMessageBinding(c, view);
        if (layoutId == R.layout.chat_conversation_info) return new ChatConversationInfoBinding(c, view);
        if (layoutId == R.layout.message_content) return new MessageContentBinding(c, view);
        // Null tells the caller there is no binding for this layout, so a layout added to the app
        // gets a binding only once it has its own line above.
        return null;
    }
    /**
     * Layouts inflated with several root views never get a binding here, whatever their id.
     */
    @Override public ViewDataBinding getDataBinder(DataBindingComponent c, View[] views, int layoutId) { return null; }
    @Override public int getLayoutId(String tag) { return 0; }
    @Override public String convertBrIdToString(int id) { return null; }
}
