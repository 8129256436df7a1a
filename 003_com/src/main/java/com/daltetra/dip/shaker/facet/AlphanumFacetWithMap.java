package com.daltetra.dip.shaker.facet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A facet for coloring values: the listed values are the frequent ones, each with its rank in
 * frequentIndex; values seen more than once but not listed are infrequent; values seen once are
 * in neither set.
 */
public class AlphanumFacetWithMap extends AlphanumLikeFacet {
    public Set<String> frequent = new HashSet<>();
    public Map<String, Integer> frequentIndex = new HashMap<>();
    public Set<String> infrequent = new HashSet<>();
}
