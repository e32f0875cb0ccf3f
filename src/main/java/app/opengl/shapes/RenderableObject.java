/*
 * Base for objects drawn in the GL scene: the holder fills projectionMatrix and viewMatrix and
 * calls draw on the GL thread, and after a new surface it calls recreate, so subclasses rebuild
 * their GL objects in onSurfaceCreated.
 */
package app.opengl.shapes;

/**
 * Something a renderer draws in the AR scene on its GL thread. The renderer shares its projection
 * matrix with every object it holds; the tracker's view matrix is set by the caller on each update.
 */
public abstract class RenderableObject {
    public float[] projectionMatrix;
    public float[] viewMatrix;
    private boolean disabled;

    /** Draws with the current GL context. */
    public abstract void draw();

    /** GL objects are rebuilt after the surface was made again. */
    public void recreate() {
        onSurfaceCreated();
    }

    public void onSurfaceCreated() {
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Defaults to the simple class name, so two objects of one class share an id unless a subclass
     * overrides it.
     */
    public String getId() {
        return getName();
    }

    /** An expired object is dropped by the renderer instead of drawn. */
    public boolean isExpired() {
        return false;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
