/*
 * Performs a merge join of two sorted row sources. Merger builds a value reader for each key
 * column on each side, plus one shared comparator per key, from the two sides' sort specs. It then
 * walks both sorted iterators in step through a JoinerState that holds each side's current row,
 * keys and their comparison. For each run of equal keys it gives the output stage an
 * EqualsRowStream per side, or a single side for unmatched runs when that side is kept. Afterwards
 * it drains what the stage left unread, so both cursors sit past the run. RowInputRowStream and
 * UnicityProbingRowStream adapt plain input streams to the same RowStream contract.
 */
package com.daltetra.dip.datalayer.join;

import static com.daltetra.dip.datalayer.sort.RowValueAccessorFactory.getComparator;
import static com.daltetra.dip.datalayer.sort.RowValueAccessorFactory.getReader;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.sort.NumberedRow;
import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.RowValueAccessorFactory.ValueReader;
import com.daltetra.dip.datalayer.sort.RowsComparator.NullsOrdering;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.sort.Sorter.SortSpec;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class MergeJoiner {

    /**
     * Bundles one input's stream, schema, column factory and prefix exactly as passed in.
     */
    public static class JoinerInputSide {
        public final RowInputStream is;
        public final Schema schema;
        public final ColumnFactory cf;
        public final String prefix;
        public JoinerInputSide(RowInputStream is, Schema schema, ColumnFactory cf, String prefix) {
            this.is = is;
            this.schema = schema;
            this.cf = cf;
            this.prefix = prefix;
        }
    }   

    public static class JoinerInput {
        public final JoinerInputSide left;
        public final JoinerInputSide right;
        
        public JoinerInput(JoinerInputSide left, JoinerInputSide right) {
            this.left = left;
            this.right = right;
        }
        
        /**
         * Builds a new pair with the sides exchanged and leaves this instance unchanged.
         */
        public JoinerInput swap() {
            return new JoinerInput(right, left);
        }
    }

    public static class JoinerOutput {
        public final ProcessorOutput out;
        public final RowFactory rf;
        public final ColumnFactory cf;
        public JoinerOutput(ProcessorOutput out, RowFactory rf, ColumnFactory cf) {
            this.out = out;
            this.rf = rf;
            this.cf = cf;
        }
    }


    /**
     * next returns null at end of data; seekToBeginning and size should only be called when the
     * matching can* method returns true, since implementations here throw
     * UnsupportedOperationException otherwise.
     */
    public static interface RowStream {
        public NumberedRow next() throws Exception;

        public boolean canSeekToBeginning();

        public void seekToBeginning() throws Exception;

        public boolean canSize();

        public long size();

        public boolean canEstimateMemoryUsed();
    }

    public static class RowInputRowStream implements RowStream {
        private final RowInputStream is;
        /**
         * Number given to the next returned row, starting at 0; it grows only when a row is
         * actually returned.
         */
        private long idx = 0;

        public RowInputRowStream(RowInputStream is) {
            this.is = is;
        }

        /**
         * Wraps each input row with its position; at end of input it returns null without using up
         * a number.
         */
        public NumberedRow next() throws Exception {
            Row r = is.next();
            if (r == null) {
                return null;
            }
            return new NumberedRow(r, idx++);
        }

        /**
         * A plain input stream is read once, so rewinding is reported as unavailable.
         */
        public boolean canSeekToBeginning() {
            return false;
        }

        public void seekToBeginning() throws Exception {
            throw new UnsupportedOperationException();
        }

        public boolean canSize() {
            return false;
        }

        public long size() {
            throw new UnsupportedOperationException();
        }

        public boolean canEstimateMemoryUsed() {
            return false;
        }
    }

    /**
     * Reads up to two rows ahead in the constructor, so the number of rows (none, one, or at least
     * two) is known before any consumer reads; next then replays the buffered rows before reading
     * further from the wrapped stream.
     */
    public static class UnicityProbingRowStream implements RowStream {
        private final RowStream wrapped;

        private NumberedRow first;
        private NumberedRow second;
        private final boolean empty;
        private final boolean unique;

        /**
         * Consumes from the wrapped stream immediately, so it must be built before anything else
         * reads that stream.
         */
        public UnicityProbingRowStream(RowStream wrapped) throws Exception{
            this.wrapped = wrapped;
            first = wrapped.next();
            empty = (first == null);

            if (!empty) {
                second = wrapped.next();
                unique = (second == null);
            } else {
                second = null;
                unique = false;
            }
        }

        /**
         * True only with at least two rows. For example, an empty stream gives empty=true, which
         * yields false; one row gives unique=true, which yields false; two rows give true.
         */
        public boolean notUnique() {
            return !empty && !unique;
        }

        /**
         * Returns first, then second, then delegates; second is only set when first was read, so
         * the original row order is kept.
         */
        public NumberedRow next() throws Exception {
            if (first != null) {
                NumberedRow ret = first;
                first = null;
                return ret;
            }

            if (second != null) {
                NumberedRow ret = second;
                second = null;
                return ret;
            }

            return wrapped.next();
        }

        public boolean canSeekToBeginning() {
            return wrapped.canSeekToBeginning();
        }

        /**
         * Drops the buffered rows so that after rewinding the rows come once from the wrapped
         * stream rather than being replayed twice; the empty and unique flags keep their
         * constructor values.
         */
        public void seekToBeginning() throws Exception {
            wrapped.seekToBeginning();
            second = null;
            first = null;
        }

        public boolean canSize() {
            return wrapped.canSize();
        }

        public long size() {
            return wrapped.size();
        }

        public boolean canEstimateMemoryUsed() {
            return wrapped.canEstimateMemoryUsed();
        }
    }
    /**
     * Mutable holder of a side's schema and factories. The from(JoinerInputSide) variant leaves rf
     * null because an input side carries no row factory.
     */
    public static class JoinerPairStreamSide {
        public Schema schema;
        public ColumnFactory cf;
        public RowFactory rf;

        public static JoinerPairStreamSide from(Schema schema, ColumnFactory cf, RowFactory rf) {
            JoinerPairStreamSide ret = new JoinerPairStreamSide();
            ret.schema = schema;
            ret.cf = cf;
            ret.rf = rf;
            return ret;
        }

        public static JoinerPairStreamSide from(JoinerInputSide input) {
            JoinerPairStreamSide ret = new JoinerPairStreamSide();
            ret.schema = input.schema;
            ret.cf = input.cf;
            return ret;
        }

        public static JoinerPairStreamSide from(Schema schema) {
            JoinerPairStreamSide ret = new JoinerPairStreamSide();
            ret.schema = schema;
            ret.cf = new StreamColumnFactory();
            ret.rf = new StreamRowFactory();
            return ret;
        }
    }

    /**
     * Merger passes null for the side that has no rows in an unmatched run.
     */
    public static interface JoinerStage {
        public void runJoin(RowStream left, RowStream right) throws Exception;
    }

    /**
     * specs lists the key columns in join order and is paired by index with the other side's
     * specs; sorter supplies that side's rows in key order.
     */
    public static class JoinerSide {
        public final Schema schema;
        public final ColumnFactory inputCf;
        public final RowFactory outputRf;
        public final ColumnFactory outputCf;
        public List<SortSpec> specs;
        public Sorter sorter;
        public int rowCount;

        public JoinerSide(Schema schema, ColumnFactory inputCf, ColumnFactory outputCf, RowFactory outputRf) {
            this.schema = schema;
            this.inputCf = inputCf;
            this.outputCf = outputCf;
            this.outputRf = outputRf;
        }
    }

    public static interface JoinerStateReader {
        public void reset() throws IOException;
        public boolean hasNext();
        public RowAndSortMark next();
    }

    /**
     * Shared cursor over both sorted iterators; every advance or reset recomputes cmp, so cmp
     * always reflects the current pair of rows.
     */
    public static class JoinerState {
        private final SortedRowsIterator leftIt;
        private final List<ValueReader> leftReaders;
        private final SortedRowsIterator rightIt;
        private final List<ValueReader> rightReaders;
        private final List<Comparator<Object>> comparators;

        /**
         * Null once the corresponding iterator is exhausted.
         */
        public RowAndSortMark leftRow;
        public RowAndSortMark rightRow;

        // keys of the current rows (null if the row is null)
        public Object[] leftKeys;
        public Object[] rightKeys;

        // result of comparisonOf(leftKeys, rightKeys)
        public int cmp;


        public JoinerState(SortedRowsIterator leftIt, List<ValueReader> leftReaders, SortedRowsIterator rightIt, List<ValueReader> rightReaders, List<Comparator<Object>> comparators) {
            this.leftIt = leftIt;
            this.leftReaders = leftReaders;
            this.rightIt = rightIt;
            this.rightReaders = rightReaders;
            this.comparators = comparators;
        }

        /**
         * Repositions the iterator relative to the given mark and makes that row current, so a
         * reader can replay a run from its first row; the keys and cmp are recomputed against the
         * other side's current keys.
         */
        public void resetLeft(RowAndSortMark row) throws IOException {
            this.leftIt.resetToNext(row);
            this.leftRow = row;
            this.leftKeys = keysOf(leftRow.row.row, leftReaders);
            this.cmp = comparisonOf(leftKeys, rightKeys, comparators);
        }

        public void resetRight(RowAndSortMark row) throws IOException {
            this.rightIt.resetToNext(row);
            this.rightRow = row;
            this.rightKeys = keysOf(rightRow.row.row, rightReaders);
            this.cmp = comparisonOf(leftKeys, rightKeys, comparators);
        }

        /**
         * Moves to the next left row, or to null at the end, and refreshes cmp against the right
         * side's current keys.
         */
        public void advanceLeft() {
            if (leftIt.hasNext()) {
                leftRow = leftIt.next();
                leftKeys = keysOf(leftRow.row.row, leftReaders);
            } else {
                leftRow = null;
                leftKeys = null;
            }

            cmp = comparisonOf(leftKeys, rightKeys, comparators);
        }

        public void advanceRight() {
            if (rightIt.hasNext()) {
                rightRow = rightIt.next();
                rightKeys = keysOf(rightRow.row.row, rightReaders);
            } else {
                rightRow = null;
                rightKeys = null;
            }

            cmp = comparisonOf(leftKeys, rightKeys, comparators);
        }

        /**
         * The reader advances the shared state itself, so consuming it also moves the Merger's
         * left cursor. hasNext stops at the first row whose keys differ from the given keys, and
         * also at the end, where null leftKeys compare as 1.
         */
        public JoinerStateReader readEqualsLeft(RowAndSortMark start, Object[] keys) {
            return new JoinerStateReader(){

                public RowAndSortMark next() {
                    RowAndSortMark ret = leftRow;
                    advanceLeft();
                    return ret;
                }

                public boolean hasNext() {
                    return comparisonOf(leftKeys, keys, comparators) == 0;
                }

                public void reset() throws IOException {
                    resetLeft(start);
                }};
        }

        /**
         * Mirror of readEqualsLeft for the right cursor; only the equality of the arguments
         * matters, so their order is irrelevant.
         */
        public JoinerStateReader readEqualsRight(RowAndSortMark start, Object[] keys) {
            return new JoinerStateReader(){

                public RowAndSortMark next() {
                    RowAndSortMark ret = rightRow;
                    advanceRight();
                    return ret;
                }

                public boolean hasNext() {
                    return comparisonOf(keys, rightKeys, comparators) == 0;
                }

                public void reset() throws IOException {
                    resetRight(start);
                }};
        }


    }

    /**
     * Exposes one key run as a RowStream and unwraps each RowAndSortMark to its NumberedRow;
     * rewinding goes through the reader's reset, which restores the shared state to the run's
     * start.
     */
    private static class EqualsRowStream implements RowStream {
        private final JoinerStateReader reader;

        public EqualsRowStream(JoinerStateReader reader) throws IOException {
            this.reader = reader;
        }

        public NumberedRow next() throws Exception {
            // The first row with a different key is checked by hasNext but never returned, so it
            // stays the state's current row for the Merger.
            return reader.hasNext() ? reader.next().row : null;
        }

        public boolean canSeekToBeginning() {
            return true;
        }

        public void seekToBeginning() throws Exception {
            reader.reset();
        }

        public boolean canSize() {
            return false;
        }

        public long size() {
            throw new UnsupportedOperationException();
        }

        public boolean canEstimateMemoryUsed() {
            return false;
        }
    };


    /**
     * Null arrays sort after non-null ones and two nulls are equal; otherwise the comparison is
     * lexicographic and the first non-zero comparator wins. For example, {1,"x"} vs {1,"y"} gives
     * 0 on the first key, then a negative value on the second.
     */
    private static int comparisonOf(Object[] a, Object[] b, List<Comparator<Object>> comparators) {
        if (a == null && b == null) return 0;
        if (a == null) return 1;
        if (b == null) return -1;

        for (int i = 0; i < comparators.size(); ++i) {
            int cmp = comparators.get(i).compare(a[i], b[i]);
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    /**
     * Reads one value per reader, in key order, so positions line up with the comparators.
     */
    private static Object[] keysOf(Row row, List<ValueReader> readers) {
        Object[] keys = new Object[readers.size()];
        for (int i = 0; i < keys.length; ++i) {
            keys[i] = readers.get(i).read(row);
        }
        return keys;
    }

    /**
     * Drives the merge loop; the keep flags decide whether unmatched key runs reach the output
     * stage or are skipped.
     */
    public static class Merger {
        private final JoinerSide leftSide;
        private final JoinerSide rightSide;
        private final boolean keepUnmatchedLeft;
        private final boolean keepUnmatchedRight;
        private final JoinerStage outputStage;

        /**
         * Set by abort, possibly from another thread; it is only checked at the top of each loop
         * iteration, so the run in progress finishes first.
         */
        private volatile boolean stopped = false;

        public Merger(JoinerSide leftSide,
                JoinerSide rightSide,
                boolean keepUnmatchedLeft,
                boolean keepUnmatchedRight,
                JoinerStage outputStage) {
            this.leftSide = leftSide;
            this.rightSide = rightSide;
            this.keepUnmatchedLeft = keepUnmatchedLeft;
            this.keepUnmatchedRight = keepUnmatchedRight;
            this.outputStage = outputStage;
        }

        public void abort() {
            stopped = true;
        }

        public void iterateJoin() throws Exception {
            List<ValueReader> leftReaders = new ArrayList<ValueReader>();
            List<ValueReader> rightReaders = new ArrayList<ValueReader>();
            List<Comparator<Object>> comparators = new ArrayList<Comparator<Object>>();

            logger.info("Merge using " + JSON.log(leftSide.specs.stream()
                    .map(s -> s.column)
                    .collect(Collectors.toList())));

            // Specs are paired by index and the count comes from the left side, so the right side
            // needs at least as many specs.
            for (int i = 0, n = leftSide.specs.size(); i < n; ++i) {
                String leftColumn = leftSide.specs.get(i).column;
                String rightColumn = rightSide.specs.get(i).column;
                SchemaColumn leftSchemaColumn = leftSide.schema.getColumn(leftColumn);
                SchemaColumn rightSchemaColumn = rightSide.schema.getColumn(rightColumn);
                ValueReader leftReader = getReader(leftSchemaColumn, leftSide.outputCf.column(leftColumn));
                ValueReader rightReader = getReader(rightSchemaColumn, rightSide.outputCf.column(rightColumn));

                // One comparator compares keys from both sides, so both readers must produce the
                // same value class.
                if (!leftReader.resultClass().equals(rightReader.resultClass())) {
                    throw new IllegalArgumentException("Incompatible join key types : " + leftSchemaColumn.getType() + " vs. " + rightSchemaColumn.getType());
                }

                leftReaders.add(leftReader);
                rightReaders.add(rightReader);
                // The comparator is built from the left column and, through the check above, also
                // serves right-side values.
                comparators.add(getComparator(leftSchemaColumn, null, true, NullsOrdering.AUTO));
            }

            // The merge assumes both iterators yield rows in the order these comparators define.
            SortedRowsIterator leftIt = leftSide.sorter.read();
            SortedRowsIterator rightIt = rightSide.sorter.read();

            JoinerState state = new JoinerState(leftIt, leftReaders, rightIt, rightReaders, comparators);

            // Loads the first row of each side; cmp is only meaningful once both sides have been
            // advanced.
            state.advanceLeft();
            state.advanceRight();

            // Runs until both sides are exhausted; because an exhausted side's null keys sort
            // last, leftover rows on the other side fall into the unmatched branches.
            while (!stopped && (state.leftRow != null || state.rightRow != null)) {
                if (state.cmp < 0) {
                    // Left is less
                    logger.trace(() -> "Unmatched left " + JSON.log(state.leftKeys));
                    // The whole run of equal left keys is sent with no right stream.
                    if (keepUnmatchedLeft) {
                        Object[] leftJoinKeys = state.leftKeys;
                        RowAndSortMark leftStart = state.leftRow;
                        JoinerStateReader leftReader = state.readEqualsLeft(leftStart, leftJoinKeys);

                        outputStage.runJoin(new EqualsRowStream(leftReader), null);

                        // The stage may stop early or rewind to the run start, so draining ensures
                        // the left cursor ends past the run; if the stage read everything, hasNext
                        // is already false.
                        while (leftReader.hasNext()) {
                            leftReader.next();
                        }
                    } else {
                        // Skips left rows until left is no longer the smaller side; reaching the
                        // end makes cmp 1 or 0, which ends the loop.
                        while (state.cmp < 0) {
                            state.advanceLeft();
                        }
                    }
                } else if (state.cmp > 0) {
                    // Right is less
                    logger.trace(() -> "Unmatched right " + JSON.log(state.rightKeys));
                    // Same as the left case, with the roles swapped.
                    if (keepUnmatchedRight) {
                        Object[] rightJoinKeys = state.rightKeys;
                        RowAndSortMark rightStart = state.rightRow;
                        JoinerStateReader rightReader = state.readEqualsRight(rightStart, rightJoinKeys);

                        outputStage.runJoin(null, new EqualsRowStream(rightReader));

                        while (rightReader.hasNext()) {
                            rightReader.next();
                        }
                    } else {
                        // Skips right rows until right is no longer the smaller side.
                        while (state.cmp > 0) {
                            state.advanceRight();
                        }
                    }
                } else {
                    // Equality
                    Object[] leftJoinKeys = state.leftKeys;
                    Object[] rightJoinKeys = state.rightKeys;
                    RowAndSortMark leftStart = state.leftRow;
                    RowAndSortMark rightStart = state.rightRow;

                    logger.trace(() -> "Equality on " + JSON.log(leftJoinKeys));
                    // cmp is 0 here, so the two key arrays compare equal and each reader can bound
                    // its run with the other side's keys. Those arrays are captured before any
                    // reading, so they stay fixed while the cursors move.
                    JoinerStateReader leftReader = state.readEqualsLeft(leftStart, rightJoinKeys);
                    JoinerStateReader rightReader = state.readEqualsRight(rightStart, leftJoinKeys);

                    // The stage may consume or rewind either run, for example replaying the right
                    // run for each left row; each reset repositions only its own side.
                    outputStage.runJoin(new EqualsRowStream(leftReader), new EqualsRowStream(rightReader));

                    // Draining left changes leftKeys and cmp, but the right reader compares
                    // against its own captured keys, so the right drain is unaffected.
                    while (leftReader.hasNext()) {
                        leftReader.next();
                    }

                    while (rightReader.hasNext()) {
                        rightReader.next();
                    }
                }
            }
        }
    }

    /**
     * Shared by every Merger for merge and trace messages.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.join.mergerjoiner");
}
