/*
 * Binds a layout without variables and exposes its RecyclerView as a public field; nothing here is
 * observed, so the binding keeps no dirty state and its rebind does nothing.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.prilavik.one.R;

/** Hand-written form of the binding generated for res/layout/fragment_backend_systems.xml (no variables). */
public class FragmentBackendSystemsBinding extends ViewDataBinding {
    public final RecyclerView backendSystemsList;

    public FragmentBackendSystemsBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        backendSystemsList = root.findViewById(R.id.backend_systems_list);
        setRootTag(root);
    }

    public static FragmentBackendSystemsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_backend_systems, parent, attach);
    }

    @Override public boolean setVariable(int id, Object value) { return false; }
    /**
     * With no bindings, invalidation only schedules a rebind whose executeBindings is empty.
     */
    @Override public void invalidateAll() { requestRebind(); }
    /**
     * Always false because there is no dirty state to report.
     */
    @Override public boolean hasPendingBindings() { return false; }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override protected void executeBindings() { }
}
