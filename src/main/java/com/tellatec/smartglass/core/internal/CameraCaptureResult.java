/*
 * Capture result decoded from a protocol Bag and paired with the request it answers. The sequence
 * id, frame number and a TypedBundle of values come straight from the bag, while barcodes arrive
 * as nested bags and are turned into BarcodeImpl objects up front. containsKey, get and getKeys
 * all answer POSTPROCESS_BARCODES from that array rather than from the bundle.
 */
package com.tellatec.smartglass.core.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.camera.Barcode;
import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.camera.CaptureResult;
import com.tellatec.smartglass.core.internal.protocol.Bag;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CameraCaptureResult extends CaptureResult {

    @NonNull
    private static final Map<String, Key<?>> KEYS = new HashMap<>();
    // Index the key constants declared on CaptureResult by their name.
    static {
        // Builds the name index from CaptureResult's static Key fields; the private FLASH_MODE
        // field cannot be read from this class, so its IllegalAccessException is swallowed and
        // that key is never indexed.
        for (Field f : CaptureResult.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == Key.class) {
                try {
                    Key<?> key = (Key<?>) f.get(null);
                    KEYS.put(key.getName(), key);
                } catch (IllegalAccessException ignored) {
                }
            }
        }
    }

    @Nullable
    public static Key<?> getKeyByName(String name) {

        return KEYS.get(name);
    }

    @NonNull
    private final CaptureRequest mRequest;
    private final int mSequenceId;
    private final long mFrameNumber;
    @NonNull
    private final TypedBundle mBundle;
    @Nullable
    private final Barcode[] mBarcodes;

    public CameraCaptureResult(@NonNull CaptureRequest request, @NonNull Bag b) {

        mRequest = request;
        // -1 marks a sequence id or frame number missing from the bag.
        mSequenceId = b.get(Bag.Key.CAMERA_SEQUENCE_ID, -1);
        mFrameNumber = b.get(Bag.Key.CAMERA_FRAME_NUMBER, -1L);
        mBundle = new TypedBundle(b, Bag.Key.CAMERA_RESULT_BUNDLE);

        Bag.Key f = Bag.Key.CAMERA_BARCODE;
        // Without a CAMERA_BARCODE entry, mBarcodes stays null and the barcode key reports absent;
        // otherwise each nested bag becomes one BarcodeImpl, in order.
        if (b.contains(f)) {
            List<Bag> bs = b.getAll(f);
            mBarcodes = new Barcode[bs.size()];
            for (int i = 0; i < mBarcodes.length; i++)
                mBarcodes[i] = new BarcodeImpl(bs.get(i));
        } else {
            mBarcodes = null;
        }
    }

    @Override
    public boolean containsKey(@NonNull Key<?> key) {

        // This is an identity check, so only the POSTPROCESS_BARCODES constant itself takes this
        // path.
        if (key == POSTPROCESS_BARCODES)
            return (mBarcodes != null);

        return mBundle.containsKey(key);
    }

    @Nullable
    @Override
    public <T> T get(@NonNull Key<T> key) {

        if (key == POSTPROCESS_BARCODES)
            return (T) mBarcodes;

        return mBundle.get(key);
    }

    @Override
    public long getFrameNumber() {

        return mFrameNumber;
    }

    @NonNull
    @Override
    public List<Key<?>> getKeys() {

        List<Key<?>> list = new ArrayList<>();
        for (String key : mBundle.keySet()) {
            Key<?> k = getKeyByName(key);
            if (k != null)
                list.add(k);
        }
        // The barcode key is appended after the bundle keys whenever barcodes were present.
        if (mBarcodes != null)
            list.add(POSTPROCESS_BARCODES);
        return Collections.unmodifiableList(list);
    }

    @NonNull
    @Override
    public CaptureRequest getRequest() {

        return mRequest;
    }

    @Override
    public int getSequenceId() {

        return mSequenceId;
    }

    @Override
    public String toString() {

        return "CaptureResult(seqId=" + mSequenceId + " frame=" + mFrameNumber + " req=" + mRequest + ")";
    }
}
