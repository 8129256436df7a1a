/*
 * Builds a LINO cache folder for one dataset sample so pivot requests can be answered from it, and
 * deletes a partly written folder when the build fails or is aborted. buildLinoCache loads the
 * type-handling table and checks that the requested columns can be stored. It then derives the
 * sample id and the cache folder, and streams the dataset through the script steps into that
 * folder via ShakerToLino. The onGoing flag and the cacheFolder field are shared with abortHook,
 * which deletes only while a build is in progress. BuildLinoCacheFutureThread runs one build as a
 * background future with abortHook pushed for its duration, can be written to and read back from
 * JSON, and returns the sample id that was built.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.TableToSchema;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.model.ShakerSamplingUtils;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

/**
 * One instance serves one build: the final fields are set once by the constructor, while
 * usedSampleId, onGoing and cacheFolder are filled in by buildLinoCache and read afterwards by
 * abortHook and by callers.
 */
public class LinoCacheBuilderService {

    final DataService shakerDataService;
    final SerializedShakerScript scriptForTypeHandling;
    final List<ScriptStep> steps;
    final SerializedShakerScript.RefreshableStreamableSelection sampleSettings;
    final Dataset dataset;
    final DSSAuthCtx user;

    final PivotTableRequest request;
    /**
     * Set during buildLinoCache from the type-handling table; callers read it after a successful
     * build to learn which sample id was actually written.
     */
    String usedSampleId;
    /**
     * True only between the start of the build and its end or failure; abortHook checks it so that
     * a finished cache is not deleted by a late abort.
     */
    boolean onGoing;

    /**
     * Null until the sample id is known; it stays null if the build fails earlier, in which case
     * abortHook has nothing to delete.
     */
    File cacheFolder;

    public LinoCacheBuilderService(PivotTableRequest request, Dataset dataset,
            SerializedShakerScript scriptForTypeHandling,
            SerializedShakerScript.RefreshableStreamableSelection sampleSettings,
            List<ScriptStep> steps, DSSAuthCtx user, DataService shakerDataService) {
        this.request = request;
        this.dataset = dataset;
        this.scriptForTypeHandling = scriptForTypeHandling;
        this.sampleSettings = sampleSettings;
        this.steps = steps;
        this.user = user;
        this.shakerDataService = shakerDataService;
    }

    /**
     * Throws NotImplementedException before any folder is touched when the request names a column
     * that cannot be stored; a null request skips that check. On any failure after onGoing is set,
     * the partial folder is deleted and the exception is rethrown unchanged.
     */
    public void buildLinoCache() throws Exception {
        MemTable typeHandlingMT = shakerDataService.get_NOTRANSACTION(this.dataset, this.scriptForTypeHandling, null, null, true, user).table;
        Schema schema = TableToSchema.inferSchemaSimple(typeHandlingMT, false);
        LinoUtils.checkAllColumns(schema.getColumns(), request);
        // check if any unsupported type
        List<SchemaColumn> linoableColumns = LinoUtils.getLinoableColumns(typeHandlingMT);
        if (request != null && !LinoUtils.allColumnsAreLinoable(linoableColumns, request)) {
            throw new NotImplementedException();
        }

        onGoing = true;
        try {
            logger.info("Will build and use a cache, computing new hash");
            // The sample id is computed from the user, dataset, sampling settings, steps and
            // type-handling table, and together with the project and dataset name it selects the
            // cache folder.
            usedSampleId = ShakerSamplingUtils.computeSampleId(user, dataset, sampleSettings, steps, typeHandlingMT);
            String shakerId = dataset.getProjectKey() + "_" + dataset.getName();
            // This may return an existing folder whose refresh trigger is at least
            // sampleSettings._refreshTrigger, or a new timestamp-named one that does not exist
            // yet, hence the mkdirs before writing.
            this.cacheFolder = LinoPivotTablesService.getLinoCacheFolder(shakerId, usedSampleId, sampleSettings._refreshTrigger);
            DKUFileUtils.mkdirs(cacheFolder);
            StreamableDatasetSelection selection = sampleSettings.selection;
            // Variables in the sample filter are expanded using the project's variables. The
            // result is not assigned, so the call works on the filter object held by
            // sampleSettings.
            if (selection.filter != null) {
                logger.debug("Expanding variables");
                VariablesContext variablesContext = ((VariablesService)SpringUtils.getBean(VariablesService.class)).getForProject(dataset.getProjectKey());
                FilterDescUtils.expand(selection.filter, variablesContext);
            }
            logger.info("Build cache with " + JSON.log(selection));
            // Writes files with the base name "cache" into cacheFolder, restricted to the linoable
            // columns; readers open the folder with the same base name.
            ShakerToLino.fromDataset(user, dataset, selection, steps, cacheFolder, "cache", linoableColumns);
            logger.info("Done");
        } catch (Exception e) {
            // abortHook must run before onGoing is cleared, because it deletes only while onGoing
            // is true.
            abortHook();
            onGoing = false;
            throw e;
        }
        // Cleared only on success, so a later abort leaves the finished cache in place.
        onGoing = false;
    }

    /**
     * Pushed as an abort hook while a build runs, and also called from the build's failure path. A
     * delete failure is logged and then rethrown as an unchecked exception.
     */
    public void abortHook() {
        try {
            if (onGoing && cacheFolder != null) {
                DKUFileUtils.deleteDirectory(cacheFolder);
                logger.info("Future was aborted, deleted LINO cache " + cacheFolder.getPath());
            }
        } catch (IOException e) {
            logger.error("Couldn't delete LINO cache on future abort", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Background future that only builds the cache; its result is the sample id that was built.
     */
    public static class BuildLinoCacheFutureThread extends FutureThread<BuildLinoCacheFutureResponse> {

        final DataService shakerDataService;
        final SerializedShakerScript scriptForTypeHandling;
        final List<ScriptStep> steps;
        final FuturePayload futurePayload;
        final SerializedShakerScript.RefreshableStreamableSelection sampleSettings;
        final Dataset dataset;
        final PivotTableRequest request;
        final LinoCacheBuilderService cacheBuilderService;

        /**
         * Copied from the builder after the build; it stays null if the build throws, so getResult
         * then reports null.
         */
        String usedSampleId;

        public BuildLinoCacheFutureThread(
                PivotTableRequest request,
                Dataset dataset, SerializedShakerScript scriptForTypeHandling,
                SerializedShakerScript.RefreshableStreamableSelection sampleSettings,
                List<ScriptStep> steps, DSSAuthCtx user,
                DataService shakerDataService) {
            super(user);
            this.request = request;
            this.dataset = dataset;
            this.scriptForTypeHandling = scriptForTypeHandling;
            this.sampleSettings = sampleSettings;
            this.steps = steps;
            this.shakerDataService = shakerDataService;
            this.futurePayload = LinoPivotTablesService.buildFuturePayload(dataset);
            // The builder gets the owner inherited from FutureThread rather than the raw user
            // argument.
            this.cacheBuilderService = new LinoCacheBuilderService(request, dataset, scriptForTypeHandling, sampleSettings, steps, this.owner, shakerDataService);
        }

        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 1;
        }

        public void execute() throws Exception {
            // The abort hook is pushed only around the build and is closed by try-with-resources
            // whether the build succeeds or throws.
            try (FutureAborter.AutoCloseableAbortHook abort = FutureAborter.pushAutoCloseableHook(this.cacheBuilderService::abortHook)) {
                cacheBuilderService.buildLinoCache();
                usedSampleId = cacheBuilderService.usedSampleId;
            }
        }

        @Override
        public LinoCacheBuilderService.BuildLinoCacheFutureResponse getResult() {
            BuildLinoCacheFutureResponse r = new BuildLinoCacheFutureResponse();
            r.usedSampleId = usedSampleId;
            return r;
        }

        static {
            // The static registration runs when the class is loaded, so this future can be
            // persisted as JSON and rebuilt from the fields written by serialize.
            JSON.registerAdapter(BuildLinoCacheFutureThread.class, new JSON.Adapter<BuildLinoCacheFutureThread>() {

                @Override
                public BuildLinoCacheFutureThread deserialize(
                        JsonElement jsonElement,
                        Type scriptType,
                        JsonDeserializationContext ctx) throws JsonParseException {
                    JsonObject jsonObj = jsonElement.getAsJsonObject();
                    DSSAuthCtx owner = ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
                    PivotTableRequest request = ctx.deserialize(jsonObj.get("request"), PivotTableRequest.class);
                    SerializedShakerScript scriptForTypeHandling = ctx.deserialize(jsonObj.get("scriptForTypeHandling"), SerializedShakerScript.class);
                    SerializedShakerScript.RefreshableStreamableSelection sampleSettings = ctx.deserialize(jsonObj.get("sampleSettings"), SerializedShakerScript.RefreshableStreamableSelection.class);
                    List<ScriptStep> steps = ctx.deserialize(jsonObj.get("steps"), new TypeToken<List<ScriptStep>>() {
                    }.getType());
                    // The dataset is stored as its full name plus a serialized form, and both are
                    // needed to rebuild it.
                    String datasetFullName = jsonObj.get("datasetFullName").getAsString();
                    SerializedDataset serializedDataset = ctx.deserialize(jsonObj.get("dataset"), SerializedDataset.class);
                    Dataset dataset = Dataset.fromSerialized(datasetFullName, serializedDataset);

                    // DataService is not serialized; the rebuilt thread gets the application's
                    // bean instead.
                    DataService service = (DataService) SpringUtils.getBean(DataService.class);
                    // Going through the constructor recreates futurePayload and the builder;
                    // usedSampleId is not persisted.
                    return new BuildLinoCacheFutureThread(request, dataset, scriptForTypeHandling, sampleSettings, steps, owner, service);
                }

                @Override
                public JsonElement serialize(BuildLinoCacheFutureThread ft, Type type, JsonSerializationContext ctx) {
                    JsonObject ret = new JsonObject();
                    ret.add("owner", ctx.serialize(ft.owner));
                    ret.addProperty("datasetFullName", ft.dataset.getFullName());
                    ret.add("dataset", ctx.serialize(ft.dataset.serialize()));
                    ret.add("scriptForTypeHandling", ctx.serialize(ft.scriptForTypeHandling));
                    ret.add("sampleSettings", ctx.serialize(ft.sampleSettings));
                    ret.add("steps", ctx.serialize(ft.steps));
                    ret.add("request", ctx.serialize(ft.request));
                    return ret;
                }
            });
        }
    }
    /**
     * Result returned by BuildLinoCacheFutureThread.getResult.
     */
    public static class BuildLinoCacheFutureResponse {
        String usedSampleId;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.charts.lino.service");
}
