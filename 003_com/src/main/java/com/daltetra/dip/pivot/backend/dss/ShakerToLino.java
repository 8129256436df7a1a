/*
 * Writes rows into a lino columnar store, either from an in-memory table or by streaming a dataset
 * through a pipeline of script steps. Each schema column is first mapped to one or three lino
 * columns, the writer is initialised, and a writing output turns emitted rows into lino values
 * using the schema-to-lino index map. For datasets, rows travel from a pusher through an optional
 * head-sequential limiter into the pipeline's head processor, and the pipeline's output writes
 * them. A record count runs alongside the push, and its result goes into sampling metadata saved
 * as JSON next to the lino files.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.SingleCopyAdditionalInputsLoader;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.SingleInputRowProcessor;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datalayer.utils.SilentLimitProcessorOutput;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoWriter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.AdditionalInputsHelper;
import com.daltetra.dip.shaker.CachingUseCase;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.server.AdditionalInputAccessor;
import com.daltetra.dip.shaker.server.SampleMetadata;
import com.daltetra.dip.shaker.server.StreamedAdditionalInputAccessor;
import com.daltetra.dip.shaker.streamimpl.StreamPipelineFactory;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShakerToLino {
	
	/**
	 * File name, inside the lino folder, of the sample metadata JSON that fromDataset writes.
	 */
	public static final String SAMPLING_METADATA_NAME = "sampling.metadata.json";
	
    /**
     * Fills columns with one factory column per schema column, declares the lino columns on the
     * writer, and records in firstLinoColPerSchemaCol the index of the first lino column of each
     * schema column. Must run before the writer is initialised. For example, schema [string,
     * geopoint, double] gives lino columns 0, 1 to 3 and 4, so the map is {0:0, 1:1, 2:4}.
     */
    private static void prepareColumns(List<SchemaColumn> columnsToKeep, ColumnFactory cf, 
    		List<Column> columns,
    		TIntIntMap firstLinoColPerSchemaCol, LinoWriter wr) {
        int nbSchemaCols = 0;
        int nbLinoCols = 0;
        for (SchemaColumn col : columnsToKeep) {
            columns.add(cf.column(col.getName()));
            logger.info("Will add " + JSON.log(col) + " ns=" + nbSchemaCols + " nl=" + nbLinoCols);
            // Numeric and date types are stored as doubles, geometry and geopoint take three lino
            // columns (longitude, latitude and raw text), and any other type becomes a
            // dictionary-encoded string.
            switch (col.getType()) {
            case DATE:
            case DATEONLY:
            case DATETIMENOTZ:
            case DOUBLE:
            case FLOAT:
            case BIGINT:
                wr.addColumn(col.getName(), ColumnBlock.MemoryType.DOUBLE, col.getType());
                firstLinoColPerSchemaCol.put(nbSchemaCols, nbLinoCols);
                nbLinoCols++;
                break;
            case GEOMETRY:
            case GEOPOINT:
                wr.addColumn(col.getName() + "__dku_lon", ColumnBlock.MemoryType.DOUBLE, col.getType());
                wr.addColumn(col.getName() + "__dku_lat", ColumnBlock.MemoryType.DOUBLE, col.getType());
                wr.addColumn(col.getName() + "__dku_raw", ColumnBlock.MemoryType.STRING, col.getType());
                firstLinoColPerSchemaCol.put(nbSchemaCols, nbLinoCols);
                // Geo columns use three slots, so the next schema column's first lino index moves
                // forward by three.
                nbLinoCols += 3;
                break;
            default:
                wr.addColumn(col.getName(), ColumnBlock.MemoryType.STRING_DICT, col.getType());
                firstLinoColPerSchemaCol.put(nbSchemaCols, nbLinoCols);
                nbLinoCols++;
            }
            nbSchemaCols++;
        }
    }
    
    /**
     * The pipeline sends its result rows to the lino output and is initialised with the given
     * factories. Afterwards, inside a read transaction, the additional inputs that the steps need
     * are loaded and attached to every processor of the pipeline.
     */
    private static StreamPipelineFactory.StreamPipeline buildPipeline(AuthCtx authCtx, List<ScriptStep> steps, LinoUtils.LinoWritingOutput lwo, String projectKey,
    		TransactionService transactionService, DatasetsDAO datasetsDAO, ColumnFactory cf, RowFactory rf) throws Exception {
    	StreamPipelineFactory.StreamPipeline streamPipeline = StreamPipelineFactory.build(steps, BaseProcessorsFactory.PipelineContext.sharedPipelineContext(), true);
    	streamPipeline.setPipelineOutput(lwo);
    	streamPipeline.init(authCtx, projectKey, cf, rf);
        try (Transaction t = transactionService.beginRead()) {
            AdditionalInputAccessor additionalInputsAccessor = new StreamedAdditionalInputAccessor(authCtx, projectKey, datasetsDAO);
            List<SingleCopyAdditionalInputsLoader> additionalInputLoaders = AdditionalInputsHelper.getLoadersForAllProcessors(additionalInputsAccessor, steps, null);
            AdditionalInputsHelper.setAdditionalInputsOnProcessors(additionalInputsAccessor, additionalInputLoaders, streamPipeline.allProcessors);
        }
        return streamPipeline;
    }
    
    /**
     * Pairs a lino writer with the output that feeds it, so that callers can emit rows and then
     * close both in the right order.
     */
    public static class LinoWritingSession {
    	public final LinoWriter writer;
    	public final LinoUtils.LinoWritingOutput output;
    	
    	private LinoWritingSession(LinoWriter writer, LinoUtils.LinoWritingOutput output) {
    		this.writer = writer;
    		this.output = output;
    	}
    	
    	/**
    	 * The output is told that no more rows will come before the writer is ended.
    	 */
    	public void finish() throws Exception {
    		output.lastRowEmitted();
    		writer.end();
    	}
    }

    /**
     * Declares the columns, initialises the writer and builds the row output over the same column
     * list and index map. The caller emits rows on the output and then calls finish.
     */
    public static LinoWritingSession prepareLinoWritingSession(File linoFolder, String linoName, List<SchemaColumn> columnsToKeep, ColumnFactory cf) throws Exception {
        TIntIntMap firstLinoColPerSchemaCol = new TIntIntHashMap();
        List<Column> columns = new ArrayList<>();
        LinoWriter wr = new LinoWriter(linoFolder, linoName);
        prepareColumns(columnsToKeep, cf, columns, firstLinoColPerSchemaCol, wr);
        wr.init();
        LinoUtils.LinoWritingOutput lwo = new LinoUtils.LinoWritingOutput(wr, cf, columnsToKeep, columns, firstLinoColPerSchemaCol);
        return new LinoWritingSession(wr, lwo);
    }
    
    /**
     * The MemTable is passed as the column factory, so the lino output uses the table's own
     * columns. At most limit rows are written, in table order, so a limit of zero or less writes
     * none.
     */
    public static void fromPredictedMemTable(MemTable mt, File linoFolder, String linoName, 
    		List<SchemaColumn> columnsToKeep, int limit) throws Exception {
    	LinoWritingSession session = prepareLinoWritingSession(linoFolder, linoName, columnsToKeep, mt);
    	for (int i = 0 ; i < Math.min(mt.rows.size(), limit) ; i ++) {
    		session.output.emitRow(mt.rows.get(i));
    	}
    	session.finish();
    }
    
    /**
     * Does the same writer setup as prepareLinoWritingSession, but with stream factories that the
     * pipeline also uses. The dataset's rows are pushed through the script steps into the lino,
     * and the sample metadata is then written.
     */
    public static void fromDataset(AuthCtx authCtx, Dataset dataset, StreamableDatasetSelection selection, 
    		final List<ScriptStep> steps, File linoFolder, String linoName, List<SchemaColumn> columnsToKeep) throws Exception {
        DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        
        TIntIntMap firstLinoColPerSchemaCol = new TIntIntHashMap();
        List<Column> columns = new ArrayList<>();

        ColumnFactory cf = new StreamColumnFactory();
        RowFactory rf = new StreamRowFactory();
        LinoWriter wr = new LinoWriter(linoFolder, linoName);
        prepareColumns(columnsToKeep, cf, columns, firstLinoColPerSchemaCol, wr);
        wr.init();
        LinoUtils.LinoWritingOutput lwo = new LinoUtils.LinoWritingOutput(wr, cf, columnsToKeep, columns, firstLinoColPerSchemaCol);
        
        StreamPipelineFactory.StreamPipeline streamPipeline = buildPipeline(authCtx, steps, lwo, dataset.getProjectKey(), transactionService, datasetsDAO, cf, rf);
        
        // The first processor of the pipeline is taken as its entry point and must accept
        // single-input rows.
        SingleInputRowProcessor headProcessor = (SingleInputRowProcessor)streamPipeline.allProcessors.get(0);
        ProcessorOutput connector = new ProcessorOutputToSIP(headProcessor);
        SilentLimitProcessorOutput limiter = null;
        boolean maxRecordLimitOverReached = false;
        // The dataset record count starts in parallel here and is joined only after the push, when
        // the metadata is built.
        SampleBuilder.CountDatasetRecordsThread countDatasetRecordsThread = SampleBuilder.startCountDatasetRecords(authCtx, dataset, CachingUseCase.EXPLORE);
        StreamableDatasetSelection selectionCopy = StreamableDatasetSelection.fromSamplingParam(selection);
        // For head sampling, the limiter passes at most maxRecords rows, while the pusher is asked
        // for one extra row. If that extra row arrives, the limiter shows that the dataset had
        // more rows. With maxRecords 100, the pusher reads up to 101, the limiter forwards 100 and
        // flags over-reach if the 101st exists.
        if(selectionCopy.samplingMethod == SamplingParam.SamplingMethod.HEAD_SEQUENTIAL){
        	connector = limiter = new SilentLimitProcessorOutput(connector, selectionCopy.maxRecords);
        	selectionCopy.maxRecords++;
        }
        UniversalSingleThreadPusher pusher = UniversalSingleThreadPusher.prepareForCount(authCtx, dataset, selectionCopy, connector, cf, rf);
        pusher.push();
        // End of input goes through the connector chain into the pipeline before the writer is
        // ended.
        connector.lastRowEmitted();
        // Restores the requested maxRecords after the extra probe row, so that the metadata
        // reports the requested limit.
        if(selectionCopy.samplingMethod == SamplingParam.SamplingMethod.HEAD_SEQUENTIAL && limiter != null && limiter.isLimitOverReached()){
        	maxRecordLimitOverReached = true;
        	selectionCopy.maxRecords--;
        }
        wr.end();
        long processedRowCount = pusher.getProcessedRowCount();
        // The original selection, not the adjusted copy, is passed as the requested sampling
        // parameters.
        SampleMetadata sampleMetadata = SampleBuilder.buildSampleMetadata(selectionCopy.hasPartition(dataset), selectionCopy.getRequestedPartitionCount(), selectionCopy.hasFilter(), 
        		processedRowCount, false, 0, lwo.rowIs, maxRecordLimitOverReached, selection, pusher.wasSamplingPushedDownToDB());
        SampleBuilder.completeCountDatasetRecords(countDatasetRecordsThread, sampleMetadata);
        JSON.prettyToFile(sampleMetadata, new File(linoFolder, SAMPLING_METADATA_NAME));
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.lino");

}
