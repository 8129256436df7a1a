/*
 * Tests an Elasticsearch-backed dataset in stages and reports each stage in a TestResult. First it
 * resolves the connection and issues a GET on the test URL to learn the server version and
 * distribution. Then it counts documents in the index, and last it infers a schema from the index
 * mapping and gathers a data preview. The connection and count stages end the test on failure by
 * filling their error fields and returning early, so fields for later stages keep their defaults.
 * testSchemaConsistency reuses test to build a consistency verdict, and close closes the wrapped
 * dataset handler once and clears it.
 */
package com.daltetra.dip.datasets.elasticsearch;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.datasets.fs.FSDatasetUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.SerializedMemTableSimple;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class ElasticSearchDatasetTestHandler implements DatasetTestHandler {
	@Autowired private DatasetsDAO dao;
	@Autowired private TransactionService transactionService;
	/**
	 * Supplies the index and dataset for the index-level stages; it is set to null by close, so a
	 * second close does nothing.
	 */
	private ElasticSearchDatasetHandler handler;
    /**
     * Used to build the dataset handler, the HTTP client and the schema detection.
     */
    private final AuthCtx authCtx;

	public ElasticSearchDatasetTestHandler(AuthCtx authCtx, ElasticSearchDatasetHandler handler) {
        this.authCtx = authCtx;
        this.handler = handler;
	}
	
	@Override
	public void close() throws IOException {
		if(handler != null) {
			try {
				handler.close();
			} finally {
				// Cleared in finally so the handler is dropped even if its close throws, and later
				// close calls skip it.
				handler = null;
			}
		}
	}
	
	/**
	 * Filled step by step by test; fields for stages that were not reached keep their Java
	 * defaults of false or null.
	 */
	public static class TestResult {
		/**
		 * Starts true and is set false only after the connection stage succeeds and a full test
		 * was requested.
		 */
		public boolean testedConnectionOnly;
		
		public String suggestedName;

		public String defaultMapping;
		
		public boolean connectionOK;
		public String version;
		public ElasticSearchDialect dialect;
		public String distributionName;
	    public SerializedError connectionErrorMsg;

	    /**
	     * True when the index holds zero documents, and also set true when counting fails.
	     */
	    public boolean empty;
	    /**
	     * Set only when the mapping gives some field more than one type; testSchemaConsistency
	     * turns it into a warning reason.
	     */
	    public String multipleFieldTypesMessage;
	    public SchemaDetection.SchemaDetectionResult schemaDetection;
	    public String previewErrorMsg;
	    public SerializedMemTableSimple preview;
	    public SerializedError indexErrorMsg;
	}
	
	public TestResult test(String projectKey, Dataset dataset, boolean connectionOnly, boolean forConsistencyCheck) throws Exception {
		assert ElasticSearchDatasetHandler.META.getType().equals(dataset.getType());
		logger.info("Testing, dataset = " + dataset.getName() + " connectionOnly = " + connectionOnly);		
		TestResult result = new TestResult();
		// Assumed true until the index stages start, so every early return reports a
		// connection-only result.
		result.testedConnectionOnly = true;
		// The suggested name is computed only when there is a project key; a separate handler is
		// built for the dataset and closed right after.
		if(projectKey != null) {
			try(DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
				result.suggestedName = DatasetInspector.slufigyAndUnicize(projectKey, dh.suggestName(), dao, transactionService);
			}	
		}
		ElasticSearchDatasetHandler.Config config = dataset.getParamsAs(ElasticSearchDatasetHandler.Config.class);
		ElasticSearchConnection esconn = ConnectionsDAO.get()
				.getMandatoryConnectionAs(handler.authCtx, config.connection, ElasticSearchConnection.class);
		try (ElasticSearchHttpClient client = esconn.getHttpClient(authCtx, projectKey)) {			
			HttpResponse resp = client.execute(new HttpGet(esconn.getTestURL()));
			// This IOException is caught below like any other failure, which gives connectionOK
			// false along with the error.
			if (resp.getStatusLine().getStatusCode() != 200) {
				throw new IOException("Server didn't answer 200 but " + resp.getStatusLine().getStatusCode() + " " + resp.getStatusLine().getReasonPhrase());
			} else {
				ElasticSearchUtils.SearchDistribution distribution;
				// For serverless connections the body is not parsed: the distribution is fixed to
				// OpenSearch and the version is a fixed text.
				if (esconn.isAWSOpenSearchServerless()) {
					distribution = ElasticSearchUtils.SearchDistribution.OPEN_SEARCH;
					// Force version
					result.version = " unknown: AWS Serverless";
				} else {
					// Otherwise the root response body is parsed, the distribution is detected
					// from the JSON, and the version is read from version.number.
					JSONObject jresp = new JSONObject(ElasticSearchUtils.tryToGetString(resp.getEntity().getContent()));
					distribution = ElasticSearchUtils.SearchDistribution.getDistribution(jresp);
					JSONObject version = jresp.getJSONObject("version");
					result.version = version.getString("number");
				}
				// The dialect depends on both distribution and version, and it decides the default
				// mapping built for the dataset.
				result.dialect = distribution.getDialect(result.version);
				result.distributionName = distribution.displayName;
				result.defaultMapping = ElasticSearchUtils.getDefaultMappingDefinition(dataset, result.dialect).toString();
			}
			result.connectionOK = true;
		} catch (Exception e) {
			result.connectionOK = false;
			result.connectionErrorMsg = new SerializedError(e, true);

			// A connection failure ends the test; the index count, schema and preview are left
			// unset.
			return result;
		}
		if(connectionOnly) {
			return result;
		}
		result.testedConnectionOnly = false;
		ElasticSearchIndex esIndex = handler.getEsIndexForced();
		
		logger.info("Counting index");
		try {
			// Reject a missing or empty index name before counting
			if (esIndex == null || esIndex.rootIndex.isEmpty()) throw new IllegalArgumentException("Index name or index pattern name is invalid: null or empty");
			result.empty = esIndex.count() == 0;
		} catch (AssertionError | Exception e) {
			logger.warn("Error counting index", e);
			result.empty = true;
			result.previewErrorMsg = ExceptionUtils.getMessageWithCauses(e);
			result.indexErrorMsg = new SerializedError(e, true);
			return result;
		}
		
		logger.info("Gathering documents preview");
		try {
			// The schema inferred from the mapping is what schema detection compares the sampled
			// data against.
			Schema schemaToCompare = inferSchemaFromElasticSearchMapping(result, esIndex.rootIndex);
			fixupPartitionedSchema(schemaToCompare, dataset);
			Pair<SchemaDetection.SchemaDetectionResult, MemTable> res = DatasetUtils.simpleDetectSchema(authCtx, dataset, forConsistencyCheck, schemaToCompare);
			result.schemaDetection = res.first;
			SerializedMemTableSimple smt = new SerializedMemTableSimple();
			// The whole sampled table, rows 0 to nrows, is serialized as the preview.
			smt.fromMemTable(res.second, 0, res.second.nrows());
			result.preview = smt;
			
		} catch (Exception e) {
			String index = "/" + esIndex.rootIndex + "/" + esIndex.type;
			logger.warn("Error getting preview for " + index + ": ", e);
			result.previewErrorMsg = ExceptionUtils.getMessageWithCauses(e);
			result.indexErrorMsg = new SerializedError(e, true);
		}

		return result;
	}
	
	/**
	 * For a managed partitioned dataset, each partition dimension column is removed from the
	 * mapping schema so it is ignored when compared with the detected schema.
	 */
	private void fixupPartitionedSchema(Schema schema, Dataset dataset) {
		if ((dataset.isManaged()) && (dataset.getPartitioningSchema().isPartitioned())) {
            for (String col : dataset.getPartitioningSchema().getDimensionNames()) {		
                logger.info("Ignoring partition column '" + col + "' in schema comparison");        
                schema.removeColumn(col);
            }
		}
	}
	
	/**
	 * Reads the mapping through the handler's forced index and records a message listing fields
	 * with conflicting types, which the message says fall back to string.
	 */
	private Schema inferSchemaFromElasticSearchMapping(TestResult result, String index) throws IOException, DKUSecurityException {
		ElasticSearchIndex.InferredSchemaWithStats inferredSchemaWithStats = handler.getEsIndexForced().inferSchemaFromMapping(index);
		if(!inferredSchemaWithStats.multipleFieldTypes.isEmpty()) {
			result.multipleFieldTypesMessage =  "Multiple types for fields: " + String.join(", ", inferredSchemaWithStats.multipleFieldTypes) + ", falling back to 'string'.";
		}
		return inferredSchemaWithStats.inferredSchema;
	}

	@Override
	public SchemaConsistencyResult testSchemaConsistency() throws Exception {
		SchemaConsistencyResult ret = new SchemaConsistencyResult();
		TestResult result = this.test(handler.getDataset().getProjectKey(), handler.getDataset(), false, true);
		ret.empty = result.empty;
		ret.result = result.schemaDetection;
		if(ret.result != null && StringUtils.isNotBlank(result.multipleFieldTypesMessage)) {
			ret.result.setWarningLevel(SchemaDetection.WarningLevel.WARN);
			ret.result.textReasons.add(result.multipleFieldTypesMessage);
		} else if(ret.result == null) {
			ret.result = new SchemaDetection.SchemaDetectionResult();
			ret.result.setWarningLevel(SchemaDetection.WarningLevel.FATAL);
			if(!result.connectionOK) {
				ret.result.textReasons.add(result.connectionErrorMsg.message);
			} else if(result.previewErrorMsg != null) {
				ret.result.textReasons.add(result.previewErrorMsg);
			}
		}
		return ret;
	}

	public Map<String, Integer> listIndicesWithCount() throws Exception {
		ElasticSearchIndex esIndex = handler.getEsIndexNoCheck();
		return esIndex.listIndicesWithCount();
	}

	@Override
	public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) {
		InfoMessage.InfoMessages ret = FSDatasetUtils.checkDatasetName(newDatasetName);
		try {
			ElasticSearchIndex esIndex = handler.getEsIndexForced();
			if(esIndex.indexOrAliasExist(esIndex.rootIndex)) {
				ret.withWarningV(DatasetCodes.WARN_DATASET_MANAGED_UNSAFE_NAME, "Index or alias '%s' already exists", newDatasetName);
			}
		} catch (Exception e) {
			logger.info("Failed to check if the new dataset name is safe", e);
			ret.withWarning(DatasetCodes.ERR_DATASET_GENERIC_ERROR, "Failed to check if the new dataset name is safe, there could be a problem with elasticsearch: " + ExceptionUtils.getMessageWithCauses(e));
		}
		return ret;
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.elasticsearch");

}
