/*
 * Keeps longs in a primitive Trove list, using no_entry_value as a sentinel for missing entries,
 * starting at Long.MIN_VALUE. addNullable stores null as the sentinel and stores real values while
 * updating running min and max fields. When a real value collides with the sentinel, addNullable
 * moves the sentinel. getNullable maps the sentinel back to null, and the min() and max()
 * overrides rescan the backing array, skipping the sentinel, instead of reading those fields.
 */
package com.daltetra.dip.pivot.backend.sql.utils;

import gnu.trove.list.array.TLongArrayList;

public class NullableLongArrayList extends TLongArrayList {
    /**
     * Updated only by addNullable for non-null values; values added through other list methods do
     * not move these bounds.
     */
    public long min = Long.MAX_VALUE;
    public long max = Long.MIN_VALUE;

    private static final long serialVersionUID = 981725346657057622L;

    public NullableLongArrayList() {
        super();
        this.no_entry_value = Long.MIN_VALUE;
    }

    public NullableLongArrayList(NullableLongArrayList copyFrom) {
        super(copyFrom);
        // Copying the sentinel along with the data keeps copied missing markers missing.
        this.no_entry_value = copyFrom.no_entry_value;
        this.min = copyFrom.min;
        this.max = copyFrom.max;
    }

    public void addNullable(Long val) {
        if (val == null) {
            // Adds a missing value
            this.add(this.no_entry_value);
        } else if (val != this.no_entry_value) {
            this.add(val);
            this.min = Math.min(val, this.min);
            this.max = Math.max(val, this.max);
        } else {
            /*
             * If the value is the no entry value, then search until the current value is
             * not used. Then set the no_entry_value to this value, set all no_entry_value
             * to this value and add the val value
             */
            boolean isValid = false;
            // Example: the sentinel is Long.MIN_VALUE and Long.MIN_VALUE arrives as a real value.
            // The search tries Long.MIN_VALUE + 1 and scans the list for it. If it is unused,
            // every old marker is rewritten to it, and then Long.MIN_VALUE is stored as data.
            long newNoEntryValue = this.no_entry_value;
            while (!isValid) {
                newNoEntryValue++;
                isValid = true;
                for (int i = 0; i < this.size(); i++) {
                    if (this.get(i) == newNoEntryValue) {
                        isValid = false;
                        break;
                    }
                }
            }
            for (int i = 0; i < this.size(); i++) {
                if (this.get(i) == this.no_entry_value) {
                    this.set(i, newNoEntryValue);
                }
            }
            this.no_entry_value = newNoEntryValue;
            this.add(val);
            this.min = Math.min(val, this.min);
            this.max = Math.max(val, this.max);
        }
    }

    public Long getNullable(int idx) {
        long v = this.get(idx);
        if (v == this.no_entry_value) {
            return null;
        } else {
            return v;
        }
    }

    @Override
    public long min() {
        // size() counts sentinel entries too, so this only rejects a list with no entries at all.
        if (size() == 0) throw new IllegalStateException("cannot find minimum of an empty list");
        // If every entry is the sentinel, nothing passes the test and Long.MAX_VALUE is returned;
        // max() likewise returns Long.MIN_VALUE.
        long min = Long.MAX_VALUE;
        for (int i = 0; i < _pos; i++) {
            if (_data[i] < min && _data[i] != no_entry_value) {
                min = _data[i];
            }
        }
        return min;
    }

    @Override
    public long max() {
        if (size() == 0) throw new IllegalStateException("cannot find maximum of an empty list");
        long max = Long.MIN_VALUE;
        for (int i = 0; i < _pos; i++) {
            if (_data[i] > max && _data[i] != no_entry_value) {
                max = _data[i];
            }
        }
        return max;
    }

    @Override
    public NullableLongArrayList clone() {
        return new NullableLongArrayList(this);
    }
}
