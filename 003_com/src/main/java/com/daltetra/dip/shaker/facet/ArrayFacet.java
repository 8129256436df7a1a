package com.daltetra.dip.shaker.facet;

/**
 * The most frequent items of a column of JSON arrays. An item is counted once for each row that
 * holds it; missing and nok are the shares of empty cells and of cells that are not arrays.
 */
public class ArrayFacet extends AlphanumLikeFacet {
}
