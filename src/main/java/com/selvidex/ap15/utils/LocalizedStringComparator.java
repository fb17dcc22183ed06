/*
 * Sorts App lists or array ranges by name or by temporaryShortName, choosing its comparators once
 * in the constructor. On API 24 and above it uses an ICU Collator for the default locale; below
 * that it uses case-insensitive String comparison. Callers use sortAppsByName for a whole list and
 * sortAppsByTemporaryShortName for a sub-range in either direction.
 */
package com.selvidex.ap15.utils;

import android.icu.text.Collator;
import android.os.Build;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Collator of localized string to compare or sort names and temporary names.
 */
public class LocalizedStringComparator {

    Comparator<App> nameComparator;
    Comparator<App> shortNameComparator;
    Comparator<App> shortNameReversed;

    public LocalizedStringComparator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final Collator collator = Collator.getInstance();
            this.nameComparator = new Comparator<App>() {
                @Override
                public int compare(App o1, App o2) {
                    // Non-null apps are ordered by the collator's locale-sensitive rules rather
                    // than by raw character codes.
                    return o1 == null || o2 == null ? -1 : collator.compare(o1.name, o2.name);
                }
            };
            this.shortNameComparator = new Comparator<App>() {
                @Override
                public int compare(App o1, App o2) {
                    return o1 == null || o2 == null ? -1 :
                            collator.compare(o1.temporaryShortName, o2.temporaryShortName);
                }
            };
            // Descending order reuses the collator comparator through reversed(), which is
            // available because this branch only runs on API 24 and above.
            this.shortNameReversed = this.shortNameComparator.reversed();
        } else {
            this.nameComparator = new Comparator<App>() {
                @Override
                public int compare(App o1, App o2) {
                    return o1 == null || o2 == null ? -1 : o1.name.compareToIgnoreCase(o2.name);
                }
            };
            this.shortNameComparator = new Comparator<App>() {
                @Override
                public int compare(App o1, App o2) {
                    return o1 == null || o2 == null ? -1 :
                            o1.temporaryShortName.compareToIgnoreCase(o2.temporaryShortName);
                }
            };
            // Below API 24 reversed() is not used, so descending order is written out by swapping
            // the two operands.
            this.shortNameReversed = new Comparator<App>() {
                @Override
                public int compare(App o1, App o2) {
                    return o1 == null || o2 == null ? -1 :
                            o2.temporaryShortName.compareToIgnoreCase(o1.temporaryShortName);
                }
            };
        }
    }

    public void sortAppsByName(List<App> apps) {
        Collections.sort(apps, nameComparator);
    }

    /**
     * start is inclusive and end is exclusive, as in Arrays.sort, and only that slice of the array
     * is reordered in place.
     */
    public void sortAppsByTemporaryShortName(App[] apps, int start, int end, boolean ascending) {
        if (ascending) {
            Arrays.sort(apps, start, end, shortNameComparator);
        } else {
            Arrays.sort(apps, start, end, shortNameReversed);
        }
    }

}
