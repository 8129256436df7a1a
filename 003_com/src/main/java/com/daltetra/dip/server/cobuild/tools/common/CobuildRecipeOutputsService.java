/*
 * Manages the outputs of recipes built by cobuild tools. One path creates a managed dataset from
 * creation settings and saves it in the zone the settings name. The other path attaches existing
 * outputs to the flow zone that holds a given recipe. moveOutputsToRecipeZone opens a write
 * transaction as the logged-in user, turns the taggable refs into SmartObjectRefs, and hands
 * everything to moveOutputsToRecipeZone_T. That method resolves the recipe's zone, attaches each
 * output, invalidates the flow graph cache and commits the transaction it was given. create_T
 * opens no transaction of its own.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.WithMessages;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Generic management of recipe outputs.
 */
@Service
public class CobuildRecipeOutputsService {

    @Autowired private ManagedDatasetsCreationService managedDatasetsCreationService;
    @Autowired private DatasetSaveService datasetSaveService;
    @Autowired private TransactionService transactionService;
    @Autowired private FlowZonesService flowZonesService;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;

    /**
     * Creates a managed dataset from a creation settings DTO with the full settings, in the zone given by the settings.
     */
    public WithMessages<SerializedDataset> create_T(AuthCtx authCtx, String projectKey, String datasetName,
                                             ManagedDatasetsCreationService.ManagedDatasetCreationSettings creationSettings) throws Exception {
        // prepare builds the dataset from the full creation settings, and serialize yields the
        // form that the save service persists.
        SerializedDataset dataset = managedDatasetsCreationService.prepare(
                authCtx, projectKey, datasetName, creationSettings).serialize();

        // The default creation context is used, and only its zone is overridden, with the zone
        // from the settings.
        DatasetSaveService.DatasetCreationContext datasetCreationContext = DatasetSaveService.DatasetCreationContext.buildDefault();
        datasetCreationContext.setZoneId(creationSettings.zone);
        // The result carries the saved dataset together with any messages the save service
        // produced.
        return datasetSaveService.create(projectKey, dataset, datasetCreationContext, authCtx);
    }

    /**
     * Manually moves a collection of existing outputs into the zone that contains the recipe with the
     * given {@code recipeId}. Used after a recipe creation when the recipe declares outputs that already
     * exist.
     *
     * @param outputsDescription short label describing the outputs in the commit message
     */
    public void moveOutputsToRecipeZone(AuthCtx authCtx, String projectKey, String recipeId,
                                        String outputsDescription, List<TaggableObjectsService.TaggableObjectRef> outputRefs) throws Exception {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Each ref is resolved with its own type, project key and id, and the recipe's project
            // is passed as the context, so an output owned by another project keeps its owning
            // project.
            List<SmartObjectRef> outputs = outputRefs.stream()
                    .map(outputRef -> SmartObjectRef.fromResolved(
                            outputRef.type,
                            outputRef.projectKey,
                            outputRef.id,
                            projectKey))
                    .toList();
            // The delegate commits the transaction before try-with-resources closes it.
            moveOutputsToRecipeZone_T(projectKey, t, outputs, outputsDescription, recipeId);
        }
    }

    public void moveOutputsToRecipeZone_T(String contextProjectKey, RWTransaction t,
                                   List<SmartObjectRef> outputs, String outputsDescription,
                                   String recipeId) throws Exception {
        // The zone is found by building a recipe reference in the context project from the recipe
        // id.
        String zoneId = this.flowZonesService.retrieveZone(
                contextProjectKey,
                SmartObjectRef.fromResolved(ITaggingService.TaggableType.RECIPE, contextProjectKey, recipeId, contextProjectKey)
        );
        // A null zone raises IllegalArgumentException before any output is attached, so no output
        // is moved.
        Preconditions.checkArgument(zoneId != null, "Could not retrieve zone of created recipe %s in project %s", recipeId, contextProjectKey);
        for (SmartObjectRef output : outputs) {
            // Every output is attached to the same zone, one at a time, in list order.
            this.flowZonesService.attachObjectToZone(zoneId, contextProjectKey, output, false);
        }
        // The flow graph cache is invalidated after all attachments and before the commit.
        this.flowGraphService.invalidateCache(contextProjectKey);
        // For example, description "dataset" with outputs A and B gives "moved existing datasets
        // A, B to created recipe r zone Z (id)". Exactly one output leaves out the plural "s", and
        // an empty list keeps it.
        t.commit("moved existing %s%s %s to created recipe %s zone %s (%s)".formatted(
                outputsDescription,
                outputs.size() == 1 ? "" : "s",
                outputs.stream().map(SmartObjectRef::getSmartName).collect(Collectors.joining(", ")),
                recipeId,
                CobuildToolUtils.resolveZoneByIdUnsafe(contextProjectKey, zoneId, this.taggableObjectsReadService).getName(),
                zoneId
        ));
    }
}
