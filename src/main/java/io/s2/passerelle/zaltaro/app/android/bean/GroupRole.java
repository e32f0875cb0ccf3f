/*
 * An entity that adds nothing to ModelBase's id and its id-based equality.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

public class GroupRole extends ModelBase {

    private static final long serialVersionUID = 1L;
}
