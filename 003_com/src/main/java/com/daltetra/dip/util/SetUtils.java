/*
 * Returns new HashSet copies with elements removed or added, leaving both argument sets unchanged;
 * iteration order of the result is unspecified.
 */
package com.daltetra.dip.util;

import java.util.HashSet;
import java.util.Set;

public class SetUtils {

    public static <T> Set<T> removeElements(Set<T> baseElements, Set<T> elementsToRemove) {
        Set<T> newSet = new HashSet<T>(baseElements);
        newSet.removeAll(elementsToRemove);
        return newSet;
    }
    
    public static <T> Set<T> addElements(Set<T> baseElements, Set<T> elementsToAdd) {
        Set<T> newSet = new HashSet<T>(baseElements);
        newSet.addAll(elementsToAdd);
        return newSet;
    }
    
}
