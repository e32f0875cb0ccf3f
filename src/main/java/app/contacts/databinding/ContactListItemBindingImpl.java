/*
 * Concrete binding for the contact list row that sets the visibility of the online and offline
 * indicators from the bound contact. setContact registers the contact for change callbacks at
 * local field 0, sets dirty bit 0x1 and requests a rebind. Field-change callbacks set the same
 * bit, and invalidateAll sets bit 0x2. executeBindings takes and clears the flags under the
 * instance lock; when either bit was set, it reads the contact's online state and updates the two
 * indicator views. The icon, name and external icon views are not written here.
 */
package app.contacts.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import io.supportsquare.passerelle.zaltaro.R;

public class ContactListItemBindingImpl extends ContactListItemBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Only the icon, external and name views are looked up by id, into slots 3, 4 and 5; the
        // constructor reads slots 0, 1 and 2 as the root, online icon and offline icon.
        sViewsWithIds.put(R.id.contact_icon, 3);
        sViewsWithIds.put(R.id.contact_external, 4);
        sViewsWithIds.put(R.id.contact_name, 5);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    // dirty flags: bit 0 = contact, bit 1 = invalidate all
    private long mDirtyFlags = -1L;

    public ContactListItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: the root plus five child views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ContactListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent's parameter order, so slot 4 becomes externalIcon, slot 3
        // icon, slot 5 nameText, slot 2 offlineIcon and slot 1 onlineIcon.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[5]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[1]
            );
        // The two indicator views cleared here are the ones executeBindings later writes to.
        this.offlineIcon.setTag(null);
        this.onlineIcon.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Sets bit 0x2 so the first rebind computes indicator visibility even with no contact.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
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
        // Moves the change listener from any previous contact to this one, so later property
        // changes reach onFieldChange.
        updateRegistration(0, Contact);
        this.mContact = Contact;
        synchronized(this) {
            // Bit 0x1 is one of the two bits executeBindings tests with mask 0x3.
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of this binding that variable 1, the contact, changed.
        notifyPropertyChanged(1);
        // Schedules executeBindings, which will see bit 0x1 set.
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onContactChanged((io.s2.passerelle.zaltaro.app.android.bean.Contact) object, fieldId);
        }
        return false;
    }
    private boolean onContactChanged(io.s2.passerelle.zaltaro.app.android.bean.Contact Contact, int fieldId) {
        switch (fieldId) {
            // Only field id 0 sets the contact bit; other field ids return false.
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
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing in one locked block means any change flagged while the views
            // update lands in a fresh set of flags.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean contactOnline = false;
        int offlineIconVisibility = 0;
        io.s2.passerelle.zaltaro.app.android.bean.Contact contact = mContact;
        int onlineIconVisibility;

        // Mask 0x3 covers both the contact bit and the invalidate-all bit, so the initial
        // invalidateAll also refreshes the indicators.
        if ((dirtyFlags & 0x3L) != 0) {
                // A null contact leaves contactOnline false, which selects the offline case.
                if (contact != null) {
                    // read contact.online
                    contactOnline = contact.isOnline();
                }
            // Bits 0x4 to 0x20 record which branch was taken; only the 0x3 mask is tested
            // afterwards.
            if((dirtyFlags & 0x3L) != 0) {
                if(contactOnline) {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x4L;
                        dirtyFlags |= 0x10L;
                }
            }
                // Example: an online contact gives onlineIcon VISIBLE and offlineIcon GONE; an
                // offline contact gives onlineIcon GONE while offlineIconVisibility keeps its
                // initial 0, the value of View.VISIBLE.
                onlineIconVisibility = contactOnline ? View.VISIBLE : View.GONE;
                if (contactOnline) {
                    offlineIconVisibility = View.GONE;
                }
        } else {
            // Not read on this path, since the views are updated only when a bit in 0x3 is set.
            onlineIconVisibility = 0;
        }
        // Views are touched only when a relevant bit was set, which avoids repeated setVisibility
        // calls.
        if ((dirtyFlags & 0x3L) != 0) {
            this.offlineIcon.setVisibility(offlineIconVisibility);
            this.onlineIcon.setVisibility(onlineIconVisibility);
        }
    }
}
