/*
 * Marker for descriptors of Python elements; it adds no methods.
 */
package com.daltetra.dip.custom;

public interface ICustomPythonElementLoadedDesc extends IElementLoadedDesc {
}
