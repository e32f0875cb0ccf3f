/*
 * Scans one QR code, or any barcode when the scanMode extra is true, and returns the text to the
 * caller as an activity result. Depending on DeviceInfo, it either hands scanning to an external
 * scan intent and reads that result, or shows a ZXing or ZBar camera view chosen by the
 * barcode_scanner preference. A scan ends in finishWithResult, which beeps and returns the text,
 * or in cancelScan, which returns RESULT_CANCELED. A 30-second timer started in onCreate leads to
 * the cancel path.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.zxing.BarcodeFormat;

import app.util.DeviceInfo;
import app.util.SoundPlayer;

import io.supportsquare.passerelle.zaltaro.R;

import java.util.ArrayList;
import java.util.Arrays;

import me.dm7.barcodescanner.zbar.ZBarScannerView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanActivity extends AbstractBaseActivity implements ZXingScannerView.ResultHandler, ZBarScannerView.ResultHandler {

    public static final String TAG = ScanActivity.class.getSimpleName();

    /**
     * At most one of the two views is set, in onCreate; both stay null on the external-intent path
     * or when the preference matches neither scanner name.
     */
    private ZXingScannerView zxingScanner;
    private ZBarScannerView zbarScanner;
    private SoundPlayer beepPlayer;
    private CountDownTimer timeoutTimer;
    /**
     * True when the caller asked for any barcode format; decides both which formats are scanned
     * and which result extras are filled.
     */
    private boolean barcodeMode;

    /**
     * Cancels the timeout so it cannot later call cancelScan, then plays the beep. In barcode mode
     * it returns 'barcode' and 'barcodeFormat'; otherwise it returns only 'qrCode'.
     */
    private void finishWithResult(String resultText, String barcodeFormat) {
        timeoutTimer.cancel();
        beepPlayer.play();
        Intent result = new Intent();
        if (barcodeMode) {
            result.putExtra("barcode", resultText);
            result.putExtra("barcodeFormat", barcodeFormat);
        } else {
            result.putExtra("qrCode", resultText);
        }
        setResult(RESULT_OK, result);
        finish();
        stopScanner();
    }

    /**
     * Reads the external scanner's BARCODE_RESULT and BARCODE_FORMAT extras; any code other than
     * OK, or missing data, counts as a cancel.
     */
    private void onScanResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            Intent data = result.getData();
            finishWithResult(data.getStringExtra("BARCODE_RESULT"), data.getStringExtra("BARCODE_FORMAT"));
        } else {
            cancelScan();
        }
    }

    /**
     * Stops whichever camera view exists and detaches this activity as its handler; with neither
     * view it does nothing.
     */
    private void stopScanner() {
        if (zxingScanner != null) {
            zxingScanner.stopCamera();
            zxingScanner.setResultHandler(null);
        } else if (zbarScanner != null) {
            zbarScanner.stopCamera();
            zbarScanner.setResultHandler(null);
        }
    }

    /**
     * Each handleResult overload adapts one library's result: ZXing gives its format enum's name,
     * such as QR_CODE, while ZBar gives its format's name string.
     */
    @Override
    public void handleResult(com.google.zxing.Result result) {
        String resultText = result.getText();
        String resultFormat = result.getBarcodeFormat().toString();
        finishWithResult(resultText, resultFormat);
    }

    @Override
    public void handleResult(me.dm7.barcodescanner.zbar.Result result) {
        String resultText = result.getContents();
        String resultFormat = result.getBarcodeFormat().getName();
        finishWithResult(resultText, resultFormat);
    }

    /**
     * Returns RESULT_CANCELED with an empty Intent; reached on back press, on timeout and when the
     * external scan does not succeed.
     */
    public void cancelScan() {
        Intent result = new Intent();
        setResult(RESULT_CANCELED, result);
        finish();
        stopScanner();
    }

    @Override
    public void onBackPressed() {
        Log.e(TAG, "+++ BackPressed +++");
        cancelScan();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults to QR-only mode when the extra is absent.
        barcodeMode = intent.getBooleanExtra("scanMode", false);
        beepPlayer = new SoundPlayer(this, R.raw.hsm_beep, "barcode_scanner_beep");
        // On Tellatec devices, scanning is delegated to an external intent. No scanner view is
        // created, so stopScanner and onResume do nothing there.
        if (DeviceInfo.isHeadsetMode()) {
            // The result callback is registered in onCreate, before the activity starts, as the
            // activity result API requires.
            ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    (result) -> {
                        onScanResult(result);
                    });
            Intent scanIntent = new Intent("com.tellatec.smartglass.action.SCAN_BARCODE");
            // Outside barcode mode the external scan is limited to QR_CODE; in barcode mode no
            // format limit is passed.
            if (!barcodeMode)
                scanIntent.putExtra("BARCODE_SCAN_FORMATS", "QR_CODE");
            mStartForResult.launch(scanIntent);
        } else {
            // Window features are requested before any content view is set; a failure here is only
            // logged and scanning goes on.
            try {
                // Hide title bar and go fullscreen
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Keep screen on during scan
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                Log.w(TAG, "Error in onCreate: " + e.getMessage());
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Falls back to "ZXing" when the preference is unset; the value is compared with the
            // R.string.zxing and R.string.zbar texts, and if neither matches, no scanner view is
            // set.
            String systemChoice = preferences.getString("barcode_scanner", "ZXing");

            if (getResources().getString(R.string.zxing).equals(systemChoice)) {
                zxingScanner = new ZXingScannerView(this);
                ArrayList<BarcodeFormat> formats = new ArrayList<>();
                if (barcodeMode) {
                    formats.addAll(Arrays.asList(BarcodeFormat.values()));
                } else {
                    formats.add(BarcodeFormat.QR_CODE);
                }
                zxingScanner.setFormats(formats);
                setContentView(zxingScanner);
            } else if (getResources().getString(R.string.zbar).equals(systemChoice)) {
                zbarScanner = new ZBarScannerView(this);
                ArrayList<me.dm7.barcodescanner.zbar.BarcodeFormat> formats = new ArrayList<>();
                if (barcodeMode) {
                    formats.addAll(me.dm7.barcodescanner.zbar.BarcodeFormat.ALL_FORMATS);
                } else {
                    formats.add(me.dm7.barcodescanner.zbar.BarcodeFormat.QRCODE);
                }
                zbarScanner.setFormats(formats);
                setContentView(zbarScanner);
            }
        }

        // cancel scan activity after 30s
        timeoutTimer = new CountDownTimer(30000, 30000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                cancelScan();
            }
        };
        // The timer runs on both paths, including while the external scanner is open.
        timeoutTimer.start();
    }

    @Override
    public void onPause() {
        Log.e(TAG, "+++ On Pause +++");
        super.onPause();
        // The camera is released on every pause and restarted in onResume, so returning to this
        // screen resumes scanning.
        stopScanner();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.e(TAG, "+++ On Restart +++");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "+++ On Resume +++");

        // Attaches this activity as the handler again each time, since stopScanner clears it.
        if (zxingScanner != null) {
            zxingScanner.setResultHandler(this);
            zxingScanner.startCamera();
        } else if (zbarScanner != null) {
            zbarScanner.setResultHandler(this);
            zbarScanner.startCamera();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "+++ On Start +++");
    }

    @Override
    public void onStop() {
        Log.e(TAG, "+++ On Stop +++");
        super.onStop();
    }

}
