/*
 * Sorts rows as a ProcessorOutput by collecting them into a growing list of SortingChunks. When
 * the last chunk's used() reaches maxChunkSize, that chunk is spilled to the storage and a new one
 * is started. lastRowEmitted finishes every chunk and builds a second comparator bound to the
 * output column factory. read and readWithRank then pass all chunks and that comparator to
 * SortedRowsIterator, so they need lastRowEmitted to have run first; before that, outputSorter is
 * still null.
 */
package com.daltetra.dip.datalayer.sort;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Sorter implements ProcessorOutput {

    /**
     * column and ascending come from the caller. The Sorter constructor fills schemaColumn and
     * factoryColumn, which transient keeps out of serialized state.
     */
    public static class SortSpec {
        public String column;
        public boolean ascending;
        public transient SchemaColumn schemaColumn;
        public transient Column factoryColumn;

        public SortSpec(String column, boolean ascending) {
            this.column = column;
            this.ascending = ascending;
        }

        /**
         * Copies field references, so lastRowEmitted can rebind factoryColumn without touching the
         * input specs.
         */
        public SortSpec(SortSpec o) {
            this.column = o.column;
            this.ascending = o.ascending;
            this.schemaColumn = o.schemaColumn;
            this.factoryColumn = o.factoryColumn;
        }
    }

    public static class MergeSortParams {
    	/**
    	 * Defaults are 128 MiB per chunk and a 32 KiB read buffer, unless the application params
    	 * override them.
    	 */
    	public long maxChunkSize = DKUApp.getParams().getLongParam("dku.mergesort.maxChunkSize", 128*1024*1024l); // 128 Megs
        public int chunkReadBufferSize = DKUApp.getParams().getIntParam("dku.mergesort.chunkReadBufferSize", 32*1024);

        public MergeSortParams() {}

        public MergeSortParams(long maxChunkSize) {
        	this.maxChunkSize = maxChunkSize;
        }
    }

    private final List<SortSpec> specs;
    private final Schema schema;
    private final Map<String, SchemaColumn> columnsByName;

    private final List<SortingChunk> chunks = Lists.newArrayList();
    private final MergeSortParams mergeSortParams;
    private final SpilledRowsStorage storage;

    private final RowsComparator inputSorter;
    private final ColumnFactory outputCf;
    private final RowFactory outputRf;

    /**
     * Rows emitted so far. Each new chunk receives the current value when it is created.
     */
    private long chunkedCount = 0l;

    private RowsComparator outputSorter;

    public Sorter(List<SortSpec> specs,
    		      Schema schema,
    		      ColumnFactory inputCf,
                  SpilledRowsStorage storage,
                  RowFactory outputRf,
                  ColumnFactory outputCf,
                  MergeSortParams mergeSortParams) {

        this.specs = specs;
        this.schema = schema;
        this.storage = storage;
        this.outputRf = outputRf;
        this.outputCf = outputCf;
        this.mergeSortParams = mergeSortParams;

        this.columnsByName = Maps.newHashMap();
        for (SchemaColumn column : this.schema.getColumns()) {
            this.columnsByName.put(column.getName(), column);
        }

        // Every sort column is checked before any row arrives, and the caller's SortSpec objects
        // are mutated in place.
        for (SortSpec spec : specs) {
            if (!this.columnsByName.containsKey(spec.column)) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_INCOMPATIBLE_SCHEMA, "Missing column '" + spec.column + "'");
            }
            spec.schemaColumn = this.columnsByName.get(spec.column);
            spec.factoryColumn = inputCf.column(spec.column);
        }

        inputSorter = new RowsComparator(this.specs, RowsComparator.NullsOrdering.AUTO);
    }

    private SortingChunk newChunk() {
        SortingChunk chunk = new SortingChunk(inputSorter, storage, chunkedCount);
        chunks.add(chunk);
        return chunk;
    }

    private SortingChunk getChunk(Row row) throws Exception {
        if (chunks.size() == 0) return newChunk();
        SortingChunk lastChunk = chunks.get(chunks.size() - 1);
        // The size check runs before the row is added, so a chunk can grow past the limit by one
        // row. For example, with a limit of 100 and used() at 99, the row is still appended; the
        // next row then triggers the spill.
        if (lastChunk.used() < mergeSortParams.maxChunkSize)
            return lastChunk;
        else {
            lastChunk.spill();
            return newChunk();
        }
    }

    @Override
    public void emitRow(Row row) throws Exception {
        getChunk(row).emitRow(row);
        chunkedCount++;
    }

    @Override
    public void lastRowEmitted() throws Exception {
        for (SortingChunk chunk : chunks) {
            chunk.lastRowEmitted();
        }

        // Now moving to output row factory / column factory
        List<SortSpec> outputSpecs = Lists.newArrayList();
        for (SortSpec spec : specs) {
            SortSpec outputSpec = new SortSpec(spec);
            outputSpec.factoryColumn = outputCf.column(spec.column);
            outputSpecs.add(outputSpec);
        }
        outputSorter = new RowsComparator(outputSpecs, RowsComparator.NullsOrdering.AUTO);
    }

    @Override
    public void cancel() throws Exception {
        for (SortingChunk chunk : chunks) {
            chunk.cancel();
        }
    }

    public SortedRowsIterator read() throws IOException {
        return new SortedRowsIterator(chunks, storage, outputRf, outputCf, outputSorter);
    }

    public SortedRowsIterator readWithRank(Comparator<NumberedRow> rankComparator) throws IOException {
        return new SortedRowsIterator(chunks, storage, outputRf, outputCf, outputSorter, rankComparator);
    }

    /**
     * Looks up the column in outputCf, not in the input factory. A numeric row is kept only when
     * getAsDoubleOrNaN is not NaN; otherwise it is kept only when the string is neither null nor
     * empty. The return value tells whether the row was emitted.
     */
    public boolean emitOnlyValidRowForColumn(Row row, String columnName, boolean isNumeric) throws Exception {
    	Column orderColumn = this.outputCf.getColumn(columnName);
    	if (isNumeric) {
    		if (!Double.isNaN(row.getAsDoubleOrNaN(orderColumn))) {
    			this.emitRow(row);
    			return true;
    		}
    	} else {
    		String strval = row.get(orderColumn);
    		if (strval != null && !strval.isEmpty()) {
    			this.emitRow(row);
    			return true;
    		}
    	}
    	return false;
    }
    
    public long emitAndCountOnlyValidRowsForColumn(RowInputStream inputStream, String columnName) throws Exception {
		long rowCount = 0;
    	Type orderColumnType = this.schema.getColumn(columnName).getType();
		boolean isNumeric = orderColumnType.isNumeric();

		// This only logs a warning: temporal and other non-numeric columns are filtered by
		// emptiness alone.
		if (!isNumeric && !orderColumnType.isTemporal()) {
			logger.warn("Ordering column \"" + columnName + "\" is neither numeric or temporal");
		}
		
		// Reads until next() returns null and counts only the rows that were emitted.
		Row row = inputStream.next();
		while (row != null) {
    		if (this.emitOnlyValidRowForColumn(row, columnName, isNumeric))
    			rowCount++;
    		row = inputStream.next();
		}
		
		return rowCount;
    }
    
    public String stats() {
    	// Reports the count held by the input comparator, which is the one used while chunking.
    	return "comparisons=" + inputSorter.count;
    }

    @Override
    public void setMaxMemoryUsed(long size) {}

    private static DKULogger logger = DKULogger.getLogger("dku.sorter");

}
