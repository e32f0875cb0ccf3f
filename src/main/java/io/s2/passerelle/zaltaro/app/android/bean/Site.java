/*
 * An entity with no fields beyond ModelBase's id.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

public class Site extends ModelBase {

    private static final long serialVersionUID = 1L;
}
