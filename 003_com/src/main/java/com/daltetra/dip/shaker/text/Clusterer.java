package com.daltetra.dip.shaker.text;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Groups similar strings: values are given one by one to populate, then endPopulate is called
 * once, then getClusters returns the groups of more than one value, largest first. A search that
 * runs out of time returns what it found so far and hasTimedOut then reports it.
 */
public abstract class Clusterer {

    protected volatile boolean timedOut = false;

    public abstract void populate(String s);

    public void endPopulate() {
    }

    /**
     * @param radius  how far apart two values of a cluster may be
     * @param timeOut seconds allowed for the search
     */
    public abstract List<Set<String>> getClusters(float radius, int timeOut);

    public boolean hasTimedOut() {
        return timedOut;
    }

    /** Orders clusters from the largest to the smallest. */
    protected static class SizeComparator implements Comparator<Set<String>> {
        @Override
        public int compare(Set<String> a, Set<String> b) {
            return Integer.compare(b.size(), a.size());
        }
    }
}
