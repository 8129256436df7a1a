/*
 * Builds FuturePayload.FuturePayloadTarget values describing the object a future works on, with
 * one static factory per kind of object. Most calls pass a project key, an identifier, a display
 * name, a subtype and a taggable type name, while some use a four-argument constructor instead.
 * When reading a model or evaluation name throws, the error is logged and the target is still
 * built, with a null name or with only the names read so far.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.mec.AbstractGenAIModelEvaluation;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/* Helpers to create FuturePayloadTarget for different DSS objects */
public class DSSFuturePayloadUtils {

    public static FuturePayload.FuturePayloadTarget forDataset(Dataset dataset) {
        // The dataset name serves as both identifier and display name.
        return new FuturePayload.FuturePayloadTarget(dataset.getProjectKey(), dataset.getName(),
                                                     dataset.getName(),
                                                     dataset.getType(),
                                                     ITaggingService.TaggableType.DATASET.name());
    }

    public static FuturePayload.FuturePayloadTarget forDataStore(Partitionable dataStore) {
        // No taggable type name is given for a generic data store.
        return new FuturePayload.FuturePayloadTarget(dataStore.getProjectKey(),
                                                     dataStore.getName(),
                                                     dataStore.getName(),
                                                     null);
    }

    public static FuturePayload.FuturePayloadTarget forStreamingEndpoint(StreamingEndpoint streamingEndpoint) {
        return new FuturePayload.FuturePayloadTarget(streamingEndpoint.getProjectKey(),
                                                     streamingEndpoint.getId(),
                                                     streamingEndpoint.getId(), // the id is used as display name
                                                     streamingEndpoint.getType(),
                                                     ITaggingService.TaggableType.STREAMING_ENDPOINT.name());
    }

    public static FuturePayload.FuturePayloadTarget forTaggableObject(TaggableObjectsService.TaggableObject o) {
        // Every field comes straight from the taggable object, including its subtype.
        return new FuturePayload.FuturePayloadTarget(o.getProjectKey(), o.getId(), o.getDisplayName(), o.getSubtype(),
                                                     o.getTaggableType().name());

    }
    public static FuturePayload.FuturePayloadTarget forFMI(FullModelId fmi) {
        String name = null;
        try {
            // Reading the head ML task may throw; the target is then built with a null name.
            name = fmi.getHeadMLTask().name;
        } catch (Exception e) {
            logger.error("Failed to get model name", e);
        }
        // Analysis models are identified by the analysis project key and id; any other type uses
        // the saved model id and project key.
        if (fmi.type == FullModelId.Type.ANALYSIS) {
            return new FuturePayload.FuturePayloadTarget(fmi.getTaskLoc().analysisProjectKey,
                                                         fmi.getTaskLoc().analysisId,
                                                         name, null, ITaggingService.TaggableType.ANALYSIS.name());
        } else {
            return new FuturePayload.FuturePayloadTarget(fmi.getProjectKey(),
                                                         fmi.getSavedModelID(),
                                                         name, null, ITaggingService.TaggableType.SAVED_MODEL.name());
        }
    }

    public static FuturePayload.FuturePayloadTarget forFME(FullModelEvaluationId fme) {
        String name = null;
        try {
            // As with models, a failed lookup leaves the name null instead of failing.
            name = fme.getModelEvaluation().userMeta.name;
        } catch (Exception e) {
            logger.error("Failed to get model evaluation name", e);
        }
        return new FuturePayload.FuturePayloadTarget(fme.getProjectKey(),
                fme.toString(),
                name, null, ITaggingService.TaggableType.MODEL_EVALUATION_STORE.name());
    }

    public static FuturePayload.FuturePayloadTarget forSQLNotebook(String projectKey, String notebookId) {
        return new FuturePayload.FuturePayloadTarget(projectKey, notebookId,
                null, ITaggingService.TaggableType.SQL_NOTEBOOK.name());
    }

    /**
     * One target covers several evaluations: names are joined with "-", so names "a" and "b" give
     * "a-b", and project key and id stay null.
     */
    public static FuturePayload.FuturePayloadTarget forFMEs(List<FullModelEvaluationId> fmeIds) {
        List<String> names = new ArrayList<>();
        try {
            // The try wraps the whole loop, so a failure on the second id stops it and only "a" is
            // kept.
            for (FullModelEvaluationId fmeId : fmeIds) {
                AbstractGenAIModelEvaluation genAIEval = fmeId.getGenAIModelEvaluation();
                names.add(genAIEval.userMeta.name);
            }
        } catch (Exception e) {
            logger.error("Failed to get model evaluation name", e);
        }
        return new FuturePayload.FuturePayloadTarget(null, null,
                String.join("-", names), ITaggingService.TaggableType.MODEL_EVALUATION_STORE.name());
    }

    public static FuturePayload.FuturePayloadTarget forMLTaskModel(MLTaskLoc loc, String modelType, String displayName) {
        // The caller supplies the model type as subtype and the display name; the analysis
        // location gives project key and id.
        return new FuturePayload.FuturePayloadTarget(loc.analysisProjectKey, loc.analysisId,
                displayName, modelType, ITaggingService.TaggableType.ANALYSIS.name());
    }


    /**
     * Shared by the factories that log failed name lookups.
     */
    private static Logger logger = Logger.getLogger("dku.futures");
}
