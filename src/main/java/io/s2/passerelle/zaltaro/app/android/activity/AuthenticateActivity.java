/*
 * Shows an access token as a QR code, with a 30-second countdown beside it. On create a
 * ServiceManager is set up with UserService and a main-thread AuthenticateHandler; once connected,
 * and again on every resume, logout clears the image, shows the status panel and sends message
 * 4000. Replies with what 4005 carry an AccessToken: a non-null one is serialised to JSON and
 * drawn as a QR code sized to the screen, while null shows any stored session error in a dialog.
 * When the countdown ends, logout runs again and sends another 4000 message. Pausing or destroying
 * cancels the timer.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.budiyev.android.circularprogressbar.CircularProgressBar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import app.util.MessageFactory;
import app.util.DeviceInfo;
import app.util.FontUtils;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.AccessToken;
import io.s2.passerelle.zaltaro.app.android.bean.ExternalError;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.s2.passerelle.zaltaro.app.android.service.UserService;
import io.supportsquare.passerelle.zaltaro.R;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The static accessors at the bottom give the handler, listeners and timer callbacks access to
 * private fields and methods.
 */
public class AuthenticateActivity extends AbstractBaseActivity {

    // 30s timeout for scanning the access token
    public static final long TOKEN_TIMEOUT_MS = 30000;

    private static final String TAG = AuthenticateActivity.class.getSimpleName();
    private View toolbar;
    private CircularProgressBar countdownProgress;
    /**
     * Replaced each time a token is shown, and cancelled on pause and destroy so its onFinish
     * cannot call logout after the activity stops.
     */
    private CountDownTimer countdownTimer;
    private TextView countdownText;
    private ImageView qrImage;
    private View instructionView;
    public ServiceManager serviceManager;
    private View statusContainer;
    private TextView statusText;
    /**
     * Set when the error dialog opens and cleared when it is dismissed or cancelled, so repeated
     * failures do not stack dialogs.
     */
    private boolean errorShown;
    /**
     * Screen size, read once in onCreate, that showQrCode uses to bound the QR code.
     */
    private DeviceInfo.ScreenSize themeSettings;

    /**
     * A {@link Handler} on the main thread for the access token replies of the service.
     */
    public static class AuthenticateHandler extends Handler {

        private final AuthenticateActivity activity;

        private AuthenticateHandler(AuthenticateActivity activity) {
            // Bound to the main looper, so handleMessage can update views directly.
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(final Message message) {
            try {
                // access token response
                if (message.what == 4005) {
                    // The cast expects the service to put an AccessToken or null in obj for 4005;
                    // any other type throws ClassCastException, which the catch below logs.
                    AccessToken token = (AccessToken) message.obj;
                    if (token != null) {
                        showAccessToken(activity, token);
                    } else {
                        // A null token is treated as an authentication failure.
                        showError(activity);
                    }
                }
            } catch (Exception e) {
                // Exceptions are logged and swallowed so that one bad reply does not end the app;
                // messages with any other what are ignored.
                Log.e(getTag(), "Access token error", e);
            }
        }
    }

    private void logout() {
        // Clears the previous token's QR code before the status panel replaces it.
        qrImage.setImageDrawable(null);

        // dispose the session
        showStatus(true);

        try {
            // logout request
            Message dispose = MessageFactory.obtainMessage(4000, null);
            serviceManager.send(dispose);
        } catch (RemoteException e) {
            // On RemoteException only a log entry is written, and the status panel stays visible.
            Log.e(TAG, "Error logging out", e);
        }
    }

    private void showStatus(final boolean show) {
        // Use the system's built-in "short" animation time
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Visibility is set at once and set again in onAnimationEnd; the animation itself only
        // changes alpha.
        qrImage.setVisibility(show ? View.GONE : View.VISIBLE);
        qrImage.animate().setDuration(shortAnimTime)
                .alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        AuthenticateActivity.getQrImage(AuthenticateActivity.this).setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

        // The status panel always takes the opposite state to the QR image.
        statusContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        statusContainer.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        AuthenticateActivity.getStatusContainer(AuthenticateActivity.this).setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    private void onAuthError() {
        // Hides the status panel, shows any stored session error, then clears the QR image.
        showStatus(false);
        showExternalError();
        qrImage.setImageDrawable(null);
    }

    private void showExternalError() {
        // The error is stored on the application; null means there is nothing to show.
        ExternalError error = ZaltaRoApplication.getInstance().getSessionError();

        if (error != null && !errorShown) {
            errorShown = true;
            // Both OK and cancel lead to onErrorDismissed, which clears the stored error.
            new AlertDialog.Builder(AuthenticateActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(error.getCode())
                    .setMessage(error.toString(this))
                    .setPositiveButton(android.R.string.ok, (di, i) -> onErrorDismissed(di, i))
                    .setOnCancelListener(di -> onErrorDismissed(di, 0))
                    .show();
        }
    }

    private void showQrCode(AccessToken token) {
        showStatus(false);

        // automatically generate QR code
        MultiFormatWriter mfw = new MultiFormatWriter();

        try {
            // determine max QR code width and height
            int max;
            // In landscape the height limits the square, less the toolbar and a margin; in
            // portrait it is the width less the margin. For example, a 720-pixel-high landscape
            // screen with a 56-pixel toolbar and a 32-pixel margin gives max = 632.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                max = themeSettings.getHeight() - toolbar.getHeight()
                        - getResources().getDimensionPixelSize(R.dimen.authenticate_margin);
            } else {
                max = themeSettings.getWidth() - getResources().getDimensionPixelSize(R.dimen.authenticate_margin);
            }

            // On tablets the square is also capped at half the screen width, so with 1280 pixels
            // of width the size is min(632, 640) = 632.
            if (getResources().getBoolean(R.bool.isTablet)) {
                max = Math.min(max, themeSettings.getWidth() / 2);
            }

            ObjectMapper json = new ObjectMapper();
            // The whole token is written as a JSON string with Jackson, and that string is the QR
            // payload.
            String accessTokenAsString = json.writer().writeValueAsString(token);
            BitMatrix bitMatrix = mfw.encode(accessTokenAsString, BarcodeFormat.QR_CODE, max, max);
            Bitmap bitmap = new BarcodeEncoder().createBitmap(bitMatrix);
            qrImage.setImageBitmap(bitmap);
            instructionView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // On failure the image stays empty and the countdown below still starts.
            Log.e(TAG, "Error creating QR code for access token");
        }

        // show countdown
        if (countdownTimer != null) {
            // Cancelling the old timer keeps its onFinish from calling logout partway through the
            // new token's window.
            countdownTimer.cancel();
        }
        // Ticks every 100 ms over 30000 ms.
        countdownTimer = new CountDownTimer(TOKEN_TIMEOUT_MS, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Progress is the elapsed time in milliseconds, from 0 up to 30000.
                countdownProgress.setProgress(TOKEN_TIMEOUT_MS - millisUntilFinished);
                // Whole seconds are rounded up: with 29950 ms left it shows 29 + 1 = 30, and with
                // 50 ms left it shows 1.
                countdownText.setText(String.valueOf((millisUntilFinished / 1000) + 1));
            }

            @Override
            public void onFinish() {
                // On expiry logout runs again, clearing the QR code and sending another 4000
                // message.
                AuthenticateActivity.logoutFrom(AuthenticateActivity.this);
            }
        };
        countdownTimer.start();
    }

    private void onErrorDismissed(DialogInterface dialogInterface, int id) {
        // Clearing the stored error keeps the same error from showing again, and resetting the
        // flag allows the next dialog.
        ZaltaRoApplication.getInstance().setSessionError(null);
        errorShown = false;
    }

    private void onLogoClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate and setContentView for the theme to apply.
        if (DeviceInfo.isSupportedDevice()) {
            setTheme(R.style.PasserelleZaltaRo_SmartGlasses);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authenticate);
        Intent intent = getIntent();

        // if orientation changed then apply it
        if (intent.hasExtra("orientation")) {
            // The orientation from the intent is applied and then replaced at once by full sensor;
            // removing the extra means it is read only once from this intent.
            setRequestedOrientation(DeviceInfo.getOrientationFromIntent(this, intent));
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            intent.removeExtra("orientation");
        }

        // start service to authenticate
        serviceManager = new ServiceManager(this, UserService.class, new AuthenticateHandler(this)) {
            @Override
            public void onServiceConnected() throws RemoteException {
                super.onServiceConnected();
                getStatusText(AuthenticateActivity.this).setText(AuthenticateActivity.this.getResources().getString(R.string.getting_access_token));
                AuthenticateActivity.logoutFrom(AuthenticateActivity.this);
            }
        };
        serviceManager.start();

        final Theme theme = ZaltaRoApplication.getInstance().getAppTheme();
        toolbar = findViewById(R.id.authenticate_toolbar);
        // The theme may be null; the colouring is then skipped and the layout's own colours stay.
        if (toolbar != null && theme != null) {
            theme.applyPrimaryBackground(toolbar);
        }
        findViewById(R.id.authenticate_logo).setOnClickListener(view -> onLogoClicked(view));
        countdownProgress = findViewById(R.id.authenticate_countdown_progressbar);
        countdownText = findViewById(R.id.authenticate_countdown);
        if (theme != null) {
            countdownText.setTextColor(theme.getColor());
            countdownProgress.setForegroundStrokeColor(theme.getHoverBackgroundColor());
            countdownProgress.setBackgroundStrokeColor(theme.getColor());
        }
        qrImage = findViewById(R.id.authenticate_qr);
        instructionView = findViewById(R.id.authenticate_instruction);
        statusContainer = findViewById(R.id.authenticate_status_container);
        statusText = findViewById(R.id.authenticate_status);
        statusText.setTypeface(FontUtils.loadTypeface(getApplicationContext(),
                "fonts/OpenSans-Regular.ttf"));
        themeSettings = DeviceInfo.getScreenSize(this);
    }

    @Override
    public void onDestroy() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        // The timer is cancelled first, then the service manager is stopped before the superclass
        // teardown.
        serviceManager.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The countdown is not resumed later; onResume calls logout instead.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // -1 when the extra is absent; only code 5 moves focus to the login layout.
        int requestCode = intent.getIntExtra("requestCode", -1);

        if (requestCode == 5) {
            findViewById(R.id.login_layout).requestFocus();
        }

        if (DeviceInfo.isSupportedDevice()) {
            // On supported devices this re-applies the inherited immersive full-screen flags.
            onHelpDismissed();
        }
        // Each resume clears the screen and sends a new 4000 message.
        logout();
    }

    public static TextView getStatusText(AuthenticateActivity mAuthenticateActivity) {
        return mAuthenticateActivity.statusText;
    }

    public static void logoutFrom(AuthenticateActivity mAuthenticateActivity) {
        mAuthenticateActivity.logout();
    }

    public static ImageView getQrImage(AuthenticateActivity mAuthenticateActivity) {
        return mAuthenticateActivity.qrImage;
    }

    public static View getStatusContainer(AuthenticateActivity mAuthenticateActivity) {
        return mAuthenticateActivity.statusContainer;
    }

    public static CircularProgressBar getCountdownProgress(AuthenticateActivity mAuthenticateActivity) {
        return mAuthenticateActivity.countdownProgress;
    }

    public static TextView getCountdownText(AuthenticateActivity mAuthenticateActivity) {
        return mAuthenticateActivity.countdownText;
    }

    public static void showAccessToken(AuthenticateActivity mAuthenticateActivity, AccessToken token) {
        mAuthenticateActivity.showQrCode(token);
    }

    public static void showError(AuthenticateActivity mAuthenticateActivity) {
        mAuthenticateActivity.onAuthError();
    }

    public static String getTag() {
        return TAG;
    }
}
