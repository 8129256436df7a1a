package com.daltetra.dip.datalayer.streamimpl;

import com.daltetra.dip.datalayer.Column;

/**
 * A column of a StreamColumnFactory. storageIndex is where StreamRows keep its value; visible
 * columns are linked in display order through prev and next.
 */
public class StreamColumn extends Column {

    String name;
    StreamColumnFactory columnFactory;
    int storageIndex;
    boolean visible;
    StreamColumn prev;
    StreamColumn next;

    @Override
    public String getName() {
        return name;
    }

    /** Renames the column in its factory too; the storage index is kept. */
    @Override
    public StreamColumn setName(String name) {
        columnFactory.renameColumn(this, name);
        return this;
    }

    @Override
    public String toString() {
        return "<StreamColumn " + name + "@" + storageIndex + ">";
    }
}
