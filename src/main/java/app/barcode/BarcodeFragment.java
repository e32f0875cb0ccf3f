/*
 * Declares an android.app.Fragment that also listens to a TextureView's SurfaceTexture and reports
 * scans through ScanCallback. Every constructor and method body here throws RuntimeException, so
 * only the signatures and key constants carry meaning.
 */
package app.barcode;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.dalvefen.sdk.barcode.ScanResult;

public class BarcodeFragment extends Fragment implements TextureView.SurfaceTextureListener {

    /**
     * These four keys have the same values as the same-named keys in BarcodeIntent, except
     * zoomInMode, which has no counterpart there.
     */
    public static final String licenseKey = "license_key";
    public static final String barcodeTypes = "barcode_types";
    public static final String scanningRect = "scanning_rect";
    public static final String zoomInMode = "zoom_in_mode";

    public BarcodeFragment() {
        throw new RuntimeException("stub");
    }

    /**
     * Implementations receive either a Bitmap together with a ScanResult array, or a cancellation
     * that carries no arguments.
     */
    public interface ScanCallback {
        void onScanResult(Bitmap bitmap, ScanResult[] scanResults);
        void onScanCancelled();
    }

    public void setScanCallback(ScanCallback callback) {
        throw new RuntimeException("stub");
    }

    @Override
    public void onCreate(Bundle onCreate) {
        throw new RuntimeException("stub");
    }

    @Override
    public View onCreateView(LayoutInflater c, ViewGroup v, Bundle b) {
        throw new RuntimeException("stub");
    }

    @Override
    public void onStart() {
        throw new RuntimeException("stub");
    }

    @Override
    public void onStop() {
        throw new RuntimeException("stub");
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture p0, int p1, int p2) {
        throw new RuntimeException("stub");
    }

    /**
     * Under the SurfaceTextureListener contract, returning true lets the view release the
     * SurfaceTexture after this call, while false leaves the release to the listener.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture p0) {
        throw new RuntimeException("stub");
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture p0, int p1, int p2) {
        throw new RuntimeException("stub");
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture p0) {
        throw new RuntimeException("stub");
    }
}
