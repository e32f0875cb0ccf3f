package collections.defaults;

import java.util.Collection;

import org.apache.commons.collections4.BidiMap;

/**
 * Default method implementations of Collections BidiMap.
 */
public final class BidiMapDefaults {

    /**
     * @see BidiMap#values()
     */
    public static Collection values(BidiMap _this) {
        // Returned as a Collection, the same type Map#values uses.
        return _this.values();
    }

}
