/*
 * Manages prompt studios: it creates, saves, copies and deletes studio definitions through the
 * DAO, and keeps each prompt's run history and responses as JSON files under
 * prompt-studios/<project>/<studio>/prompts/<prompt>. Each definition change calls the custom
 * policy pre-save or pre-delete hook before the DAO write, and every change except a summary-only
 * save queues a taggable-object change event through publishAfterTransaction. The history methods
 * form a sequence: addToPromptHistory records a run and returns its id, updatePromptHistory later
 * attaches stats and writes that run's response file, and revertToPastRun uses the id to restore
 * both the prompt and its last response. Other methods move prompts between studios and prompt
 * recipes: editFromRecipe and createFromSm add or replace a studio prompt, and editRecipe writes a
 * studio prompt back into an existing recipe. fillSingleInputPromptResponse maps one raw LLM
 * completion onto a response row.
 */
package com.daltetra.dip.llm.promptstudio;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.PromptDef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.promptstudio.PromptStudio.PromptStudioPrompt;
import com.daltetra.dip.llm.promptstudio.PromptStudio.PromptStudioPromptHistory;
import com.daltetra.dip.llm.promptstudio.PromptStudio.PromptStudioPromptHistoryEntry;
import com.daltetra.dip.recipes.nlp.prompt.PromptRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.prompt.RawQueryOutputMode;
import com.daltetra.dip.recipes.nlp.prompt.RawResponseOutputMode;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectDiffService.TaggableObjectsDiff;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PromptStudiosCRUDService {
    /**
     * Holds studio definitions only; prompt history, per-run responses and last responses bypass
     * it and are written as JSON files through DKUApp.getFile.
     */
    @Autowired
    private PromptStudioDAO dao;

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired private TaggableObjectsService taggableObjectsService;
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired private PubSubService pubSub;
    @Autowired private TaggingService taggingService;
    @Autowired TaggableObjectDiffService taggableObjectDiffService;
    @Autowired PubSubService pubSubService;
    @Autowired
    private CustomFieldsService customFieldsService;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private LLMRefEnricherService llmRefEnricherService;

    /**
     * Returns the generated id of the new studio. A blank or null name becomes "Untitled studio".
     */
    public String create(AuthCtx u, String projectKey, String nameIn) throws Exception {
        // The transmogrifier is seeded with the name of every studio already in the project, so
        // the requested name goes through transmogrify with those names known.
        StringTransmogrifier transmogrifier = new StringTransmogrifier(" ");
        for (PromptStudio head : dao.list(projectKey)) {
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes(head.name);
        }
        String id = SecretKeyGenerator.generateSmall();
        PromptStudio studio = new PromptStudio();
        studio.projectKey = projectKey;
        studio.id = id;
        // Creation and version tags are two separate VersionTag instances built from the same user
        // identifier.
        studio.creationTag = new VersionTag(u.getIdentifier());
        studio.versionTag = new VersionTag(u.getIdentifier());
        if(StringUtils.isBlank(nameIn)) {
            nameIn = "Untitled studio";
        }
        studio.name = transmogrifier.transmogrify(nameIn);
        customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(studio);
        // Null is passed as the previous state because the object is new; the hook runs before the
        // DAO write.
        customPolicyHooksRegistry.onPreObjectSave(u, null, studio);
        dao.save(studio);
        JsonObject details = new JsonObject();
        // The event carries the requested (or defaulted) name, not studio.name, which transmogrify
        // may have changed.
        details.addProperty("objectDisplayName", nameIn);
        pubSub.publishAfterTransaction(
            new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROMPT_STUDIO, projectKey, id, u, TaggableObjectChangedEvent.ActionType.PROMPT_STUDIO_CREATE)
                .withDetails(details)
        );
        return id;
    }

    /**
     * Needs a write transaction to be open, because the acting user is read from
     * TransactionContext.retrieveWrite() rather than passed in; projectKey and id must be non-null
     * or Preconditions throws before anything is read.
     */
    public PromptStudio save(PromptStudio studio, boolean summaryOnly) throws IOException, CodedException {
        Preconditions.checkNotNull(studio.projectKey);
        Preconditions.checkNotNull(studio.id);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Null when the studio is new; in that case the name check below falls through to an edit
        // and the diff is computed against null.
        PromptStudio preExisting = dao.getOrNullUnsafe(studio.projectKey, studio.id);
        taggableObjectsService.handleUpdate(studio, preExisting);
        TaggableObjectsDiff diff = new TaggableObjectsDiff();
        ActionType action;
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", studio.name);

        // A rename is a non-null new name that differs from the stored one; for example "Draft"
        // stored and "Final" submitted gives PROMPT_STUDIO_RENAME with oldName "Draft" and newName
        // "Final".
        if (studio.name != null && preExisting != null && !studio.name.equals(preExisting.name)) {
            action = ActionType.PROMPT_STUDIO_RENAME;
            details.addProperty("newName", studio.name);
            details.addProperty("oldName", preExisting.name);
        } else {
            action = ActionType.PROMPT_STUDIO_EDIT;
            // Only edits compute a metadata diff; on a rename the diff stays the empty instance
            // created above.
            diff = taggableObjectDiffService.diff(preExisting, studio, t.getUser().getIdentifier());
        }
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), dao.getOrNull(studio.projectKey, studio.id), studio);
        dao.save(studio);
        if (diff.metadataChanged()) {
            taggableObjectDiffService.publishAfterTransaction(diff);
        }
        // summaryOnly suppresses only the change event; the metadata diff publication and the
        // tagging update still run.
        if(!summaryOnly) {
            pubSubService.publishAfterTransaction(
                new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROMPT_STUDIO, studio.projectKey, studio.id, t.getUser(), action)
                    .withDetails(details)
            );
        }
        taggingService.onObjectSaved(studio.projectKey, studio.tags);
        return studio;
    }

    /**
     * Copies a studio into projectKey, which may differ from the source project; only the
     * definition is copied here, and copyChatResponses copies the files of chat prompts.
     */
    public PromptStudio copy(AuthCtx user, PromptStudio studio, String projectKey) throws IOException, CodedException {
        String id = SecretKeyGenerator.generateSmall();
        // Deep copy through JSON so the copy's prompts and nested settings can be changed without
        // touching the source object.
        PromptStudio copy = JSON.deepCopy(studio);
        copy.projectKey = projectKey;
        copy.id = id;

        copy.creationTag = new VersionTag(user.getIdentifier());
        // Both tags point to the same VersionTag instance.
        copy.versionTag = copy.creationTag;

        // Seeded with the names in the target project, so "Copy of X" is checked against the
        // studios it will sit beside.
        StringTransmogrifier transmogrifier = new StringTransmogrifier(" ");
        for (PromptStudio head : dao.list(projectKey)) {
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes(head.name);
        }
        copy.name = transmogrifier.transmogrify("Copy of " + studio.name);
        customPolicyHooksRegistry.onPreObjectSave(user, null, copy);
        dao.save(copy);

        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", copy.name);
        // The event is a create event; these extra properties link it back to the source studio.
        details.addProperty("copy", true);
        details.addProperty("originalObjectDisplayName", studio.name);
        details.addProperty("originalObjectId", studio.id);
        pubSub.publishAfterTransaction(
            new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROMPT_STUDIO, projectKey, id, user, TaggableObjectChangedEvent.ActionType.PROMPT_STUDIO_CREATE)
                .withDetails(details)
        );

        return copy;
    }

    /**
     * A missing history file is not an error: an empty history is returned instead, so callers can
     * append to it.
     */
    public PromptStudioPromptHistory getPromptHistory(String projectKey, String promptStudioId, String promptId) throws IOException {
        assert projectKey != null;
        assert promptStudioId != null;
        assert promptId != null;
        // The whole history of one prompt lives in one file, read and rewritten as a unit.
        File f = DKUApp.getFile("prompt-studios", projectKey, promptStudioId, "prompts", promptId, "history.json");

        if (f.isFile()) {
            PromptStudioPromptHistory psph = JSON.parseFile(f, PromptStudioPromptHistory.class);
            return psph;
        }

        return new PromptStudioPromptHistory();
    }

    /**
     * Read-modify-write of the history file: the current entries are loaded, one entry is appended
     * and the whole list is written back. Returns the run id that later calls use to find this
     * entry and its response file.
     */
    public String addToPromptHistory(AuthCtx authCtx, long time, String projectKey, String promptStudioId, PromptStudioPrompt prompt) throws IOException {
        PromptStudioPromptHistory psph = this.getPromptHistory(projectKey, promptStudioId, prompt.id);
        PromptStudioPromptHistoryEntry entry = new PromptStudioPromptHistoryEntry();
        entry.promptStudioPrompt = prompt;
        entry.runBy = authCtx.getIdentifier();
        entry.runOn = time;
        entry.runId = SecretKeyGenerator.generate(16);
        psph.entries.add(entry);

        File f = DKUApp.getFile("prompt-studios", projectKey, promptStudioId, "prompts", prompt.id, "history.json");
        JSON.prettyToFile(psph, f);
        return entry.runId;
    }

    /**
     * Attaches stats to the matching run and stores the response for that run. The history entry
     * gets response.stats from the unsanitized response; the file gets the sanitized copy.
     */
    public void updatePromptHistory(AuthCtx authCtx, String projectKey, String promptStudioId, String promptId, String promptRunId, PromptResponse response) throws IOException {
        PromptStudioPromptHistory psph = this.getPromptHistory(projectKey, promptStudioId, promptId);

        PromptResponse sanitizedResponse = response.getSanitizedResponseCopy();

        // The first entry with the given run id is used; an id absent from the history only logs a
        // warning.
        PromptStudioPromptHistoryEntry entry = psph.entries.stream()
            .filter(e -> promptRunId.equals(e.runId))
            .findFirst()
            .orElse(null);
        if(entry != null) {
            entry.responseStats = response.stats;
            File f = DKUApp.getFile("prompt-studios", projectKey, promptStudioId, "prompts", promptId, "history.json");
            JSON.prettyToFile(psph, f);
        } else {
            logger.warnV("Did not find prompt history entry projectKey=%s promptStudioId=%s promptId=%s promptRunId=%s", projectKey, promptStudioId, promptId, promptRunId);
        }

        // The per-run response file is written even when no history entry was found, named
        // response-<runId>.json.
        File f = DKUApp.getFile("prompt-studios", projectKey, promptStudioId, "prompts", promptId, "history-responses", "response-" + promptRunId + ".json");
        JSON.prettyToFile(sanitizedResponse, f);
    }

    /**
     * Returns an empty PromptResponse when the prompt has no stored last response.
     */
    public PromptResponse getLastResponse(String projectKey, String promptStudioId, String promptId) throws IOException {
        assert projectKey != null;
        assert promptStudioId != null;
        assert promptId != null;
        File f = DKUApp.getFile("prompt-studios", projectKey, promptStudioId, "prompts", promptId, "last-response.json");
        if (f.isFile()) {
            return JSON.parseFile(f, PromptResponse.class);
        }

        return new PromptResponse();
    }

    /**
     * Reads the response file written by updatePromptHistory for runId; a run that never got a
     * response yields an empty PromptResponse.
     */
    public PromptResponse getHistoryResponse(String projectKey, String promptStudioId, String promptId, String runId) throws IOException {
        assert projectKey != null;
        assert promptStudioId != null;
        assert promptId != null;
        File f = DKUApp.getFile("prompt-studios", projectKey, promptStudioId, "prompts", promptId, "history-responses", "response-" + runId + ".json");
        if (f.isFile()) {
            return JSON.parseFile(f, PromptResponse.class);
        }

        return new PromptResponse();
    }

    /**
     * Restores a prompt to its state at a past run: the prompt definition stored in the history
     * entry replaces the current one, then that run's response becomes the last response. An
     * unknown run id throws before anything is changed.
     */
    public PromptStudio revertToPastRun(String projectKey, PromptStudio promptStudio, String promptId, String promptRunId) throws IOException, CodedException {
        List<PromptStudioPromptHistoryEntry> historyEntries = this.getPromptHistory(projectKey, promptStudio.id, promptId).entries;
        PromptStudioPromptHistoryEntry entry = historyEntries.stream()
            .filter(e -> promptRunId.equals(e.runId))
            .findFirst()
            .orElse(null);

        if (entry == null) {
            throw new IllegalArgumentException(String.format("Could not find a run with the id %s for the prompt %s", promptRunId, promptId));
        }

        int promptIdx = this.findPromptIdx(promptStudio, promptId);
        promptStudio.prompts.set(promptIdx, entry.promptStudioPrompt);
        // Saved as a full, non-summary save, so it needs an open write transaction and publishes
        // an edit or rename event.
        this.save(promptStudio, false);

        // If the run has no response file, an empty response is stored as the last response.
        PromptResponse response = this.getHistoryResponse(projectKey, promptStudio.id, promptId, promptRunId);
        this.saveLastResponse(projectKey, promptStudio.id, promptId, response);

        return promptStudio;
    }

    /**
     * Returns the position of the first prompt whose id equals promptId, and throws
     * IllegalArgumentException naming the studio when none matches.
     */
    public int findPromptIdx(PromptStudio promptStudio, String promptId) {
        return IntStream
            .range(0, promptStudio.prompts.size())
            .filter(idx -> promptId.equals(promptStudio.prompts.get(idx).id))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(String.format("Could not find the prompt %s in the prompt studio %s (%s)", promptId, promptStudio.name, promptStudio.id)));
    }

    public void saveLastResponse(String projectKey, String promptStudioId, String promptId, PromptResponse response) throws IOException {
        assert projectKey != null;
        assert promptStudioId != null;
        assert promptId != null;
        File f = DKUApp.getFile("prompt-studios", projectKey, promptStudioId, "prompts", promptId, "last-response.json");
        // Only the sanitized copy is written; the passed response object itself is left as it was.
        JSON.prettyToFile(response.getSanitizedResponseCopy(), f);
    }

    /**
     * Deleting a last response that does not exist is an error: a missing file and a failed delete
     * both throw RuntimeException with the file path.
     */
    public void deleteLastResponse(String projectKey, String promptStudioId, String promptId) {
        assert projectKey != null;
        assert promptStudioId != null;
        assert promptId != null;
        File f = DKUApp.getFile("prompt-studios", projectKey, promptStudioId, "prompts", promptId, "last-response.json");
        if (f.exists()) {
            boolean wasDeleted = f.delete();
            if (!wasDeleted) {
                throw new RuntimeException(String.format("Unable to delete last response file of prompt %s in prompt studio %s (project %s): %s", promptId, promptStudioId, projectKey, f.getAbsolutePath()));
            }
        } else {
            throw new RuntimeException("Could not find file containing the last response for this prompt: " + f.getAbsolutePath());
        }
    }

    /**
     * For each chat-mode prompt of the source whose id also exists in the copy, writes the source
     * history and last response under the copied studio's project and id. Non-chat prompts and the
     * per-run response files are not copied.
     */
    public void copyChatResponses(AuthCtx authCtx, PromptStudio sourcePromptStudio, PromptStudio copiedPromptStudio) throws IOException {
        String projectKey = sourcePromptStudio.projectKey;
        for(PromptStudioPrompt psp : sourcePromptStudio.prompts) {
            if(psp.prompt.promptMode == PromptStudio.PromptMode.CHAT) {
                String promptId = psp.id;
                if(copiedPromptStudio.prompts.stream().anyMatch(prompt -> prompt.id.equals(promptId))) {
                    // Reads come from the source project key, writes go to the copy's project key,
                    // so this works across projects.
                    PromptStudioPromptHistory history = getPromptHistory(projectKey, sourcePromptStudio.id, promptId);
                    File f = DKUApp.getFile("prompt-studios", copiedPromptStudio.projectKey, copiedPromptStudio.id, "prompts", promptId, "history.json");
                    JSON.prettyToFile(history, f);
                    // When the source has no last response this returns an empty response, which
                    // is then written as the copy's last response file.
                    PromptResponse response = getLastResponse(projectKey, sourcePromptStudio.id, promptId);
                    saveLastResponse(copiedPromptStudio.projectKey, copiedPromptStudio.id, promptId, response);
                }
            }
        }
    }

    /**
     * getMandatory fails for an unknown studio before the policy hook or the delete runs.
     */
    public void delete(AuthCtx liu, String projectKey, String id) throws Exception {
        PromptStudio promptStudio = dao.getMandatory(projectKey, id);
        customPolicyHooksRegistry.onPreObjectDelete(liu, promptStudio);
        JsonObject details = new JsonObject();
        // The display name is taken before the delete so the event can still name the studio.
        details.addProperty("objectDisplayName", promptStudio.name);
        dao.delete(projectKey, id);
        pubSub.publishAfterTransaction(
            new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROMPT_STUDIO, projectKey, id, liu, TaggableObjectChangedEvent.ActionType.PROMPT_STUDIO_DELETE)
                .withDetails(details)
        );
    }

    /**
     * Chooses where a new prompt goes: a blank promptStudioId means a new studio named
     * newPromptStudioName is created, and originPromptStudioPromptId, when set, names the prompt
     * to replace instead of appending.
     */
    public static class PromptCreationSettings {
        @Nullable String promptStudioId;
        @Nullable String newPromptStudioName;
        @Nullable String originPromptStudioPromptId;
    }

    /**
     * Identifies the studio and prompt that editFromRecipe or createFromSm wrote, so the caller
     * can open them.
     */
    public static class EditFromRecipeResult {
        public String promptStudioId;
        public String promptStudioPromptId;

        EditFromRecipeResult(String promptStudioId, String promptStudioPromptId) {
            this.promptStudioId = promptStudioId;
            this.promptStudioPromptId = promptStudioPromptId;
        }
    }

    /**
     * Builds a studio prompt from a prompt recipe's payload and inputs and saves it into an
     * existing or newly created studio. Mutates ps: when its studio id is blank it is set to the
     * id of the created studio.
     */
    public EditFromRecipeResult editFromRecipe(AuthCtx u, String projectKey, PromptCreationSettings ps, PromptRecipePayloadParams payloadParams, SerializedRecipe recipe) throws Exception {
        PromptStudioPrompt newPromptStudioPrompt = new PromptStudioPrompt();
        newPromptStudioPrompt.prompt = PromptDef.copy(payloadParams.prompt);
        // The prompt is marked to take its template queries from the dataset, matching how the
        // recipe runs.
        newPromptStudioPrompt.prompt.promptTemplateQueriesSource = PromptStudio.PromptTemplateQueriesSource.DATASET;
        if(!recipe.getInputsForRole("images").isEmpty()) {
            // Only the first input in the "images" role is used as the image folder.
            newPromptStudioPrompt.prompt.imageFolderId = recipe.getInputsForRole("images").get(0).ref;
        }
        if (StringUtils.isBlank(ps.promptStudioId)) {
            ps.promptStudioId = create(u, projectKey, ps.newPromptStudioName);
        }
        PromptStudio promptStudio = dao.getMandatory(projectKey, ps.promptStudioId);

        // Replace in place: the new prompt takes the old one's position, id, row count, inline
        // queries, description, tags and star, so history files keyed by that id still apply to
        // it.
        if (StringUtils.isNotBlank(ps.originPromptStudioPromptId)) {
            int promptIdx = this.findPromptIdx(promptStudio, ps.originPromptStudioPromptId);
            PromptStudioPrompt oldPrompt = promptStudio.prompts.get(promptIdx);
            promptStudio.prompts.set(promptIdx, newPromptStudioPrompt);
            newPromptStudioPrompt.id = oldPrompt.id;
            newPromptStudioPrompt.nbRows = oldPrompt.nbRows;
            newPromptStudioPrompt.inlinePromptTemplateQueries = oldPrompt.inlinePromptTemplateQueries;
            newPromptStudioPrompt.description = oldPrompt.description;
            newPromptStudioPrompt.tags = oldPrompt.tags;
            newPromptStudioPrompt.starred = oldPrompt.starred;
        } else {
            promptStudio.prompts.add(newPromptStudioPrompt);
            // An appended prompt gets a fresh 10-character generated id.
            newPromptStudioPrompt.id = SecretKeyGenerator.generate(10);
        }
        // These fields are set after the prompt is placed in the list; the list holds the same
        // object, so they are still saved.
        newPromptStudioPrompt.llmId = payloadParams.llmId;
        newPromptStudioPrompt.llmSettings = payloadParams.completionSettings;
        newPromptStudioPrompt.originPromptRecipeName = recipe.name;
        // The first input in the "main" role is taken as the prompt's dataset.
        newPromptStudioPrompt.dataset = recipe.getInputsForRole("main").get(0).ref;
        // Container selection is carried over only when the recipe params are
        // ContainerRecipeParams.
        if(recipe.params instanceof ContainerRecipeParams) {
            newPromptStudioPrompt.containerSelection = ((ContainerRecipeParams) recipe.params).containerSelection;
        }
        this.save(promptStudio, false);
        return new EditFromRecipeResult(promptStudio.id, newPromptStudioPrompt.id);
    }

    /**
     * Adds a new chat prompt that uses the LLM behind a saved model to an existing or newly
     * created studio. smRef is resolved against projectKey; the prompt always gets a new id and is
     * appended, and originPromptStudioPromptId is not read.
     */
    public EditFromRecipeResult createFromSm(AuthCtx u, String projectKey, String smRef, PromptCreationSettings promptCreationSettings) throws Exception {
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, smRef);
        SavedModel sm = savedModelsDAO.getMandatoryUnsafe(loc);
        // The enriched reference supplies the LLM id stored on the new prompt.
        EnrichedLLMStructuredRef enrichedLLMRef = llmRefEnricherService.getEnrichedLLMRefFromSM(u, sm, projectKey);

        PromptStudioPrompt newPromptStudioPrompt = new PromptStudioPrompt();
        newPromptStudioPrompt.id = SecretKeyGenerator.generate(10);
        newPromptStudioPrompt.llmId = enrichedLLMRef.id;
        newPromptStudioPrompt.prompt = new PromptDef();
        newPromptStudioPrompt.prompt.promptMode = PromptStudio.PromptMode.CHAT;

        if (StringUtils.isBlank(promptCreationSettings.promptStudioId)) {
            // As in editFromRecipe, the settings object is updated with the id of the studio
            // created here.
            promptCreationSettings.promptStudioId = create(u, projectKey, promptCreationSettings.newPromptStudioName);
        }
        PromptStudio promptStudio = dao.getMandatory(projectKey, promptCreationSettings.promptStudioId);

        promptStudio.prompts.add(newPromptStudioPrompt);

        this.save(promptStudio, false);
        return new EditFromRecipeResult(promptStudio.id, newPromptStudioPrompt.id);
    }

    /**
     * Inverse of editFromRecipe: builds recipe payload params from the prompt at promptIdx and
     * records which studio and prompt it came from. promptIdx must be a valid index; findPromptIdx
     * supplies one.
     */
    public PromptRecipePayloadParams getRecipePayloadFromStudioPrompt(int promptIdx, PromptStudio promptStudio) {
        PromptStudioPrompt prompt = promptStudio.prompts.get(promptIdx);
        PromptRecipePayloadParams payload = new PromptRecipePayloadParams();
        payload.llmId = prompt.llmId;
        payload.completionSettings = prompt.llmSettings;
        payload.associatedPromptStudioId = promptStudio.id;
        payload.associatedPromptStudioPromptId = prompt.id;
        // Output modes are fixed values here and are not taken from the studio prompt.
        payload.rawQueryOutputMode = RawQueryOutputMode.RAW_WITHOUT_FULL_IMAGES;
        payload.rawResponseOutputMode = RawResponseOutputMode.RAW_WITHOUT_TRACES;
        payload.prompt = PromptDef.copy(prompt.prompt);
        // Set on payload.prompt, the object returned by PromptDef.copy, with the template query
        // source forced to the dataset for recipe runs.
        payload.prompt.promptTemplateQueriesSource = PromptStudio.PromptTemplateQueriesSource.DATASET;
        return payload;
    }

    /**
     * Overwrites an existing prompt recipe with a studio prompt. Dataset and image folder must
     * match the recipe's; the "images" and "model" roles are adjusted; then the recipe is saved
     * with the new payload. Unknown prompts or recipes throw before anything is saved.
     */
    public void editRecipe(String projectKey, PromptStudio promptStudio, String promptId, String recipeName) throws Exception {
        int promptIdx = this.findPromptIdx(promptStudio, promptId);
        PromptStudioPrompt prompt = promptStudio.prompts.get(promptIdx);
        SerializedRecipe recipe = recipesDAO.getMandatory(projectKey, recipeName);
        List<RecipeInput> inputs = recipe.getInputsForRole("main");
        List<RecipeInput> modelInput = recipe.getInputsForRole("model");
        List<RecipeInput> imageInputs = recipe.getInputsForRole("images");
        // fail fast if no dataset is found or if there's a different input in the "main" role
        if (!inputs.isEmpty()) {
            String datasetName = inputs.get(0).ref;
            if (!java.util.Objects.equals(datasetName, prompt.dataset)) {
                throw new IllegalArgumentException("Target recipe does not use the same dataset as the prompt, cannot overwrite");
            }

            String imageFolderId = prompt.prompt.imageFolderId;
            // If the recipe already has an image folder it must be the prompt's; otherwise a
            // non-empty folder on the prompt is added as the recipe's image input.
            if (!imageInputs.isEmpty()) {
                String folderId = imageInputs.get(0).ref;
                if (!java.util.Objects.equals(folderId, imageFolderId)) {
                    throw new IllegalArgumentException("Target recipe does not use the same image folder as the prompt, cannot overwrite");
                }
            } else if (imageFolderId != null && !imageFolderId.isEmpty()) {
                recipe.addInput("images", imageFolderId);
            }

            // The saved model, if any, is taken from the prompt's LLM id, not from the recipe.
            LLMStructuredRef ref = LLMStructuredRef.decodeId(prompt.llmId);

            // Brings the "model" role in line with the prompt: it is cleared when the prompt's LLM
            // has no saved model, replaced when it names a different one, and added when the
            // recipe had none and the prompt has one.
            if (!modelInput.isEmpty()) {
                String modelId = modelInput.get(0).ref;
                if (ref.savedModelSmartId == null) {
                    recipe.clearInputsForRole("model");
                } else if (ref.savedModelSmartId != modelId) {
                    recipe.clearInputsForRole("model");
                    recipe.addInput("model", ref.savedModelSmartId);
                }
            } else {
                if (ref.savedModelSmartId != null) {
                    recipe.addInput("model", ref.savedModelSmartId);
                }
            }

            PromptRecipePayloadParams payload = getRecipePayloadFromStudioPrompt(promptIdx, promptStudio);
            // The payload is stored as pretty-printed JSON next to the recipe definition, whose
            // inputs may have changed above.
            recipesDAO.save(projectKey, recipeName, recipe, JSON.pretty(payload));
        } else {
            throw new IllegalArgumentException("Target recipe does not have an input dataset");
        }
    }

    /**
     * Copies one completion result onto a response row. Trace, usage and log are copied in every
     * case, even when the result is then marked as an error.
     */
    public void fillSingleInputPromptResponse(PromptResponse.SingleInputPromptResponse sipr, LLMClient.SimpleCompletionResponseOrError resp, boolean forChat) {
        sipr.fullTrace = resp.trace;
        sipr.totalUsage = resp.totalUsage;
        sipr.log = resp.log;

        // A failed call sets the error flag and the LLM's error message; no output or token fields
        // are filled.
        if(!resp.ok) {
            sipr.error = true;
            sipr.llmError = resp.errorMessage;
        } else {
            boolean hasToolValidationRequests = resp.toolValidationRequests != null && !resp.toolValidationRequests.isEmpty();
            // Validating tools calls only available in chat
            if (!forChat && hasToolValidationRequests) {
                sipr.error = true;
                sipr.llmError = "Tool call validation received. Validating tool calls is only supported in chat mode.";
                return;
            }

            // Sources count only when additionalInformation has a non-empty JSON array under
            // "sources".
            boolean hasSources = resp.additionalInformation != null
                && resp.additionalInformation.has("sources")
                && resp.additionalInformation.get("sources").isJsonArray()
                && !resp.additionalInformation.getAsJsonArray("sources").isEmpty();

            // By this point the middle clause holds exactly when there are no tool validation
            // requests. A response is empty, and flagged as an error without a message, when it
            // has no text, no such requests, no artifacts and no sources; for example chat with
            // empty text but one tool validation request is filled normally.
            if (StringUtils.isEmpty(resp.text)
                && (!forChat || !hasToolValidationRequests)
                && CollectionUtils.isEmpty(resp.artifacts)
                && !hasSources
            ) {
                sipr.error = true;
            } else {
                sipr.rawLLMOutput = resp.text;
                // Null prompt, completion and total token counts become 0, and a null estimated
                // cost also becomes 0; cache and reasoning counts are copied as given and may stay
                // null.
                sipr.promptTokens = resp.promptTokens == null ? 0 : resp.promptTokens;
                sipr.cacheReadInputTokens = resp.cacheReadInputTokens;
                sipr.cacheWriteInputTokens = resp.cacheWriteInputTokens;
                sipr.completionTokens = resp.completionTokens == null ? 0 : resp.completionTokens;
                sipr.reasoningTokens = resp.reasoningTokens;
                sipr.totalTokens = resp.totalTokens == null ? 0 : resp.totalTokens;
                // A null estimation flag is treated as false.
                sipr.tokenCountsAreEstimated = resp.tokenCountsAreEstimated == null ? false : resp.tokenCountsAreEstimated;
                sipr.estimatedCost = resp.estimatedCost == null ? 0 : resp.estimatedCost;
                sipr.sources = resp.sources;
                sipr.artifacts = resp.artifacts;
                sipr.additionalInformation = resp.additionalInformation;
                sipr.error = false;
            }
        }
    }

    /**
     * Used only by updatePromptHistory, to warn when a run id has no history entry.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.services.promptstudioCRUD");
}
