package com.tellatec.smartglass.support.camera2;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.List;

/**
 * The complete result of a single capture, with its partial results.
 */
@Deprecated
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public abstract class TotalCaptureResult extends CaptureResult {

    /**
     * Values are read through the same implementation provider as a single CaptureResult.
     */
    public TotalCaptureResult(ImplementationProvider implementation) {
        super(implementation);
    }


    /**
     * Holds the partial results that make up this complete result.
     */
    public abstract List<CaptureResult> getPartialResults();
}
