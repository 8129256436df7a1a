/*
 * Holds a string of data together with an integer shape array and minimum and maximum bounds.
 */
package com.daltetra.dip.eda.compute.utils;

import com.daltetra.dip.utils.ImmutableValueObject;

public class CompactedArray extends ImmutableValueObject {
    public String data;
    public int[] shape;
    public double vmin;
    public double vmax;
}
