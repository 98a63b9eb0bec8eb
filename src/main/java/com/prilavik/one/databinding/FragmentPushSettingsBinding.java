/*
 * Binds a layout without variables and exposes its four switches as public fields; the binding
 * attaches no listeners and sets no checked state, so any such wiring has to be done on those
 * fields from outside.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.prilavik.one.R;

/** Hand-written form of the binding generated for res/layout/fragment_push_settings.xml (no variables). */
public class FragmentPushSettingsBinding extends ViewDataBinding {
    public final CompoundButton swPush;
    public final CompoundButton swPushComment;
    public final CompoundButton swPushChat;
    public final CompoundButton pushMention;

    public FragmentPushSettingsBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        swPush = root.findViewById(R.id.sw_push);
        swPushComment = root.findViewById(R.id.sw_push_comment);
        swPushChat = root.findViewById(R.id.sw_push_chat);
        pushMention = root.findViewById(R.id.push_mention);
        setRootTag(root);
    }

    public static FragmentPushSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_push_settings, parent, attach);
    }

    @Override public boolean setVariable(int id, Object value) { return false; }
    /**
     * With no bindings, invalidation only schedules a rebind that does nothing.
     */
    @Override public void invalidateAll() { requestRebind(); }
    /**
     * Always false because there is no dirty state.
     */
    @Override public boolean hasPendingBindings() { return false; }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override protected void executeBindings() { }
}
