/*
 * Creates, reads, lists, saves and deletes model comparisons through the comparators DAO. Each
 * write also runs custom policy hooks and queues change events to be published after the
 * transaction. create builds a new comparison and passes it to save as a creation. save requires
 * the project key and id to be set. For LLM and agent comparisons it first checks the license. It
 * then works out whether the write is a create, a rename or an edit. It persists the object and
 * then queues the events and the tag updates.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.ModelEvaluationComparatorsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LicenseFeaturesStatusBuilder;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModelComparisonsCRUDService {
    @Autowired
    ModelEvaluationComparatorsDAO modelEvaluationComparatorsDAO;
    @Autowired
    TaggableObjectsService taggableObjectsService;
    @Autowired
    TaggingService taggingService;
    @Autowired
    TaggableObjectDiffService taggableObjectDiffService;
    @Autowired
    CustomFieldsService customFieldsService;
    @Autowired
    PubSubService pubSubService;
    @Autowired
    CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired
    LicenseStatusService licenseStatusService;
    @Autowired
    LicenseEnforcementService licenseEnforcementService;


    public ModelComparison getMandatory(String projectKey, String id) throws IOException {
        return modelEvaluationComparatorsDAO.getMandatory(projectKey, id);
    }

    public ModelComparison getMandatoryUnsafe(String projectKey, String id) throws IOException {
        return modelEvaluationComparatorsDAO.getMandatoryUnsafe(projectKey, id);
    }

    /**
     * The comparison is loaded before deletion so that the pre-delete hook and the event details
     * can still see it. When no stored object exists, the event is still published, but its
     * details have no task type.
     */
    public void delete(AuthCtx authCtx, String projectKey, String id) throws IOException, CodedException {
        ModelComparison mc = modelEvaluationComparatorsDAO.getOrNull(projectKey, id);
        customPolicyHooksRegistry.onPreObjectDelete(authCtx, mc);
        modelEvaluationComparatorsDAO.delete(projectKey, id);
        JsonObject details = new JsonObject();
        if (mc != null) {
            details.addProperty("modelTaskType", mc.modelTaskType.toString());
        }
        pubSubService.publishAfterTransaction(
                new TaggableObjectChangedEvent(ITaggingService.TaggableType.MODEL_COMPARISON, projectKey, id, authCtx,
                        TaggableObjectChangedEvent.ActionType.MODEL_COMPARISON_DELETE)
                    .withDetails(details)
        );
    }

    public List<ModelComparison> list(String projectKey) throws IOException {
        return modelEvaluationComparatorsDAO.list(projectKey);
    }

    public List<ModelComparison> listUnsafe(String projectKey) throws IOException {
        return modelEvaluationComparatorsDAO.listUnsafe(projectKey);
    }

    /**
     * The caller's authCtx is only used for the license checks. The creation tag, the diff, the
     * policy hook and the event all use the user of the current write transaction. summaryOnly
     * stops only the change event. The object is still saved, the metadata diff is still published
     * and tags are still recorded.
     */
    public ModelComparison save(AuthCtx authCtx, ModelComparison modelComparison, boolean creation, boolean summaryOnly) throws IOException, CodedException, DKUSecurityException, LicenseRestrictionException {
        Preconditions.checkNotNull(modelComparison.projectKey);
        Preconditions.checkNotNull(modelComparison.id);

        // LLM and AGENT comparisons need the advanced LLM Mesh license feature. They must then
        // also pass the full-mesh check for the caller. Prediction task types skip both checks.
        if (modelComparison.modelTaskType.isGenAi()) {
            LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
            AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus featuresStatus = LicenseFeaturesStatusBuilder.getFeaturesStatus(ls);
            if (!featuresStatus.advancedLLMMeshAllowed) {
                throw new LicenseRestrictionException("LLM and Agent Evaluation requires Advanced LLM Mesh, which is not enabled in your license.");
            }
            licenseEnforcementService.checkFullLLMMeshAllowed(authCtx);
        }

        RWTransactionRef t = TransactionContext.retrieveWrite();

        // The stored version is read before handleUpdate and before the action is chosen. The
        // rename test and the edit diff both compare against this copy.
        ModelComparison preExisting = modelEvaluationComparatorsDAO.getOrNullUnsafe(modelComparison.projectKey, modelComparison.id);

        taggableObjectsService.handleUpdate(modelComparison, preExisting);

        TaggableObjectDiffService.TaggableObjectsDiff diff = new TaggableObjectDiffService.TaggableObjectsDiff();

        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", modelComparison.displayName);
        details.addProperty("modelTaskType", modelComparison.modelTaskType.toString());

        TaggableObjectChangedEvent.ActionType action;
        // Precedence: creation wins first. Next comes a rename, which needs a non-null new name
        // that differs from the stored one. Anything else is an edit. For example, changing the
        // name from "A" to "B" on a non-creation save gives RENAME with old and new names in the
        // details, and no metadata diff is computed.
        if (creation) {
            modelComparison.creationTag = new VersionTag(t.getUser().getIdentifier());
            action = TaggableObjectChangedEvent.ActionType.MODEL_COMPARISON_CREATE;
            customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(modelComparison);
        } else if (modelComparison.displayName != null && preExisting != null && !modelComparison.displayName.equals(preExisting.displayName)) {
            action = TaggableObjectChangedEvent.ActionType.MODEL_COMPARISON_RENAME;
            details.addProperty("newName", modelComparison.displayName);
            details.addProperty("oldName", preExisting.displayName);
        } else {
            action = TaggableObjectChangedEvent.ActionType.MODEL_COMPARISON_EDIT;
            // Only the edit path computes a real diff; the create and rename paths keep the
            // freshly built diff object.
            diff = taggableObjectDiffService.diff(preExisting, modelComparison, t.getUser().getIdentifier());
        }
        // The hook is given the stored version, read again through the regular getOrNull, together
        // with the incoming object, before anything is written.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), modelEvaluationComparatorsDAO.getOrNull(modelComparison.projectKey, modelComparison.id), modelComparison);

        modelEvaluationComparatorsDAO.save(modelComparison);

        if (diff.metadataChanged()) {
            taggableObjectDiffService.publishAfterTransaction(diff);
        }

        if (!summaryOnly) {
            pubSubService.publishAfterTransaction(
                new TaggableObjectChangedEvent(ITaggingService.TaggableType.MODEL_COMPARISON, modelComparison.projectKey, modelComparison.id, t.getUser(), action)
                    .withDetails(details)
            );
        }
        // Runs after the save on every path, including summary-only saves.
        taggingService.onObjectSaved(modelComparison.projectKey, modelComparison.tags);
        return modelComparison;
    }

    /**
     * A null task type is rejected here because save calls isGenAi on it. For example, create(ctx,
     * "P", "Churn", BINARY_CLASSIFICATION) skips the license checks, saves as a creation and
     * publishes a MODEL_COMPARISON_CREATE event.
     */
    public ModelComparison create(AuthCtx authCtx, String projectKey, String displayName, ModelComparison.ModelTaskType modelTaskType) throws IOException, CodedException, DKUSecurityException, LicenseRestrictionException {
        if (null == modelTaskType) {
            throw new IllegalArgumentException("Model task type is not supported.");
        }
        ModelComparison modelComparison = new ModelComparison(projectKey);
        modelComparison.displayName = displayName;
        modelComparison.modelTaskType = modelTaskType;
        save(authCtx, modelComparison, true, false);
        return modelComparison;
    }

    public ModelComparison getOrNull(String projectKey, String id) throws IOException {
        return modelEvaluationComparatorsDAO.getOrNull(projectKey, id);
    }

    public int approximateCount(String projectKey) throws IOException {
        return modelEvaluationComparatorsDAO.approximateCount(projectKey);
    }

}
