/*
 * An immutable typed key/value pair that Jackson builds through the annotated constructor, mapping
 * the JSON fields type, key and value by name.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One typed key/value pair of a call's context data.
 */
public class DataItem implements Serializable {

    private final String type;
    private final String key;
    /**
     * Declared as Object so any JSON value can be held without conversion.
     */
    private final Object value;

    @JsonCreator
    public DataItem(@JsonProperty("type") String type, @JsonProperty("key") String key, @JsonProperty("value") Object value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
