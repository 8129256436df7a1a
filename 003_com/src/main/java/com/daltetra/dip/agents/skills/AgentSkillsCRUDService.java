/*
 * Manages the lifecycle of project agent skills. Creation goes through `createAndSave`, which
 * validates the display name and id, applies tagging, default custom fields and the pre-save
 * policy hook, and stores the object through the DAO; the public `create` also writes initial
 * content and a resources folder. `save` updates an existing skill and `delete` removes both the
 * stored object and its content. Each operation queues a `TaggableObjectChangedEvent` with
 * `publishAfterTransaction`.
 */
package com.daltetra.dip.agents.skills;

import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AgentSkillsCRUDService {
    private static final DKULogger logger = DKULogger.getLogger("dku.agents.skills.crud");

    @Autowired
    private AgentSkillsDAO dao;
    @Autowired
    private AgentSkillContentService contentService;
    @Autowired
    private TaggableObjectsService taggableObjectsService;
    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired
    private PubSubService pubSub;
    @Autowired
    private TaggingService taggingService;
    @Autowired
    private TaggableObjectDiffService taggableObjectDiffService;
    @Autowired
    private CustomFieldsService customFieldsService;

    /**
     * The object is stored before its content is written, so a failure while writing content
     * leaves a saved skill with no content. A failure to create the resources folder is only
     * logged, and the skill is still returned.
     */
    public AgentSkill create(AuthCtx u, String projectKey, String id, String name) throws Exception {
        AgentSkill agentSkill = createAndSave(u, projectKey, id, name);
        contentService.write(projectKey, agentSkill.id, contentService.buildInitialContent(agentSkill.id, u.getIdentifier()));
        try {
            contentService.ensureDefaultResourcesFolderExists(projectKey, agentSkill.id);
        } catch (IOException e) {
            logger.warn("Failed to create the default resources folder for agent skill " + projectKey + "." + agentSkill.id, e);
        }
        publishCreateEvent(u, projectKey, agentSkill);
        return agentSkill;
    }

    /**
     * The sanitized content's name serves as both the requested id and the display name. Unlike
     * `create`, this method writes no content and creates no resources folder.
     */
    AgentSkill createImported(AuthCtx u, String projectKey, AgentSkillContent importedContent) throws Exception {
        AgentSkillContent content = contentService.sanitizeContent(importedContent);
        AgentSkill agentSkill = createAndSave(u, projectKey, content.name, content.name);
        publishCreateEvent(u, projectKey, agentSkill);
        return agentSkill;
    }

    /**
     * A pre-save hook that throws stops the method before `dao.save`, so nothing is stored. The
     * `null` previous object tells the hook that this is a creation.
     */
    private AgentSkill createAndSave(AuthCtx u, String projectKey, String id, String name) throws Exception {
        AgentSkill agentSkill = new AgentSkill();
        agentSkill.projectKey = projectKey;
        agentSkill.name = contentService.validateDisplayName(name);
        // The name is validated first because `resolveIdForCreation` derives the id from it when
        // no id is given.
        agentSkill.id = resolveIdForCreation(projectKey, id, agentSkill.name);
        taggableObjectsService.handleCreate(agentSkill);
        customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(agentSkill);
        customPolicyHooksRegistry.onPreObjectSave(u, null, agentSkill);
        dao.save(agentSkill);
        return agentSkill;
    }

    private void publishCreateEvent(AuthCtx u, String projectKey, AgentSkill agentSkill) {
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", agentSkill.name);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.AGENT_SKILL, projectKey, agentSkill.id, u, TaggableObjectChangedEvent.ActionType.AGENT_SKILL_CREATE).withDetails(details));
    }

    /**
     * An explicit id is validated and rejected if it already exists. Otherwise an id is generated
     * from the name and passed through a transmogrifier seeded with every existing skill id in the
     * project. That list is the only uniqueness input on this path, and the result goes through
     * the same validation as a supplied id.
     */
    String resolveIdForCreation(String projectKey, String id, String name) throws Exception {
        if (StringUtils.isNotBlank(id)) {
            String validatedId = contentService.validateSkillId(id);
            if (dao.exists(projectKey, validatedId)) {
                throw new IllegalArgumentException("Agent skill id '" + validatedId + "' is not unique.");
            }
            return validatedId;
        }
        String generatedId = contentService.generateSkillName(name);
        StringTransmogrifier transmogrifier = new StringTransmogrifier("-", 0, 64);
        for (AgentSkill skill : dao.listUnsafe(projectKey)) {
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes(skill.id);
        }
        return contentService.validateSkillId(transmogrifier.transmogrify(generatedId));
    }

    /**
     * Needs an open write transaction, because `retrieveWrite` is called and the transaction's
     * user is the actor in the hook, the diff and the event. The skill must already exist, or an
     * `IOException` is thrown.
     */
    public AgentSkill save(AgentSkill agentSkill) throws IOException, CodedException {
        Preconditions.checkNotNull(agentSkill.projectKey);
        Preconditions.checkNotNull(agentSkill.id);

        agentSkill.id = contentService.validateSkillId(agentSkill.id);
        agentSkill.name = contentService.validateDisplayName(agentSkill.name);

        RWTransactionRef t = TransactionContext.retrieveWrite();
        AgentSkill preExisting = dao.getOrNullUnsafe(agentSkill.projectKey, agentSkill.id);
        if (preExisting == null) {
            throw new IOException("Cannot update a non-existing agent skill: " + agentSkill.projectKey + "." + agentSkill.id);
        }

        taggableObjectsService.handleUpdate(agentSkill, preExisting);
        TaggableObjectDiffService.TaggableObjectsDiff diff = new TaggableObjectDiffService.TaggableObjectsDiff();
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", agentSkill.name);
        TaggableObjectChangedEvent.ActionType action;
        // A changed display name makes this a rename, recording old and new names. For example,
        // "Foo" to "Bar" gives `AGENT_SKILL_RENAME` with oldName "Foo" and newName "Bar". On a
        // rename the metadata diff is not computed and stays the freshly constructed object.
        if (agentSkill.name != null && preExisting != null && !agentSkill.name.equals(preExisting.getDisplayName())) {
            action = TaggableObjectChangedEvent.ActionType.AGENT_SKILL_RENAME;
            details.addProperty("newName", agentSkill.name);
            details.addProperty("oldName", preExisting.getDisplayName());
        } else {
            action = TaggableObjectChangedEvent.ActionType.AGENT_SKILL_EDIT;
            diff = taggableObjectDiffService.diff(preExisting, agentSkill, t.getUser().getIdentifier());
        }
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), preExisting, agentSkill);

        dao.save(agentSkill);

        // A metadata diff event is queued only when the edit diff reports changed metadata. The
        // rename or edit event is queued in every case.
        if (diff.metadataChanged()) {
            taggableObjectDiffService.publishAfterTransaction(diff);
        }
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.AGENT_SKILL, agentSkill.projectKey, agentSkill.id, t.getUser(), action).withDetails(details));
        taggingService.onObjectSaved(agentSkill.projectKey, agentSkill.tags);
        return agentSkill;
    }

    /**
     * Returns silently when the skill does not exist. The policy hook runs before anything is
     * removed, so it can block deletion. The display name is read before deletion so the event can
     * still carry it.
     */
    public void delete(AuthCtx user, String projectKey, String id) throws Exception {
        AgentSkill agentSkill = dao.getOrNull(projectKey, id);
        if (agentSkill == null) {
            return;
        }

        customPolicyHooksRegistry.onPreObjectDelete(user, agentSkill);
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", agentSkill.getDisplayName());
        dao.delete(projectKey, id);
        contentService.delete(projectKey, id);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.AGENT_SKILL, projectKey, id, user, TaggableObjectChangedEvent.ActionType.AGENT_SKILL_DELETE).withDetails(details));
    }
}
