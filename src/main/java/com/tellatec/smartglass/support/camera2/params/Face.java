package com.tellatec.smartglass.support.camera2.params;

import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/**
 * The Face contains all the information identifying the location and
 * properties of a face that has been detected.
 */
@Deprecated
@RequiresApi(21)
public abstract class Face {

    /**
     * The face ID value used when face IDs are not supported.
     */
    public static final int ID_UNSUPPORTED = -1;

    /**
     * The lower bound of the confidence score.
     */
    public static final int SCORE_MIN = 1;

    /**
     * The upper bound of the confidence score.
     */
    public static final int SCORE_MAX = 100;

    /**
     * Bounds of the face.
     */
    @NonNull
    public abstract Rect getBounds();

    /**
     * Get the confidence score of the face.
     * <p>
     * The confidence level for the detection of the face.
     * The range is 1 to 100. 100 being the highest confidence.
     * </p>
     *
     * @see Face#SCORE_MAX
     */
    @IntRange(from = Face.SCORE_MIN, to = Face.SCORE_MAX)
    public abstract int getScore();

    /**
     * Get face instance unique ID.
     *
     * The id is optional.
     *
     * @return
     *          The id of the face, or {@link #ID_UNSUPPORTED} if not supported.
     */
    public abstract int getId();

    /**
     * Get the left eye position.
     * <br> The position is optional.
     *
     * @return
     *          The left eye position, with the same coordinates as defined
     *          in {@link #getBounds()}, or null if left eye is not detectable.
     */
    @Nullable
    public abstract Point getLeftEyePosition();

    /**
     * Get the right eye position.
     * <br> The position is optional.
     *
     * @return
     *          The right eye position, with the same coordinates as defined
     *          in {@link #getBounds()}, or null if right eye is not detectable.
     */
    @Nullable
    public abstract Point getRightEyePosition();

    /**
     * Get the mouth position.
     * <br> The position is optional.
     *
     * @return
     *          The mouth position, with the same coordinates as defined
     *          in {@link #getBounds()}, or null if mouth is not detectable.
     */
    @Nullable
    public abstract Point getMouthPosition();

    /**
     * The annotation promises callers a non-null string even when the id is ID_UNSUPPORTED or the
     * eye and mouth positions are null. Each of those three positions can be null independently of
     * the others. A score outside SCORE_MIN to SCORE_MAX is never expected.
     */
    @NonNull
    @Override
    public abstract String toString();

}
