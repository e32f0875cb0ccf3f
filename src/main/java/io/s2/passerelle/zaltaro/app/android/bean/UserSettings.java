/*
 * Serializable holder of two public boolean user setting flags, both false by default.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.io.Serializable;

public class UserSettings implements Serializable {

    public boolean gdprAccepted;
    public boolean saveDataNotAllowed;
}
