/*
 * Stand-in for the support library's ArraySet (Google's repository can't be reached here): a Set.
 */
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Keeps insertion order, unlike the support class, which iterates in hash order.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
