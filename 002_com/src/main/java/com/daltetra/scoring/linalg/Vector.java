/*
 * Contract for a fixed-length numeric vector that tells stored entries apart from missing ones and
 * exports its values as an array or list.
 */
package com.daltetra.scoring.linalg;

import java.io.Serializable;
import java.util.List;

public interface Vector extends Serializable {
    double get(int i);
    Iterable<Integer> activeIndices();
    boolean isActive(int i);
    boolean isMissing(int i);
    int size();
    double[] toArray();
    List<Double> toList();
}
