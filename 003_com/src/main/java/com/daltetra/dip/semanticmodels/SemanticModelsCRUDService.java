/*
 * Creates, updates and deletes semantic models through the DAO. It runs custom policy hooks before
 * each write and queues change events that the pub-sub service publishes after the transaction.
 * create picks a fresh id and a name derived from the requested one. save compares the incoming
 * model with the stored one to tell a rename from an edit. delete removes the file whether or not
 * a model was found. save and delete take the write transaction from the context, so they must run
 * inside one.
 */
package com.daltetra.dip.semanticmodels;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SemanticModelsCRUDService {
    @Autowired
    private SemanticModelsDAO dao;

    @Autowired
    private TaggableObjectsService taggableObjectsService;

    @Autowired
    private CustomFieldsService customFieldsService;

    @Autowired
    private TaggingService taggingService;

    @Autowired
    private TaggableObjectDiffService taggableObjectDiffService;

    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;

    @Autowired
    private PubSubService pubSubService;

    private static final DKULogger logger = DKULogger.getLogger("dku.semanticmodels.crud");

    public String create(AuthCtx user, String projectKey, String name) throws Exception {
        // Existing model names are registered with the transmogrifier first, so the new name is
        // produced against them.
        StringTransmogrifier transmogrifier = new StringTransmogrifier(" ");
        for (SemanticModel head : dao.list(projectKey)) {
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes(head.name);
        }

        String id = SecretKeyGenerator.generateSmall();

        SemanticModel model = new SemanticModel();
        model.projectKey = projectKey;
        model.id = id;
        // Creation and version tags both start with the creating user.
        model.creationTag = new VersionTag(user.getIdentifier());
        model.versionTag = new VersionTag(user.getIdentifier());
        // A blank or null name falls back to a fixed default before it goes through the
        // transmogrifier.
        if (StringUtils.isBlank(name)) {
            name = "Untitled semantic model";
        }
        model.name = transmogrifier.transmogrify(name);

        // Default custom fields are filled in before the policy hook runs, so the hook sees them.
        // The hook gets null as the previous object because the model is new.
        customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(model);
        customPolicyHooksRegistry.onPreObjectSave(user, null, model);
        dao.save(model);

        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", model.name);

        pubSubService.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.SEMANTIC_MODEL, projectKey, id, user,
                TaggableObjectChangedEvent.ActionType.SEMANTIC_MODEL_CREATE).withDetails(details));
        return id;
    }

    public SemanticModel save(SemanticModel semanticModel, boolean summaryOnly) throws IOException, CodedException {
        Preconditions.checkNotNull(semanticModel.projectKey);
        Preconditions.checkNotNull(semanticModel.id);

        // Every later step works on the object returned by JSON.deepCopy, and that object is what
        // gets saved and returned.
        SemanticModel semanticModelToSave = JSON.deepCopy(semanticModel);

        RWTransactionRef t = TransactionContext.retrieveWrite();
        // This is null when nothing is stored yet for this id.
        SemanticModel preExisting = dao.getOrNullUnsafe(semanticModel.projectKey, semanticModel.id);

        taggableObjectsService.handleUpdate(semanticModelToSave, preExisting);

        TaggableObjectDiffService.TaggableObjectsDiff diff = new TaggableObjectDiffService.TaggableObjectsDiff();
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", semanticModelToSave.name);

        TaggableObjectChangedEvent.ActionType action;
        // A rename needs a non-null new name, a stored model and a different name. Sales to
        // Revenue gives RENAME with oldName and newName details, while the same name or a first
        // save gives EDIT and a metadata diff.
        if (semanticModelToSave.name != null && preExisting != null && !semanticModelToSave.name.equals(preExisting.name)) {
            action = TaggableObjectChangedEvent.ActionType.SEMANTIC_MODEL_RENAME;
            details.addProperty("newName", semanticModelToSave.name);
            details.addProperty("oldName", preExisting.name);
        } else {
            action = TaggableObjectChangedEvent.ActionType.SEMANTIC_MODEL_EDIT;
            diff = taggableObjectDiffService.diff(preExisting, semanticModelToSave, t.getUser().getIdentifier());
        }
        // The hook receives the stored model fetched again through getOrNull, not the preExisting
        // object read unsafely above.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), dao.getOrNull(semanticModel.projectKey, semanticModel.id), semanticModelToSave);
        dao.save(semanticModelToSave);

        if (diff.metadataChanged()) {
            taggableObjectDiffService.publishAfterTransaction(diff);
        }
        // summaryOnly suppresses only the change event; the metadata diff and the tagging
        // notification still go out.
        if (!summaryOnly) {
            pubSubService.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.SEMANTIC_MODEL, semanticModelToSave.projectKey, semanticModelToSave.id, t.getUser(),
                    action).withDetails(details));
        }
        taggingService.onObjectSaved(semanticModelToSave.projectKey, semanticModelToSave.tags);

        return semanticModelToSave;
    }

    public void delete(AuthCtx authCtx, String projectKey, String id, Set<TaggableObjectsService.TaggableObjectRef> ignored) throws IOException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // The model may be null. The hook still runs with it, the details then lack a display
        // name, and the DAO delete and the event still go ahead.
        SemanticModel semanticModel = dao.getOrNull(projectKey, id);

        customPolicyHooksRegistry.onPreObjectDelete(authCtx, semanticModel);

        JsonObject details = new JsonObject();
        if (semanticModel != null) {
            details.addProperty("objectDisplayName", semanticModel.name);
        }

        dao.delete(projectKey, id);
        pubSubService.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.SEMANTIC_MODEL, projectKey, id,
                t.getUser(), TaggableObjectChangedEvent.ActionType.SEMANTIC_MODEL_DELETE).withDetails(details));
    }

    public TaggableObjectsDeletionService.DeletionImpact computeDeletionImpact(AuthCtx authCtx, String projectKey, String id, Set<TaggableObjectsService.TaggableObjectRef> ignored)
            throws IOException {
        return new TaggableObjectsDeletionService.DeletionImpact();
    }
}
