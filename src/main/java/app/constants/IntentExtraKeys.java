package app.constants;

/**
 * Interface, which contains the keys used inside the activity communication extras bundle
 */
public interface IntentExtraKeys {
    /**
     * Senders and readers must use these constants. Each value is matched as an exact string.
     */
    String STARTED_WITH_APP_LINK = "startedWithAppLink";
    String STARTED_WITH_CONTACT = "startedWithContact";
    /**
     * The stored value is spelled differently from the constant name, so a retyped key would not
     * match.
     */
    String STARTED_WITH_CALL_REQUEST = "startedWidthCallRequest";
    String WAS_IN_BACKGROUND = "wasInBackground";

    String SEND_TO_BACKGROUND = "sendToBackground";
    String REQUEST_CODE = "requestCode";
    /**
     * Intent key for the "scan mode"
     */
    String SCAN_MODE = "scanMode";
    /**
     * Intent key for the barcode
     */
    String BARCODE = "barcode";
    /**
     * Intent key for the barcode format
     */
    String BARCODE_FORMAT = "barcodeFormat";
    /**
     * Intent key for QR Code data
     */
    String QR_CODE = "qrCode";
    /**
     * Device orientation information
     */
    String ORIENTATION = "orientation";
    /**
     * These are read as flags that control clearing data and logging out.
     */
    String CLEAR_STORED_USER_DATA = "clearStoredUserData";
    String TRIGGER_LOGOUT = "triggerLogout";

    String TRIGGER_LOGOUT_LOCAL = "triggerLogoutLocal";

    String USER_ID = "userId";

    String ACCESS_TOKEN = "accessToken";

    String NOTIFICATION_ACTION = "notificationAction";

    String NOTIFICATION_ID = "notificationId";
}
