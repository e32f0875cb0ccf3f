/*
 * Compares strings so that runs of digits are ordered by numeric value rather than character by
 * character, e.g. a9 before a10. compareNaturalCollated holds the whole algorithm. compareNatural,
 * the comparator factories, the Comparator classes and the Object comparator all route into it,
 * each with fixed case and null-ordering flags and, for the collated variants, a Collator for
 * non-digit text. compareStrings is a plain lexical comparison with the same null handling.
 */
package app.util;

import java.text.Collator;
import java.util.Comparator;

/**
 * Natural string sorting
 */
public final class NaturalOrderComparators {

  private NaturalOrderComparators() {
    super();
  }

  public static int compareNaturalDefault(String a, String b) {
    return compareNatural(a, b, true, true);
  }

  /**
   * Case-insensitive mode upper-cases both strings before compareTo, so a and A tie.
   */
  public static int compareStrings(String a, String b, boolean caseSensitive, boolean nullsAreGreater) {
    if (a == null && b == null) {
      return 0;
    } else if (a == null) {
      return nullsAreGreater ? 1 : -1;
    } else if (b == null) {
      return nullsAreGreater ? -1 : 1;
    } else {
      if (!caseSensitive) {
        a = a.toUpperCase();
        b = b.toUpperCase();
      }
      return a.compareTo(b);
    }
  }

  public static int compareNatural(String a, String b, boolean caseSensitive, boolean nullsAreGreater) {
    return compareNaturalCollated(a, b, caseSensitive, nullsAreGreater, null);
  }

  /**
   * Uses a separate index for each string, because skipped leading zeros and collated stretches
   * can advance them by different amounts. With nullsAreGreater, nulls sort after every string.
   * Each outer pass handles a pair of digit runs, a collated stretch, or a character-by-character
   * stretch, and a string that runs out first sorts lower.
   */
  public static int compareNaturalCollated(String a, String b, boolean caseSensitive, boolean nullsAreGreater, Collator c) {
    // natural sorting on strings -- i.e., treat numeric sequences atomically
    if (a == null && b == null) {
      return 0;
    } else if (a == null) {
      return (nullsAreGreater ? 1 : -1);
    } else if (b == null) {
      return (nullsAreGreater ? -1 : 1);
    }

    int alen = a.length();
    int blen = b.length();
    int li   = 0;
    int ri   = 0;

    while (true) {
      if (li == alen && ri == blen)
        return 0;
      else if (li == alen)
        return -1;
      else if (ri == blen)
        return 1;
      else {
        char ca = a.charAt(li);
        char cb = b.charAt(ri);
        boolean da = Character.isDigit(ca);
        boolean db = Character.isDigit(cb);

        if (da && db) {
          // Leading zeros are skipped and counted. The counts only break a final tie, so 07 sorts
          // before 007 (lnzc - rnzc = 1 - 2), and 7 sorts before 007.
          int lnzc = 0;
          int rnzc = 0;

          while (ca == '0') {
            lnzc += 1;
            li   += 1;

            if (li == alen) break;
            ca = a.charAt(li);
          }

          while (cb == '0') {
            rnzc += 1;
            ri   += 1;

            if (ri == blen) break;
            cb = b.charAt(ri);
          }

          // A side is exhausted when its run was all zeros. Two all-zero runs skip to the continue
          // without comparing their zero counts, so 00x and 0x compare equal, while an all-zero
          // run against a nonzero run sorts lower.
          boolean ea = (li == alen) || !Character.isDigit(ca);
          boolean eb = (ri == blen) || !Character.isDigit(cb);

          if (!ea || !eb) {
            if (ea)
              return -1;
            else if (eb)
              return 1;
            else {
              // Walks the runs digit by digit, keeping the first difference in cmp. A longer run
              // wins whatever cmp says, e.g. 9 vs 10 gives cmp = 8, but a ends while b still has a
              // digit, so -1. Runs of equal length are decided by cmp, e.g. 12 vs 13 returns -1.
              int cmp = 0;

              do {
                if (cmp == 0) cmp = (int)ca - (int)cb;
                li += 1;
                ri += 1;
                if (li == alen && ri == blen) {
                  return (cmp == 0 ? lnzc - rnzc : cmp);
                } else if (li == alen) {
                  return (cmp == 0 ? -1 : !Character.isDigit(b.charAt(ri)) ? cmp : -1);
                } else if (ri == blen) {
                  return (cmp == 0 ? 1 : !Character.isDigit(a.charAt(li)) ? cmp : 1);
                } else {
                  ca  = a.charAt(li);
                  cb  = b.charAt(ri);
                  da  = Character.isDigit(ca);
                  db  = Character.isDigit(cb);
                  if (da && !db)
                    return 1;
                  else if (!da && db)
                    return -1;
                  else if (!da && !db && cmp != 0)
                    return cmp;
                }
              } while (da || db);
            }
          }
          // The numeric runs are equal; go on with the characters after them.
          continue;
        } else if (c != null) {
          // With a Collator, the stretch on each side runs from the current character up to the
          // next digit or the end and is compared whole. That stretch still includes the current
          // character when it is a digit on one side. caseSensitive plays no part here, and a tie
          // moves both indexes past their stretches.
          int la = li+1;
          int lb = ri+1;

          while (la < alen) {
            ca = a.charAt(la);
            if (Character.isDigit(ca)) break;
            la += 1;
          }
          while (lb < blen) {
            cb = b.charAt(lb);
            if (Character.isDigit(cb)) break;
            lb += 1;
          }

          int result = c.compare(a.substring(li, la), b.substring(ri, lb));
          if (result != 0) return result;
          else {
            li = la;
            ri = lb;
            continue;
          }
        }

        // Without a Collator, characters are compared one by one until either side reaches a
        // digit. A digit against a non-digit is also compared here by char value, e.g. '5' (53)
        // before 'a' (97). Case-insensitive mode accepts a match in upper case or in lower case.
        do {
          if (ca != cb) {
            if (caseSensitive) {
              return (int)ca - (int)cb;
            } else {
              ca = Character.toUpperCase(ca);
              cb = Character.toUpperCase(cb);
              if (ca != cb) {
                ca = Character.toLowerCase(ca);
                cb = Character.toLowerCase(cb);
                if (ca != cb) return (int)ca - (int)cb;
              }
            }
          }

          li += 1;
          ri += 1;

          if (li == alen && ri == blen) return 0;
          else if (li == alen) return -1;
          else if (ri == blen) return 1;
          else {
            ca = a.charAt(li);
            cb = b.charAt(ri);
            da = Character.isDigit(ca);
            db = Character.isDigit(cb);
          }
        } while (!da && !db);
      }
    }
  }

  public static Comparator<String> defaultNaturalComparator() {
    return naturalComparator(true, true);
  }

  public static Comparator<String> naturalComparator(boolean caseSensitive, boolean nullsAreGreater) {
    return new NaturalStringComparator(caseSensitive, nullsAreGreater);
  }

  /** uses the system default Collator.getInstance() collator */
  public static Comparator<String> defaultCollatorComparator() {
    return localeCollatorComparator(true, true);
  }

  /** uses the provided Collator, to get a collated, natural string comparator */
  public static Comparator<String> collatorComparator(Collator c, boolean caseSensitive, boolean nullsAreGreater) {
    return new CollatorStringComparator(caseSensitive, nullsAreGreater, c);
  }

  /** uses the system default Collator.getInstance() collator */
  public static Comparator<String> localeCollatorComparator(boolean caseSensitive, boolean nullsAreGreater) {
    return collatorComparator(Collator.getInstance(), caseSensitive, nullsAreGreater);
  }

  /**
   * Raw Comparator over any objects using their toString. Null objects stay null and follow
   * nullsAreGreater, and no Collator is ever used.
   */
  public static Comparator objectNaturalComparator(boolean caseSensitive, boolean nullsAreGreater) {
    return (Object l, Object r) -> {
      String a = (l == null ? null : l.toString());
      String b = (r == null ? null : r.toString());
      return compareNaturalCollated(a, b, caseSensitive, nullsAreGreater, null);
    };
  }

  /**
   * Natural ordering through compareNatural: "a9" sorts before "a10".
   */
  public static class NaturalStringComparator implements Comparator<String> {
    private boolean caseSensitive;
    private boolean nullsAreGreater;

    public NaturalStringComparator() {
      this(true, true);
    }

    /**
     * Private, so non-default flags come only through naturalComparator or the
     * CaseInsensitiveComparator subclass.
     */
    private NaturalStringComparator(boolean caseSensitive, boolean nullsAreGreater) {
      this.caseSensitive    = caseSensitive;
      this.nullsAreGreater  = nullsAreGreater;
    }

    @Override
    public int compare(String a, String b) {
      return compareNatural(a, b, caseSensitive, nullsAreGreater);
    }
  }

  public static class CaseInsensitiveComparator extends NaturalStringComparator {
    public CaseInsensitiveComparator() {
      super(false, true);
    }
  }

  /**
   * Like NaturalStringComparator but passes its collator along. A null collator, as in
   * CaseInsensitiveCollatorComparator, falls back to character comparison, where caseSensitive
   * applies again.
   */
  public static class CollatorStringComparator implements Comparator<String> {
    private Collator collator;
    private boolean caseSensitive;
    private boolean nullsAreGreater;

    private CollatorStringComparator() {
      this(true, true, null);
    }

    private CollatorStringComparator(boolean caseSensitive, boolean nullsAreGreater, Collator collator) {
      this.caseSensitive    = caseSensitive;
      this.nullsAreGreater  = nullsAreGreater;
      this.collator         = collator;
    }

    @Override
    public int compare(String a, String b) {
      return compareNaturalCollated(a, b, caseSensitive, nullsAreGreater, collator);
    }
  }

  public static class CaseInsensitiveCollatorComparator extends CollatorStringComparator {
    public CaseInsensitiveCollatorComparator() {
      super(false, true, null);
    }
  }
}
