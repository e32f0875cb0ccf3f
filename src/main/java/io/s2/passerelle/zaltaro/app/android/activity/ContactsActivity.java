/*
 * Shows the user's contacts in three swipeable tabs (search, favourites and most recent), with a
 * fragment behind each tab. The fragments are held in a pages array that the pager adapter keeps
 * pointed at the instances actually attached. Requests go out as Messages through a ServiceManager
 * started for UserService, and replies come back on the main looper to ContactsHandler.
 * ContactsHandler feeds search results to the search tab or shows toasts and the session error
 * dialog. Shared state lives in the ZaltaRoApplication singleton: the session contact manager with
 * its favourite and recent lists, the selected contact and the pending session error. On RealWear
 * or headset devices the voice help list is rebuilt on start, on every tab change and when a
 * contact popup menu changes.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tellatec.smartglass.support.app.TellatecApp;

import app.zaltaro.voice.VoiceCommandListener;
import app.zaltaro.contacts.ContactsAdapter;
import app.contacts.ContactListManager;
import app.contacts.ui.BaseContactsFragment;
import app.contacts.ui.FavouriteContactsFragment;
import app.contacts.ui.RecentContactsFragment;
import app.contacts.ui.SearchContactsFragment;
import io.s2.passerelle.zaltaro.app.android.security.SecurePreferences;
import app.util.DeviceInfo;
import app.util.FontUtils;
import app.util.MessageFactory;
import app.util.ViewUtils;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.Contact;
import io.s2.passerelle.zaltaro.app.android.bean.ExternalError;
import io.s2.passerelle.zaltaro.app.android.bean.ModelBase;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.s2.passerelle.zaltaro.app.android.persistence.Criteria;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.s2.passerelle.zaltaro.app.android.service.UserService;
import io.supportsquare.passerelle.zaltaro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends AppCompatActivity implements VoiceCommandListener {
    public static final String TAG = ContactsActivity.class.getSimpleName();
    public static final int REQUEST_INVITE_CONTACT = 1;

    /**
     * Tab indices; they must match the order of pages and tabTitles built in onCreate, since both
     * arrays and the pager are indexed by these positions.
     */
    private static final int TAB_SEARCH = 0;
    private static final int TAB_FAVOURITES = 1;
    private static final int TAB_MOST_RECENT = 2;

    private SecurePreferences securePrefs;
    public ServiceManager serviceManager;

    private String[] tabTitles;
    private SearchContactsFragment searchFragment;
    private FavouriteContactsFragment favouritesFragment;
    private RecentContactsFragment mostRecentFragment;
    /**
     * Indexed by pager position; instantiateItem overwrites entries so they refer to the fragments
     * the FragmentManager attached, which after recreation need not be the ones built in onCreate.
     */
    private BaseContactsFragment[] pages;

    private ViewPager viewPager;
    private TextView clearMostRecentButton;

    /**
     * Only created on M300 devices or in headset mode and left null otherwise, so every use checks
     * for null.
     */
    public ContactsVoiceCmdReceiver voiceCmdReceiver;

    public boolean errorDialogShown = false;

    private void onLogoClick(View view) {
        openSplash();
    }

    private void onAddClick(View view) {
        startActivityForResult(new Intent(this, InviteContactActivity.class), REQUEST_INVITE_CONTACT);
    }

    private void onClearClick(View view) {
        clearMostRecent();
    }

    /**
     * Shows at most one error dialog at a time; errorDialogShown stays true until OK or a cancel
     * clears both the flag and the session error, so repeat calls before then do nothing.
     */
    private void showErrorDialog() {
        ExternalError err = ZaltaRoApplication.getInstance().getSessionError();
        if (err != null && !errorDialogShown) {
            errorDialogShown = true;
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle((err.getCode() != null && !err.getCode().startsWith("CALL")) ?
                            err.getCode() : this.getString(R.string.connection_failed_title))
                    .setMessage(err.toString(this))
                    .setPositiveButton(android.R.string.ok, this::onErrorDialogDismissed)
                    .setOnCancelListener(di -> onErrorDialogDismissed(di, 0))
                    .show();

            // This runs right after show(), not when the dialog is dismissed, so the external
            // contact is removed while the dialog is still on screen.
            if ("CALL0012".equals(err.getCode())) {
                Contact externalContactToBeRemoved = ZaltaRoApplication.getInstance().getContact();
                if (externalContactToBeRemoved != null && externalContactToBeRemoved.isExternal()) {
                    removeExternalContact(externalContactToBeRemoved);
                }

            }
        }
    }

    /**
     * Does nothing when there is no session manager; otherwise the session list is cleared first
     * and the recent page is handed null instead of being reloaded from the manager.
     */
    private void clearMostRecent() {
        ContactListManager sessionManager = ZaltaRoApplication.getInstance().getSessionManager();
        if (sessionManager != null) {
            sessionManager.clearRecentContacts();
            mostRecentFragment.submitContacts(null);
        }
    }

    /**
     * Clearing both lets a later showErrorDialog open again only once a new session error has been
     * set.
     */
    private void onErrorDialogDismissed(DialogInterface dialog, int which) {
        ZaltaRoApplication.getInstance().setSessionError(null);
        errorDialogShown = false;
    }

    /**
     * The stored value is a JSON array whose elements are themselves JSON strings of single
     * Contacts, keyed per server and user; for example server URL S and user id 7 give the key
     * "S/7/externalContacts". Any exception, including a null current user or session manager, is
     * logged and the remaining steps are skipped.
     */
    public void removeExternalContact(Contact externalContactToBeRemoved) {
        try {
            StringBuilder keyBuilder = new StringBuilder(ZaltaRoApplication.getInstance().getServerUrl());
            keyBuilder.append("/");
            keyBuilder.append(ZaltaRoApplication.getInstance().getCurrentUser().getId());
            keyBuilder.append("/externalContacts");
            String key = keyBuilder.toString();

            String json = securePrefs.getString(key);
            JSONArray updatedContacts = new JSONArray();
            if (json != null) {
                JSONArray contacts = new JSONArray(json);
                ObjectMapper mapper = new ObjectMapper();
                for (int i = 0; i < contacts.length(); i++) {
                    Contact contact = mapper.readValue(contacts.getString(i), Contact.class);
                    // Objects.equals treats two null user ids as equal, so when the target has no
                    // user id every stored contact without one is dropped too.
                    if (contact != null && !Objects.equals(contact.getUserId(), externalContactToBeRemoved.getUserId())) {
                        updatedContacts.put(mapper.writeValueAsString(contact));
                    }
                }
                // Removing the last contact deletes the key instead of storing an empty array.
                if (updatedContacts.length() == 0) {
                    securePrefs.remove(key);
                } else {
                    securePrefs.putString(key, updatedContacts.toString());
                }
            }
            // The session list is updated and the favourites tab is reloaded and brought forward
            // even when nothing was stored under the key.
            ContactListManager sessionManager = ZaltaRoApplication.getInstance().getSessionManager();

            sessionManager.removeContact(externalContactToBeRemoved);
            refreshFavourites(true);
        } catch (Exception ex) {
            Log.e(TAG, "Error updating contacts", ex);
        }

    }

    /**
     * Starts Splash in a new task and finishes this activity, so the logo and the back key both
     * leave the contacts screen rather than returning to a previous one.
     */
    public void openSplash() {
        Intent scanIntent = new Intent(this, Splash.class);
        scanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(scanIntent);
        finish();
    }

    /**
     * Sends request 3000 carrying only the contact's user id; ContactsHandler treats message 3005
     * as its reply.
     */
    public void sendInvitation(Contact contact) {
        try {
            JSONObject userInfo = new JSONObject();
            userInfo.put("id", contact.getUserId());

            Message msg = MessageFactory.obtainMessage(3000, userInfo);
            serviceManager.send(msg);
        } catch (Exception ex) {
            Log.e(TAG, "Error sending contact invitation", ex);
        }
    }

    /**
     * Records the contact as the application's current contact and as a recent one, then builds
     * the qrCode extra. It always holds the requester, plus subject only when the contact has a
     * group id and operator only when it has a user id; a contact with user id 5 and no group
     * gives {"requester":<own id>,"operator":5}. Only JSONException is caught here.
     */
    public void startStream(Contact contact) {
        try {
            ZaltaRoApplication.getInstance().setContact(contact);
            ZaltaRoApplication.getInstance().getSessionManager().addRecentContact(contact);
            Intent streamIntent = new Intent(this, StreamActivity.class);
            streamIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ModelBase user = ZaltaRoApplication.getInstance().getCurrentUser();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("requester", user.getId());
            if (contact.getGroup() != null && contact.getGroup().getId() != null) {
                jsonObject.put("subject", contact.getGroup().getId());
            }
            if (contact.getUserId() != null) {
                jsonObject.put("operator", contact.getUserId());
            }
            streamIntent.putExtra("qrCode", jsonObject.toString());
            streamIntent.putExtra("startedWithContact", true);

            int orientation = getResources().getConfiguration().orientation;
            streamIntent.putExtra("orientation", orientation);
            startActivity(streamIntent);
            // This activity finishes once the stream activity is started.
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void refreshHelpCommands() {
        updateHelpCommands(null);
    }


    /**
     * Has an effect only on RealWear devices or in headset mode. The list always starts with the
     * add-external-contact command, gains clear-most-recent only while the recent tab is shown,
     * then adds one entry per visible button of the given popup menu. With a null menu, as from
     * refreshHelpCommands, only those toolbar commands are listed.
     */
    public void updateHelpCommands(ContactsAdapter.ContactPopupMenu menu) {
        boolean realWear = DeviceInfo.isRealWearBrand();
        boolean headset = DeviceInfo.isHeadsetMode();

        if (realWear || headset) {
            ArrayList<String> commands = new ArrayList<>();

            commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_add_external_contact));
            // Compares against pages via getCurrentPage; this holds after recreation because
            // instantiateItem updates both mostRecentFragment and pages.
            if (mostRecentFragment.equals(getCurrentPage())) {
                commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_clear_most_recent));
            }
            if (menu != null) {
                if (menu.getCallButton().getVisibility() == View.VISIBLE) {
                    commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_call));
                }
                if (menu.getEmailButton().getVisibility() == View.VISIBLE) {
                    commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_invite_mail));
                }
                if (menu.getSmsButton().getVisibility() == View.VISIBLE) {
                    commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_invite_sms));
                }
                if (menu.getFavouriteButton().getVisibility() == View.VISIBLE) {
                    commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_toggle_favourite));
                }
                if (menu.getRemoveButton().getVisibility() == View.VISIBLE) {
                    commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_remove_contact));
                }
            }
            // RealWear receives the list as a broadcast tagged with this package; other headsets
            // get it through the voice receiver, when one exists.
            if (realWear) {
                Intent intent = new Intent("com.realwear.wearhf.intent.action.UPDATE_HELP_COMMANDS");
                intent.putStringArrayListExtra("com.realwear.wearhf.intent.extra.HELP_COMMANDS", commands);
                intent.putExtra("com.realwear.wearhf.intent.extra.SOURCE_PACKAGE", getPackageName());
                sendBroadcast(intent);
            } else if (voiceCmdReceiver != null) {
                voiceCmdReceiver.setHelpLines(commands);
            }

        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // The base context is wrapped before the framework uses it, so resources and configuration
        // come from the wrapped context.
        super.attachBaseContext(TellatecApp.wrapContext(newBase));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The current page sees every key event first, and the event then goes through normal
        // dispatch whatever the page did with it.
        getCurrentPage().handleKeyEvent(event);

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onHelpDismissed() {
        // Re-applies immersive full-screen flags; onCreate and onResume also call this on
        // supported devices, so the system bars stay hidden after a help overlay or a resume.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the invite screen, whatever its result code, reloads favourites and
        // switches to that tab so a newly added contact is visible.
        if (requestCode == REQUEST_INVITE_CONTACT) {
            refreshFavourites(true);
        }
    }

    @Override
    public void onBackPressed() {
        openSplash();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The smart-glasses theme has to be set before super.onCreate and setContentView for the
        // inflated layout to use it.
        if (DeviceInfo.isSupportedDevice()) {
            setTheme(R.style.PasserelleZaltaRo_SmartGlasses);
        }

        super.onCreate(savedInstanceState);
        setContentView(DeviceInfo.isM300Device() ? R.layout.contacts_dalvefen : R.layout.contacts);

        if (DeviceInfo.isSupportedDevice()) {
            onHelpDismissed();
        }

        Intent intent = getIntent();
        // The orientation carried in the intent is requested and then immediately replaced by
        // full-sensor. The extra is removed from the held intent so later reads of getIntent() no
        // longer find it.
        if (intent.hasExtra("orientation")) {
            int orientation = DeviceInfo.getOrientationFromIntent(this, intent);
            setRequestedOrientation(orientation);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            intent.removeExtra("orientation");
        }

        // The receiver is created on M300 devices too, but its commands are registered here only
        // in headset mode.
        if (DeviceInfo.isM300Device() || DeviceInfo.isHeadsetMode()) {
            voiceCmdReceiver = new ContactsVoiceCmdReceiver(this);
            if (DeviceInfo.isHeadsetMode()) {
                voiceCmdReceiver.registerVoiceCommands();
            }
        }
        tabTitles = new String[]{
                getString(R.string.search), getString(R.string.favourites), getString(R.string.most_recent)
        };
        searchFragment = new SearchContactsFragment();
        favouritesFragment = new FavouriteContactsFragment();
        mostRecentFragment = new RecentContactsFragment();
        // This order must match TAB_SEARCH, TAB_FAVOURITES and TAB_MOST_RECENT.
        pages = new BaseContactsFragment[]{searchFragment, favouritesFragment, mostRecentFragment};

        viewPager = findViewById(R.id.contacts_viewpager);
        viewPager.setAdapter(new ContactsPagerAdapter(getSupportFragmentManager()));

        // On every tab change the clear button is shown only on the recent tab, the help commands
        // are rebuilt, and the soft keyboard is hidden when leaving the search tab.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                clearMostRecentButton.setVisibility(mostRecentFragment.equals(getCurrentPage()) ? View.VISIBLE : View.GONE);
                refreshHelpCommands();

                if (!searchFragment.equals(getCurrentPage())) {
                    // close keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(viewPager.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        TabLayout tabLayout = findViewById(R.id.contacts_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // securePrefs must exist before showErrorDialog below, because a CALL0012 error leads into
        // removeExternalContact, which reads and writes it.
        securePrefs = new SecurePreferences(this, "sec_prefs", ZaltaRoApplication.getInstance().getSecurePrefKey(), true);

        // Handler replies run on the main looper, so the fragment updates and toasts in
        // ContactsHandler happen on the UI thread.
        serviceManager = new ServiceManager(this, UserService.class, new ContactsHandler(this));
        serviceManager.start();

        Theme theme = ZaltaRoApplication.getInstance().getAppTheme();
        LinearLayout toolBar = findViewById(R.id.contacts_toolbar);
        if (toolBar != null) {
            if (theme != null) {
                theme.applyPrimaryBackground(toolBar);
            }
            ViewUtils.applyVoiceCommandDescriptions(this, toolBar);
        }

        findViewById(R.id.contacts_logo).setOnClickListener(this::onLogoClick);
        TextView addBtn = findViewById(R.id.contacts_add);
        FontUtils.applyIconFont(this, addBtn);
        addBtn.setOnClickListener(this::onAddClick);

        clearMostRecentButton = findViewById(R.id.contacts_clear_most_recent);
        FontUtils.applyIconFont(this, clearMostRecentButton);
        clearMostRecentButton.setOnClickListener(this::onClearClick);

        if (theme != null) {
            theme.applyButtonStyling(addBtn, false, false);
            theme.applyButtonStyling(clearMostRecentButton, false, false);
        }

        // Called only after the pager, the fragments and securePrefs are set up, since the
        // CALL0012 path refreshes favourites and edits stored contacts.
        showErrorDialog();
        ContactListManager sessionManager = ZaltaRoApplication.getInstance().getSessionManager();
        // Favourites is opened first only when the session holds a non-empty contact list;
        // otherwise the pager stays on the search tab.
        if (sessionManager != null && !CollectionUtils.isEmpty(sessionManager.getContactList())) {
            // if we have favourites, show first instead of search
            viewPager.setCurrentItem(TAB_FAVOURITES);
        }
        refreshHelpCommands();
    }

    @Override
    public void onDestroy() {
        // The service manager is stopped before super.onDestroy, and the voice receiver is
        // released after it.
        serviceManager.stop();
        super.onDestroy();

        if (voiceCmdReceiver != null) {
            voiceCmdReceiver.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On M300 devices the layout is not given focus on resume.
        if (!DeviceInfo.isM300Device()) {
            findViewById(R.id.contacts_layout).requestFocus();
        }
        if (DeviceInfo.isSupportedDevice()) {
            onHelpDismissed();
        }
    }

    /**
     * Relies on pages staying aligned with pager positions; see instantiateItem.
     */
    public BaseContactsFragment getCurrentPage() {
        return pages[viewPager.getCurrentItem()];
    }

    /**
     * Sends request 2000 with the search criteria; the results come back as message 2005 and go to
     * the search tab. Only RemoteException is caught and logged.
     */
    public void requestContacts(Criteria searchCriteria) {
        Message msg = MessageFactory.obtainMessage(2000, searchCriteria);
        try {
            serviceManager.send(msg);
        } catch (RemoteException ex) {
            Log.e(TAG, "Error retrieving contacts", ex);
        }
    }

    /**
     * Assumes a session manager exists. The fragment is told whether it is the visible page, and
     * with activate the pager scrolls smoothly to favourites only if it is not already there.
     */
    public void refreshFavourites(boolean activate) {
        ContactListManager sessionManager = ZaltaRoApplication.getInstance().getSessionManager();
        List<Contact> contacts = sessionManager.getContactList();

        favouritesFragment.applyContacts(contacts, favouritesFragment.equals(getCurrentPage()));

        if (activate && viewPager.getCurrentItem() != TAB_FAVOURITES) {
            viewPager.setCurrentItem(TAB_FAVOURITES, true);
        }
    }

    /**
     * Same steps as refreshFavourites, applied to the recent list and the most-recent tab.
     */
    public void refreshMostRecent(boolean activate) {
        ContactListManager sessionManager = ZaltaRoApplication.getInstance().getSessionManager();
        List<Contact> recentContacts = sessionManager.getRecentContactList();

        mostRecentFragment.applyContacts(recentContacts, mostRecentFragment.equals(getCurrentPage()));

        if (activate && viewPager.getCurrentItem() != TAB_MOST_RECENT) {
            viewPager.setCurrentItem(TAB_MOST_RECENT, true);
        }
    }

    /**
     * The toast is shown and the contact is added to recents before the request is sent, so both
     * happen even if sending fails. The language falls back to the device default when the
     * contact's user has none. The reply arrives as message 3015 carrying a Boolean.
     */
    public void sendInvitationViaChannel(Contact contact, String channel) {
        try {
            Toast.makeText(this, getString(R.string.sending_invitation), Toast.LENGTH_LONG).show();
            ZaltaRoApplication.getInstance().getSessionManager().addRecentContact(contact);

            JSONObject userInfo = new JSONObject();
            userInfo.put("requester", contact.getUserId());//requester id
            userInfo.put("channel", channel);
            userInfo.put("language", contact.getUser().getLanguage() != null ? contact.getUser().getLanguage() : Locale.getDefault().getLanguage());
            userInfo.put("internal", true);
            Message msg = MessageFactory.obtainMessage(3010, userInfo);
            serviceManager.send(msg);
        } catch (Exception ex) {
            Log.e(TAG, "Invitation failed", ex);
        }
    }

    /**
     * Static handler on the main looper that holds the activity directly and dispatches service
     * replies by message code.
     */
    public static class ContactsHandler extends Handler {
        private final ContactsActivity activity;

        private ContactsHandler(ContactsActivity activity) {
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // search results
                    case 2005:
                        // The payload is cast unchecked, so the service must send a List of
                        // Contact for code 2005.
                        activity.searchFragment.submitContacts((List<Contact>) msg.obj);
                        break;
                    // response to a contact invitation
                    case 3005:
                        // A non-null payload means the invitation succeeded; null means it failed,
                        // and any session error is then shown in the dialog.
                        if (msg.obj != null) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.toast_contact_invited), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.invitation_failed), Toast.LENGTH_LONG).show();
                            activity.showErrorDialog();
                        }
                        break;

                    // response to an invitation sent via a channel
                    case 3015:
                        // Unboxing a null payload throws here; the exception is caught below and
                        // only logged.
                        boolean sent = (Boolean) msg.obj;
                        if (sent) {
                            Toast.makeText(activity, activity.getString(R.string.invitation_sent), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.invitation_failed), Toast.LENGTH_LONG).show();
                            activity.showErrorDialog();
                        }
                        break;
                    default:
                        // Unknown codes throw, but the catch below swallows the exception, so an
                        // unexpected message is only logged.
                        throw new IllegalStateException("Unexpected value: " + msg.what);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Security error", ex);
            }
        }
    }

    /**
     * Inner class so it can read and update the activity's pages, tabTitles and typed fragment
     * fields.
     */
    public class ContactsPagerAdapter extends FragmentPagerAdapter {
        private ContactsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Fragment getItem(int i) {
            return pages[i];
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // super.instantiateItem may return a fragment the FragmentManager already holds, for
            // example after recreation, instead of pages[position]. Writing it back keeps pages
            // and the typed fields pointing at the fragment actually on screen.
            BaseContactsFragment page = (BaseContactsFragment) super.instantiateItem(container, position);
            pages[position] = page;
            if (position == TAB_SEARCH) {
                searchFragment = (SearchContactsFragment) page;
            } else if (position == TAB_FAVOURITES) {
                favouritesFragment = (FavouriteContactsFragment) page;
            } else if (position == TAB_MOST_RECENT) {
                mostRecentFragment = (RecentContactsFragment) page;
            }
            return page;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
