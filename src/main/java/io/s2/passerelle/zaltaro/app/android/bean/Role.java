/*
 * A named entity with no fields of its own beyond NamedEntity's.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

/**
 * A user's role; a "GUEST" role marks a guest user.
 */
public class Role extends NamedEntity {

    private static final long serialVersionUID = 1L;
}
