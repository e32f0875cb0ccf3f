/*
 * A subclass of Group that adds no fields or behavior of its own.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

/**
 * A group that answers support calls (dtype "SUPPORTGROUP" in contact lists).
 */
public class SupportGroup extends Group {

    private static final long serialVersionUID = 1L;
}
