package collections.defaults;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.OrderedBidiMap;

/**
 * Default method implementations of Collections OrderedBidiMap.
 */
public final class OrderedBidiMapDefaults {

    /**
     * @see OrderedBidiMap#inverseBidiMap()
     */
    public static BidiMap inverseBidiMap(OrderedBidiMap _this) {
        // The OrderedBidiMap inverse is returned typed only as a plain BidiMap.
        return _this.inverseBidiMap();
    }

}
