/*
 * Fragment that shows the session's recent contacts. onCreateView inflates
 * recent_contacts_fragment, and initViews, called from onViewCreated, finds the list view and
 * submits the session manager's recent contact list.
 */
package app.contacts.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.contacts.ContactListManager;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.supportsquare.passerelle.zaltaro.R;

public class RecentContactsFragment extends BaseContactsFragment {

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);

        // listView must be assigned before submitContacts, because applyContacts sets the adapter
        // on it.
        listView = rootView.findViewById(R.id.recent_contacts_list);
        ContactListManager sessionManager = ZaltaRoApplication.getInstance().getSessionManager();
        if (sessionManager != null) {
            // Skipped when the application has no session manager, which leaves the list without
            // an adapter.
            submitContacts(sessionManager.getRecentContactList());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recent_contacts_fragment, container, false);
    }
}
