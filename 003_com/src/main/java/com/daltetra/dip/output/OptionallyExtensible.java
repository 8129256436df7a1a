/*
 * Writers that can return a variant of themselves with extensible behaviour.
 */
package com.daltetra.dip.output;

public interface OptionallyExtensible<T extends OutputWriter> {
    public T withExtensible();
}
