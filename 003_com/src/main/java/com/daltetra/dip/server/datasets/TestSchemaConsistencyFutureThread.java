/*
 * Runs a schema consistency check on a dataset as a background future owned by the given user, and
 * can be saved to and restored from JSON. compute builds a test handler inside a read transaction
 * and closes that transaction before running the test. It then closes the handler whether the test
 * returns or throws. The static block registers a JSON adapter that writes the owner, the
 * dataset's full name and the serialized dataset, and rebuilds the thread from those same three
 * keys.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

public class TestSchemaConsistencyFutureThread extends SimpleFutureThread<DatasetTestHandler.SchemaConsistencyResult> {
    private final Dataset dataset;

    public TestSchemaConsistencyFutureThread(AuthCtx authCtx, Dataset dataset) {
        super(authCtx);
        this.dataset = dataset;
    }

    @Override
    protected DatasetTestHandler.SchemaConsistencyResult compute() throws Exception {
        DatasetTestHandler handler;
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        // The read transaction only spans handler construction; the consistency test itself runs
        // after it has been closed.
        try (final Transaction t = transactionService.beginRead()) {
            // The handler is built as owner, the inherited auth context given to the constructor,
            // not the caller of compute.
            handler = DatasetHandlerFactory.buildTestHandlerAs(owner, dataset, DatasetTestHandler.class);
        }
        // If building the handler throws, this block is never reached and there is nothing to
        // close; otherwise finally closes the handler on both success and failure.
        try{
            return handler.testSchemaConsistency();
        } finally {
            handler.close();
        }
    }

    @Override
    public FuturePayload getPayload() {
        FuturePayload fp = new FuturePayload();
        fp.action = "test-dataset-schema-consistency";
        fp.displayName = "Test dataset schema consistency";
        return fp;
    }

    @Override
    public double getDangerosity() {
        return 1;
    }

    static {
        // Registering in a static initializer makes the adapter available as soon as the class is
        // loaded, before any instance is serialized.
        JSON.registerAdapter(TestSchemaConsistencyFutureThread.class, new JSON.Adapter<TestSchemaConsistencyFutureThread>() {
            @Override
            public TestSchemaConsistencyFutureThread deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx) throws JsonParseException {
                JsonObject jsonObj = jsonElement.getAsJsonObject();

                DSSAuthCtx owner = ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
                // With Gson, a missing "datasetFullName" key makes get return null and getAsString
                // throw a NullPointerException.
                String datasetFullName = jsonObj.get("datasetFullName").getAsString();
                SerializedDataset datasetFromSerialization = ctx.deserialize(jsonObj.get("dataset"), SerializedDataset.class);
                // The full name is stored separately from the serialized dataset and both are
                // needed to rebuild the Dataset.
                Dataset inputDataset = Dataset.fromSerialized(datasetFullName, datasetFromSerialization);

                return new TestSchemaConsistencyFutureThread(owner, inputDataset);
            }

            @Override
            public JsonElement serialize(TestSchemaConsistencyFutureThread ft, Type type, JsonSerializationContext ctx) {
                JsonObject ret = new JsonObject();
                // These property names must stay in step with the keys read in deserialize above.
                ret.addProperty("datasetFullName", ft.dataset.getFullName());
                ret.add("dataset", ctx.serialize(ft.dataset.serialize()));
                ret.add("owner", ctx.serialize(ft.owner));
                return ret;
            }
        });
    }
}
