/*
 * Copies every row of one dataset into another as a background future. startCopy_NT can first copy
 * the source schema onto the target and commit it, then hands a CopyThread to the future service.
 * The thread loads both datasets and clears the target up front when OVERWRITE is asked but the
 * target output cannot clear itself. It then pushes a full selection of the source through a
 * single-thread pusher into a streamer on the target, and returns the one WarningsContext that
 * both sides share.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import org.springframework.beans.factory.annotation.Autowired;

public class DatasetCopier {
    
    private static DKULogger logger = DKULogger.getLogger("dku.datasets.copy");
    
    /**
     * Filled in by the autowire call in the constructor and null until it runs.
     */
    @Autowired private FutureService futureService;
    @Autowired private DatasetSaveService datasetSaveService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private TransactionService transactionService;
    
    public DatasetCopier() {
        SpringUtils.getInstance().autowire(this);
    }
    
    /**
     * A static nested class, so it cannot reach DatasetCopier's autowired fields and looks up its
     * own beans in compute; its JSON form holds only owner, both locations and write mode.
     */
    static class CopyThread extends SimpleFutureThread<WarningsContext> {
        private AnyLoc sourceLoc;
        private AnyLoc targetLoc;
        private Output.WriteMode writeMode;
        private FuturePayload futurePayload;
        
        static {
            // Registered once when the class is initialized; deserialize rebuilds through the
            // public constructor, so its keys must match the ones serialize writes.
            JSON.registerAdapter(CopyThread.class, new JSON.Adapter<CopyThread>() {
                @Override
                public CopyThread deserialize(JsonElement jsonElement, java.lang.reflect.Type type, JsonDeserializationContext ctx)
                        throws JsonParseException {
                    JsonObject jsonObj = jsonElement.getAsJsonObject();
                    DSSAuthCtx owner = ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
                    AnyLoc sourceLoc = ctx.deserialize(jsonObj.get("sourceLoc"), AnyLoc.class);
                    AnyLoc targetLoc = ctx.deserialize(jsonObj.get("targetLoc"), AnyLoc.class);
                    Output.WriteMode writeMode = ctx.deserialize(jsonObj.get("writeMode"), Output.WriteMode.class);
                    CopyThread ft = new CopyThread(owner, sourceLoc, targetLoc, writeMode);
                    return ft;
                }
                
                @Override
                public JsonElement serialize(CopyThread ft, java.lang.reflect.Type type, JsonSerializationContext ctx) {
                    JsonObject ret = new JsonObject();
                    ret.add("owner", ctx.serialize(ft.owner));
                    ret.add("sourceLoc", ctx.serialize(ft.sourceLoc));
                    ret.add("targetLoc", ctx.serialize(ft.targetLoc));
                    ret.add("writeMode", ctx.serialize(ft.writeMode));
                    return ret;
                }
            });
        }
      
     public CopyThread(AuthCtx owner, AnyLoc sourceLoc, AnyLoc targetLoc, Output.WriteMode writeMode) {
         super(owner);
         this.sourceLoc = sourceLoc;
         this.targetLoc = targetLoc;
         this.writeMode = writeMode;
     }
     @Override
     protected WarningsContext compute() throws Exception {
         StreamColumnFactory cf = new StreamColumnFactory();
         StreamRowFactory rf = new StreamRowFactory();

         WarningsContext warningsContext = new WarningsContext();
         DatasetsDAO dao = SpringUtils.getBean(DatasetsDAO.class);
         TransactionService ts = SpringUtils.getBean(TransactionService.class);
         
         SerializedDataset source;
         SerializedDataset target;
         // Both records are read inside one read transaction that is closed before any data moves,
         // so the copy does not hold it open.
         try (Transaction t = ts.beginRead()) { 
             source = dao.getMandatory(sourceLoc);
             target = dao.getMandatory(targetLoc);
         }
         
         logger.info("Starting dataset copy from " + sourceLoc + " to " + targetLoc + " mode = " + writeMode);
         
         // If the output cannot clear by itself, clear up front and then append
         try (DatasetHandler dh = DatasetHandlerFactory.build(owner, Dataset.fromSerialized(target))) {
             logger.info("output handles clear: "+dh.outputHandlesClear());
             // Example: OVERWRITE on a target whose handler reports false clears all data here and
             // switches to APPEND, so the streamer only adds rows; when the handler reports true,
             // OVERWRITE reaches the streamer unchanged. The switch is stored in the field, so a
             // later serialization records APPEND.
             if (writeMode == Output.WriteMode.OVERWRITE && !dh.outputHandlesClear()) {
                 dh.clearAllData();
                 writeMode = Output.WriteMode.APPEND;
             }
         }
         // Built after the handler above is closed, so the clear has finished before the writer
         // opens; it targets the single partition from Partition.newNP().
         ToDatasetStreamer streamer = ToDatasetStreamer.newWithAutoBucketing(owner, Dataset.fromSerialized(target), Partition.newNP(), cf, warningsContext, writeMode);
         ProcessorOutput out = streamer.getAsOutput();
         
         StreamableDatasetSelection selection = StreamableDatasetSelection.full();

         // Sharing warningsContext with the streamer puts read and write warnings into the one
         // returned result.
         UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(owner, Dataset.fromSerialized(source), out, cf, rf);
         pusher.setWarningsContext(warningsContext);
         pusher.setDatasetSelection(selection);
         pusher.push();
         // Runs once push returns, to tell the output no more rows follow; an exception from push
         // skips it and leaves compute.
         out.lastRowEmitted();
         return warningsContext;
     }
     @Override
     public FuturePayload getPayload() {
         return futurePayload;
     }
     @Override
     public double getDangerosity() {
         return 1.0;
     }
 }
    
    
    /**
     * Returns once the future is queued. With syncSchema the schema save is committed first, so
     * the thread's own target lookup sees the new schema.
     */
    public FutureResponse<WarningsContext> startCopy_NT(DSSAuthCtx authCtx, AnyLoc sourceLoc, AnyLoc targetLoc, boolean syncSchema, Output.WriteMode writeMode) throws Exception {
        if (syncSchema) {
            try(RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                Dataset source = datasetAccessService.getMandatory(sourceLoc);
                Dataset target = datasetAccessService.getMandatory(targetLoc);
                // The deep copy keeps fixupSchemaPerDatasetConstraint from altering the source
                // dataset's schema object.
                Schema schema = JSON.deepCopy(source.getSchema());
                target.fixupSchemaPerDatasetConstraint(authCtx, schema);
                schema.userModified = true;
                target.setSchema(schema);
                datasetSaveService.save(targetLoc.getProjectKey(), targetLoc.getId(), target.serialize(), authCtx);
                rwt.commit("Saved dataset schema for '" + targetLoc + " (copy from " + sourceLoc + ")");
            }
        }

        CopyThread ct = new CopyThread(authCtx, sourceLoc, targetLoc, writeMode);
        // The TypeToken carries the generic response type, which erasure would otherwise lose at
        // runtime.
        return futureService.runFuture(ct, 0L, new TypeToken<FutureResponse<WarningsContext>>(){});
        
    }

}
