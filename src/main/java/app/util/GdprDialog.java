/*
 * Decides whether the current user must be asked to accept the GDPR text. When asking is needed,
 * it shows a dialog that cannot be cancelled, with HTML taken from the server settings dictionary.
 * The answer is stored in secure preferences under a key built from the storage prefix and the
 * user id. The subclass learns the outcome through onGdprComplete or onGdprDeclined. Accepting
 * also fetches the user's settings and sends them back with gdprAccepted set.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import io.s2.passerelle.zaltaro.app.android.security.SecurePreferences;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.Settings;
import io.s2.passerelle.zaltaro.app.android.bean.UserSettings;
import io.s2.passerelle.zaltaro.app.android.service.UserService;
import io.supportsquare.passerelle.zaltaro.R;

public abstract class GdprDialog {

    public static final String GDPR_KEY = "GDPR";
    private final SecurePreferences prefs;
    private final Context context;
    private final String storagePrefix;

    public GdprDialog(Context context) {
        // Uses the application's secure preference key, and uses the server URL as the storage
        // prefix, so consent is recorded separately for each server.
        this(context, new SecurePreferences(context, "sec_prefs", ZaltaRoApplication.getInstance().getSecurePrefKey(), true), ZaltaRoApplication.getInstance().getServerUrl());
    }

    public GdprDialog(Context context, SecurePreferences preferences, String storageKey) {
        this.context = context;
        this.prefs = preferences;
        this.storagePrefix = storageKey;
    }

    private void acceptGdpr(String storageKey, DialogInterface dialog, int which) {
        // The local flag is written and onGdprComplete fires before the server round trip, so the
        // subclass does not wait on the network.
        prefs.putString(storageKey, "true");
        onGdprComplete();

        UserService.getUserSettingsAsync(msg -> {

            UserSettings userSettings = (UserSettings) msg.obj;

            // If no settings come back, the server-side flag is left unchanged. The update is sent
            // without a callback.
            if (userSettings != null) {
                userSettings.gdprAccepted = true;
                UserService.updateUserSettings(userSettings, null);
            }

            return true;
        });
    }

    private void declineGdpr(String storageKey, DialogInterface dialog, int which) {
        // Records the refusal locally and hands control to the subclass. Nothing is sent to the
        // server.
        prefs.putString(storageKey, "false");
        onGdprDeclined();
    }

    public abstract void onGdprComplete();

    public abstract void onGdprDeclined();

    public void showGdprIfNeeded() {

        Settings currentSettings = ZaltaRoApplication.getInstance().getSettings();
        String storageKey = storagePrefix + "/" + ZaltaRoApplication.getInstance().getCurrentUser().getId() + "-gdpr";

        // The dialog is shown only when settings are loaded, no acceptance is stored locally, and
        // UserService.gdprAccepted is false.
        boolean showGdpr = currentSettings != null &&
                !prefs.getBoolean(storageKey, false) &&
                !UserService.gdprAccepted;

        if (!showGdpr) {
            onGdprComplete();
        } else {

            Spanned message = null;
            // Only a String value is shown. A missing or non-string entry counts as nothing to
            // accept, and the flow completes at once.
            Object gdpr = currentSettings.getDictionaryValue(GDPR_KEY);
            if (gdpr instanceof String) {
                message = Html.fromHtml(String.valueOf(gdpr));
            }
            if (message == null) {
                onGdprComplete();
                return;
            }
            // Because the dialog cannot be cancelled, one of the two buttons must be pressed, so
            // exactly one callback follows once it is shown.
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.gdpr_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.gdpr_accept,
                            (dialog1, which) -> acceptGdpr(storageKey, dialog1, which))
                    .setNegativeButton(R.string.gdpr_deny,
                            (dialog12, which) -> declineGdpr(storageKey, dialog12, which))
                    .setCancelable(false)
                    .create();

            dialog.setCanceledOnTouchOutside(false);
            // show() must come first because the message view exists only after it. The next line
            // then makes links in the HTML message clickable.
            dialog.show();
            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

}
