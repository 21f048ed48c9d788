/*
 * hash combines values through Arrays.hashCode, and deepEquals compares two objects by content.
 * deepEquals requires identical runtime classes and compares primitive arrays element by element.
 * It walks Lists index by index, recursing into each element, and otherwise falls back to
 * Objects.equals.
 */
package app.util;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Equality {
    public static int hash(Object... os) {
        return Arrays.hashCode(os);
    }

    public static boolean deepEquals(Object l, Object r) {
        if (l == r) {
            return true;
        }

        // Classes must match exactly, so an ArrayList and a LinkedList holding the same elements
        // are unequal.
        if (l == null || r == null || l.getClass() != r.getClass()) {
            return false;
        }

        if (l instanceof int[]) {
            return Arrays.equals((int[]) l, (int[]) r);
        }
        if (l instanceof short[]) {
            return Arrays.equals((short[]) l, (short[]) r);
        }
        if (l instanceof byte[]) {
            return Arrays.equals((byte[]) l, (byte[]) r);
        }
        if (l instanceof long[]) {
            return Arrays.equals((long[]) l, (long[]) r);
        }
        if (l instanceof float[]) {
            return Arrays.equals((float[]) l, (float[]) r);
        }
        if (l instanceof double[]) {
            return Arrays.equals((double[]) l, (double[]) r);
        }
        if (l instanceof char[]) {
            return Arrays.equals((char[]) l, (char[]) r);
        }
        if (l instanceof List) {
            //noinspection rawtypes
            List ll = (List) l;
            //noinspection rawtypes
            List rr = (List) r;
            if (ll.size() != rr.size()) {
                return false;
            }

            // The recursion makes nested lists compare by content; for example, two separate [[1,
            // 2]] lists are equal because their inner lists match element by element.
            for (int i = 0; i < ll.size(); i++) {
                if (!deepEquals(ll.get(i), rr.get(i))) {
                    return false;
                }
            }

            return true;
        }

        return Objects.equals(l, r);
    }
}
