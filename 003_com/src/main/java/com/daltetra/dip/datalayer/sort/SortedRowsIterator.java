/*
 * Merges several already sorted spilled chunks into one sorted stream, keeping one head row per
 * chunk in a priority queue ordered by the rows comparator. Each returned row carries a Mark that
 * holds the position of every chunk and the row index, taken just before that row left the queue.
 * From that Mark, reset can rewind all chunks and rebuild the queue to replay from that row. With
 * a rank comparator, rows that compare equal share a rank and count up a position within it.
 */
package com.daltetra.dip.datalayer.sort;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public class SortedRowsIterator implements Iterator<RowAndSortMark> {
    /**
     * Pairs a head row with the index of its chunk, so that chunk can be advanced once the row is
     * polled.
     */
    private class RowAndChunk {
        private final RowAndFileMark rowAndMark;
        private final int chunkIndex;

        RowAndChunk(RowAndFileMark rowAndMark, int chunkIndex) {
            this.rowAndMark = rowAndMark;
            this.chunkIndex = chunkIndex;
        }
    }

    /**
     * Orders queue entries by their rows alone, so the head of the queue is the smallest row
     * across all chunks.
     */
    private class RowAndChunkComparator implements Comparator<RowAndChunk> {
        private final Comparator<NumberedRow> rowComparator;

        RowAndChunkComparator(Comparator<NumberedRow> rowComparator) {
            this.rowComparator = rowComparator;
        }

        @Override
        public int compare(RowAndChunk a, RowAndChunk b) {
            return rowComparator.compare(a.rowAndMark.row, b.rowAndMark.row);
        }
    }

    /**
     * Snapshot of the merge state at one row: one chunk mark per chunk, in chunk order, plus the
     * row index before that row was returned.
     */
    public static class Mark {
        final List<SpilledRowsIterator.Mark> marks;
        public final long index;
        // rank and positionInRank are only computed when rankComparator is not null
        public long rank;
        public long positionInRank;

        Mark(List<SpilledRowsIterator.Mark> marks, long index) {
            this.marks = marks;
            this.index = index;
        }
    }

    private final List<SpilledRowsIterator> chunks = Lists.newArrayList();
    private final PriorityQueue<RowAndChunk> queue;
    private final RowsComparator comparator;
    private final Comparator<NumberedRow> rankComparator;
    /**
     * Counts the rows returned so far, which is also the index stored in the next row's mark.
     */
    public long rowIndex = 0;
    public long rowRank = 0;
    public long rowPositionInRank = 0;
    public NumberedRow lastRow = null;

    public long resetCount = 0;
    public long resetToNextCount = 0;
    public long populateCount = 0;
    public long nextCount = 0;

    /**
     * Per-chunk position of the row currently queued from that chunk, in chunk order; resetting a
     * chunk to it reads that row again.
     */
    private final List<SpilledRowsIterator.Mark> marks = Lists.newArrayList();

    public SortedRowsIterator(List<SortingChunk> chunks, SpilledRowsStorage storage, RowFactory rf, ColumnFactory cf,
            RowsComparator comparator) throws IOException {
        this(chunks, storage, rf, cf, comparator, null);
    }

    public SortedRowsIterator(List<SortingChunk> chunks, SpilledRowsStorage storage, RowFactory rf, ColumnFactory cf,
            RowsComparator comparator, Comparator<NumberedRow> rankComparator) throws IOException {
        this.rankComparator = rankComparator;
        for (SortingChunk chunk : chunks) {
            this.chunks.add(new SpilledRowsIterator(storage.newReader(rf, cf), chunk.getSpilledRows()));
        }
        this.comparator = comparator;
        // PriorityQueue rejects an initial capacity below one, so an empty chunk list still gets
        // capacity 1; the queue then stays empty and hasNext is false.
        queue = new PriorityQueue<RowAndChunk>(Math.max(chunks.size(), 1), new RowAndChunkComparator(comparator));
        populateQueue();
    }

    /**
     * Records each chunk's mark before reading its next row, then queues that row; exhausted
     * chunks add a mark but no row.
     */
    private void populateQueue() throws IOException {
        populateCount++;

        queue.clear();
        marks.clear();

        for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
            SpilledRowsIterator chunk = chunks.get(chunkIndex);

            marks.add(chunk.mark());
            if (chunk.hasNext())
                queue.offer(new RowAndChunk(chunk.next(), chunkIndex));
        }
    }

    private Mark mark() {
        // Copies the list because next updates marks in place, which would otherwise change marks
        // already handed out.
        return new Mark(Lists.newArrayList(marks), rowIndex);
    }

    // reposition to a position already read by this iterator
    public void reset(RowAndSortMark rowAndSortMark) throws IOException {
        resetCount++;

        // The marked row is already the next one to be returned, so no rewind is needed.
        if (rowIndex == rowAndSortMark.mark.index)
            return;

        rowIndex = rowAndSortMark.mark.index;
        rowRank = rowAndSortMark.mark.rank;
        // lastRow is the marked row itself, so replaying it keeps the rank and adds one to the position.
        rowPositionInRank = rowAndSortMark.mark.positionInRank - 1;
        lastRow = rowAndSortMark.row;

        for (int i = 0; i < chunks.size(); i++)
            chunks.get(i).reset(rowAndSortMark.mark.marks.get(i));

        populateQueue();
    }

    /**
     * After next returns a row, rowIndex equals its mark index plus one, so that case needs no
     * work; otherwise this rewinds to the row and consumes it, which also restores the rank state.
     */
    public void resetToNext(RowAndSortMark rowAndSortMark) throws IOException {
        resetToNextCount++;

        if (rowIndex == rowAndSortMark.mark.index + 1)
            return;
        reset(rowAndSortMark);
        next();
    }

    @Override
    public boolean hasNext() {
        return queue.size() > 0;
    }

    @Override
    public RowAndSortMark next() {
        // Returns null when every chunk is exhausted rather than throwing.
        if (!hasNext())
            return null;
        try {
            nextCount++;

            // Taken before polling, so it still holds this row's chunk position and the row index
            // from before this row.
            Mark mark = mark();

            RowAndChunk rowAndChunk = queue.poll();

            rowIndex += 1;
            rowPositionInRank += 1;
            // Rank keys A, A, B give rank 1 position 0, then rank 1 position 1, then rank 2
            // position 0; without a rank comparator the rank stays 0 and the position counts every
            // row.
            if (rankComparator != null) {
                if (lastRow == null) {
                    rowRank += 1;
                    rowPositionInRank = 0;
                } else if (rankComparator.compare(lastRow, rowAndChunk.rowAndMark.row) != 0) {
                    rowRank += 1;
                    rowPositionInRank = 0;
                }
            }
            mark.rank = rowRank;
            mark.positionInRank = rowPositionInRank;

            SpilledRowsIterator chunk = chunks.get(rowAndChunk.chunkIndex);
            // Only the chunk that supplied the polled row advances; its mark is taken before
            // reading its replacement head row.
            marks.set(rowAndChunk.chunkIndex, chunk.mark());
            if (chunk.hasNext()) {
                queue.offer(new RowAndChunk(chunk.next(), rowAndChunk.chunkIndex));
            }

            lastRow = rowAndChunk.rowAndMark.row;
            return new RowAndSortMark(rowAndChunk.rowAndMark.row, mark);
        } catch (IOException e) {
            throw new RuntimeException("Could not iterate sorted rows", e);
        }
    }

    @Override
    public void remove() {
        throw new NotImplementedException();
    }

    /**
     * Sums the reader counters of all chunks and adds the comparator's comparison and cache
     * counts.
     */
    public String stats() {
        long positionCount = 0;
        long repositionCount = 0;
        long fillCount = 0;
        for (SpilledRowsIterator chunk : chunks) {
            positionCount += chunk.fileReader.positionCount;
            repositionCount += chunk.fileReader.repositionCount;
            fillCount += chunk.fileReader.fillCount;
        }
        return "nextCount=" + nextCount + " resetCount=" + resetCount + ", resetToNextCount=" + resetToNextCount + ", populateCount="
                + populateCount + ", positionCount=" + positionCount + ", repositionCount=" + repositionCount + ", fillCount=" + fillCount
                + ", comparisons=" + comparator.count + ", cache hit=" + comparator.cacheHit + ", cache miss=" + comparator.cacheMiss;
    }
}
