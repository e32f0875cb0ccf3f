/*
 * Fragment that searches contacts by name. initViews sets up a search view that stays expanded and
 * makes this fragment its query listener. Typed text of three or more characters, or any non-empty
 * submitted query, becomes a name criterion with the CONTAINS_IC operator, which is passed to the
 * activity's requestContacts. applyContacts fills the list, then indexes the shown contacts by
 * user id or group id and hands that map to the session manager as the external contacts. On M300
 * devices, handleKeyEvent adds Enter and D-pad right handling for focus, the soft keyboard and the
 * contact popup.
 */
package app.contacts.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.SearchView;

import app.zaltaro.contacts.ContactsAdapter;
import app.contacts.ContactListManager;
import app.util.DeviceInfo;
import app.util.ViewUtils;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.Contact;
import io.s2.passerelle.zaltaro.app.android.persistence.Criteria;
import io.s2.passerelle.zaltaro.app.android.persistence.Operator;
import io.s2.passerelle.zaltaro.app.android.persistence.SimpleExpression;
import io.supportsquare.passerelle.zaltaro.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SearchContactsFragment extends BaseContactsFragment implements SearchView.OnQueryTextListener {

    private SearchView searchView;

    private void showKeyboard() {
        // Depends on activity having been set by initViews; the keyboard is shown for whichever
        // view inside the search view has focus.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = searchView.findFocus();
            imm.showSoftInput(view, 0);
        }
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);

        if (rootView instanceof ViewGroup) {
            // Runs over the whole inflated tree before the list and search views are looked up.
            ViewUtils.applyVoiceCommandDescriptions(activity, (ViewGroup) rootView);
        }

        listView = rootView.findViewById(R.id.contacts_list);

        searchView = rootView.findViewById(R.id.contacts_search);
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
        // Together with the next call, this keeps the search field expanded instead of collapsing
        // to an icon.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getResources().getString(R.string.search_contacts));
        // remove background of search panel
        int id = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_plate", null, null);
        // The plate id is looked up by name at runtime; when no such view is found, the plate's
        // background is left as it is.
        View searchPlate = searchView.findViewById(id);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }
    }

    @Override
    public void applyContacts(List<Contact> contacts, boolean focusFirstItem) {
        super.applyContacts(contacts, focusFirstItem);

        Map<String, Contact> externalContactsMap = null;
        ContactListManager sessionManager;
        // An empty or null list leaves the map null, and that null is what the session manager
        // receives.
        if (!CollectionUtils.isEmpty(contacts)) {
            externalContactsMap = new HashMap<>(contacts.size());
            for (Contact contact : contacts) {
                String key;
                // Contacts with a user are keyed by user id and otherwise by group id; contacts
                // with neither are skipped, and for duplicate keys the last contact wins.
                if (contact.getUser() != null) {
                    key = contact.getUserId();
                } else if (contact.getGroup() != null) {
                    key = contact.getGroup().getId();
                } else {
                    continue;
                }
                externalContactsMap.put(key, contact);
            }
            sessionManager = ZaltaRoApplication.getInstance().getSessionManager();
        } else {
            sessionManager = ZaltaRoApplication.getInstance().getSessionManager();
        }
        // Runs on every list refresh, so the map always matches the list just shown.
        sessionManager.setExternalContacts(externalContactsMap);
    }

    @Override
    public void handleKeyEvent(KeyEvent event) {
        if (DeviceInfo.isM300Device()) {
            // Acting only on ACTION_UP handles each key press once rather than on both down and
            // up.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                if (searchView.hasFocus()) {
                    // show the soft keyboard again after a short delay
                    searchView.postDelayed(this::showKeyboard, 200);
                } else {
                    // Show contact popup manually.
                    int position = listView.getSelectedItemPosition();
                    // INVALID_POSITION (-1) opens no popup.
                    if (position >= 0) {
                        // getView is called with no convert view and no parent to get a view for
                        // the popup.
                        ContactsAdapter contactsAdapter = (ContactsAdapter) listView.getAdapter();
                        Contact contact = contactsAdapter.getItem(position);
                        View view = contactsAdapter.getView(position, null, null);
                        contactsAdapter.showContactPopup(activity, contact, view);
                    }
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_UP) {
                View focusedView = activity.getCurrentFocus();
                // When nothing has focus or the search field has focus, D-pad right moves focus
                // into the list.
                if (focusedView == null || searchView.hasFocus()) {
                    // Focus first item of the list
                    scheduleFocusFirstItem();
                }
            }
        }
    }

    public void searchByName(String searchString) {
        Criteria criteria = new Criteria<>();
        criteria.add(new SimpleExpression("name", searchString, Operator.CONTAINS_IC));
        // Depends on activity having been set; the results come back through submitContacts.
        activity.requestContacts(criteria);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // The keyboard is hidden on submit even when the query is empty.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
        // Returning true marks the submit as handled; an empty query returns false.
        if (!StringUtils.isEmpty(s)) {
            searchByName(s);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onQueryTextChange(String searchText) {
        ArrayAdapter adapter = (ContactsAdapter) listView.getAdapter();
        // Example: typing "jo" (2 characters) clears the current results without searching, while
        // "joh" starts a search.
        if (searchText.length() < 3) {
            if (adapter != null) {
                adapter.clear();
            }
            return false;
        } else {
            // Runs on every change of 3 or more characters, so each keystroke sends a new request.
            searchByName(searchText);
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_contacts_fragment, container, false);
    }
}
