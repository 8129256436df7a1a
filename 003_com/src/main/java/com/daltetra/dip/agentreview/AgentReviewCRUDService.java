/*
 * Creates, copies, lists and deletes agent reviews. Storage is delegated to the DAO, and writes
 * are wrapped with license checks, custom policy hooks, tagging updates and change events. Every
 * save goes through upsertAgentReview, which deep-copies its input and assigns ids to a new review
 * and its traits. It then chooses a create, rename or edit action, runs the pre-save hook and
 * saves, and queues either a metadata diff or a change event with publishAfterTransaction. Both
 * upsertAgentReview and delete fetch the current write transaction from TransactionContext, so
 * they expect to run inside one.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AgentReviewCRUDService {
    @Autowired
    private AgentReviewsDAO agentReviewsDAO;

    @Autowired
    private TaggableObjectsService taggableObjectsService;

    @Autowired
    private CustomFieldsService customFieldsService;

    @Autowired
    private TaggingService taggingService;

    @Autowired
    private TaggableObjectDiffService colaborativeMetadataDiffService;

    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private AgentReviewInternalDB agentReviewInternalDB;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    public AgentReview getMandatory(String projectKey, String id) throws IOException, CodedException {
        return agentReviewsDAO.getMandatory(projectKey, id);
    }

    public List<AgentReview> list(String projectKey) throws IOException {
        return agentReviewsDAO.list(projectKey);
    }

    public List<AgentReview> listUnsafe(String projectKey) throws IOException {
        return agentReviewsDAO.listUnsafe(projectKey);
    }

    /**
     * The copy keeps the source's traits along with their existing ids. Because false is passed,
     * no default traits are added. Because the id is cleared, the copy takes the create path and
     * gets a fresh id, owner, creation tag and timestamp.
     */
    public AgentReview copyAgentReviewConfiguration(
        AuthCtx user,
        String projectKey,
        String sourceAgentReviewId,
        String newName
    ) throws Exception {
        Preconditions.checkNotNull(projectKey);
        Preconditions.checkNotNull(sourceAgentReviewId);
        Preconditions.checkNotNull(newName);

        AgentReview sourceAgentReview = agentReviewsDAO.getMandatory(projectKey, sourceAgentReviewId);

        AgentReview copiedAgentReview = (AgentReview) JSON.deepCopy(sourceAgentReview);
        // Clearing the id is what makes the upsert treat the copy as new; with the id kept, the
        // save would target the source review.
        copiedAgentReview.id = null;
        copiedAgentReview.name = newName;
        return upsertAgentReview(user, copiedAgentReview, false);
    }

    public void delete(
        AuthCtx authCtx,
        String projectKey,
        String id,
        Set<TaggableObjectsService.TaggableObjectRef> ignored
    ) throws IOException, CodedException, SQLException {
        // The user of this transaction is recorded on the delete event.
        RWTransactionRef t = TransactionContext.retrieveWrite();

        // Uses getOrNull, so deletion still goes ahead when the id does not resolve; in that case
        // the pre-delete hook receives null and the event carries no display name.
        AgentReview agentReview = agentReviewsDAO.getOrNull(projectKey, id);
        customPolicyHooksRegistry.onPreObjectDelete(authCtx, agentReview);

        JsonObject details = new JsonObject();
        if (agentReview != null) details.addProperty("objectDisplayName", agentReview.name);
        agentReviewsDAO.delete(projectKey, id);
        pubSub.publishAfterTransaction(
            new TaggableObjectChangedEvent(
                ITaggingService.TaggableType.AGENT_REVIEW, projectKey, id, t.getUser(),
                TaggableObjectChangedEvent.ActionType.AGENT_REVIEW_DELETE
            ).withDetails(details)
        );
    }

    /**
     * Clears this review's data in the internal DB; delete does not call this itself.
     */
    public void clearAgentReviewForDeletion(String projectKey, String agentReviewId) throws SQLException {
        agentReviewInternalDB.clearAgentReviewData(projectKey, agentReviewId);
    }

    /**
     * Returns a newly created DeletionImpact with nothing added to it.
     */
    public TaggableObjectsDeletionService.DeletionImpact computeDeletionImpact(
        AuthCtx authCtx,
        String projectKey,
        String id,
        Set<TaggableObjectsService.TaggableObjectRef> ignored) throws IOException {
        final TaggableObjectsDeletionService.DeletionImpact res = new TaggableObjectsDeletionService.DeletionImpact();

        return res;
    }

    /**
     * Throws LicenseRestrictionException before any read or write unless the license allows
     * Advanced LLM Mesh. All edits go to a deep copy, which is the object returned.
     * withDefaultTraitsAtCreation has an effect only on creation, where it appends a reference
     * trait and then an expectations trait after any existing traits.
     */
    public AgentReview upsertAgentReview(
        AuthCtx user,
        AgentReview agentReview,
        boolean withDefaultTraitsAtCreation
    ) throws IOException, CodedException, LicenseRestrictionException, DKUSecurityException {
        Preconditions.checkNotNull(agentReview.projectKey);
        Preconditions.checkNotNull(agentReview.name);

        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus featuresStatus = licenseEnforcementService.getFeaturesStatus();
        if (!featuresStatus.advancedLLMMeshAllowed) {
            throw new LicenseRestrictionException("Agent review requires Advanced LLM Mesh, which is not enabled in your license.");
        }

        // Working on a copy leaves the caller's object unchanged, including when a later step
        // throws.
        AgentReview agentReviewToSave = (AgentReview) JSON.deepCopy(agentReview);
        AgentReview preExisting = null;
        // A non-null id is looked up with getMandatory, so an update is expected to target a
        // stored review. Only a null id leads to creation: for example, id null gives preExisting
        // null, which gives a new id from generate(10).
        if (agentReview.id != null) preExisting = agentReviewsDAO.getMandatory(agentReview.projectKey, agentReview.id);
        if (preExisting == null) {
            agentReviewToSave.id = SecretKeyGenerator.generate(10);
        }

        RWTransactionRef t = TransactionContext.retrieveWrite();

        taggableObjectsService.handleUpdate(agentReviewToSave, preExisting);

        TaggableObjectDiffService.TaggableObjectsDiff diff = new TaggableObjectDiffService.TaggableObjectsDiff();
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", agentReviewToSave.name);
        TaggableObjectChangedEvent.ActionType action;

        // Give an id to every trait that does not have one yet
        for (AgentReviewTrait trait : agentReviewToSave.traits) {
            if (trait.id == null) trait.id = SecretKeyGenerator.generate(10);
        }

        if (preExisting == null) {
            agentReviewToSave.creationTag = new VersionTag(t.getUser().getIdentifier());
            agentReviewToSave.owner = t.getUser().getIdentifier();
            agentReviewToSave.creationTimestamp = System.currentTimeMillis();

            if (withDefaultTraitsAtCreation) {
                agentReviewToSave.traits.add(AgentReviewTrait.reference(null));
                agentReviewToSave.traits.add(AgentReviewTrait.expectations(null));
            }

            customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(agentReviewToSave);
            action = TaggableObjectChangedEvent.ActionType.AGENT_REVIEW_CREATE;
        } else if (!agentReviewToSave.name.equals(preExisting.name)) {
            action = TaggableObjectChangedEvent.ActionType.AGENT_REVIEW_RENAME;
            details.addProperty("newName", agentReviewToSave.name);
            details.addProperty("oldName", preExisting.name);
        } else {
            action = TaggableObjectChangedEvent.ActionType.AGENT_REVIEW_EDIT;
            // Only the edit branch computes a diff; the create and rename branches keep the empty
            // diff created above.
            diff = colaborativeMetadataDiffService.diff(preExisting, agentReviewToSave, t.getUser().getIdentifier());
        }

        // The hook sees the final object, including the generated ids, owner and default custom
        // fields. It runs before the save, so an exception thrown from it leaves nothing saved.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), preExisting, agentReviewToSave);

        if (action.equals(TaggableObjectChangedEvent.ActionType.AGENT_REVIEW_CREATE)) {
            logger.infoV("Saving new agent review %s", agentReviewToSave.id);
        } else {
            logger.infoV("Updating agent review %s", agentReviewToSave.id);
        }

        agentReviewsDAO.save(agentReviewToSave);

        // When an edit changed metadata, publishing the diff replaces the generic change event;
        // create and rename reach this check with the freshly constructed diff.
        if (diff.metadataChanged()) {
            colaborativeMetadataDiffService.publishAfterTransaction(diff);
        } else {
            pubSub.publishAfterTransaction(
                new TaggableObjectChangedEvent(
                    ITaggingService.TaggableType.AGENT_REVIEW, agentReviewToSave.projectKey, agentReviewToSave.id,
                    t.getUser(), action
                ).withDetails(details)
            );
        }

        // The tagging service is told about the saved tags after the event has been queued.
        taggingService.onObjectSaved(agentReviewToSave.projectKey, agentReviewToSave.tags);

        return agentReviewToSave;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.services.agentReviewCRUD");
}
