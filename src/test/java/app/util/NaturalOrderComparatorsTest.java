/*
 * Checks the natural-order comparators by sorting small lists and comparing them with the expected
 * order: runs of digits compare by their value, not by their characters, case can be ignored, and
 * a null comes after a name.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NaturalOrderComparatorsTest {

    private static List<String> sorted(java.util.Comparator<String> comparator, String... names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        list.sort(comparator);
        return list;
    }

    @Test
    public void numbersSortByValue() {
        assertEquals(Arrays.asList("server2", "server9", "server10", "server10b"),
                sorted(NaturalOrderComparators.defaultNaturalComparator(), "server10", "server9", "server10b", "server2"));
        // The input gives a07 before a7, yet a7 comes first, so when the numbers tie the
        // comparator itself decides the order, not the input order.
        assertEquals(Arrays.asList("a7", "a07", "b"), sorted(new NaturalOrderComparators.NaturalStringComparator(), "b", "a07", "a7"));
        assertEquals(-1, Integer.signum(NaturalOrderComparators.compareNaturalDefault("x9", "x10")));
    }

    @Test
    public void caseAndNulls() {
        assertEquals(Arrays.asList("alpha2", "Alpha10", "beta"),
                sorted(new NaturalOrderComparators.CaseInsensitiveComparator(), "beta", "Alpha10", "alpha2"));
        // A null sorts after "a" rather than making the sort throw.
        assertEquals(Arrays.asList("a", null), sorted(NaturalOrderComparators.defaultNaturalComparator(), "a", null));
        assertEquals(Arrays.asList("host1", "host2", "host10"),
                sorted(NaturalOrderComparators.defaultCollatorComparator(), "host10", "host2", "host1"));
    }
}
