/*
 * Chooses and builds a DNG writer for a pair of support camera characteristics and capture result.
 * It rejects null or mismatched-provider arguments and throws for the Tellatec provider. For the
 * Android provider it unwraps both objects to their platform forms and passes them to
 * DngCreatorImplAndroid.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.CaptureResult;
import com.tellatec.smartglass.support.camera2.DngCreator;
import com.tellatec.smartglass.support.camera2.internal.ImplementationException;

/**
 * Factory for {@link DngCreator} implementations.
 *
 * <p>
 * Picks the implementation from the provider of the passed camera characteristics, which must
 * be the same as the provider of the passed capture result. Only the Android camera supports
 * creating DNG files; {@link DngCreatorImplAndroid} is returned for it.
 * </p>
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public final class DngCreatorImpl {

    /**
     * You shouldn't instantiate {@link DngCreatorImpl} class.
     */
    private DngCreatorImpl() {}

    public static DngCreator create(CameraCharacteristics characteristics, CaptureResult result) {
        // Nulls are checked first because the provider comparison below calls getProvider on both
        // arguments.
        if (characteristics == null || result == null)
            throw new IllegalArgumentException(
                    "'null' arguments to DngCreator.create static method.");
        if (characteristics.getProvider() != result.getProvider())
            throw new IllegalArgumentException(
                    "camera characteristics and metadata do not belong to the same device.");

        switch (characteristics.getProvider()) {
            case TELLATEC:
                throw new UnsupportedOperationException(
                        "Tellatec camera doesn't support creating DNG files.");
            case ANDROID:
                // Only CameraCharacteristicsImplAndroid gives up a platform characteristics
                // object, so any other class reporting the Android provider is treated as an
                // internal error.
                if (!(characteristics instanceof CameraCharacteristicsImplAndroid))
                    throw new ImplementationException("Unknown implementing class " +
                            "for Android camera characteristics.");
                android.hardware.camera2.CameraCharacteristics characteristicsAndroid =
                        ((CameraCharacteristicsImplAndroid) characteristics).getCharacteristics();
                android.hardware.camera2.CaptureResult resultAndroid;
                // A total result needs its own test because TotalCaptureResultImpl extends
                // TotalCaptureResult, not CaptureResultImplAndroid; it yields the platform
                // TotalCaptureResult, while a plain wrapper yields its platform CaptureResult.
                if (result instanceof TotalCaptureResultImpl)
                    resultAndroid = ((TotalCaptureResultImpl) result).getImplementationAndroid();
                else if (result instanceof CaptureResultImplAndroid)
                    resultAndroid = ((CaptureResultImplAndroid) result).getResult();
                else
                    throw new ImplementationException("Unknown implementing class " +
                                "for Android capture result.");

                return new DngCreatorImplAndroid(characteristicsAndroid, resultAndroid);
            // Reached for any provider value other than the two handled above.
            default:
                throw new ImplementationException("Unknown implementation provider: "
                        + characteristics.getProvider());
        }
    }
}
