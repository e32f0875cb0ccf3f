/*
 * Base entity whose only state is a string id. equals and hashCode use that id alone, so two
 * objects of the same class are equal when their ids match, including when both are null.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Base of the server's entities: a string id that decides equality within one class. Server JSON
 * carries more fields than the app reads (such as "dtype"), so unknown ones are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ModelBase implements Serializable, Identifiable {

    private static final long serialVersionUID = 1L;

    private String id;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Comparing exact classes keeps a subclass from equaling its parent or a sibling that has
        // the same id.
        if (obj == null || getClass() != obj.getClass())
            return false;
        ModelBase other = (ModelBase) obj;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
