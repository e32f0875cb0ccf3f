package collections.defaults;

import org.apache.commons.collections4.MapIterator;
import org.apache.commons.collections4.OrderedMap;

/**
 * Default method implementations of Collections OrderedMap.
 */
public final class OrderedMapDefaults {

    /**
     * @see OrderedMap#mapIterator()
     */
    public static MapIterator mapIterator(OrderedMap _this) {
        // The ordered map's iterator is returned typed only as a plain MapIterator.
        return _this.mapIterator();
    }

}
