/*
 * Adds a name to ModelBase, and toString prints it with the id: name "Ops" and id "7" give "Ops
 * [7]", and a null name gives "null [7]".
 */
package io.s2.passerelle.zaltaro.app.android.bean;

/**
 * An entity with a display name.
 */
public abstract class NamedEntity extends ModelBase {

    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " [" + getId() + "]";
    }
}
