/*
 * Asks the user whether their data may be stored and records the answer in the user settings held
 * by UserService. showDialog either shows a dialog whose two buttons route to saveConsent, or
 * saves DISABLED directly when the feature is off or has no text. saveConsent fetches the user
 * settings asynchronously before writing them back.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.Settings;
import io.s2.passerelle.zaltaro.app.android.bean.UserSettings;
import io.s2.passerelle.zaltaro.app.android.service.UserService;
import io.supportsquare.passerelle.zaltaro.R;

public abstract class DataStorageConsent {
	/**
	 * Dictionary key of the HTML consent text that is looked up in the app settings.
	 */
	public static final String CONSENT_KEY = "data_storage_consent";
	public enum ConsentState {
		DISABLED,
		ACCEPTED,
		DENIED
	}
	private final Context context;
	public DataStorageConsent(Context context) {
		this.context = context;
	}
	private void onAccepted(DialogInterface dialog, int which) {
		this.saveConsent(ConsentState.ACCEPTED);
	}
	private void onDenied(DialogInterface dialog, int which) {
		this.saveConsent(ConsentState.DENIED);
	}
	public void showDialog() {
		Settings settings = ZaltaRoApplication.getInstance().getSettings();
		if (settings != null && settings.options.enableDataStorageConsent) {
			Object consentText = settings.getDictionaryValue(CONSENT_KEY);
			// A missing or non-string dictionary entry leaves this null, which skips the dialog
			// below.
			Spanned consentContent = consentText instanceof String ? Html.fromHtml(String.valueOf(consentText)) : null;
			if (consentContent == null) {
				this.saveConsent(ConsentState.DISABLED);
				return;
			}
			AlertDialog excuseGiverDialog = new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.data_storage_consent_title)
				.setMessage(consentContent)
				.setPositiveButton(R.string.yes, (dlg, which) -> onAccepted(dlg, which))
				.setNegativeButton(R.string.data_storage_consent_deny, (dlg, which) -> onDenied(dlg, which))
				.setCancelable(false)
				.create();
			// Together with setCancelable(false), this stops back presses and outside touches from
			// dismissing the dialog, so one of the two buttons must record a choice.
			excuseGiverDialog.setCanceledOnTouchOutside(false);
			excuseGiverDialog.show();
			((TextView) excuseGiverDialog.findViewById(android.R.id.message)).setMovementMethod(
				LinkMovementMethod.getInstance());
		}
		else {
			this.saveConsent(ConsentState.DISABLED);
		}
	}
	/**
	 * Only DENIED sets saveDataNotAllowed; ACCEPTED and DISABLED both store false. Nothing is
	 * written if the settings lookup yields null.
	 */
	public void saveConsent(ConsentState newConsentState) {
		UserService.getUserSettingsAsync(msg -> {
			UserSettings userSettings = (UserSettings) msg.obj;
			if (userSettings != null) {
				userSettings.saveDataNotAllowed = newConsentState == ConsentState.DENIED;
				UserService.updateUserSettings(userSettings, null);
			}
			return true;
		});
	}
}
