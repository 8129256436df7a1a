/*
 * Wraps one dataset and its selection so its rows can be read once, partly copied to temporary
 * disk storage, optionally put into a spatial index, and later fetched again by row number.
 * spillAndStream opens the source stream and the spill storage. As callers pull from the returned
 * SpilledRowInputStream, each row is numbered, its chosen columns are written in batches, and each
 * row number's file position is recorded in a shared map. spillAndIndex does this over the union
 * of indexed and spilled columns and builds the index from that stream. Afterwards getRowByNumber
 * reads through an LRU cache, getInputStreamFromSpill rereads the spill, and close releases
 * storage and readers.
 */
package com.daltetra.dip.dataflow.exec.geojoin;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.AbstractStagedThreadedBuiltinRunner;
import com.daltetra.dip.dataflow.exec.geojoin.geotools.RowInputStreamDataStore;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.sort.NumberedRow;
import com.daltetra.dip.datalayer.sort.SimpleRowsFileReader;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.sort.SpilledRowsStorage;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.UniversalSingleThreadPuller;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.geotools.data.DataUtilities;
import org.geotools.data.collection.SpatialIndexFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.data.store.ContentFeatureCollection;
import org.opengis.feature.simple.SimpleFeature;

public class SpillableIndexableDataSource implements AutoCloseable {

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.geojoin.spill");
    final DatasetAndSelection datasetAndSelection;
    
    private final StreamColumnFactory cf = new StreamColumnFactory();
    private final StreamRowFactory rf = new StreamRowFactory(); 
    /**
     * Opened on the storage before anything is written. getRowByNumber repositions it on each
     * lookup, so all lookups share its position.
     */
    public SimpleRowsFileReader reader;
    private final List<SimpleRowsFileReader> spillReaders = new ArrayList<>();


    /**
     * Row number to spill file position. It is filled batch by batch as rows are flushed, and is
     * complete only once the stream has returned null.
     */
    public Map<Long, Long> spilledRowsPositionsByRowNumber = new HashMap<>();
    public SpilledRowsStorage storage;
    public Set<String> indexedColumns;
    /**
     * After spillAndIndex this already holds the union of the indexed and spilled columns.
     */
    public Set<String> spilledColumns;
    final DKULRUCache<Long, Row> spilledRowsCache = new DKULRUCache<>(2000);

    private AutoDelete tmpFolder;
    private SimpleFeatureSource indexedDataSource;
    private Map<Long, SimpleFeature> featuresById;

     public SpillableIndexableDataSource(DatasetAndSelection datasetAndSelection) {
        this.datasetAndSelection = datasetAndSelection;
    }

    /**
     * Extract the schema by using only the columns whose names are in selectedColumns
     * @param selectedColumns        The names of the columns to keep
     * @param schema                 The schema to filter on
     * @return                       A new schema only containing the columns in selectedColumns
     */
    public static Schema extractSchema(Set<String> selectedColumns, Schema schema) {
        // A null set yields a null schema rather than an empty one, and index relies on that.
        // Column order follows the set's iteration order.
        if (selectedColumns == null) return null;
        Schema ret = new Schema();
        for (String sc: selectedColumns) {
            ret.addColumn(schema.getColumn(sc));
        }
        return ret;
    }
    public RowInputStream stream(AuthCtx authCtx) throws Exception {
        // With a distinct filter, a background thread pushes rows through a deduplicating,
        // disk-sorting output that feeds the returned stream. The caller can start reading while
        // the push is still running.
        if (datasetAndSelection.selection.filter.distinct) {
            UniversalSingleThreadPuller.Stream stream = new UniversalSingleThreadPuller.Stream();
            AbstractStagedThreadedBuiltinRunner.KeepDistinctRowsProcessorOutput distinctOutput = new AbstractStagedThreadedBuiltinRunner.KeepDistinctRowsProcessorOutput(stream, datasetAndSelection.dataset.getSchema(), rf, cf, cf, FlowJobUtils.getTmpFolder("geojoin-sorter", "geojoin"),
                    new Sorter.MergeSortParams());
            new Thread(() -> {
                try {
                    UniversalSingleThreadPusher.push(authCtx, datasetAndSelection.dataset, datasetAndSelection.selection, distinctOutput, cf, rf);
                    distinctOutput.lastRowEmitted();
                } catch(Exception e) {
                    logger.warnV(e, "Failed to apply distinct filter on dataset: %s", datasetAndSelection.dataset.getFullName());
                }
            }).start();
            return stream;
        }
        return UniversalSingleThreadPuller.pull(authCtx, datasetAndSelection.dataset, datasetAndSelection.selection, cf);
    }

    public SimpleFeature getFeatureById(Long id) {
        if (featuresById == null) {
            throw new IllegalStateException("Indexed feature store wasn't initialized");
        }
        return featuresById.get(id);
    }

    //spills only the columns in spilledColumns and returns a stream of all rows
    public SpilledRowInputStream spillAndStream(Set<String> spilledColumns, AuthCtx authCtx) throws Exception {
         this.spilledColumns = spilledColumns;
         RowInputStream initialStream = stream(authCtx);
         // The stream is built before the storage exists. This works because it reads storage and
         // tmpFolder from the outer object only when next flushes, which happens after this method
         // returns.
         SpilledRowInputStream spilledRowsStream = new SpilledRowInputStream(initialStream, spilledColumns);
        
        Dataset ds = datasetAndSelection.dataset;
        tmpFolder = FlowJobUtils.getTmpFolder("spillable-indexed-data-source", ds.getFullName());
        Schema storageSchema = extractSchema(spilledColumns, ds.getSchema());
        storage = new SpilledRowsStorage(tmpFolder, SpilledRowsStorage.factoryColumnsOfSchema(cf, storageSchema), new Sorter.MergeSortParams());
        this.reader = storage.newReader(rf, cf);
        return spilledRowsStream;
    }

    //indexes only the columns in indexedColumns and spills only the columns in spilledColumns
    public void spillAndIndex(Set<String> indexedColumns, Set<String> spilledColumns, AuthCtx authCtx) throws Exception {
        this.indexedColumns = indexedColumns;
        // Names present in both sets are merged, so each column is stored once.
        SpilledRowInputStream spilledStream = spillAndStream(Sets.newHashSet(Iterables.concat(indexedColumns,  spilledColumns)), authCtx);
        index(spilledStream);
    }

    void index(SpilledRowInputStream spilledStream) throws IOException {
        Schema schema = extractSchema(indexedColumns, datasetAndSelection.dataset.getSchema());
        List<SchemaColumn> columns = new ArrayList<>();
        if (schema != null) {
           columns = schema.getColumns();
        }
        RowInputStreamDataStore dataStore = new RowInputStreamDataStore(columns, cf, spilledStream);
        ContentFeatureCollection features = dataStore.getFeatureSource().getFeatures();
        // The features come from the data store built over the spilled stream. featuresById is
        // taken only after the spatial-index collection is built.
        indexedDataSource = DataUtilities.source(new SpatialIndexFeatureCollection(features));
        featuresById = dataStore.featuresById;
    }

    //returns a stream of all the spilled columns
    public SpilledRowInputStream getInputStreamFromSpill() throws IOException {
        SimpleRowsFileReader spillReader = storage.newReader(rf, cf);
        spillReaders.add(spillReader);
        // Each call opens a fresh reader over the spill and marks it non-spillable, so rows are
        // renumbered from 0 in stored order and nothing is written back. Both column sets must
        // already be set by spillAndIndex.
        return new SpilledRowInputStream(spillReader, Sets.newHashSet(Iterables.concat(indexedColumns,  spilledColumns)), false);
    }
    
    public SimpleFeatureSource getIndexedDataSource() {
        if (indexedDataSource == null) {
            logger.warn("Accessing data source that hasn't been built");
        }
        return indexedDataSource;
    }

    /**
    * Query the spilled file to extract the row
    */
    public Row getRowByNumber(long num) throws IOException {
        // A hit returns the cached row without moving the reader; a miss seeks to the recorded
        // position and reads one row. An unknown number unboxes a null position and fails, and
        // reader errors reach the caller wrapped in RuntimeException.
        return spilledRowsCache.getOrMiss(num, ()-> {
            long positionOfRowNumber = spilledRowsPositionsByRowNumber.get(num);
            reader.position(positionOfRowNumber);
            return reader.next();
        });
    }

    public void close() {
        // All steps share one try, so an exception from one close skips the rest and is only
        // logged.
        try {
            if (storage != null) {
                logger.infoV("Deleting temporary storage: %s", tmpFolder.getAbsolutePath());
                storage.close();
            }
            if (reader != null) {
                reader.close();
            }
            for (SimpleRowsFileReader spillReader : spillReaders) {
                spillReader.close();
            }
            spillReaders.clear();
        } catch (Exception e) {
            logger.warnV(e, "Failed to close a data source for : %s", datasetAndSelection.dataset.getFullName());
        }
    }

    /**
     * Numbers the rows of a stream and, when spillable, buffers their selected columns and writes
     * them to the outer storage. It updates the outer object's position map.
     */
    public class SpilledRowInputStream {

        public static final int SPILL_EVERY_N_ROWS = 1000;
        private final RowInputStream initialStream;
        private final Set<String> spilledColumns;
        private final List<NumberedRow> rowsToSpill = new ArrayList<>();
        private final boolean isSpillable;

        private int spilledRowsCnt = 0;
        

        public SpilledRowInputStream(RowInputStream initialStream, Set<String> spilledColumns ) {
            this(initialStream, spilledColumns, true);
        }
        public SpilledRowInputStream(RowInputStream initialStream, Set<String> spilledColumns, boolean isSpillable) {
            this.initialStream = initialStream;
            this.spilledColumns = spilledColumns;
            this.isSpillable=isSpillable;
        }

        public String getFullDatasetName() {
            return datasetAndSelection.dataset.getFullName();
        }

        public NumberedRow next() throws Exception {
            final String dsName = datasetAndSelection.dataset.getName();
            Row next = initialStream.next();
            
            int rowIdx = -1;
            // Rows get a number only when there are columns to spill; otherwise each row carries
            // -1 and nothing is buffered.
            if (next != null && spilledColumns != null && !spilledColumns.isEmpty()) {
                rowIdx = spilledRowsCnt++;
                rowsToSpill.add(new NumberedRow(extractColumns(next, spilledColumns),  rowIdx));
            }
            // A rereading stream stops here at end of input, so it never writes to the storage.
            if (next == null && !isSpillable) {
                return null;
            }
            // The buffer is cleared after each flush, so the modulo test fires when it holds
            // exactly 1000 rows, and end of input flushes the remainder. For 2500 rows this gives
            // flushes of 1000, 1000 and 500.
            if (isSpillable && rowsToSpill.size() > 0  && (next == null || rowsToSpill.size() % SPILL_EVERY_N_ROWS == 0)) {
                logger.infoV("Spilling %d rows of dataset %s to %s", rowsToSpill.size(), dsName, tmpFolder.getAbsolutePath());
                spilledRowsPositionsByRowNumber.putAll(storage.spillWithPositions(rowsToSpill).rowsPositions);
                rowsToSpill.clear();
            }

            if (next == null) {
                storage.doneWriting();
                logger.infoV("Done Spilling dataset %s. Total rows %d", dsName, spilledRowsCnt);
                return null;
            }
            // The caller gets the full source row, not the column subset that was spilled.
            return new NumberedRow(next, rowIdx);
        }


        private Row extractColumns(Row next, Set<String> extractedColumnNames) { 
            Row filteredRow = rf.row();
            for (String storedColumnName: extractedColumnNames) {
                Column column = cf.column(storedColumnName);
                filteredRow.put(column ,next.get(column));
            }
            return filteredRow;
        }
    }

    /**
     * The LinkedHashMap keeps insertion order, so eviction drops the earliest inserted entry
     * whatever hits it has had since.
     */
    public static class DKULRUCache<K, V> {
        private final int maxSize;
        private final LinkedHashMap<K, V> cache = new LinkedHashMap<K, V>() { 
            protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
                // Runs after each put. Once the size reaches maxSize the eldest entry is dropped,
                // so with 2000 the map holds at most 1999 entries.
                return this.size() >= maxSize;
            }
        };
        public int cacheHit;
        public int cacheMiss;

        public DKULRUCache(int size) {
            this.maxSize = size;
        }

        public boolean containsKey(K key) {
            return cache.containsKey(key);
        }
        /**
         * A value from the loader is cached even if it is null, and later calls for that key count
         * as hits. A failing loader caches nothing, and its exception is wrapped in
         * RuntimeException.
         */
        public V getOrMiss(K key, Callable<V> cacheMissRead) { 
            if (cache.containsKey(key)) {
               cacheHit++;
                return cache.get(key);
            } else {
                cacheMiss++;
                try {
                    V val = cacheMissRead.call();
                    cache.put(key, val);
                    return val;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    
    }
    
}
