/*
 * Static helpers that take the map as an explicit first argument and pass get and remove straight
 * through to it, returning its result unchanged.
 */
package collections.defaults;

import java.util.Collection;

import org.apache.commons.collections4.SetValuedMap;

/**
 * Default method implementations of Collections SetValuedMap.
 */
public final class SetValuedMapDefaults {

    /**
     * @see SetValuedMap#get(Object)
     */
    public static Collection get(SetValuedMap _this, Object key) {
        return _this.get(key);
    }

    /**
     * @see SetValuedMap#remove(Object)
     */
    public static Collection remove(SetValuedMap _this, Object key) {
        return _this.remove(key);
    }

}
