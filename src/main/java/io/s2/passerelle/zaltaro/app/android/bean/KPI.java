/*
 * Serializable key/value pair of strings, with a no-arg constructor and public fields for direct
 * access.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.io.Serializable;

public class KPI implements Serializable {

    public String key;

    public String value;

    public KPI() {
    }

    public KPI(final String key, final String value) {
        this.key = key;
        this.value = value;
    }
}
