/*
 * Collects a contact's first name, last name and e-mail plus a reply address, checks them, and
 * sends the invitation as a message with what 3000 through a ServiceManager bound to UserService.
 * The reply arrives on ContactHandler as what 3005 and is passed to finishInvite. For a returned
 * contact, finishInvite appends it as JSON to an encrypted preference keyed by server URL and user
 * id, adds it to the session contact list, shows a toast and finishes. Separately, once
 * READ_CONTACTS is granted, a CursorLoader reads e-mail rows from the device contacts to feed the
 * e-mail field's autocomplete.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.contacts.ContactListManager;
import io.s2.passerelle.zaltaro.app.android.security.SecurePreferences;
import app.util.MessageFactory;
import app.util.DeviceInfo;
import app.util.ViewUtils;
import app.util.FontUtils;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.Contact;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.s2.passerelle.zaltaro.app.android.service.UserService;
import io.supportsquare.passerelle.zaltaro.R;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which lets the user invite an external contact by e-mail.
 */
public class InviteContactActivity extends AbstractBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Created and started in onCreate and stopped in onDestroy; carries outgoing invites and
     * delivers the replies to a ContactHandler bound to this activity.
     */
    public ServiceManager serviceManager;
    /**
     * Id to identity READ_CONTACTS permission request.
     */
    private static final int LOADER_ID = 0;

    private static final String TAG = InviteContactActivity.class.getSimpleName();

    private EditText firstNameField;
    private EditText lastNameField;
    private AutoCompleteTextView emailField;
    private EditText myEmailField;

    private ScrollView contentView;
    private View progressView;

    /**
     * Encrypted store built in onCreate with the application's key; finishInvite reads and
     * rewrites the stored external contacts array in it.
     */
    private SecurePreferences securePrefs;

    /**
     * Column and sort definitions for the contacts e-mail query; EMAIL_COLUMN_INDEX must keep
     * matching the position of DATA in PROJECTION.
     */
    public interface ContactQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA,
        };
        /**
         * Rows whose display name has no '@' get sort key 1 and come first; names that look like
         * addresses get key 2. Within each group rows are ordered by display name, then by address
         * compared without case. For example, a contact named Bob sorts ahead of one whose display
         * name is an address.
         */
        String SORT_ORDER = "CASE WHEN "
                + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY
                + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY + ", "
                + ContactsContract.CommonDataKinds.Email.DATA
                + " COLLATE NOCASE";
        /**
         * Index 1 is Email.DATA, the address itself; index 0 is the display name.
         */
        int EMAIL_COLUMN_INDEX = 1;
    }

    /**
     * Starts the loader only when the permission is already held; otherwise
     * checkContactsPermission may ask for it, and onRequestPermissionsResult calls back here once
     * it is granted.
     */
    private void loadContacts() {
        if (!checkContactsPermission()) {
            return;
        }
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    /**
     * Packs the four form values into a JSONObject and posts it with what 3000; the outcome comes
     * back later through ContactHandler, not from this call. JSON or service errors propagate to
     * attemptSend, which shows the form again.
     */
    private void sendInvite(final String firstName, final String lastName, final String email, String replyEmail) throws JSONException, RemoteException {
        JSONObject newInvite = new JSONObject();
        newInvite.put("firstName", firstName);
        newInvite.put("lastName", lastName);
        newInvite.put("email", email);
        newInvite.put("replyEmail", replyEmail);

        Message msg = MessageFactory.obtainMessage(3000, newInvite);
        serviceManager.send(msg);
    }

    /**
     * Shows the progress UI and hides the invite form, or the reverse.
     */
    private void showProgress(final boolean show) {
        // Visibility is set at once and again when each fade ends, so the final state holds after
        // the animation; each alpha fade starts from the view's current value.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        contentView.setVisibility(show ? View.GONE : View.VISIBLE);
        contentView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                contentView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Created in onCreate on the main thread, so replies are handled there. Message code 3005
     * carries the invited Contact, or null, and is forwarded to finishInvite; other codes are
     * ignored, and any exception while handling is logged rather than thrown.
     */
    public static class ContactHandler extends Handler {
        private InviteContactActivity activity;
        private ContactHandler(InviteContactActivity act) {
            activity = act;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 3005:
                        addInvitedContact(activity, (Contact)msg.obj);
                        break;
                }
            } catch (Exception e) {
                Log.e(InviteContactActivity.getTag(), "Security error", e);
            }
        }
    }

    public static ScrollView getContentView(InviteContactActivity activity) {
        return activity.contentView;
    }

    public static View getProgressView(InviteContactActivity activity) {
        return activity.progressView;
    }

    /**
     * Routes the handler's reply into the private finishInvite; a null contact leads to the
     * failure toast.
     */
    public static void addInvitedContact(InviteContactActivity activity, Contact contact) {
        activity.finishInvite(contact);
    }

    public static String getTag() {
        return TAG;
    }


    /**
     * Replaces the autocomplete adapter with one built from the loaded addresses; duplicate
     * addresses are kept as they are.
     */
    private void populateEmailSuggestions(List<String> emails) {
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, emails);
        emailField.setAdapter(adapter);
    }



    /**
     * Attempts to send the invitation specified by the form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and nothing is sent.
     */
    private void attemptSend() {

        // Reset errors.
        firstNameField.setError(null);
        lastNameField.setError(null);
        emailField.setError(null);
        myEmailField.setError(null);

        // Store the field values at the time of the send attempt.
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String email = emailField.getText().toString();
        String myEmail = myEmailField.getText().toString();

        // cancel records any failure, and focusView ends on the last failing field in form order
        // because later checks overwrite it. For example, with an empty last name and an invalid
        // own e-mail, focus goes to myEmailField.
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(firstName)) {
            firstNameField.setError(getString(R.string.error_field_required));
            focusView = firstNameField;
            cancel = true;
        }
        if (TextUtils.isEmpty(lastName)) {
            lastNameField.setError(getString(R.string.error_field_required));
            focusView = lastNameField;
            cancel = true;
        }

        // An empty address gets only the required message and a non-empty one is then checked
        // against the pattern, so each field shows at most one error.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!isValidEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        if (TextUtils.isEmpty(myEmail)) {
            myEmailField.setError(getString(R.string.error_field_required));
            focusView = myEmailField;
            cancel = true;
        } else if (!isValidEmail(myEmail)) {
            myEmailField.setError(getString(R.string.error_invalid_email));
            focusView = myEmailField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't send and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Hide keyboard
            InputMethodManager inputMgr = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
            if (inputMgr != null) {
                View currView = getCurrentFocus();
                // With nothing focused, a new View is used so the token lookup below always has an
                // object to call.
                if (null == currView) {
                    currView = new View(this);
                }
                inputMgr.hideSoftInputFromWindow(currView.getWindowToken(), 0);
            }
            // Show a progress spinner and send the invitation.
            showProgress(true);
            // If building or sending the message fails, the form is shown again and the activity
            // does not finish.
            try {
                sendInvite(firstName, lastName, email, myEmail);
            } catch (Exception e) {
                Log.e(TAG, "Error logging in", e);
                showProgress(false);
            }
        }
    }

    /**
     * Runs when the reply arrives: hides the spinner, and for a non-null contact stores it and
     * updates the contact list. Either way the activity returns RESULT_OK with an empty Intent and
     * finishes, so the result code does not tell success from failure.
     */
    private void finishInvite(Contact contact) {
        showProgress(false);
        if (contact != null) {
            // invite was OK
            // add contact to locally stored external contacts
            try {
                // The key is the server URL, '/', the user id and '/externalContacts'; with server
                // URL S and user id 42 it is S/42/externalContacts, so each user on each server
                // keeps a separate list.
                String contactURL = ZaltaRoApplication.getInstance().getServerUrl() + "/" + ZaltaRoApplication.getInstance().getCurrentUser().getId() + "/externalContacts";
                String extContacts = securePrefs.getString(contactURL);
                JSONArray contactsArray;
                // A missing entry starts a new empty array; a stored value that is not valid JSON
                // throws, and the update for this invite is skipped.
                if (extContacts != null) {
                    contactsArray = new JSONArray(extContacts);
                } else {
                    contactsArray = new JSONArray();
                }
                ObjectMapper mapper = new ObjectMapper();
                // Each contact is written with Jackson and added as a JSON string element rather
                // than a nested object, so whoever reads the array must parse each element again.
                String jsonContent = mapper.writeValueAsString(contact);
                contactsArray.put(jsonContent);
                securePrefs.putString(contactURL, contactsArray.toString());
            } catch (Exception e) {
                Log.e(TAG, "Error updating external contacts", e);
            }
            Toast.makeText(this, getString(R.string.toast_contact_invited), Toast.LENGTH_LONG).show();
            // update storage for contact list
            ContactListManager sessionManager = ZaltaRoApplication.getInstance().getSessionManager();
            // Without a session manager the toast is still shown and the stored copy is kept.
            if (sessionManager != null)
                sessionManager.addContact(contact);
        } else {
            Toast.makeText(this, getString(R.string.invitation_failed), Toast.LENGTH_LONG).show();
        }
        setResult(RESULT_OK, new Intent());
        finish();
    }


    /**
     * False for empty input; otherwise the whole string must match Android's EMAIL_ADDRESS
     * pattern.
     */
    private boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void onLogoClick(View view) {
        onBackPressed();
    }

    /**
     * Sends when the keyboard's Done action fires, or with IME_NULL when Enter is pressed;
     * returning true consumes the event.
     */
    private boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
            attemptSend();
            return true;
        }
        return false;
    }

    private void onSendClick(View v) {
        attemptSend();
    }

    /**
     * Returns true below Android 6.0, where permissions are granted at install, or when
     * READ_CONTACTS is already granted. When a rationale should be shown it returns false without
     * asking. Otherwise it starts the system request with LOADER_ID as the request code and
     * returns false, leaving the load to onRequestPermissionsResult.
     */
    private boolean checkContactsPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, LOADER_ID);
        }
        return false;
    }

    /**
     * Walks every row from first to last and collects the address column; an empty cursor yields
     * an empty suggestion list. The cursor belongs to the loader and is not closed here.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        List<String> emails = new ArrayList<String>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(ContactQuery.EMAIL_COLUMN_INDEX));
            cursor.moveToNext();
        }

        populateEmailSuggestions(emails);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that it applies to the
        // inflated layout.
        if (DeviceInfo.isSupportedDevice())
            setTheme(R.style.PasserelleZaltaRo_SmartGlasses);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_contact);

        securePrefs = new SecurePreferences(this, "sec_prefs", ZaltaRoApplication.getInstance().getSecurePrefKey(), true);

        if (DeviceInfo.isSupportedDevice()) {
            onHelpDismissed();
        }

        // Check for forced orientation
        Intent intent = getIntent();
        // The extra is removed after use so it is not applied again if this intent is read later.
        if (intent.hasExtra("orientation")) {
            setRequestedOrientation(DeviceInfo.getOrientationFromIntent(this, intent));
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            intent.removeExtra("orientation");
        }

        // The service link is started before the form is wired, so sendInvite always has a
        // ServiceManager to post to.
        serviceManager = new ServiceManager(this, UserService.class, new ContactHandler(this));
        serviceManager.start();

        // Set up toolbar
        RelativeLayout toolbar = (RelativeLayout)findViewById(R.id.invite_contact_toolbar);
        if (toolbar != null) {
            Theme theme = ZaltaRoApplication.getInstance().getAppTheme();
            if (theme != null) {
                theme.applyPrimaryBackground(toolbar);
            }
            ViewUtils.applyVoiceCommandDescriptions(this, toolbar);
        }
        View logo = findViewById(R.id.invite_contact_logo);
        logo.setOnClickListener(v -> onLogoClick(v));


        firstNameField = (EditText) findViewById(R.id.invite_contact_firstname);
        lastNameField = (EditText) findViewById(R.id.invite_contact_lastname);
        emailField = (AutoCompleteTextView) findViewById(R.id.invite_contact_email);
        myEmailField = (EditText) findViewById(R.id.invite_my_email);
        myEmailField.setOnEditorActionListener((textView, id, keyEvent) -> onEditorAction(textView, id, keyEvent));
        // Prefills the reply address with the signed-in user's e-mail when there is a user; the
        // field stays editable and is still validated.
        User user = ZaltaRoApplication.getInstance().getCurrentUser();
        if (user != null) {
            myEmailField.setText(user.getEmail());
        }
        // Loading starts only after emailField is assigned, since onLoadFinished fills its
        // adapter.
        loadContacts();

        Button sendButton = (Button) findViewById(R.id.invite_contact_button);
        sendButton.setOnClickListener(v -> onSendClick(v));
        sendButton.setTypeface(FontUtils.loadTypeface(getApplicationContext(), "fonts/OpenSans-Regular.ttf"));
        Theme theme = ZaltaRoApplication.getInstance().getAppTheme();
        if (theme != null) {
            theme.applyButtonStyling(sendButton, true, true);
        }

        // showProgress needs both contentView and progressView to be non-null, and they are only
        // looked up here.
        contentView = (ScrollView) findViewById(R.id.invite_contact_view);
        ViewUtils.applyVoiceCommandDescriptions(this, contentView);
        progressView = findViewById(R.id.invite_contact_progress);
    }

    /**
     * The id and bundle arguments are ignored, so every loader from this activity runs the same
     * query.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new CursorLoader(this,
                // Retrieve e-mail data rows of all contacts.
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactQuery.PROJECTION,

                // Select only non-empty email addresses.
                ContactsContract.CommonDataKinds.Email.DATA +
                        " NOT LIKE ''", null,

                // Show contacts whose display name is not an e-mail address first.
                ContactQuery.SORT_ORDER);
    }

    @Override
    public void onDestroy() {
        // Releases the service link started in onCreate.
        serviceManager.stop();
        super.onDestroy();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the contacts request is handled; a single granted result restarts the load, while a
        // denial leaves the e-mail field without suggestions.
        if (requestCode == LOADER_ID) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the onHelpDismissed call from onCreate each time the activity resumes on
        // supported devices.
        if (DeviceInfo.isSupportedDevice())
            onHelpDismissed();
    }

}
