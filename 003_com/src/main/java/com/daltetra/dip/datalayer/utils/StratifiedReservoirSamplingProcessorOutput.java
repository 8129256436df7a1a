/*
 * Keeps a stratified random sample in memory, with one reservoir for each value of a chosen
 * column. Each reservoir is filled by reservoir sampling as rows arrive. The constructors size
 * each reservoir in advance from per-value counts, using either a total record target or a ratio.
 * emitRow routes each row to its value's reservoir, and lastRowEmitted copies every reservoir into
 * the target MemTable. If a positive memory limit is set and reached, the rows gathered so far are
 * copied into the table and an exception is thrown.
 */
package com.daltetra.dip.datalayer.utils;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SinkProcessorOutput;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.shaker.facet.CountMap;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dip.warnings.WithWarningsContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;

public class StratifiedReservoirSamplingProcessorOutput extends SinkProcessorOutput implements WithWarningsContext {

    private static DKULogger logger = DKULogger.getLogger("dku.sampling.stratified");

    /**
     * Per-value state: the kept rows, the number to keep, and the number of rows seen so far for
     * this value.
     */
    private static class ModalityReservoir {
        List<MemRow> rows = new ArrayList<MemRow>();
        int targetSize;
        int alreadySent;
    }

    /**
     * Resolved lazily from the table on the first emitted row.
     */
    private Column cd;
    private WarningsContext wc;

    private final String column;
    private final MemTable table;

    private final Map<String, ModalityReservoir> reservoirs = new HashMap<String, ModalityReservoir>();
    private final Random rnd;

    /**
     * A value of -1 means no limit; only a positive value is enforced.
     */
    private long maxMemoryUsed = -1;
    private long memoryUsed = 0;

    public StratifiedReservoirSamplingProcessorOutput(MemTable table, String column, int targetRecords, CountMap<String> map, Long seed) {
        this.table = table;
        this.column = column;
        this.rnd = seed != null ? new Random(seed) : new Random();

        long totalRecords = map.getTotalCount();
        logger.infoV("Stratified reservoir targetRecords=%d totalRecords=%d", targetRecords, totalRecords);

        for (Map.Entry<String, MutableInt> e : map) {
            ModalityReservoir mr = new ModalityReservoir();
            // Allocates targets in proportion to each value's count and rounds up. For example,
            // targetRecords 100, totalRecords 1000 and count 15 give ceil(1.5) = 2. Because of the
            // rounding, the sum of all targets can exceed targetRecords. A zero total gives every
            // reservoir size 0.
            mr.targetSize = totalRecords == 0 ? 0 : (int) Math.ceil((double) e.getValue().longValue() * targetRecords / totalRecords);
            logger.infoV("Init reservoir for value=%s targetSize=%d", e.getKey(), mr.targetSize);
            reservoirs.put(e.getKey(), mr);
        }
    }

    public StratifiedReservoirSamplingProcessorOutput(MemTable table, String column, double targetRatio, CountMap<String> map, Long seed) {
        this.table = table;
        this.column = column;
        this.rnd = seed != null ? new Random(seed) : new Random();

        long totalRecords = map.getTotalCount();
        logger.infoV("Stratified reservoir targetRatio=%.2f totalRecords=%d", targetRatio, totalRecords);

        for (Map.Entry<String, MutableInt> e : map) {
            ModalityReservoir mr = new ModalityReservoir();
            // For example, ratio 0.1 and count 15 give ceil(1.5) = 2.
            mr.targetSize = (int) Math.ceil((double) e.getValue().longValue() * targetRatio);
            logger.infoV("Init reservoir for value=%s targetSize=%d", e.getKey(), mr.targetSize);
            reservoirs.put(e.getKey(), mr);
        }
    }

    @Override
    public void setMaxMemoryUsed(long size) {
        this.maxMemoryUsed = size;
    }

    @Override
    public void emitRow(Row row) throws Exception {
        if (cd == null) {
            cd = table.getColumn(column);
            // cd stays null when the column is missing, so every later row repeats the lookup and
            // the warning and is then dropped.
            if (cd == null) {
                if (wc != null) {
                    wc.addWarning(WarningsContext.WarningType.SAMPLING_BAD_COLUMN, "Column does not exist: " + column, logger);
                }
                return;
            }
        }

        String v = row.get(cd);
        if (StringUtils.isBlank(v)) {
            // Blank values are looked up under this key, so they are kept only if the CountMap has
            // an entry for it.
            v = "__dku_no_value__";
        }
        ModalityReservoir mr = reservoirs.get(v);
        // Values that were not counted up front have no reservoir, so their rows are dropped.
        if (mr == null) {
            logger.warn("Unknown value: " + v);
            return;
        }

        if (mr.targetSize == 0) {
            logger.warn("Cannot fill 0-sized reservoir: " + v);
            return;
        }

        // Rows must be MemRow instances, or this cast throws ClassCastException.
        MemRow memRow = (MemRow) row;

        // The first targetSize rows for a value are always kept.
        if (mr.alreadySent < mr.targetSize) {
            mr.rows.add(memRow);

            memoryUsed += memRow.getMemoryUsed();
        } else {
            // Draws from 0 to alreadySent. For example, with targetSize 2 and alreadySent 4, a
            // draw of 0 or 1 replaces that slot (probability 2/5), and a draw of 2 to 4 drops the
            // row.
            int rndVal = rnd.nextInt(mr.alreadySent + 1);
            if (rndVal < 0) {
                rndVal = -rndVal;
            }
            // alreadySent counts the earlier rows for this value and is at least targetSize here,
            // so it is never zero. The new row replaces a random slot with probability targetSize
            // / (alreadySent + 1).
            rndVal = rndVal % (mr.alreadySent + 1);

            if (rndVal < mr.targetSize) {
                MemRow oldRow = mr.rows.get(rndVal);
                // Memory use tracks only the rows currently held, so a replaced row's size is
                // subtracted.
                memoryUsed -= oldRow.getMemoryUsed();

                mr.rows.set(rndVal, memRow);

                memoryUsed += memRow.getMemoryUsed();
            }
        }

        // The limit is checked after every row. The partial sample is flushed first so the table
        // holds it when the exception propagates, and alreadySent is not incremented for this row.
        if (maxMemoryUsed > 0 && memoryUsed >= maxMemoryUsed) {
            for (ModalityReservoir reservoir : reservoirs.values()) {
                table.rows.addAll(reservoir.rows);
            }

            throw new MemTableAppendingOutput.MemTableSizeLimitReachedException(table.rows.size(), memoryUsed);
        }

        // Counts every row seen for this value, whether it was kept or not; the replacement
        // probability depends on this count.
        mr.alreadySent++;
    }

    @Override
    public void lastRowEmitted() throws Exception {
        logger.info("Reservoir sampling done");

        // Rows are appended one reservoir at a time in HashMap order, not in arrival order.
        for (ModalityReservoir reservoir : reservoirs.values()) {
            table.rows.addAll(reservoir.rows);
        }

        // The parent is notified only after the table has been filled.
        super.lastRowEmitted();
    }

    @Override
    public void setWarningsContext(WarningsContext wc) {
        this.wc = wc;
    }

}
