/*
 * Routes the app on launch and on return. The server list in the default shared preferences is
 * checked first, then the intent's extras pick one action, and otherwise a missing user leads to
 * the login form. Login, token login and logout all start SecurityActivity under one request code,
 * so onActivityResult treats them alike and either moves on to the contacts or shows the session
 * error. onResume reapplies the server, refreshes the buttons from the current user and shows a
 * pending crash report once. Screens opened from here get the current orientation as an extra,
 * which onCreate reads back the same way.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;

import app.util.DeviceInfo;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.ExternalError;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.security.SecurePreferences;
import io.s2.passerelle.zaltaro.app.android.service.UserService;
import io.supportsquare.passerelle.zaltaro.R;

/**
 * The launcher. It takes the server from the settings, sends a user who is not logged in to the
 * login screen and a logged-in user to the contacts, and offers scan, settings, login, logout,
 * contacts and the access-token QR code for another device. Other screens come back here with
 * extras: orientation, sendToBackground, triggerLogout + clearStoredUserData, accessToken (login
 * with a scanned token) and startedWithAppLink (an app link needs the server before it can go on).
 */
public class Splash extends AbstractBaseActivity {
    public static final String TAG = Splash.class.getSimpleName();
    /** The ServerPreference key in R.xml.preferences: "default||server1||server2". */
    public static final String SERVER_PREFERENCE = "server";
    /**
     * The only request code used for results; SecurityActivity learns the action through the
     * requestCode extra instead.
     */
    public static final int REQUEST_LOGIN = 1;

    /**
     * Present only on the devices DeviceInfo selects; released in onDestroy.
     */
    private SplashVoiceCmdReceiver voiceCmdReceiver;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        statusText = findViewById(R.id.splash_status);
        findViewById(R.id.splash_scan).setOnClickListener(v -> openStream());
        findViewById(R.id.splash_contacts).setOnClickListener(v -> openContacts());
        findViewById(R.id.splash_login).setOnClickListener(v -> openLogin());
        findViewById(R.id.splash_logout).setOnClickListener(v -> logout(true));
        findViewById(R.id.splash_settings).setOnClickListener(v -> openSettingsActivity());
        findViewById(R.id.splash_authenticate).setOnClickListener(v -> openAuthenticate());
        // As on the other screens: a voice receiver on M300 devices or in headset mode, whose
        // commands are registered in headset mode.
        if (DeviceInfo.isM300Device() || DeviceInfo.isHeadsetMode()) {
            voiceCmdReceiver = new SplashVoiceCmdReceiver(this);
            if (DeviceInfo.isHeadsetMode()) {
                voiceCmdReceiver.registerVoiceCommands();
            }
            // The help lists the commands that the receiver registers: in headset mode only its own.
            ArrayList<String> commands = new ArrayList<>();
            if (!DeviceInfo.isHeadsetMode()) {
                for (int command : new int[]{R.string.settings, R.string.scan_qr_button, R.string.login, R.string.logout, R.string.contacts}) {
                    commands.add(DeviceInfo.getCommandLabel(this, command));
                }
            }
            commands.add(DeviceInfo.getCommandLabel(this, R.string.show_help));
            voiceCmdReceiver.setHelpLines(commands);
        }

        Intent intent = getIntent();
        if (intent.hasExtra("orientation")) {
            // Follows the orientation of the screen that started this one.
            setRequestedOrientation(DeviceInfo.getOrientationFromIntent(this, intent));
        }
        // Only the first matching case runs: without a server only the settings open, and with
        // both triggerLogout and accessToken only the logout runs.
        if (!applyServerSetting()) {
            openSettingsActivity();
        } else if (intent.getBooleanExtra("startedWithAppLink", false)) {
            // An app link was waiting for the server, so this reports success and hands control
            // back to the caller.
            setResult(RESULT_OK);
            finish();
        } else if (intent.getBooleanExtra("triggerLogout", false)) {
            // Stored data is cleared unless the extra says false.
            logout(intent.getBooleanExtra("clearStoredUserData", true));
        } else if (intent.hasExtra("accessToken")) {
            startLogin(6, intent.getStringExtra("accessToken"));
        } else if (ZaltaRoApplication.getInstance().getCurrentUser() == null) {
            openLogin();
        }
        // Applied whichever branch ran above.
        if (intent.getBooleanExtra("sendToBackground", false)) {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every return, since the settings screen can change the server.
        applyServerSetting();
        updateButtons();
        showCrashLog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (voiceCmdReceiver != null) {
            voiceCmdReceiver.release();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result under REQUEST_LOGIN lands here whatever its resultCode; the current user
        // decides, not the result.
        if (requestCode == REQUEST_LOGIN) {
            ExternalError error = ZaltaRoApplication.getInstance().getSessionError();
            if (ZaltaRoApplication.getInstance().getCurrentUser() != null) {
                openContacts();
            } else if (error != null) {
                error.show(this, null);
            }
        }
    }

    /** Reads the primary server of the settings into the application; false when none is set. */
    private boolean applyServerSetting() {
        // StringUtils.split treats each character of "||" as a separator and merges runs of them,
        // so "a||b" gives [a, b]; a null setting gives null and an empty one an empty array.
        String[] servers = StringUtils.split(
                PreferenceManager.getDefaultSharedPreferences(this).getString(SERVER_PREFERENCE, null), "||");
        if (servers == null || servers.length == 0) {
            return false;
        }
        // The first entry is the default server.
        ZaltaRoApplication.getInstance().setServerUrl(servers[0]);
        return true;
    }

    private void updateButtons() {
        User user = ZaltaRoApplication.getInstance().getCurrentUser();
        // Buttons that need a session are enabled only while a user is logged in; login only while
        // none is.
        findViewById(R.id.splash_login).setEnabled(user == null);
        findViewById(R.id.splash_logout).setEnabled(user != null);
        findViewById(R.id.splash_contacts).setEnabled(user != null);
        findViewById(R.id.splash_authenticate).setEnabled(user != null);
        statusText.setText(user == null ? getString(R.string.not_logged_in)
                : getString(R.string.logged_in_as, user.getNickname()));
    }

    /** A crash report that was not shown yet is shown once, with the offer to report it. */
    private void showCrashLog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String crashLog = prefs.getString("CRASH_LOG", null);
        // The flag defaults to true, so a log is shown only after CRASH_LOG_SHOWN was stored as
        // false. It is set to true before showing, so the report appears once even if showing
        // fails.
        if (crashLog != null && !prefs.getBoolean("CRASH_LOG_SHOWN", true)) {
            prefs.edit().putBoolean("CRASH_LOG_SHOWN", true).apply();
            ExternalError error = new ExternalError();
            error.setCode(getString(R.string.unexpected_error));
            error.setMessage(crashLog);
            error.setCrashLog(true);
            error.show(this, null);
        }
    }

    private void startLogin(int requestCode, String accessToken) {
        Intent intent = new Intent(this, SecurityActivity.class);
        // The number is passed on unchanged; an access token, when given, goes along with it.
        intent.putExtra("requestCode", requestCode);
        if (accessToken != null) {
            intent.putExtra("accessToken", accessToken);
        }
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    /** With credentials remembered for this server it logs in at once (5), else shows the form. */
    public void openLogin() {
        SecurePreferences securePrefs = new SecurePreferences(this, "sec_prefs",
                ZaltaRoApplication.getInstance().getSecurePrefKey(), true);
        String server = ZaltaRoApplication.getInstance().getServerUrl();
        // The key is the server URL plus "/username", so a username remembered for another server
        // does not count.
        startLogin(securePrefs.getString(server + "/username") != null ? 5 : -1, null);
    }

    public void logout(boolean clearStoredUserData) {
        Intent intent = new Intent(this, SecurityActivity.class);
        // Logout uses the same activity and request code as login, so its result also reaches
        // onActivityResult's login handling.
        intent.putExtra("requestCode", 3);
        intent.putExtra("clearStoredUserData", clearStoredUserData);
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    public void openSettingsActivity() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void openStream() {
        Intent intent = new Intent(this, StreamActivity.class);
        // The next screen gets this screen's orientation as an extra.
        intent.putExtra("orientation", getResources().getConfiguration().orientation);
        startActivity(intent);
    }

    public void openContacts() {
        Intent intent = new Intent(this, ContactsActivity.class);
        intent.putExtra("orientation", getResources().getConfiguration().orientation);
        startActivity(intent);
    }

    /** Shows the user's access token as a QR code, for another device to log in with. */
    public void openAuthenticate() {
        Intent intent = new Intent(this, AuthenticateActivity.class);
        intent.putExtra("orientation", getResources().getConfiguration().orientation);
        startActivity(intent);
    }

    /** Lets the user describe the problem and sends it with the last crash report. */
    public void showReportIssueDialog() {
        final EditText description = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.report_issue)
                .setView(description)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // A missing crash log adds an empty string after the separator.
                    String crashLog = PreferenceManager.getDefaultSharedPreferences(this).getString("CRASH_LOG", "");
                    // The description and log are joined with an HTML line break; the callback
                    // reports success only when msg.obj is Boolean.TRUE.
                    UserService.sendBugReportAsync(description.getText() + "<br>" + crashLog, msg -> {
                        Toast.makeText(this, Boolean.TRUE.equals(msg.obj) ? R.string.report_sent
                                : R.string.report_not_sent, Toast.LENGTH_LONG).show();
                        return true;
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
