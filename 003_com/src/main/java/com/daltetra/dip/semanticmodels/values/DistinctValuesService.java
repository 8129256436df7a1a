/*
 * Stores, reads and refreshes the distinct values of semantic model attributes, with one JSON file
 * per entity kept under the folder of a given model version. The two read methods parse those
 * files and return the first maxValues keys of each attribute's counts map, and they return empty
 * lists when a file or attribute is absent. The refresh runs as a future thread. It loads the
 * model in a read transaction, computes each entity's values from its dataset through
 * DistinctValuesComputer, re-keys the results from column names to attribute names and writes them
 * as pretty JSON. Readers therefore look values up by attribute name, never by column name.
 */
package com.daltetra.dip.semanticmodels.values;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.semanticmodels.SemanticModelLoc;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.semanticmodels.model.Attribute;
import com.daltetra.dip.semanticmodels.model.EntityClass;
import com.daltetra.dip.semanticmodels.model.SemanticModelVersion;
import com.daltetra.dip.semanticmodels.values.DistinctValuesComputer.ColumnComputedDistinctValues;
import com.daltetra.dip.semanticmodels.values.DistinctValuesComputer.ComputedDistinctValues;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.JSON.Adapter;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DistinctValuesService {

    @Autowired private SemanticModelsDAO dao;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private FutureService futureService;
    @Autowired private TransactionService transactionService;

    /**
     * The path is built from projectKey, semanticModelId and versionId, so each version of a model
     * keeps its own separate set of distinct-value files.
     */
    private static File getSemanticModelFolder(SemanticModelLoc loc) {
        return DKUApp.getFile("semantic-models", loc.projectKey, loc.semanticModelId, loc.versionId);
    }

    /**
     * The file name is the entity name plus ".json", inside a "distinct-values" subfolder. The
     * same path is used for both reading and writing.
     */
    private static File getEntityDistinctValuesFile(SemanticModelLoc loc, String entityName) {
        File smFolder = getSemanticModelFolder(loc);
        return DKUFileUtils.getWithin(smFolder, "distinct-values", entityName + ".json");
    }

    /**
     * The list starts empty, so callers get an empty list rather than null when no data exists.
     */
    public static class BasicDistinctValuesResult {
        public List<String> values = new ArrayList<>();
    }

    public static class BasicDistinctValuesForEntityResult {
        public String entityName;
        /**
         * LinkedHashMap keeps attributes in the order they are added, which follows the entity's
         * attribute list.
         */
        public Map<String, BasicDistinctValuesResult> attributes = new LinkedHashMap<>();
    }

    public static class BasicDistinctValuesForSemanticModelResult {
        public List<BasicDistinctValuesForEntityResult> entities = new ArrayList<>();
    }

    /**
     * Reads a single attribute without opening a transaction or loading the model. A missing file
     * or a missing attribute yields an empty result, but a parse failure propagates, unlike in the
     * model-wide method.
     */
    public BasicDistinctValuesResult getBasicForAttribute_NT(SemanticModelLoc loc, String entityName, String attributeName, long maxValues) throws Exception {
        BasicDistinctValuesResult ret = new BasicDistinctValuesResult();
        File entityDVFile = getEntityDistinctValuesFile(loc, entityName);
        if (!entityDVFile.isFile()) {
            return ret;
        }
        ComputedDistinctValues cdv = JSON.parseFile(entityDVFile, ComputedDistinctValues.class);
        // The lookup uses the attribute name because the refresh stores entries under attribute
        // names, not dataset column names.
        ColumnComputedDistinctValues ccdv = cdv.columns.get(attributeName);
        if (ccdv == null) {
            return ret;
        }

        // Keys are taken in the map's iteration order. For example, with ten stored values and
        // maxValues 3, the first three keys are returned. Stream.limit throws on a negative
        // maxValues.
        ret.values = ccdv.distinctValuesCounts
                .entrySet().stream()
                .limit(maxValues)
                .map(Map.Entry::getKey)
                .toList();
        return ret;
    }

    /**
     * Builds a result for every entity of the version, including entities with no file, so the
     * shape of the answer follows the model definition rather than what has been computed.
     */
    public BasicDistinctValuesForSemanticModelResult getBasicForSemanticModel_NT(SemanticModelLoc loc, long maxValues) throws Exception {
        BasicDistinctValuesForSemanticModelResult ret = new BasicDistinctValuesForSemanticModelResult();
        SemanticModel sm = null;
        // The transaction only covers the DAO read. Version lookup and file reads happen after it
        // closes.
        try (Transaction t = transactionService.beginRead()) {
            sm = dao.getMandatory(loc.projectKey, loc.semanticModelId);
        }
        SemanticModelVersion version = sm.getVersionByIdMand(loc.versionId);
        for (EntityClass entityClass : version.entities) {
            BasicDistinctValuesForEntityResult entityResult = new BasicDistinctValuesForEntityResult();
            entityResult.entityName = entityClass.name;

            ComputedDistinctValues cdv = null;
            File entityDVFile = getEntityDistinctValuesFile(loc, entityClass.name);
            if (entityDVFile.isFile()) {
                // An unreadable file is only logged, so its entity still appears, with empty lists
                // for all its flagged attributes.
                try {
                    cdv = JSON.parseFile(entityDVFile, ComputedDistinctValues.class);
                } catch (Exception e) {
                    logger.warn("Failed to read distinct values file for entity " + entityClass.name, e);
                }
            }
            for (Attribute attribute : entityClass.attributes) {
                // Every flagged attribute is listed whatever its type, but the refresh computes
                // only COLUMN attributes. Other flagged attributes therefore always come back
                // empty.
                if (!attribute.indexDistinctValues) {
                    continue;
                }

                BasicDistinctValuesResult attrResult = new BasicDistinctValuesResult();
                if (cdv != null) {
                    ColumnComputedDistinctValues ccdv = cdv.columns.get(attribute.name);
                    if (ccdv != null) {
                        attrResult.values = ccdv.distinctValuesCounts
                                .entrySet()
                                .stream()
                                .limit(maxValues)
                                .map(Map.Entry::getKey)
                                .toList();
                    }
                }
                entityResult.attributes.put(attribute.name, attrResult);
            }
            ret.entities.add(entityResult);
        }
        return ret;
    }

    /**
     * Refresh distinct values for all entities in a semantic model version
     */
    public FutureResponse<Void> startRefreshDistinctValues_NT(AuthCtx authCtx, SemanticModelLoc loc) throws Exception {
        // The thread is handed to the future service, and the returned response lets the caller
        // track the background run.
        DistinctValuesRefresherThread fvThread = new DistinctValuesRefresherThread(authCtx, loc);
        return futureService.runFuture(fvThread, 0, new TypeToken<FutureResponse<Void>>() {});
    }


    /**
     * Runs the refresh as a future. Only the owner and loc are serialized, and the DAOs and
     * transaction service are injected again in the constructor, so a deserialized instance can
     * run.
     */
    static class DistinctValuesRefresherThread extends SimpleFutureThread<Void> {
        private final SemanticModelLoc loc;

        @Autowired private SemanticModelsDAO dao;
        @Autowired private DatasetsDAO datasetsDAO;
        @Autowired private TransactionService transactionService;

        static {
            // The adapter is registered once, when the class is first loaded, so JSON
            // serialization of this thread goes through it.
            JSON.registerAdapter(DistinctValuesRefresherThread.class, new Adapter<DistinctValuesRefresherThread>() {

                @Override
                public DistinctValuesRefresherThread deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx) throws JsonParseException {
                    JsonObject jsonObj = jsonElement.getAsJsonObject();

                    DSSAuthCtx owner = ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
                    SemanticModelLoc loc = ctx.deserialize(jsonObj.get("loc"), SemanticModelLoc.class);

                    return new DistinctValuesRefresherThread(owner, loc);
                }

                @Override
                public JsonElement serialize(DistinctValuesRefresherThread ft, Type arg1, JsonSerializationContext ctx) {
                    JsonObject ret = new JsonObject();
                    ret.add("owner", ctx.serialize(ft.owner));
                    ret.add("loc", ctx.serialize(ft.loc));
                    return ret;
                }
            });
        }

        public DistinctValuesRefresherThread(AuthCtx owner, SemanticModelLoc loc) {
            super(owner);
            // Autowiring is needed because the instance is created with new, both here and in the
            // adapter, and not by Spring.
            SpringUtils.getInstance().autowire(this);
            this.loc = loc;
        }

        /**
         * Collects the non-blank columns of the flagged COLUMN attributes, computes their values
         * in a single dataset pass, then re-keys the results by attribute name. If two attributes
         * share a column, each gets its own copy of that column's counts.
         */
        private ComputedDistinctValues computeDistinctValuesForEntity(SemanticModelVersion version, EntityClass entityClass) throws Exception {
            logger.info("Computing distinct values for entity: " + entityClass.name);

            List<Attribute> indexedAttributes = entityClass.attributes.stream()
                    .filter(attr -> attr.indexDistinctValues)
                    .filter(attr -> attr.type == Attribute.Type.COLUMN)
                    .toList();

            List<String> columns = indexedAttributes.stream()
                    .map(attr -> attr.column)
                    .filter(StringUtils::isNotBlank)
                    .toList();

            // Returning early means an entity without indexed columns needs no datasetRef. It
            // still gets an empty file written by compute.
            if (columns.isEmpty()) {
                return new ComputedDistinctValues();
            }

            Dataset dataset = null;
            try (Transaction t = transactionService.beginRead()) {
                // A blank datasetRef throws, and since compute does not catch it, the whole
                // refresh stops at this entity.
                if (StringUtils.isBlank(entityClass.datasetRef)) {
                    throw new IllegalArgumentException("Missing datasetRef for entity " + entityClass.name);
                }
                // datasetRef is resolved relative to the model's project, so it may name a dataset
                // from the same project.
                SerializedDataset sd = datasetsDAO.getMandatory(AnyLoc.resolveSmart(loc.projectKey, entityClass.datasetRef));
                dataset = Dataset.fromSerializedUnsafe(sd);
            }
            // The scan limit depends on the dataset kind. A SQL or Hive dataset uses
            // maxScannedRowsForSQLDatasets, and any other dataset uses
            // maxScannedRowsForNonSQLDatasets.
            long maxScannedRows = DatasetInspector.isSQLOrHive(dataset) ?
                    version.indexingSettings.maxScannedRowsForSQLDatasets :
                    version.indexingSettings.maxScannedRowsForNonSQLDatasets;
            DistinctValuesComputer dvc = new DistinctValuesComputer(getOwner(),
                    dataset);

            ComputedDistinctValues computed = dvc.computeDistinctValues(
                    columns,
                    version.indexingSettings.maxDistinctValuesPerAttribute,
                    maxScannedRows
            );

            // Every attribute with a non-blank column gets an entry, even if the computer returned
            // nothing for that column. The counts are then left as the entry's default.
            ComputedDistinctValues remapped = new ComputedDistinctValues();
            for (Attribute attribute : indexedAttributes) {
                String column = attribute.column;
                if (StringUtils.isBlank(column)) {
                    continue;
                }

                ColumnComputedDistinctValues colValues = computed.columns.get(column);
                ColumnComputedDistinctValues remappedValues = new ColumnComputedDistinctValues(attribute.name);
                if (colValues != null && colValues.distinctValuesCounts != null) {
                    // The counts are copied into a new LinkedHashMap, which keeps the computer's
                    // order so the readers' "first maxValues" stays meaningful.
                    remappedValues.distinctValuesCounts = new LinkedHashMap<>(colValues.distinctValuesCounts);
                }

                remapped.columns.put(attribute.name, remappedValues);
            }

            return remapped;

        }

        @Override
        public Void compute() throws Exception {
            logger.info("Starting distinct values refresh for semantic model " + loc);

            SemanticModel sm = null;
            try (Transaction t = transactionService.beginRead()) {
                sm = dao.getMandatory(loc.projectKey, loc.semanticModelId);
            }
            SemanticModelVersion version = sm.getVersionByIdMand(loc.versionId);
            for (EntityClass entityClass: version.entities) {
                logger.info("Refreshing distinct values for entity " + entityClass.name);
                ComputedDistinctValues cdv = computeDistinctValuesForEntity(version, entityClass);
                File outputFile = getEntityDistinctValuesFile(loc, entityClass.name);
                // Creates the distinct-values folder on first write, since the version folder may
                // not have it yet.
                DKUFileUtils.mkdirsParent(outputFile);
                JSON.prettyToFile(cdv, outputFile);
            }

            logger.info("Completed distinct values refresh for semantic model " + loc);
            return null;
        }

        @Override
        public double getDangerosity() {
            return 1;
        }

        @Override
        public FuturePayload getPayload() {
            return null;
        }
    }

    /**
     * The logger is static and shared by the service's read method and the nested refresher
     * thread.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.semanticmodels.values");

}
