/*
 * Static helpers that take the map as an explicit first argument and pass get and remove straight
 * through to it, returning its result unchanged.
 */
package collections.defaults;

import java.util.Collection;

import org.apache.commons.collections4.ListValuedMap;

/**
 * Default method implementations of Collections ListValuedMap.
 */
public final class ListValuedMapDefaults {

    /**
     * @see ListValuedMap#get(Object)
     */
    public static Collection get(ListValuedMap _this, Object key) {
        return _this.get(key);
    }

    /**
     * @see ListValuedMap#remove(Object)
     */
    public static Collection remove(ListValuedMap _this, Object key) {
        return _this.remove(key);
    }

}
