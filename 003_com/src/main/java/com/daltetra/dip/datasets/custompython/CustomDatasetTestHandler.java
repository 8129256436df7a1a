/*
 * Tries out a custom dataset and reports what it found rather than throwing. test builds its own
 * handler through DatasetHandlerFactory and closes it on exit. It reads the schema, suggested name
 * and code-defined partitioning, and can pull a row sample for a preview. It packs these, along
 * with any error and log tails, into a CPDTestResult. testSchemaConsistency runs test(true) and
 * passes the fetched schema to SchemaDetection. The handler given to the constructor is used only
 * by close().
 */
package com.daltetra.dip.datasets.custompython;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.shaker.server.SerializedMemTableSimple;
import com.daltetra.dip.shaker.services.TypeInferrer2;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class CustomDatasetTestHandler implements DatasetTestHandler {
    @Autowired
	private LogsService logsService;

    @Autowired
    private IPluginsRegistryService pluginsService;

	private final AuthCtx authCtx;
	private final Dataset dataset;
	/**
	 * Set to null by close(), so a second close() does nothing.
	 */
	private CustomDatasetHandler<?> handler;

	public CustomDatasetTestHandler(AuthCtx authCtx, Dataset dataset, CustomDatasetHandler<?> handler) {
		this.authCtx = authCtx;
		this.dataset = dataset;
		this.handler = handler;
	}
	
	@Override
	public void close() throws IOException {
		if (handler != null) {
			try {
				handler.close();
			} finally {
				handler = null;
			}
		}
	}
	
	/**
	 * Filled step by step by test(). Fields left null mean that the step failed or was skipped;
	 * for example, preview stays null when showPreview is false.
	 */
	public static class CPDTestResult {
		public SerializedError error;
		public Schema schema;
		
		public PartitioningScheme codeDefinedPartitioning;
		
		public SerializedMemTableSimple preview;
		
		public String suggestedName;
		
		/**
		 * Set only when the failure is a SocketBlockLinkKernelException.
		 */
		public SmartLogTail kernelLog;
		/**
		 * Set only when the owning plugin is installed as dev and the log read succeeds.
		 */
		public LogsService.LogDesc backendLog;
	}
	
	/**
	 * Never throws. A failure to build or close the handler, or in the plugin lookup, is logged and
	 * stored in the result's error unless one is already set; the partly filled result is returned.
	 */
	public CPDTestResult test(boolean showPreview) {
		logger.info("Testing CustomJava dataset: " + dataset.getType());
		CPDTestResult result = new CPDTestResult();
		// The try-with-resources closes dh even on failure. A failing build, a failing cast or a
		// failing close lands in the outer catch.
		try (CustomDatasetHandler<?> dh = (CustomDatasetHandler<?>) DatasetHandlerFactory.build(authCtx, dataset)) {
			try {
				logger.info("Fetching schema and partitioning");
				// If getSchema throws, suggestedName and codeDefinedPartitioning stay null,
				// because the inner catch skips the rest.
				result.schema = dh.getSchema();
				result.suggestedName = dh.suggestName();
				result.codeDefinedPartitioning = dh.getCodeDefinedPartitioning();
				
				logger.info("Fetching first rows");
				dh.setUseReadInfoSchemaRatherThanDatasetSchema();
				
				// If the partitioning is defined by the code, force it on the handler
				// (or force unpartitioned when the code gives none)
				if (dh.getDesc().partitioningMode == CustomDatasetDesc.PartitioningMode.CODE_DEFINED_LISTABLE || dh.getDesc().partitioningMode == CustomDatasetDesc.PartitioningMode.CODE_DEFINED_UNLISTABLE) {
					// For example, a CODE_DEFINED_LISTABLE connector whose code returns null
					// partitioning gets an empty PartitioningScheme forced on it.
					if (result.codeDefinedPartitioning != null) {
						logger.info("Forcing partitioning to " + JSON.log(result.codeDefinedPartitioning));
						dh.setForcedPartitioningScheme(result.codeDefinedPartitioning);
					} else {
						logger.info("Code-defined connector has null partitioning, forcing unpartitioned");
						dh.setForcedPartitioningScheme(new PartitioningScheme());
					}
				}
				
				if(result.codeDefinedPartitioning != null && result.codeDefinedPartitioning.getDimensionNames() != null && result.codeDefinedPartitioning.getDimensionNames().size() > 0){
				}
				
				if (showPreview) {
					RowsInputSplit split = dh.getSampleSplit();					
					MemTable mt = new MemTable();
					// ExtractionLimit(100L) caps the sample. The same MemTable serves as the
					// output, the column factory and the row factory.
					split.push(new MemTableAppendingOutput(mt), mt, mt, new ExtractionLimit(100L), null, null);
					new TypeInferrer2().processFullAuto(null, mt);
					
					if (result.schema == null) {
						logger.info("Infering schema from preview");
						// If we could not get a schema through the connector, then infer one from a preview
						result.schema = new Schema();
						// Every column gets Type.STRING. Only the names come from the preview
						// table, whatever TypeInferrer2 decided.
						for (MemColumn mc : mt.columnsList) {
							result.schema.getColumns().add(new SchemaColumn(mc.getName(), Type.STRING));
						}
					} else {
						logger.info("The schema is fixed and defined by the connector.");
					}
					
					result.preview = new SerializedMemTableSimple();
					result.preview.fromMemTable(mt, 0, 10);
				}
			} catch (SocketBlockLinkKernelException e) {
				logger.warn("Test failed", e);
				result.error = new SerializedError(e, true);
				result.kernelLog = e.getLogTailWithStackTrace();
			} catch (Exception e) {
				logger.warn("Test failed", e);
				result.error = new SerializedError(e, true);
			}
			
			// get logs from backend if the plugin is installed as dev
			if (pluginsService.isPluginInstalledAsDev(dh.getLoaded().ownerPluginId)) {
				try {
					result.backendLog = logsService.getLogContent("backend.log");
				} catch (Exception ex) {
					logger.warn("Failed to get backend log tail", ex);
				}
			}
		} catch (Exception e) {
			logger.warn("Failed to build, use or close custom dataset handler", e);
			// Keeps the first error. For example, if getSchema fails and close then fails too, the
			// getSchema error is reported.
			if (result.error == null) {
				result.error = new SerializedError(e, true);
			}
		}
		
		return result;
	}
	
	@Override
	public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) {
		// Returns a fresh InfoMessages with nothing added, so no name is flagged.
		return new InfoMessage.InfoMessages();
	}

	@Override
	public SchemaConsistencyResult testSchemaConsistency() throws Exception {
		CPDTestResult result = test(true);
		SchemaConsistencyResult scr = new SchemaConsistencyResult();
		// empty becomes true when the test recorded an error. The detection below still runs,
		// possibly with a null result.schema.
		scr.empty = result.error != null;
		// A schema the user modified makes detection prefer the user schema and warn; otherwise
		// detection prefers the schema read from the data.
		scr.result = SchemaDetection.handleDetectionResult(SchemaDetection.SchemaHandlingType.FIXED_TYPE_AND_SCHEMA, dataset.getSchema(), 
				dataset.getSchema().userModified ? SchemaDetection.Mode.DETECTION_PREFER_USER_AND_WARN : SchemaDetection.Mode.DETECTION_PREFER_DATA,
				result.schema, dataset);
		return scr;
	}

	private static Logger logger = Logger.getLogger("dku.datasets.customjava");
}
