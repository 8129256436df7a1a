/*
 * Stores longs in an array that starts with 16 slots and doubles when full. size marks the valid
 * prefix, and get, the iterator and getValidDataCopy read only that prefix.
 */
package com.daltetra.dip.utils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A growable list of primitive longs, without boxing.
 */
public class LongList implements Iterable<Long> {
    private long[] data = new long[16];
    private int size;

    public void add(long value) {
        if (size == data.length) {
            // The 17th add grows 16 slots to 32. The array never has 0 slots, so doubling always
            // adds room.
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public long get(int i) {
        if (i < 0 || i >= size) {
            throw new IndexOutOfBoundsException("Index " + i + " out of " + size);
        }
        return data[i];
    }

    public int size() {
        return size;
    }

    /** A copy of the values, exactly size() long */
    public long[] getValidDataCopy() {
        return Arrays.copyOf(data, size);
    }

    @Override
    public Iterator<Long> iterator() {
        // The iterator reads data and size at each call, so values added during iteration are
        // seen. Each next boxes a value.
        return new Iterator<Long>() {
            private int i;

            @Override
            public boolean hasNext() {
                return i < size;
            }

            @Override
            public Long next() {
                if (i >= size) {
                    throw new NoSuchElementException();
                }
                return data[i++];
            }
        };
    }
}
