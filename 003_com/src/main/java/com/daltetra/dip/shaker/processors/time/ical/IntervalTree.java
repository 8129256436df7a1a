package com.daltetra.dip.shaker.processors.time.ical;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static interval tree over ranges with an inclusive lower bound and an exclusive upper bound.
 * The ranges are sorted by lower bound and every node of the implicit balanced tree keeps the
 * range of its subtree with the highest upper bound, so that searches skip whole subtrees.
 */
public class IntervalTree<T extends IntervalTree.Range<T, K>, K> {

    /** A range that compares its bounds to other ranges and to keys. */
    public interface Range<T, K> {
        int compareLowerBoundToRange(T other);

        int compareUpperBoundToRange(T other);

        int compareLowerBoundToScalar(K key);

        int compareUpperBoundToScalar(K key);
    }

    private final List<T> sorted;
    private final List<T> maxUpper;

    public IntervalTree(Collection<T> ranges) {
        this.sorted = new ArrayList<>(ranges);
        this.sorted.sort(T::compareLowerBoundToRange);
        this.maxUpper = new ArrayList<>(sorted);
        build(0, sorted.size() - 1);
    }

    public int size() {
        return sorted.size();
    }

    private T build(int lo, int hi) {
        if (lo > hi) {
            return null;
        }
        int mid = (lo + hi) >>> 1;
        T best = sorted.get(mid);
        T left = build(lo, mid - 1);
        T right = build(mid + 1, hi);
        if (left != null && left.compareUpperBoundToRange(best) > 0) {
            best = left;
        }
        if (right != null && right.compareUpperBoundToRange(best) > 0) {
            best = right;
        }
        maxUpper.set(mid, best);
        return best;
    }

    /** The ranges that hold at least one key from 'from' to 'to', both included. */
    public List<T> search(K from, K to) {
        List<T> ret = new ArrayList<>();
        search(0, sorted.size() - 1, from, to, ret);
        return ret;
    }

    private void search(int lo, int hi, K from, K to, List<T> ret) {
        if (lo > hi) {
            return;
        }
        int mid = (lo + hi) >>> 1;
        // No range of this subtree ends after 'from'
        if (maxUpper.get(mid).compareUpperBoundToScalar(from) <= 0) {
            return;
        }
        search(lo, mid - 1, from, to, ret);
        T range = sorted.get(mid);
        // This range and all ranges to its right start after 'to'
        if (range.compareLowerBoundToScalar(to) > 0) {
            return;
        }
        if (range.compareUpperBoundToScalar(from) > 0) {
            ret.add(range);
        }
        search(mid + 1, hi, from, to, ret);
    }
}
