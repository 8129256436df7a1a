/*
 * Hands out one StreamColumn per name and keeps two views of them. nameToCol holds every column,
 * visible or not. A doubly linked list through prev and next, from firstVisibleColumn to
 * lastVisibleColumn, gives the order of the visible columns. Each new name gets the next storage
 * index, and later reordering or renaming never changes that index. Every change to the list or
 * map sets cachedColumns to null, so the next columns call rebuilds the snapshot. Public methods
 * synchronize on the instance, and the private link helpers rely on being called with that lock
 * held.
 */
package com.daltetra.dip.datalayer.streamimpl;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.utils.DKULogger;
import com.google.api.client.util.Lists;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class StreamColumnFactory implements ColumnFactory {
    /**
     * Holds both visible and invisible columns; renameColumn re-keys entries here.
     */
    private final Map<String, StreamColumn> nameToCol = new HashMap<>();
    /**
     * Stack captured at construction; shown in the mixed-factory warning so the creator can be
     * found.
     */
    private final String creationSite;

    /**
     * Only ever incremented, so storage indices stay unique even after renames drop map entries.
     */
    private int currentStorageIndex = 0;
    private StreamColumn firstVisibleColumn;
    private StreamColumn lastVisibleColumn;
    /**
     * Null means stale; it is rebuilt lazily by columns().
     */
    private Iterable<Column> cachedColumns;
    private boolean complainedAboutMixedUpColumnFactories;

    public StreamColumnFactory() {
        this.creationSite = takeShortStack();
    }

    /**
     * Columns are made visible in schema order; a repeated name returns the existing column
     * without taking a new index.
     */
    public StreamColumnFactory(Schema schema) {
        this.creationSite = takeShortStack(); // useful for logging
        for (SchemaColumn sc : schema.getColumns()) {
            this.column(sc.getName());
        }
    }

    /**
     * Appends an invisible column to the tail of the visible list; the asserts check that it is
     * not yet linked.
     */
    private void ensureVisible(StreamColumn sc) {
        if (sc.visible) {
            return;
        }

        // let's add this column to the visible ones...
        sc.visible = true;

        assert sc.next == null;
        assert sc.prev == null;

        if (lastVisibleColumn == null) {
            // this is the first column...
            assert firstVisibleColumn == null;
            lastVisibleColumn = sc;
            firstVisibleColumn = sc;
        } else {
            moveAfter(lastVisibleColumn, sc);
        }

        cachedColumns = null; // invalidate
    }

    /**
     * Skipping 2 frames drops getStackTrace and takeShortStack themselves. The next 10 caller
     * frames are kept, each indented and put on its own line.
     */
    String takeShortStack() {
        return Arrays.stream(Thread.currentThread().getStackTrace())
                .skip(2)
                .limit(10)
                .map(val -> "      " + val)
                .collect(Collectors.joining("\n"));
    }

    @VisibleForTesting
    synchronized void doNotComplainAboutMixedUpColumnFactories() {
        complainedAboutMixedUpColumnFactories = true;
    }

    /**
     * Logs only once per factory. The unsynchronized check is a fast path, and the recheck under
     * the lock lets only one thread set the flag and log.
     */
    void complainAboutMixedUpColumnFactories(StreamColumn col) {
        if (complainedAboutMixedUpColumnFactories) {
            return;
        }
        synchronized (this) {
            if (complainedAboutMixedUpColumnFactories) {
                return;
            }
            complainedAboutMixedUpColumnFactories = true;
        }

        String message = "Attempted to access column \"" + col.getName() + "\" using a different stream column factory: this might affect performance. \nRow's own column factory comes from:\n"
                + creationSite + "\nOther column factory from:\n"
                + col.columnFactory.creationSite + "\nIssue located:\n" + takeShortStack();
        logger.warn(message);
    }

    /**
     * col is detached first so its old neighbours are relinked. For example, with A B C,
     * moveAfter(A, C) detaches C, leaving A B with B as tail. It then splices C between A and B,
     * giving A C B. When before is the tail, col becomes the new tail.
     */
    private void moveAfter(StreamColumn before, StreamColumn col) {
        if (before == col) {
            return; // you never know...
        }
        detach(col);
        if (before.next == null) {
            assert before == lastVisibleColumn;
            lastVisibleColumn = col;
        } else {
            before.next.prev = col;
            col.next = before.next;
        }
        col.prev = before;
        before.next = col;
        cachedColumns = null;
    }

    /**
     * Mirror of moveAfter: when after is the head, col becomes the new head.
     */
    private void moveBefore(StreamColumn after, StreamColumn col) {
        if (after == col) {
            return; // you never know...
        }
        detach(col);

        if (after.prev == null) {
            assert after == firstVisibleColumn;
            firstVisibleColumn = col;
        } else {
            after.prev.next = col;
            col.prev = after.prev;
        }

        col.next = after;
        after.prev = col;
        cachedColumns = null;
    }

    /**
     * Head and tail are moved past col before it is unlinked; the visible flag is left unchanged.
     */
    private void detach(StreamColumn col) {
        if (col == lastVisibleColumn) {
            lastVisibleColumn = col.prev;
        }
        if (col == firstVisibleColumn) {
            firstVisibleColumn = col.next;
        }

        if (col.prev != null) {
            col.prev.next = col.next;
        }
        if (col.next != null) {
            col.next.prev = col.prev;
        }
        col.prev = null;
        col.next = null;
        cachedColumns = null;
    }

    /**
     * An existing name returns its column whatever its visibility. A new name gets an unlinked,
     * invisible column with the next storage index.
     */
    synchronized StreamColumn invisibleColumn(String name) {
        StreamColumn sc = nameToCol.get(name);
        if (sc != null) {
            return nameToCol.get(name);
        }
        sc = new StreamColumn();
        sc.name = name;
        sc.columnFactory = this;
        sc.storageIndex = currentStorageIndex;
        currentStorageIndex++;

        nameToCol.put(name, sc);
        cachedColumns = null; // invalidate
        return sc;
    }

    synchronized StreamColumn getColumnIncludingInvisible(String name) {
        return nameToCol.get(name);
    }

    @Override
    public synchronized StreamColumn getColumn(String name) {
        StreamColumn col = getColumnIncludingInvisible(name);
        if (col != null && col.visible) {
            return col;
        }
        return null;
    }

    @Override
    public synchronized StreamColumn column(String name) {
        StreamColumn sc = invisibleColumn(name);
        ensureVisible(sc);
        return sc;
    }

    @Override
    public synchronized Column column(String name, Processor.ProcessorRole role) {
        return column(name);
    }

    @Override
    public synchronized Column columnAfter(String before, String newCol) {
        StreamColumn col = (StreamColumn) getColumn(newCol);
        if (col == null) {
            col = column(newCol);
        } else {
            return col;
        }
        StreamColumn beforeCol = (StreamColumn) getColumn(before);
        if (beforeCol != null) {
            moveAfter(beforeCol, col);
        }

        return col;
    }

    @Override
    public synchronized Column columnAfter(String before, String after, Processor.ProcessorRole role) {
        return columnAfter(before, after);
    }

    @Override
    public synchronized Column columnBefore(String after, String newCol) {
        StreamColumn col = (StreamColumn) getColumn(newCol);
        if (col == null) {
            col = column(newCol);
        } else {
            return col;
        }
        StreamColumn afterCol = (StreamColumn) getColumn(after);
        if (afterCol != null) {
            moveBefore(afterCol, col);
        }

        return col;
    }

    @Override
    public synchronized Column columnBefore(String after, String newCol, Processor.ProcessorRole role) {
        return columnBefore(after, newCol);
    }

    @Override
    public synchronized Column getColumnAfter(String current) {
        StreamColumn sc = getColumn(current);
        return sc != null ? sc.next : null;
    }

    @Override
    public synchronized void deleteColumn(String name) {
        // does nothing (actually)
    }

    @Override
    public synchronized void moveAtStart(String name) {
        StreamColumn sc = getColumn(name);
        if (sc != null && firstVisibleColumn != null) {
            moveBefore(firstVisibleColumn, sc);
        }
    }

    @Override
    public synchronized void moveAtEnd(String name) {
        StreamColumn sc = getColumn(name);
        if (sc != null && lastVisibleColumn != null) {
            moveAfter(lastVisibleColumn, sc);
        }
    }

    @Override
    public synchronized void moveBefore(String after, String name) {
        StreamColumn afterCol = getColumn(after);
        StreamColumn nameCol = getColumn(name);
        if (afterCol != null && nameCol != null) {
            moveBefore(afterCol, nameCol);
        }
    }

    @Override
    public synchronized void moveAfter(String before, String name) {
        StreamColumn beforeCol = getColumn(before);
        StreamColumn nameCol = getColumn(name);
        if (beforeCol != null && nameCol != null) {
            moveAfter(beforeCol, nameCol);
        }
    }

    /**
     * Fresh list in HashMap order, not in display order.
     */
    synchronized List<Column> columnsIncludingInvisible() {
        return Lists.newArrayList(nameToCol.values());
    }

    @Override
    public synchronized Iterable<Column> columns() {
        if (cachedColumns != null) {
            return cachedColumns;
        }

        // Map size is an upper bound on the number of visible columns.
        List<Column> out = new ArrayList<>(nameToCol.size());
        for (StreamColumn sc = firstVisibleColumn; sc != null; sc = sc.next) {
            out.add(sc);
        }

        cachedColumns = Iterables.unmodifiableIterable(out);
        return cachedColumns;
    }

    /**
     * Renaming to the current name does nothing. If another visible column already holds newName,
     * it is unlinked and dropped from the map, and the renamed column takes the name. The renamed
     * column keeps its position and storage index.
     */
    synchronized void renameColumn(StreamColumn streamColumn, String newName) {
        assert streamColumn.visible;

        if (Objects.equals(newName, streamColumn.name)) {
            return;
        }

        StreamColumn overriddenColumn = nameToCol.get(newName);
        if (overriddenColumn != null && overriddenColumn.visible) {
            detach(overriddenColumn);
            nameToCol.remove(newName);
        }

        nameToCol.remove(streamColumn.name);
        streamColumn.name = newName;
        nameToCol.put(newName, streamColumn);
        cachedColumns = null; // invalidate columns
    }

    // -- vals for debugging/logging

    public synchronized List<String> getUnknownInputColumnBuffer() {
        return unknownInputColumnsBuffer;
    }

    /**
     * Neither field is read or written elsewhere in this class.
     */
    public List<String> unknownInputColumnsBuffer = new ArrayList<>();
    public boolean storeMessages = false;

    private static final DKULogger logger = DKULogger.getLogger(StreamColumnFactory.class);

}
