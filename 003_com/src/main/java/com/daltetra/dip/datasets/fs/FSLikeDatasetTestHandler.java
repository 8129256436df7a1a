/*
 * Runs dataset tests for file-system-like datasets and turns their outcome into the result objects
 * below. It holds one handler for reading data and one for suggesting a name, and closes both when
 * done. FSLikeDatasetTestResult and DetectedFormat carry the results. DetectedFormat registers a
 * JSON adapter when its class initializes, so its params are read back with the params class of
 * the detected format type. setHandlerForName swaps the name handler and closes the previous one
 * first.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.SerializedMemTableSimple;
import com.daltetra.dip.utils.GsonEnumTypeAdapterFactory;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handler that contains common test logic for FS-like datasets
 */
public abstract class FSLikeDatasetTestHandler extends FileFormatDatasetTestHandler  {
    /**
     * Both injected beans are used only by suggestName, which hands them to DatasetInspector.
     */
    @Autowired private DatasetsDAO     dao;
    @Autowired private TransactionService transactionService;

    /**
     * May be null: close checks for null before closing it and clears it afterwards, so a second
     * close does nothing.
     */
    protected AbstractFSDatasetHandler handlerForData;
    protected DatasetHandler handlerForName;
    protected AuthCtx authCtx;

    /**
     * handlerForName must not be null, or checkNotNull throws NullPointerException; authCtx and
     * handlerForData are stored as given.
     */
    public FSLikeDatasetTestHandler(AuthCtx authCtx, AbstractFSDatasetHandler handlerForData, DatasetHandler handlerForName, Dataset dataset) {
        super(dataset);
        this.authCtx = authCtx;
        this.handlerForData = handlerForData;
        this.handlerForName = Preconditions.checkNotNull(handlerForName);
    }

    /**
     * If closing the current handler throws, the finally clears the field and the exception
     * propagates before the new handler is assigned, which leaves handlerForName null. Passing
     * null just closes and clears the current handler.
     */
    public void setHandlerForName(DatasetHandler handlerForName) throws IOException {
        if (this.handlerForName != null) {
            try {
                this.handlerForName.close();
            } finally {
                this.handlerForName = null;
            }
        }
        this.handlerForName = handlerForName;
    }

    @Override
    public void close() throws IOException {
        // The outer finally closes the name handler even when closing the data handler throws.
        // Each field is cleared in its own finally, so a repeated close is a no-op.
        try {
            if (handlerForData != null) {
                try {
                    handlerForData.close();
                } finally {
                    handlerForData = null;
                }
            }
        } finally {
            if (handlerForName != null) {
                try {
                    handlerForName.close();
                } finally {
                    handlerForName = null;
                }
            }
        }
    }

    @UIModel
    public static class FSLikeDatasetTestResult {
        public String suggestedName;

        public boolean connectionOK;
        public SerializedError connectionError;

        public Map<String, String> connectionMetadata = new HashMap<String, String>();

        public boolean empty;

        public String fileForDetectionPath;
        public long fileForDetectionSize;

        public DetectedFormat format;
    }

    public static class DetectedFormat {
        public String type;
        public FormatParams params;
        public Map<String, String> metadata = new HashMap<String, String>();

        /**
         * Objects built in code start with true; the JSON adapter overwrites it with the stored
         * value.
         */
        public boolean ok = true;
        public String errorMessage;

        public double detectionScore;

        public int nbOK;
        public int nbNOK;
        public int percentage;
        public List<String> nokExamples = new ArrayList<String>();

        public SerializedMemTableSimple table;

        public SchemaDetection.SchemaDetectionResult schemaDetection;

        static {
            // custom adapter to deserialize params
            JSON.registerAdapter(DetectedFormat.class, new JSON.Adapter<DetectedFormat>() {
                // ok, detectionScore, nbOK, nbNOK and percentage are unboxed into primitive
                // fields, so they must be present in the JSON: for an absent key the context
                // yields null and the assignment throws NullPointerException. metadata and
                // nokExamples are replaced by whatever the JSON holds, null included, so their
                // initial empty collections are lost.
                @Override
                public DetectedFormat deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                    DetectedFormat ret = new DetectedFormat();
                    JsonObject jsonObj = jsonElement.getAsJsonObject();
                    {
                        ret.ok = jsonDeserializationContext.deserialize(jsonObj.get("ok"), Boolean.class);
                        ret.errorMessage = jsonDeserializationContext.deserialize(jsonObj.get("errorMessage"), String.class);

                        ret.detectionScore = jsonDeserializationContext.deserialize(jsonObj.get("detectionScore"), Double.class);

                        ret.nbOK = jsonDeserializationContext.deserialize(jsonObj.get("nbOK"), Integer.class);
                        ret.nbNOK = jsonDeserializationContext.deserialize(jsonObj.get("nbNOK"), Integer.class);
                        ret.percentage = jsonDeserializationContext.deserialize(jsonObj.get("percentage"), Integer.class);
                        ret.nokExamples = jsonDeserializationContext.deserialize(jsonObj.get("nokExamples"), List.class);

                        ret.table = jsonDeserializationContext.deserialize(jsonObj.get("table"), SerializedMemTableSimple.class);

                        ret.schemaDetection = jsonDeserializationContext.deserialize(jsonObj.get("schemaDetection"), SchemaDetection.SchemaDetectionResult.class);

                        ret.metadata = jsonDeserializationContext.deserialize(jsonObj.get("metadata"), Map.class);
                    }

                    // The class that params is deserialized into comes from the format metadata
                    // registered for type, so when there is no type both type and params stay
                    // null.
                    if (jsonObj.has("type")) {
                        ret.type = jsonObj.get("type").getAsString();
                        ret.params = jsonDeserializationContext.deserialize(jsonObj.get("params"), FormatFactory.getMeta(ret.type).paramsClass());
                    }
                    return ret;
                }

                // Serializes through a newly built Gson with the enum adapter factory rather than
                // the supplied context, so reflection writes the fields directly and this adapter
                // is not entered again for the same object.
                @Override
                public JsonElement serialize(DetectedFormat fmt, Type type, JsonSerializationContext jsonSerializationContext) {
                    return new GsonBuilder().registerTypeAdapterFactory(new GsonEnumTypeAdapterFactory()).create().toJsonTree(fmt);
                }
            });
        }
    }

    /**
     * Requires the runtime object to be a FilesystemDatasetTestHandler; for any other subclass the
     * cast throws ClassCastException.
     */
    @Override
    protected StreamsInputSplit getSampleSplitForShapeFile() throws Exception {
        return ((FilesystemDatasetTestHandler)this).getMultiFileSampleSplit();
    }

    /**
     * The raw suggestion comes from handlerForName, not handlerForData. It is then passed, with
     * the project key, DAO and transaction service, to DatasetInspector.slufigyAndUnicize.
     */
    @Override
    protected String suggestName() throws Exception {
        return DatasetInspector.slufigyAndUnicize(dataset.getProjectKey(), handlerForName.suggestName(), dao,
                                                  transactionService);
    }

    /**
     * Runs testFormat with this handler's auth context and copies only the empty flag and the
     * schema detection. When no format was detected, ret.result keeps its default.
     */
    @Override
    public DatasetTestHandler.SchemaConsistencyResult testSchemaConsistency() throws Exception {
        DatasetTestHandler.SchemaConsistencyResult ret = new DatasetTestHandler.SchemaConsistencyResult();
         FSLikeDatasetTestResult result = testFormat(authCtx, true, false);
        ret.empty = result.empty;
        if (result.format != null) {
            ret.result = result.format.schemaDetection;
        }
        return ret;
    }
}
