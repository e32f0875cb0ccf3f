/*
 * Static helpers that call inverseBidiMap on the map passed as the first argument and return the
 * same inverse under two declared types.
 */
package collections.defaults;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.OrderedBidiMap;
import org.apache.commons.collections4.SortedBidiMap;

/**
 * Default method implementations of Collections SortedBidiMap.
 */
public final class SortedBidiMapDefaults {

    /**
     * @see SortedBidiMap#inverseBidiMap()
     */
    public static BidiMap inverseBidiMap(SortedBidiMap _this) {
        return _this.inverseBidiMap();
    }

    /**
     * @see SortedBidiMap#inverseBidiMap()
     */
    public static OrderedBidiMap inverseOrderedBidiMap(SortedBidiMap _this) {
        // Same call as the method above; only the declared return type differs, narrowed to
        // OrderedBidiMap.
        return _this.inverseBidiMap();
    }

}
