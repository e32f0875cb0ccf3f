/*
 * Boolean switches read from JSON, mostly disable flags, each false unless set. Unknown properties
 * are ignored, so extra keys in the input do not fail deserialization.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Options implements Serializable {

    public boolean disableAppAnnotation;

    public boolean disableRecordingPermission;

    public boolean disableSaveSnapshot;

    public boolean disableSaveMedia;

    public boolean disableVideoStreamRecording;

    public boolean enableDataStorageConsent;

    public boolean shrinkPhoto;

    public boolean renewAccessToken;
}
