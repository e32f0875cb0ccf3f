package io.s2.passerelle.zaltaro.app.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import io.s2.passerelle.zaltaro.app.android.security.SecurePreferences;

import app.util.GdprDialog;
import app.util.DeviceInfo;
import app.util.FontUtils;
import app.util.MessageFactory;
import app.util.ViewUtils;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.ExternalError;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.service.SecurityService;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.supportsquare.passerelle.zaltaro.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A activity that is used for authenticate the user via the backend service
 */
public class SecurityActivity extends AbstractBaseActivity {

    private static final String TAG = SecurityActivity.class.getSimpleName();

    public ServiceManager serviceManager;
    private ScrollView loginView;
    private AutoCompleteTextView usernameField;
    private EditText passwordField;
    private CheckBox rememberCheckBox;
    private TextView loginStatusText;
    private View loginStatusContainer;

    private SecurePreferences securePrefs;

    /**
     * Guards against stacking error dialogs; set when a dialog opens and cleared only when its OK
     * button is pressed.
     */
    private boolean errorDialogShown;

    /**
     * Event handler for the Login button click event
     */
    private void onLoginClicked(View view) {
        attemptLogin();
    }

    /**
     * Event handler for the tap on the logo
     */
    private void onLogoClicked(View view) {
        onBackPressed();
    }

    /**
     * Handles a failed login
     */
    private void handleLoginFailure() {
        // A failed token login (request code 6) finishes at once, still with RESULT_OK; only the
        // other paths return to the form with an error.
        if (getIntent().getIntExtra("requestCode", -1) == 6) {
            finishWithResult();
        } else {
            showProgress(false);
            // Any pending session error is shown before the password field is marked, so its
            // dialog appears over the form.
            showExternalError();
            passwordField.setError(getString(R.string.error_incorrect_password));
            passwordField.requestFocus();
        }
    }


    /**
     * Triggered after a successful login, shows gdpr dialog
     */
    private void startTermsCheck() {
        // Credentials and GDPR state are keyed by the current server URL, so each server keeps its
        // own saved login, e.g. "<serverUrl>/username".
        final String preferenceKey = ZaltaRoApplication.getInstance().getServerUrl();

        // store entered credentials
        if (rememberCheckBox.isChecked()) {
            // Only written when "remember" is checked; leaving it unchecked does not remove a pair
            // saved earlier. The username is stored as typed, untrimmed.
            securePrefs.putString(preferenceKey + "/username", usernameField.getText().toString());
            securePrefs.putString(preferenceKey + "/password", passwordField.getText().toString());
        }

        /// check gdpr required and shown accordingly
        final GdprDialog gdpr = new GdprDialog(this, securePrefs, preferenceKey) {

            /**
             * Callback for gdpr consent shown and agreed
             */
            @Override
            public void onGdprComplete() {
                // reset session error, in any case
                ZaltaRoApplication.getInstance().setSessionError(null);
                // Reconnects only after the session error is cleared, so the new connection does
                // not start with the previous error set.
                ZaltaRoApplication.getInstance().reconnectMqtt();
                finishWithResult();
            }

            /**
             * Callback for gdpr not accepted
             */
            @Override
            public void onGdprDeclined() {
                // in case user didn't accept gdpr, alert user and log out
                getIntent().putExtra("clearStoredUserData", false);
                ExternalError ee = new ExternalError();
                ee.setCode(getString(R.string.gdpr_title));
                ee.setMessage(getString(R.string.gdpr_not_accepted));
                // Blocking session error; showExternalError reads it from the application when the
                // form is shown again.
                ee.setBlocking(true);
                ZaltaRoApplication.getInstance().setSessionError(ee);
                // logout() ends in finishLogout through the 9005 reply. The extra set above makes
                // that path keep the stored credentials after a decline.
                logout();
            }
        };

        gdpr.showGdprIfNeeded();
    }

    /**
     * Call back for successful 'disconnect' from the server
     */
    private void finishLogout() {
        // close login progress indicator
        showProgress(false);
        final String preferenceKey = ZaltaRoApplication.getInstance().getServerUrl();
        // Defaults to true: a plain logout wipes the saved pair, and only the GDPR decline path
        // sets this to false.
        if (getIntent().getBooleanExtra("clearStoredUserData", true)) {
            securePrefs.remove(preferenceKey + "/username");
            securePrefs.remove(preferenceKey + "/password");
        }
        // Disconnects after the credentials are removed, and finishes with RESULT_OK in either
        // case.
        ZaltaRoApplication.getInstance().disconnectMqtt();
        finishWithResult();
    }

    /**
     * Send access token to service in order to login the user
     *
     * @param token
     * @throws JSONException
     * @throws RemoteException
     */
    private void loginWithAccessToken(String token) throws JSONException, RemoteException {
        // Msg data
        JSONObject data = new JSONObject();
        // Same message code and clientID as the password login; only the payload and grant_type
        // differ. The reply comes back asynchronously as 8005 in SecurityHandler.
        data.put("access_token", token);
        data.put("grant_type", "authorization_code");
        final String sessionId = ZaltaRoApplication.getInstance().getOrCreateSessionToken();
        data.put("clientID", sessionId);

        // Build and send the message
        Message msg = MessageFactory.obtainMessage(8000, data);
        // RemoteException is passed to the caller. All callers only log it.
        serviceManager.send(msg);

    }

    /**
     * Send username and password to service in order to login the user
     *
     * @param user
     * @param pass
     * @throws JSONException
     * @throws RemoteException
     */
    private void loginWithPassword(String user, String pass) throws JSONException, RemoteException {
        // Msg data
        JSONObject data = new JSONObject();
        data.put("username", user);
        data.put("password", pass);
        data.put("grant_type", "password");
        final String sessionId = ZaltaRoApplication.getInstance().getOrCreateSessionToken();
        data.put("clientID", sessionId);

        // Build and send the message
        Message msg = MessageFactory.obtainMessage(8000, data);

        serviceManager.send(msg);

    }

    /**
     * @param show display overlay screen if true, hide otherwise
     */
    private void showProgress(final boolean show) {
        // Visibility is set at once and again in onAnimationEnd, so the final state always matches
        // show, whatever the fade does.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        loginView.setVisibility(show ? View.GONE : View.VISIBLE);
        loginView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
        loginStatusContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        loginStatusContainer.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginStatusContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Login with given access token
     *
     * @param token
     */
    private void startTokenLogin(String token) {
        loginStatusText.setText(getResources().getString(R.string.logging_in));
        showProgress(true);
        try {
            loginWithAccessToken(token);
        } catch (Exception e) {
            Log.e(TAG, "Error logging in", e);
            showProgress(false);
        }
    }

    /**
     * Login with stored user credentials
     */
    @SuppressWarnings("ConstantConditions")
    private void loginWithStoredCredentials() {
        loginStatusText.setText(getResources().getString(R.string.logging_in));
        showProgress(true);
        try {
            final String preferenceKey = ZaltaRoApplication.getInstance().getServerUrl();
            // Uses the pair startTermsCheck saved under the current server URL when "remember" was
            // checked.
            loginWithPassword(securePrefs.getString(preferenceKey + "/username"), securePrefs.getString(preferenceKey + "/password"));
        } catch (Exception e) {
            Log.e(TAG, "Error logging in", e);
            showProgress(false);
        }
    }

    /**
     * Sign out current session
     */
    private void logout() {
        loginStatusText.setText(getResources().getString(R.string.logging_out));
        showProgress(true);
        try {
            // for logout have not to send credentials again, just send the logout message to service, finish activity (success) is handled by response callback
            Message msg = MessageFactory.obtainMessage(9000, null);
            serviceManager.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "Error logging out", e);
            showProgress(false);
        }
    }

    /**
     * Finish the activity with an OK result
     */
    private void finishWithResult() {
        Intent data = new Intent();
        // Every exit path, including logout and a failed token login, returns RESULT_OK with an
        // empty intent.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Attempt to perform a login
     * If input was as such invalid, field will be marked with red indicator and focus will be set accordingly
     */
    private void attemptLogin() {

        // Reset errors.
        usernameField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        String user = usernameField.getText().toString();
        String pass = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check if the user entered a password
        if (TextUtils.isEmpty(pass)) {
            passwordField.setError(getString(R.string.specify_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check if the user entered a username
        if (TextUtils.isEmpty(user)) {
            usernameField.setError(getString(R.string.error_field_required));
            focusView = usernameField;
            cancel = true;
        }

        // Only the username is trimmed. The password is sent exactly as typed.
        user = user.trim();

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {

            // hide keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus can be null. A new detached View is used instead, and its window
            // token is null.
            View view = getCurrentFocus();
            if (view == null) {
                view = new View(this);
            }
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            loginStatusText.setText(getResources().getString(R.string.logging_in));
            showProgress(true);
            try {
                loginWithPassword(user, pass);
            } catch (Exception e) {
                Log.e(TAG, "Error logging in", e);
                showProgress(false);
            }
        }
    }

    /**
     * Show the pending session error, if any
     */
    private void showExternalError() {

        // if any external errors are set during session creation, show an alert dialog
        ExternalError ee = ZaltaRoApplication.getInstance().getSessionError();
        // Shows one dialog per pending error; while a dialog is open, later calls do nothing.
        if (ee != null && !errorDialogShown) {
            // to avoid multiple gdpr dialogs stacked on top of each other
            errorDialogShown = true;

            // alert user about the error
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(ee.getCode()).setMessage(ee.toString(this))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onErrorDialogDismissed(dialog, which))
                    .setOnCancelListener(dialog -> onErrorDialogDismissed(dialog, 0)).show();
        }
    }

    /**
     * Handle error dialog dismissed
     *
     * @param dialog
     * @param which
     */
    private void onErrorDialogDismissed(DialogInterface dialog, int which) {
        // Clearing the session error on OK stops the same error from being shown again on the next
        // failure.
        ZaltaRoApplication.getInstance().setSessionError(null);
        errorDialogShown = false;
    }

    /**
     * Handle the Done keyboard action
     *
     * @return event handled
     */
    private boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // IME_NULL also covers the Enter key of a hardware keyboard, not just the soft keyboard's
        // Done action.
        if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
            attemptLogin();
            return true;
        }
        return false;
    }

    /**
     * A handler for service messages
     */
    public static class SecurityHandler extends Handler {
        /**
         * Calls straight into the activity. The no-arg Handler constructor binds to the Looper of
         * the creating thread, here onCreate's main thread, so the activity is touched only on
         * that thread.
         */
        private SecurityActivity activity;

        private SecurityHandler(SecurityActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // For 8005, obj is the logged-in User, or null when the login failed. Unknown
                // codes are ignored.
                switch (msg.what) {
                    // login response
                    case 8005:
                        User user = (User) msg.obj;
                        if (user != null) {
                            activity.startTermsCheck();
                        } else {
                            activity.handleLoginFailure();
                        }
                        break;
                    // logout response
                    case 9005:
                        activity.finishLogout();
                        break;

                    default:
                        break;
                }
            } catch (Exception ex) {
                // Any exception from a reply is logged and swallowed, so a bad message does not
                // crash the activity.
                Log.e(TAG, "Security error", ex);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // enable smart glasses
        if (DeviceInfo.isSupportedDevice()) {
            // setTheme must run before super.onCreate and setContentView, or the theme is not
            // applied to the inflated layout.
            setTheme(R.style.PasserelleZaltaRo_SmartGlasses);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.security);

        // read values stored in secure persistence
        securePrefs = new SecurePreferences(this, "sec_prefs", ZaltaRoApplication.getInstance().getSecurePrefKey(), true);

        // create service manager
        serviceManager = new ServiceManager(this, SecurityService.class, new SecurityHandler(this)) {
            @Override
            public void onServiceConnected() throws RemoteException {
                // These requests send messages through serviceManager, so they wait for the
                // connection instead of running in onCreate. They also use views assigned below,
                // so this callback must not fire before onCreate returns.
                super.onServiceConnected();

                // check launch intent for 'clear user data' or 'reconnect' flags. On evaluating this flags, no additional UI interaction is required
                Intent launchIntent = getIntent();
                if (launchIntent.getIntExtra("requestCode", -1) == 3) {
                    logout();
                } else if (launchIntent.getIntExtra("requestCode", -1) == 5) {
                    loginWithStoredCredentials();
                } else if (launchIntent.getIntExtra("requestCode", -1) == 6) {
                    // only log in if an access token is set
                    if (launchIntent.hasExtra("accessToken")) {
                        // With code 6 and no accessToken extra, nothing is sent and the login form
                        // stays shown.
                        startTokenLogin(launchIntent.getStringExtra("accessToken"));
                    }
                }
            }
        };
        serviceManager.start(true);

        // Set up the login form.
        usernameField = (AutoCompleteTextView) findViewById(R.id.user);

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setOnEditorActionListener((textView, id, keyEvent) -> onEditorAction(textView, id, keyEvent));

        rememberCheckBox = (CheckBox) findViewById(R.id.login_remember);

        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(view -> onLoginClicked(view));

        Typeface font = FontUtils.loadTypeface(getApplicationContext(), "fonts/OpenSans-Regular.ttf");
        loginButton.setTypeface(font);

        if (DeviceInfo.isEmbt3Device()) {
            loginButton.setTextSize(getResources().getDimension(R.dimen.button_text_size_epson));
        }

        // apply style to ui components
        View securityToolbar = findViewById(R.id.security_toolbar);
        Theme theme = ZaltaRoApplication.getInstance().getAppTheme();
        if (theme != null) {
            theme.applyButtonStyling(loginButton);
            theme.applyButtonStyling(loginButton);
            // Not every layout has the toolbar, hence the null check.
            if(securityToolbar != null) {
                theme.applyPrimaryBackground(securityToolbar);
            }
        }

        View logoView = findViewById(R.id.security_logo);
        logoView.setOnClickListener(view -> onLogoClicked(view));
        loginView = (ScrollView) findViewById(R.id.login_view);
        ViewUtils.applyVoiceCommandDescriptions(this, loginView);
        loginStatusContainer = findViewById(R.id.login_status_container);
        loginStatusText = findViewById(R.id.login_status);
        loginStatusText.setTypeface(font);

        if (DeviceInfo.isM300Device()) {
            // On M300 devices the username field gets focus immediately.
            usernameField.requestFocus();
        }
    }

    @Override
    public void onDestroy() {
        // Stopped before super.onDestroy so no service replies reach a destroyed activity through
        // SecurityHandler.
        serviceManager.stop();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent launchIntent = getIntent();
        // onResume also runs right after onCreate. With code 5 and a user already present, the
        // login is skipped and the flow goes straight to the GDPR check.
        if (launchIntent.getIntExtra("requestCode", -1) == 5) {
            findViewById(R.id.login_layout).requestFocus();
            if (ZaltaRoApplication.getInstance().getCurrentUser() != null) {
                // user is already logged in, check gdpr consent
                startTermsCheck();
            }
        }

        if (DeviceInfo.isSupportedDevice()) {
            onHelpDismissed();
        }
    }
}
