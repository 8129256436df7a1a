/*
 * Holds three values in public final fields and compares them element by element, so equal triples
 * give equal hash codes and can serve as map keys.
 */
package com.daltetra.dip.utils;

import java.util.Objects;

/**
 * An immutable triple of values, usable as a map key.
 */
public class Tuple3<A, B, C> {
    public final A _1;
    public final B _2;
    public final C _3;

    public Tuple3(A a, B b, C c) {
        this._1 = a;
        this._2 = b;
        this._3 = c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The check ignores type parameters, so triples of any element types are equal when their
        // elements are, and null elements match through Objects.equals.
        if (!(o instanceof Tuple3)) {
            return false;
        }
        Tuple3<?, ?, ?> other = (Tuple3<?, ?, ?>) o;
        return Objects.equals(_1, other._1) && Objects.equals(_2, other._2) && Objects.equals(_3, other._3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_1, _2, _3);
    }

    @Override
    public String toString() {
        return "(" + _1 + ", " + _2 + ", " + _3 + ")";
    }
}
