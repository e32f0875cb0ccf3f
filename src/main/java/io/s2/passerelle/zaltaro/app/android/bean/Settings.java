/*
 * Holds server settings: an Options object and a string-keyed dictionary read through
 * getDictionaryValue, which returns null when the key is missing or no dictionary was sent;
 * unknown JSON fields are ignored.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.io.Serializable;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The server's settings for the app: option flags and a dictionary of texts and values (such as
 * "GDPR", "data_storage_consent" and "KPI").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Settings implements Serializable {

    public Options options;

    @JsonProperty
    private Map<String, Object> dictionary;

    public Options getOptions() {
        return options;
    }

    public Object getDictionaryValue(String key) {
        return dictionary != null ? dictionary.get(key) : null;
    }
}
