/*
 * Runs test queries against the local API dev-server and builds sample test queries from a
 * dataset. playTestQueries_NT gets the dev-server kernel for the user and project through
 * DevserverService and posts each query body to a public endpoint path. For each query it records
 * either the returned JSON or a serialized error, plus the server state.
 * getSampleQueriesFromDataset reads head rows of a dataset into a memory table, possibly limited
 * to one partition picked by readQueryPartitionToSelection, and turns each row into a query whose
 * "features" object holds typed column values.
 */
package com.daltetra.dip.lambda.mgmt.devserver;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.datasets.PartitionableHandler;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.SingleThreadPusherToMemTable;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.shaker.types.DoubleMeaning;
import com.daltetra.dip.shaker.types.LongMeaning;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class APIDesignerTestQueriesService {
    
    @Autowired
    private DevserverService dsService;
    @Autowired
    private GeneralSettingsService generalSettingsService;

    /**
     * Maps each kind of test to the last segment of the public URL: PREDICT gives ".../predict"
     * and FUNCTION gives ".../run".
     */
    public enum LambdaTestType {
        PREDICT("predict"),
        FUNCTION("run"),
        LOOKUP("lookup"),
        QUERY("query")
        ;

        private final String callName;

        private LambdaTestType(String callName) {
            this.callName = callName;
        }

        public String getCallName() {
            return callName;
        }
    }

    /**
     * Outcome of one test query: error is set when the call throws, otherwise response holds what
     * the call returned, and serverState is filled in either way.
     */
    static class ResponseOrError {
        public SerializedError error;
        public JsonElement response;
        public DevserverService.DevserverState serverState;
    }

    static class TestResponses {
        List<ResponseOrError> responses = new ArrayList<>();
    }
    

    /**
     * The kernel lookup passes the user, so a kernel held for another user or project is stopped
     * and a new one is started before any query runs; an exception there ends the whole call. Past
     * that point a failing query does not stop the later ones, and results keep the order of
     * testQueries.
     */
    public TestResponses playTestQueries_NT(String serviceId, String endpointId, List<TestQuery> testQueries, LambdaTestType testType, String apiKey, AuthCtx user, String projectKey) throws Exception {

        LambdaDevserverKernel.LambdaDevserverClient client = dsService.getOrCreateKernel(user, projectKey).createAPIClient(apiKey);
        TestResponses resps = new TestResponses();
        for (TestQuery tq : testQueries) {
            ResponseOrError reo = new ResponseOrError();
            try {
		        // For service "svc", endpoint "ep" and PREDICT the path is
		        // "/public/api/v1/svc/ep/predict".
		        String path = "/public/api/v1/" + serviceId + "/" + endpointId + "/" + testType.getCallName();
                reo.response = client.postObject(path, JsonElement.class, tq.q);
            } catch (Exception e) {
                reo.error = new SerializedError(e, !ApplicationConfigurator.hideErrorStacks());
            } finally {
                // Read in finally so that successes and failures alike carry the state seen right
                // after the call.
                reo.serverState = dsService.getState();
            }
            resps.responses.add(reo);
        }
        return resps;
    }


	/**
	 * Only "HEAD_SEQUENTIAL" is accepted, and any other method throws before data is read. At most
	 * min(100, batchSize) rows are loaded, so a batchSize of 250 yields at most 100 queries, and a
	 * shorter dataset yields one query per row. queriesName may be null, in which case no names
	 * are skipped.
	 */
	public List<TestQuery> getSampleQueriesFromDataset(SerializedDataset serializedDataset, AuthCtx owner, int batchSize, String method, SavedModel savedModel, Set<String> queriesName) throws Exception {
		if (!"HEAD_SEQUENTIAL".equals(method)) {
			throw new DSSInternalErrorException("Unsupported sampling method: " + method);
		}
		Dataset dataset = Dataset.fromSerialized(serializedDataset);
		Schema schema = dataset.getSchema();
		MemTable table = new MemTable();
		DatasetSelectionToMemTable selection = new DatasetSelectionToMemTable();
		selection.maxRecords = Math.min(100, batchSize);
		selection.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
		// Must run before push, because it may narrow the selection to one partition.
		Partition partition = readQueryPartitionToSelection(owner, savedModel, dataset, selection);
		SingleThreadPusherToMemTable pusher = new SingleThreadPusherToMemTable(owner, dataset, table);
		pusher.setDatasetSelection(selection);
		pusher.push();
		List<TestQuery> res = new ArrayList<>();
        com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();
        LongMeaning longMeaning = new LongMeaning();
        DoubleMeaning doubleMeaning = new DoubleMeaning();

        MemTable.RowsIterator rows = table.getInterruptibleRows();
        int number = 0;
        for (int i = 0; i < batchSize; i++) {
			// Names are 1-based; dataset "ds" gives "ds #1", "ds #2", and so on, skipping the names
			// of the queries that the service already has.
			String name;
			// With existing names {"ds #1", "ds #2"}, the first new query becomes "ds #3". The
			// counter keeps rising across rows, so names never repeat within one result.
			do {
				name = dataset.getName() + " #"  + (++number);
			} while (queriesName != null && queriesName.contains(name));
			JsonObject features = new JsonObject();
			if (!rows.hasNext()) {
				break;
			}
			MemRow row = rows.next();
            for (Column c : table.columns()) {
                String raw = row.get(c);
                // Null cells are left out of features rather than sent as JSON null.
                if (raw == null) continue;
                SchemaColumn sc = schema.getColumn(c.getName());
                // A column missing from the schema is passed through as a raw string.
                Type type = sc != null ? sc.getType() : Type.STRING;

                // Text-like types, including dates, geo values and complex types, go as raw
                // strings. Floating and integer types are parsed into JSON numbers, and booleans
                // through the lenient parser. Any other type is dropped from the query.
                switch (type) {
                    case STRING:
                    case DATE:
                    case GEOPOINT:
                    case GEOMETRY:
                    case MAP:
                    case OBJECT:
                    case ARRAY:
                        features.addProperty(c.getName(), raw);
                        break;
                    case DOUBLE:
                    case FLOAT:
                        features.addProperty(c.getName(), doubleMeaning.doubleValue(raw));
                        break;
                    case BIGINT:
                    case INT:
                    case SMALLINT:
                    case TINYINT:
                        features.addProperty(c.getName(), longMeaning.longValue(raw));
                        break;
                    case BOOLEAN:
                        features.addProperty(c.getName(), booleanMeaning.parseNoFail(raw));
                        break;
                    default:
                        break;
                }
            }
            // Partition dimensions with no matching schema column are added as features carrying
            // the dimension value's id, so the query still carries the partition value even though
            // no column holds it.
            if (partition != null) {
                for (Map.Entry<String, DimensionValue> dimensionValue : partition.getDimensionValues().entrySet()) {
                    if (schema.getColumn(dimensionValue.getKey()) == null) {
                        features.addProperty(dimensionValue.getKey(), dimensionValue.getValue().id());
                    }
                }
            }

			// Each query body has the form {"features": {...}}.
			TestQuery tq = new TestQuery(name, new JsonObject());
			tq.q.add("features", features);
			res.add(tq);
		}
		return res;
	}

    /**
     * Chooses a partition of the saved model to stamp onto queries. Returns null when there is no
     * model, the model is not partitioned or it has no partitions. If the dataset is unpartitioned
     * or its partitioning differs from the model's, the model's first partition is returned and
     * the selection is left untouched. Otherwise a partition present in both is picked, and the
     * read is restricted to it. Which one is picked follows hash-set iteration order, not list
     * order.
     */
    private Partition readQueryPartitionToSelection(AuthCtx ctx, SavedModel savedModel, Dataset dataset, DatasetSelectionToMemTable selection)
            throws Exception {
        if (savedModel == null || !savedModel.isPartitioned()) {
            return null;
        }

        List<Partition> savedModelPartitions;
        // try-with-resources closes the handler once the listing is done.
        try(PartitionableHandler smHandler = savedModel.buildHandler(ctx)) {
            savedModelPartitions = smHandler.listPartitions();
        }

        if (savedModelPartitions.isEmpty()) {
            return null;
        }

        if (!dataset.getPartitioningSchema().isPartitioned() || !savedModel.getPartitioningSchema().equals(dataset.getPartitioningSchema())) {
            return savedModelPartitions.iterator().next();
        }

        List<Partition> datasetPartitions;
        try (PartitionableHandler dsHandler = dataset.buildHandler(ctx)) {
            datasetPartitions = dsHandler.listPartitions();
        }
        Set<Partition> commonPartitions = Sets.intersection(Sets.newHashSet(savedModelPartitions), Sets.newHashSet(datasetPartitions));
        if (!commonPartitions.isEmpty()) {
            Partition result =  commonPartitions.iterator().next();
            selection.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.SELECTED;
            selection.selectedPartitions = Lists.newArrayList(result.id());
            return result;
        }
        // default to the first partition of the model
        return savedModelPartitions.iterator().next();
    }
}
