/*
 * Marker for descriptors of Java elements; it adds no methods.
 */
package com.daltetra.dip.custom;

public interface ICustomJavaElementLoadedDesc extends IElementLoadedDesc {
}
