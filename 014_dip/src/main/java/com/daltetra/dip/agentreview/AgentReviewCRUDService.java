/*
 * Stores, copies and deletes agent reviews for a project and publishes change events about them.
 * Reads go straight to AgentReviewsDAO. upsertAgentReview checks the license, fills in ids and
 * creation fields, runs custom policy hooks and saves. It then publishes either a metadata diff or
 * a TaggableObjectChangedEvent after the transaction. Both upsert and delete take the write
 * transaction from TransactionContext.retrieveWrite, so they must run inside an open write
 * transaction, whose user is reported as the actor. Copying goes through upsert with a cleared id,
 * so a copy is created like a new review.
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
        return this.agentReviewsDAO.list(projectKey);
    }

    public List<AgentReview> listUnsafe(String projectKey) throws IOException {
        return this.agentReviewsDAO.listUnsafe(projectKey);
    }

    /**
     * Deep-copies the source review, clears its id and sets the new name, so upsertAgentReview
     * takes the create path: a new id, the current user as owner and creator, a fresh creation
     * timestamp and default custom fields. Default traits are not added because the flag is false.
     * Copied traits that already have ids keep them. The source is read with getMandatory, so that
     * lookup's handling of a missing review applies.
     */
    public AgentReview copyAgentReviewConfiguration(AuthCtx user, String projectKey, String sourceAgentReviewId, String newName) throws Exception {
        Preconditions.checkNotNull(projectKey);
        Preconditions.checkNotNull(sourceAgentReviewId);
        Preconditions.checkNotNull(newName);

        AgentReview sourceAgentReview = this.agentReviewsDAO.getMandatory(projectKey, sourceAgentReviewId);

        AgentReview copiedAgentReview = JSON.deepCopy(sourceAgentReview);
        copiedAgentReview.id = null;
        copiedAgentReview.name = newName;
        return upsertAgentReview(user, copiedAgentReview, false);
    }

    public void delete(AuthCtx authCtx, String projectKey, String id, Set<TaggableObjectsService.TaggableObjectRef> ignored)
            throws IOException, CodedException, SQLException {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        // getOrNull lets deletion go ahead even when the review cannot be read; the policy hook
        // then receives null and the event details carry no display name.
        AgentReview agentReview = this.agentReviewsDAO.getOrNull(projectKey, id);
        this.customPolicyHooksRegistry.onPreObjectDelete(authCtx, agentReview);
        JsonObject details = new JsonObject();
        if (agentReview != null) {
            details.addProperty("objectDisplayName", agentReview.name);
        }

        this.agentReviewsDAO.delete(projectKey, id);
        // publishAfterTransaction defers the event to the end of the surrounding transaction
        // rather than sending it here.
        this.pubSub.publishAfterTransaction(
                new TaggableObjectChangedEvent(
                        ITaggingService.TaggableType.AGENT_REVIEW, projectKey, id, t.getUser(), TaggableObjectChangedEvent.ActionType.AGENT_REVIEW_DELETE)
                        .withDetails(details));
    }

    public void clearAgentReviewForDeletion(String projectKey, String agentReviewId) throws SQLException {
        this.agentReviewInternalDB.clearAgentReviewData(projectKey, agentReviewId);
    }

    /**
     * Returns a new DeletionImpact without adding anything to it, so this method reports no
     * dependent objects.
     */
    public TaggableObjectsDeletionService.DeletionImpact computeDeletionImpact(AuthCtx authCtx, String projectKey, String id, Set<TaggableObjectsService.TaggableObjectRef> ignored)
            throws IOException {
        return new TaggableObjectsDeletionService.DeletionImpact();
    }

    public AgentReview upsertAgentReview(AuthCtx user, AgentReview agentReview, boolean withDefaultTraitsAtCreation)
            throws IOException, CodedException, LicenseRestrictionException, DKUSecurityException {
        // Check mandatory fields
        Preconditions.checkNotNull(agentReview.projectKey);
        Preconditions.checkNotNull(agentReview.name);

        // The license check comes before any lookup or write, so an unlicensed user changes
        // nothing.
        licenseEnforcementService.checkAgentReviewLicenseAllowed(user);

        AgentReview agentReviewToSave = JSON.deepCopy(agentReview);

        AgentReview preExisting = null;
        // preExisting stays null when the input has no id, which marks a creation; the saved copy
        // then gets a new id from SecretKeyGenerator.generate(10).
        if (agentReview.id != null) {
            preExisting = this.agentReviewsDAO.getMandatory(agentReview.projectKey, agentReview.id);
        }
        if (preExisting == null) {
            agentReviewToSave.id = SecretKeyGenerator.generate(10);
        }

        RWTransactionRef t = TransactionContext.retrieveWrite();
        this.taggableObjectsService.handleUpdate(agentReviewToSave, preExisting);

        TaggableObjectDiffService.TaggableObjectsDiff diff = new TaggableObjectDiffService.TaggableObjectsDiff();
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", agentReviewToSave.name);
        // Traits without an id get one here, so each saved trait can be referenced by id; traits
        // that already have one keep it.
        for (AgentReviewTrait trait : agentReviewToSave.traits) {
            if (trait.id == null) {
                trait.id = SecretKeyGenerator.generate(10);
            }
        }

        TaggableObjectChangedEvent.ActionType action;
        if (preExisting == null) {
            agentReviewToSave.creationTag = new VersionTag(t.getUser().getIdentifier());
            agentReviewToSave.owner = t.getUser().getIdentifier();
            agentReviewToSave.creationTimestamp = System.currentTimeMillis();
            // The default reference and expectations traits are added after the id loop above, so
            // that loop does not assign their ids.
            if (withDefaultTraitsAtCreation) {
                agentReviewToSave.traits.add(AgentReviewTrait.reference(null));
                agentReviewToSave.traits.add(AgentReviewTrait.expectations(null));
            }

            this.customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(agentReviewToSave);
            action = TaggableObjectChangedEvent.ActionType.AGENT_REVIEW_CREATE;
        } else {
            // On update exactly one action is chosen. A changed name gives RENAME, with old and
            // new names in the details and no diff. An unchanged name gives EDIT and computes the
            // metadata diff between the stored and new versions.
            if (!agentReviewToSave.name.equals(preExisting.name)) {
                action = TaggableObjectChangedEvent.ActionType.AGENT_REVIEW_RENAME;
                details.addProperty("newName", agentReviewToSave.name);
                details.addProperty("oldName", preExisting.name);
            } else {
                action = TaggableObjectChangedEvent.ActionType.AGENT_REVIEW_EDIT;
                diff = this.colaborativeMetadataDiffService.diff(preExisting, agentReviewToSave, t.getUser().getIdentifier());
            }
        }

        // The policy hook runs after every field is set and before the save, so it sees the values
        // that will be stored.
        this.customPolicyHooksRegistry.onPreObjectSave(t.getUser(), preExisting, agentReviewToSave);

        if (action.equals(TaggableObjectChangedEvent.ActionType.AGENT_REVIEW_CREATE)) {
            logger.infoV("Saving new agent review %s", agentReviewToSave.id);
        } else {
            logger.infoV("Updating agent review %s", agentReviewToSave.id);
        }

        this.agentReviewsDAO.save(agentReviewToSave);

        // The diff is only filled in on a plain edit; create and rename keep the freshly built
        // diff object from above.
        if (diff.metadataChanged()) {
            this.colaborativeMetadataDiffService.publishAfterTransaction(diff);
        } else {
            this.pubSub.publishAfterTransaction(
                    new TaggableObjectChangedEvent(
                            ITaggingService.TaggableType.AGENT_REVIEW, agentReviewToSave.projectKey, agentReviewToSave.id, t.getUser(), action)
                            .withDetails(details));
        }

        // Tagging is notified of the saved tags only after the DAO save.
        this.taggingService.onObjectSaved(agentReviewToSave.projectKey, agentReviewToSave.tags);

        return agentReviewToSave;
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.services.agentReviewCRUD");
}
