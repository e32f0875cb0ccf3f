/*
 * Concrete binding for the contact group row. The constructor maps the inflated view tree into an
 * array, passes the icon and name views up to the abstract parent, and marks everything dirty.
 * Changes are tracked in mDirtyFlags under the instance lock: invalidateAll and field-change
 * callbacks set bits, hasPendingBindings reports any nonzero value, and executeBindings only
 * clears the flags without writing to any view. setContact stores the contact without registering
 * for change callbacks or requesting a rebind.
 */
package app.contacts.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import io.supportsquare.passerelle.zaltaro.R;

public class ContactGroupListItemBindingImpl extends ContactGroupListItemBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps view ids to slots in the bindings array: the icon goes to slot 1 and the name to
        // slot 2, while slot 0 holds the root.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.contact_group_icon, 1);
        sViewsWithIds.put(R.id.contact_group_name, 2);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    // dirty flags: bit 0 = contact, bit 1 = invalidate all
    private long mDirtyFlags = -1L;

    public ContactGroupListItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills an array of 3 slots, which the private constructor then unpacks by
        // index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ContactGroupListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the local field count, matching the single observable contact at local field id
        // 0.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Clears the root's tag before setRootTag records this binding on the root view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first rebind runs even before a contact is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning rather than OR-ing replaces any pending contact bit with the
                // invalidate-all bit 0x2.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, whether contact (0x1) or invalidate-all (0x2), counts as pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 1 is the only id accepted; any other id returns false, so callers can tell
        // the value was not applied.
        if (1 == variableId) {
            setContact((io.s2.passerelle.zaltaro.app.android.bean.Contact) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setContact(@Nullable io.s2.passerelle.zaltaro.app.android.bean.Contact Contact) {
        this.mContact = Contact;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            // Local field 0 is the contact; any other id is ignored and returns false.
            case 0 :
                return onContactChanged((io.s2.passerelle.zaltaro.app.android.bean.Contact) object, fieldId);
        }
        return false;
    }
    private boolean onContactChanged(io.s2.passerelle.zaltaro.app.android.bean.Contact Contact, int fieldId) {
        switch (fieldId) {
            // Only field id 0 sets the contact bit and reports the change as handled; other field
            // ids return false.
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // Resetting to 0 makes hasPendingBindings return false until another change is
            // flagged.
            mDirtyFlags = 0;
        }
    }
}
