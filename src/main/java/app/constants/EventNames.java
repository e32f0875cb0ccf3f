/*
 * String names shared as implicitly public static final interface constants, in
 * blank-line-separated groups. Values mix camelCase and all-lowercase spellings, so comparisons
 * against them must match case exactly.
 */
package app.constants;

public interface EventNames {
    /**
     * Two names here are the OT_ANNOTATION value plus an underscore suffix, so a prefix match on
     * it would also match them.
     */
    String OT_ANNOTATION = "otAnnotation";
    String OT_ANNOTATION_TOGGLE_FREEZE_FRAME = "otAnnotation_toggleFreezeFrame";
    String OT_ANNOTATION_REQUEST_PLATFORM = "otAnnotation_requestPlatform";
    String OT_CONNECTION_DECLINED = "otConnectionDeclined";


    String WARN = "warn";
    String ERROR = "error";

    String MANAGE_RESOLUTION = "manageresolution";
    String MANAGE_EXPOSURE = "manageexposure";

    String STREAM_ANNOTATION = "streamannotation";
    String PICTURE_UPLOAD = "pictureupload";
    String UPLOADED = "uploaded";
    String LOCATION = "location";

    String AR_ENABLED = "arEnabled";
    String SCREEN_ORIENTATION = "screenorientation";

    String CONNECTED = "connected";
    String DISCONNECTED = "disconnected";
    String CANCEL_REQUEST = "cancelRequest";

    String APP = "app";
    String ACTIVITY = "activity";
    String TEXT = "text";
    String PICTURE = "picture";
    String CANCEL = "cancel";

    /**
     * These verb-first upload names are distinct strings from PICTURE_UPLOAD and UPLOADED above.
     */
    String UPLOAD_PICTURE = "uploadpicture";
    String UPLOAD_DOCUMENT = "uploaddocument";
    String UPLOAD_VIDEO = "uploadvideo";

    String RESOLUTION = "resolution";
    String EXPOSURE = "exposure";
    String FRAME_SIZE = "framesize";

    String ACCEPT_RECORDING = "acceptrecording";
    String RECORDING_ACCEPTED = "recordingaccepted";
}
