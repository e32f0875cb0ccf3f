/*
 * Shared base for the contact list fragments. Subclasses assign listView and call submitContacts,
 * which fills the list with a new adapter. On M300 devices with a non-empty list, it also moves
 * focus to the first row after a delay. onViewCreated calls initViews, which records the hosting
 * activity when the root view's context is a ContactsActivity. handleKeyEvent is a hook that does
 * nothing unless a subclass overrides it.
 */
package app.contacts.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.zaltaro.contacts.ContactsAdapter;
import app.util.DeviceInfo;

import io.s2.passerelle.zaltaro.app.android.activity.ContactsActivity;
import io.s2.passerelle.zaltaro.app.android.bean.Contact;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public abstract class BaseContactsFragment extends Fragment {

    public ContactsActivity activity;
    public ListView listView;

    private void focusFirstItem() {
        // Selecting position 0 alone does not give it focus, so the first child view, if it has
        // been laid out, is also asked to take focus.
        listView.setSelection(0);
        View view = listView.getChildAt(0);
        if (view != null) {
            view.requestFocus();
        }
    }

    public void scheduleFocusFirstItem() {
        // The 500 ms delay gives the list time to create its child views before getChildAt(0) is
        // read.
        listView.postDelayed(this::focusFirstItem, 500);
    }

    public void initViews(View rootView) {
        // activity is left unchanged when the root is null or its context is not a
        // ContactsActivity.
        if (rootView != null && rootView.getContext() instanceof ContactsActivity) {
            activity = (ContactsActivity) rootView.getContext();
        }
    }

    public final void submitContacts(List<Contact> contacts) {
        // Example: on an M300 device a list of 3 contacts gives true, while an empty or null list
        // gives false.
        boolean focusFirstItem = DeviceInfo.isM300Device() && !CollectionUtils.isEmpty(contacts);
        applyContacts(contacts, focusFirstItem);
    }

    public void applyContacts(List<Contact> contacts, boolean focusFirstItem) {
        if (contacts == null) {
            // A null list is shown as an empty list instead of being handed to the adapter.
            contacts = Collections.emptyList();
        }
        // Each call builds a new adapter, replacing whatever list was shown before.
        listView.setAdapter(new ContactsAdapter(activity, contacts));
        // The device and emptiness checks are repeated, so callers that reach applyContacts
        // directly with true still get the same guard.
        if (focusFirstItem && DeviceInfo.isM300Device() && !CollectionUtils.isEmpty(contacts)) {
            scheduleFocusFirstItem();
        }
    }

    public void handleKeyEvent(KeyEvent event) {
        // do nothing by default
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Subclasses rely on this call to find their list view and load their contacts.
        initViews(view);
    }

}
