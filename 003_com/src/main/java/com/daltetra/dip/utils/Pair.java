/*
 * Holds two final values compared by content. equals and hashCode both rely on first and second
 * through Objects, so either value may be null, and equal pairs hash alike, as map keys require.
 */
package com.daltetra.dip.utils;

import java.util.Objects;

/**
 * An immutable pair of values, usable as a map key.
 */
public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
