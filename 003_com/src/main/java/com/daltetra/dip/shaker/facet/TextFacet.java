package com.daltetra.dip.shaker.facet;

/**
 * The most frequent tokens of a text column. Percentages are shares of all tokens; missing is the
 * share of blank cells.
 */
public class TextFacet extends AlphanumLikeFacet {
}
