package androidx.databinding;

/** Generated per app by AGP; ViewDataBinding and DataBinderMapper refer to it. */
public interface DataBindingComponent {}
