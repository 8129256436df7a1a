/*
 * Maintains, for each project, the set of objects that contribute to its ML, LLM and Agent type
 * badges. Full recomputation through synchronizeBadges_NT gathers the project's taggable objects
 * plus its exposed objects and classifies each one by saved model type, recipe type, web app kind
 * or a "type-*" tag. Incremental updates come from the "object-change" pub-sub topic: the handler
 * dispatches on the action category, reads the stored ProjectBadges, adjusts contributors and ends
 * in saveBadgesIfNeeded. Reads run in read transactions that are closed before saveBadgesIfNeeded
 * opens its own write transaction, which is why the _NT entry points assert that no transaction is
 * attached.
 */
package com.daltetra.dip.badges;

import com.daltetra.dip.activity.UsageSummaryModel.TypeBadgesReport;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.ProjectBadgesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.daltetra.dip.recipes.nlp.classification.model_provided.NLPLLMModelProvidedClassificationRecipeMeta;
import com.daltetra.dip.recipes.nlp.embed_documents.EmbedDocumentsRecipeMeta;
import com.daltetra.dip.recipes.nlp.evaluation.llm.LLMEvaluationRecipeMeta;
import com.daltetra.dip.recipes.nlp.extract_content.ExtractContentRecipeMeta;
import com.daltetra.dip.recipes.nlp.extract_fields.ExtractFieldsRecipeMeta;
import com.daltetra.dip.recipes.nlp.finetuning.FineTuningRecipeMeta;
import com.daltetra.dip.recipes.nlp.prompt.PromptRecipeMeta;
import com.daltetra.dip.recipes.nlp.rag_embedding.RAGEmbeddingRecipeMeta;
import com.daltetra.dip.recipes.nlp.summarization.SummarizationRecipeMeta;
import com.daltetra.dip.server.notifications.backend.ProjectTypeBadgesChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.IExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectDiffService.TaggableObjectsDiff;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.gson.JsonObject;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.transactions.TransactionContext.assertNoAttachedTransaction;
import static com.daltetra.dip.util.WebAppUtils.isAgentConnect;
import static com.daltetra.dip.util.WebAppUtils.isAgentHub;
import static com.daltetra.dip.util.WebAppUtils.isDaltetraAnswers;
import static com.google.common.base.Preconditions.checkArgument;

@Service
public class ProjectTypeBadgesService {
    private final TransactionService transactionService;
    private final TaggableObjectsReadService taggableObjectsReadService;
    /**
     * Stores one ProjectBadges per project; event handlers load it with read(), while listing and
     * saving use getUnsafe(), which can yield null when no badges file exists.
     */
    private final ProjectBadgesDAO projectBadgesDAO;
    private final PubSubService pubSubService;
    /**
     * Supplies the exposed objects for full recomputation and the list of project keys for the
     * usage report.
     */
    private final ProjectsDAO projectsDAO;
    /**
     * Used on rename and edit to find the other projects an object is exposed to, because those
     * projects hold their own contributor entries for it.
     */
    private final IExposedObjectsService exposedObjectsService;

    @Autowired
    public ProjectTypeBadgesService(
            TaggableObjectsReadService taggableObjectsReadService,
            ProjectBadgesDAO projectBadgesDAO,
            TransactionService transactionService,
            PubSubService pubSubService,
            ProjectsDAO projectsDAO,
            IExposedObjectsService exposedObjectsService) {
        this.taggableObjectsReadService = taggableObjectsReadService;
        this.projectBadgesDAO = projectBadgesDAO;
        this.transactionService = transactionService;
        this.pubSubService = pubSubService;
        this.projectsDAO = projectsDAO;
        this.exposedObjectsService = exposedObjectsService;
    }

    /**
     * Registers the event handler once, after dependency injection, so incremental badge updates
     * only start once this bean exists.
     */
    @PostConstruct
    public void init() {
        pubSubService.subscribe("object-change", this::handleTaggableObjectChangedEvent);
    }

    /**
     * Reads the stored badges inside a read transaction and returns the badges they list. A
     * project with no badges file gives null from getUnsafe and is reported as having no badges.
     */
    public List<TypeBadge> listBadgesUnsafe(String projectKey) throws IOException {
        final ProjectBadges projectBadges;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            projectBadges = projectBadgesDAO.getUnsafe(projectKey);
        }
        if (projectBadges != null) {
            return projectBadges.listBadges();
        }
        return Collections.emptyList();
    }

    /**
     * Recomputes the project's badges from its web apps, saved models and recipes plus the given
     * exposed objects. It then saves only if they differ from the stored ones. A blank key fails
     * with IllegalArgumentException before any read.
     */
    public void synchronizeBadges_NT(String projectKey, List<ProjectsService.AnyLocWithType> exposedObjects) throws IOException {
        assertNoAttachedTransaction();
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        ProjectBadges projectBadges = computeProjectBadges(projectKey, exposedObjects, false);
        saveBadgesIfNeeded(projectKey, projectBadges);
    }

    /**
     * Variant that considers every taggable type and fetches the exposed objects itself from
     * projectsDAO.
     */
    public void synchronizeBadges_NT(String projectKey) throws IOException {
        assertNoAttachedTransaction();
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        ProjectBadges projectBadges = computeProjectBadges(projectKey);
        saveBadgesIfNeeded(projectKey, projectBadges);
    }

    private ProjectBadges computeProjectBadges(String projectKey) throws IOException {
        // The exposed-object lookup and the whole computation run under this one read transaction.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            return computeProjectBadges(projectKey, projectsDAO.getAllExposedObjects(projectKey), true);
        }
    }

    /**
     * Builds a new ProjectBadges from scratch rather than editing the stored one. When the result
     * is saved, contributors that no longer qualify are therefore dropped.
     */
    private ProjectBadges computeProjectBadges(
            String projectKey,
            List<ProjectsService.AnyLocWithType> exposedObjects,
            boolean considerAllTaggableObjects) throws IOException {
        logger.infoV("Starting the computation of Type Badges for project %s", projectKey);
        List<TaggableObject> taggableObjects = new ArrayList<>();
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            if (considerAllTaggableObjects) {
                // The full path lists the project's objects with no type filter. The other path
                // lists only the three types that classification can match by kind.
                taggableObjects = taggableObjectsReadService.listUnsafe(projectKey, null);
            } else {
                // Retrieve models, recipes, and web apps
                taggableObjects.addAll(taggableObjectsReadService.listUnsafe(projectKey, ITaggingService.TaggableType.WEB_APP));
                taggableObjects.addAll(taggableObjectsReadService.listUnsafe(projectKey, ITaggingService.TaggableType.SAVED_MODEL));
                taggableObjects.addAll(taggableObjectsReadService.listUnsafe(projectKey, ITaggingService.TaggableType.RECIPE));
            }
            // Add the exposed objects that have a known type
            for (ProjectsService.AnyLocWithType loc : exposedObjects) {
                // Exposed objects without a known type are skipped. The others are loaded from
                // their own project, and any that cannot be found are dropped.
                if (loc.type != null) {
                    TaggableObject sharedTaggableObject = taggableObjectsReadService.getOrNullUnsafe(loc.getProjectKey(), loc.type, loc.getId());
                    if (sharedTaggableObject != null) {
                        taggableObjects.add(sharedTaggableObject);
                    }
                }
            }
        }
        ProjectBadges projectBadges = new ProjectBadges();
        for (TaggableObject taggableObject : taggableObjects) {
            // Lambda services are excluded. Every other object is classified with projectKey as
            // context, so an object from another project is recorded under an id qualified with
            // its project key.
            if (taggableObject == null || taggableObject.getTaggableType() == ITaggingService.TaggableType.LAMBDA_SERVICE) {
                // Lambda services do not contribute to any badge
                logger.debugV("Not considering lambda service %s in the computation of project badges for project %s", taggableObject.getId(), projectKey);
                continue;
            }
            addObjectToBadgeContributorsIfNeeded(projectBadges, taggableObject, projectKey);
        }
        logger.infoV("Finished computing Type Badges for project %s", projectKey);
        return projectBadges;
    }

    /**
     * Saved model types that count as ML in isML.
     */
    private static final List<SavedModelType> ML_SAVED_MODEL_TYPES = List.of(
            SavedModelType.DSS_MANAGED,
            SavedModelType.PROXY_MODEL,
            SavedModelType.MLFLOW_PYFUNC
    );
    /**
     * Saved model types that count as LLM in isLLM.
     */
    private static final List<SavedModelType> LLM_SAVED_MODEL_TYPES = List.of(
            SavedModelType.LLM_GENERIC,
            SavedModelType.RETRIEVAL_AUGMENTED_LLM
    );
    /**
     * Recipe types whose recipes count as LLM, compared against SerializedRecipe.getType().
     */
    private static final List<String> LLM_RECIPE_TYPES = List.of(
            PromptRecipeMeta.META.getType(),
            NLPLLMModelProvidedClassificationRecipeMeta.META.getType(),
            SummarizationRecipeMeta.META.getType(),
            EmbedDocumentsRecipeMeta.META.getType(),
            ExtractContentRecipeMeta.META.getType(),
            ExtractFieldsRecipeMeta.META.getType(),
            RAGEmbeddingRecipeMeta.META.getType(),
            FineTuningRecipeMeta.META.getType(),
            LLMEvaluationRecipeMeta.META.getType()
    );
    /**
     * Object types whose change events never touch badges; canBeIgnored checks this list before
     * looking at the action.
     */
    private static final List<ITaggingService.TaggableType> IGNORED_TAGGABLE_TYPES = List.of(
            ITaggingService.TaggableType.PROJECT,
            ITaggingService.TaggableType.LAMBDA_SERVICE,
            ITaggingService.TaggableType.WORKSPACE,
            ITaggingService.TaggableType.DATA_COLLECTION,
            ITaggingService.TaggableType.STATISTICS_WORKSHEET,
            ITaggingService.TaggableType.API_DEPLOYER_INFRA,
            ITaggingService.TaggableType.API_DEPLOYER_SERVICE,
            ITaggingService.TaggableType.API_DEPLOYER_DEPLOYMENT,
            ITaggingService.TaggableType.PROJECT_DEPLOYER_INFRA,
            ITaggingService.TaggableType.PROJECT_DEPLOYER_PROJECT,
            ITaggingService.TaggableType.PROJECT_DEPLOYER_DEPLOYMENT,
            ITaggingService.TaggableType.WORKSPACE_LINK,
            ITaggingService.TaggableType.CODE_STUDIO_TEMPLATE,
            ITaggingService.TaggableType.WORKSPACE_STORY);

    /**
     * Only saved models with a non-null type can qualify. The "type-ml" tag is checked separately
     * by the callers.
     */
    private boolean isML(TaggableObject taggableObject) {
        if (taggableObject instanceof SavedModel savedModel && savedModel.savedModelType != null) {
            return ML_SAVED_MODEL_TYPES.contains(savedModel.savedModelType);
        } else {
            return false;
        }
    }

    /**
     * Classifies saved models by type, web apps by the three WebAppUtils checks, and recipes by
     * recipe type. Any other object, or a saved model with no type, is not LLM.
     */
    private boolean isLLM(TaggableObject taggableObject) {
        if (taggableObject instanceof SavedModel savedModel && savedModel.savedModelType != null) {
            return LLM_SAVED_MODEL_TYPES.contains(savedModel.savedModelType);
        } else if (taggableObject instanceof WebApp webApp){
            return isDaltetraAnswers(webApp) || isAgentConnect(webApp) || isAgentHub(webApp);
        } else if (taggableObject instanceof SerializedRecipe recipe) {
            return LLM_RECIPE_TYPES.contains(recipe.getType());
        } else {
            return false;
        }
    }

    /**
     * Saved models defer to their type's isAgent(). Agent Connect and Agent Hub web apps qualify
     * here and in isLLM, so such a web app adds to both badges, and recipes never qualify.
     */
    private boolean isAgent(TaggableObject taggableObject) {
        if (taggableObject instanceof SavedModel savedModel && savedModel.savedModelType != null) {
            return savedModel.savedModelType.isAgent();
        } else if (taggableObject instanceof WebApp webApp){
            return isAgentConnect(webApp) || isAgentHub(webApp);
        } else {
            return false;
        }
    }

    /**
     * Returns true when the handler should do nothing. For example, an edit to a recipe that only
     * changes its description is ignored, as is the creation of a dataset. The deletion of a
     * dataset is processed. Any exception while inspecting the event yields false, so the event is
     * processed rather than lost.
     */
    @VisibleForTesting
    static boolean canBeIgnored(TaggableObjectChangedEvent event) {
        try {
            if (IGNORED_TAGGABLE_TYPES.contains(event.objectType)) {
                return true;
            }
            return switch (event.action.category) {
                // Don't process edits that are not about tags
                case EDITED -> !TaggableObjectsDiff.isAboutTags(event.details);
                // Only process creation of saved models, recipes and web apps
                case CREATED -> !List.of(ITaggingService.TaggableType.SAVED_MODEL, ITaggingService.TaggableType.RECIPE, ITaggingService.TaggableType.WEB_APP).contains(event.objectType);
                // Process all other events (shares, renames, deletions)
                case DELETED, RENAMED, SHARED -> false;
                // Ignore unknown event types
                default -> true;
            };
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Failures while updating are logged as warnings and not rethrown, so a broken badges file
     * does not propagate an exception out of this handler. The reference is taken before the try,
     * so an exception there is not caught here.
     */
    private void handleTaggableObjectChangedEvent(TaggableObjectChangedEvent event) {
        if (canBeIgnored(event)) {
            return;
        }
        final @NonNull TaggableObjectRef taggableObjectRef = event.getTaggableObjectRef();
        try {
            switch (event.action.category) {
                case EDITED -> updateOnObjectEdit(taggableObjectRef, event);
                case CREATED -> updateOnObjectCreation(taggableObjectRef);
                case DELETED -> updateOnObjectDeletion(taggableObjectRef);
                case RENAMED -> updateOnObjectRenaming(taggableObjectRef, event.objectId);
                case SHARED -> updateOnObjectShare(taggableObjectRef, event.details);
                default -> {}
            }
        } catch (Exception e) {
            logger.warnV(e, "Failed to process TaggableObjectChangedEvent for taggable object %s of type %s in project %s",
                    taggableObjectRef.id, taggableObjectRef.type, taggableObjectRef.projectKey);
        }
    }

    /**
     * A new object is classified in its own project, so its id is unqualified. Projects it may
     * already be exposed to are not updated here.
     */
    private void updateOnObjectCreation(@NonNull TaggableObjectRef taggableObjectRef) throws IOException {
        logger.debugV("Handling creation of taggable object %s in project %s", taggableObjectRef.id, taggableObjectRef.projectKey);
        TaggableObject taggableObject;
        ProjectBadges projectBadges;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            taggableObject = taggableObjectsReadService.getOrNullUnsafe(taggableObjectRef);
            projectBadges = projectBadgesDAO.read(taggableObject.getProjectKey());
        }
        addObjectToBadgeContributorsIfNeeded(projectBadges, taggableObject, taggableObject.getProjectKey());
        saveBadgesIfNeeded(taggableObject.getProjectKey(), projectBadges);
    }

    /**
     * The object is not reloaded because it may no longer exist. Its type and id are removed from
     * every badge, in its own project only.
     */
    private void updateOnObjectDeletion(@NonNull TaggableObjectRef taggableObjectRef) throws IOException {
        logger.debugV("Handling deletion of taggable object %s in project %s", taggableObjectRef.id, taggableObjectRef.projectKey);
        ProjectBadges projectBadges;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            projectBadges = projectBadgesDAO.read(taggableObjectRef.projectKey);
        }
        for (TypeBadge badge: TypeBadge.values()) {
            projectBadges.removeFromContributors(badge, taggableObjectRef.getType(), taggableObjectRef.id);
        }
        saveBadgesIfNeeded(taggableObjectRef.projectKey, projectBadges);
    }

    /**
     * Swaps the old id for the new one only in badges where the old id was contributing, so
     * renaming never creates new contributions.
     */
    private void syncBadgeOnRenaming(String projectKey, ITaggingService.TaggableType objectType, String newObjectId, String oldObjectId) throws IOException {
        ProjectBadges projectBadgesToUpdate;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            projectBadgesToUpdate = projectBadgesDAO.read(projectKey);
        }
        for (TypeBadge badge: TypeBadge.values()) {
            if (projectBadgesToUpdate.isContributing(badge, objectType, oldObjectId)) {
                projectBadgesToUpdate.removeFromContributors(badge, objectType, oldObjectId);
                projectBadgesToUpdate.addToContributors(badge, objectType, newObjectId);
            }
        }
        saveBadgesIfNeeded(projectKey, projectBadgesToUpdate);
    }

    /**
     * The reference carries the new id, and event.objectId is the old one. The owning project is
     * updated with plain ids first. Then each project the object is exposed to is updated, where
     * both the old and new ids are full names qualified with the owning project key.
     */
    private void updateOnObjectRenaming(@NonNull TaggableObjectRef taggableObjectRef, String oldObjectId) throws IOException {
        if (Objects.equals(taggableObjectRef.id, oldObjectId)) {
            logger.debugV("Object ID '%s' has not changed. Skipping rename badge update.", oldObjectId);
            return;
        }
        logger.debugV("Handling renaming of taggable object %s to %s in project %s", oldObjectId, taggableObjectRef.id, taggableObjectRef.projectKey);
        syncBadgeOnRenaming(taggableObjectRef.projectKey, taggableObjectRef.getType(), taggableObjectRef.id, oldObjectId);
        ExposedObjectsService.ObjectsExpositions objectExpositions;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            objectExpositions = exposedObjectsService.getObjectsExpositions(Set.of(taggableObjectRef));
        }
        for (String objectExposedProjectKey: objectExpositions.projects.keySet()) {
            // In projects the object is exposed to, its id is qualified with its own project key
            syncBadgeOnRenaming(objectExposedProjectKey,
                    taggableObjectRef.getType(),
                    taggableObjectRef.getLoc().getFullName(),
                    new AnyLoc(taggableObjectRef.projectKey, oldObjectId).getFullName());
        }
    }

    /**
     * Added "type-*" tags always add the contributor. A removed tag only removes it when the
     * object no longer qualifies on its own. For example, removing "type-llm" from a prompt recipe
     * leaves its LLM contribution in place.
     */
    private void syncBadgeOnEdit(String projectKey, List<String> addedTags, List<String> removedTags, TaggableObject taggableObject, String objectId) throws IOException {
        ProjectBadges projectBadgesToUpdate;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            projectBadgesToUpdate = projectBadgesDAO.read(projectKey);
        }

        if (addedTags.contains("type-ml")) {
            projectBadgesToUpdate.addToContributors(TypeBadge.ML, taggableObject.getTaggableType(), objectId);
        }
        if (addedTags.contains("type-llm")) {
            projectBadgesToUpdate.addToContributors(TypeBadge.LLM, taggableObject.getTaggableType(), objectId);
        }
        if (addedTags.contains("type-agent")) {
            projectBadgesToUpdate.addToContributors(TypeBadge.AGENT, taggableObject.getTaggableType(), objectId);
        }

        if (removedTags.contains("type-ml") && !isML(taggableObject)) {
            projectBadgesToUpdate.removeFromContributors(TypeBadge.ML, taggableObject.getTaggableType(), objectId);
        }
        if (removedTags.contains("type-llm") && !isLLM(taggableObject)) {
            projectBadgesToUpdate.removeFromContributors(TypeBadge.LLM, taggableObject.getTaggableType(), objectId);
        }
        if (removedTags.contains("type-agent") && !isAgent(taggableObject)) {
            projectBadgesToUpdate.removeFromContributors(TypeBadge.AGENT, taggableObject.getTaggableType(), objectId);
        }
        saveBadgesIfNeeded(projectKey, projectBadgesToUpdate);
    }

    /**
     * Tag changes are taken from the event diff, but classification uses the object as reloaded.
     * The owning project is appended to the exposure projects so that it is updated too.
     */
    private void updateOnObjectEdit(@NonNull TaggableObjectRef taggableObjectRef, TaggableObjectChangedEvent event) throws IOException {
        logger.debugV("Handling edit of taggable object %s in project %s", event.objectId, event.projectKey);
        List<String> addedTags = TaggableObjectDiffService.getAddedTags(event);
        List<String> removedTags = TaggableObjectDiffService.getRemovedTags(event);
        TaggableObject taggableObject;
        ExposedObjectsService.ObjectsExpositions objectExpositions;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            taggableObject = taggableObjectsReadService.getOrNullUnsafe(taggableObjectRef);
            objectExpositions = exposedObjectsService.getObjectsExpositions(Set.of(taggableObjectRef));
        }
        List<String> listProjects = new ArrayList<>(objectExpositions.projects.keySet());
        listProjects.add(taggableObject.getProjectKey());
        // Each project's badges are read, changed and saved separately, so a failure part way
        // leaves earlier projects already updated.
        for (String curProject : listProjects) {
            // The id is qualified with the object's project key when seen from another project
            syncBadgeOnEdit(curProject, addedTags, removedTags, taggableObject, new AnyLoc(taggableObject.getProjectKey(), taggableObject.getId()).getSmartName(curProject));
        }
    }

    /**
     * The target project comes from the "projectSharedTo" entry of the event details. A missing
     * entry throws, and the handler logs the exception. Only the target project's badges change.
     */
    private void updateOnObjectShare(@NonNull TaggableObjectRef taggableObjectRef, JsonObject eventDetails) throws IOException {
        logger.debugV("Handling sharing of taggable object %s in project %s", taggableObjectRef.id, taggableObjectRef.projectKey);
        TaggableObject taggableObject;
        String contextProjectKey;
        ProjectBadges projectBadges;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            taggableObject = taggableObjectsReadService.getOrNullUnsafe(taggableObjectRef);
            contextProjectKey = eventDetails.get("projectSharedTo").getAsString();
            projectBadges = projectBadgesDAO.read(contextProjectKey);
        }
        addObjectToBadgeContributorsIfNeeded(projectBadges, taggableObject, contextProjectKey);
        saveBadgesIfNeeded(contextProjectKey, projectBadges);
    }

    /**
     * Only adds, never removes; a badge gets the object when its kind qualifies or it carries the
     * matching tag. For example, an LLM_GENERIC saved model tagged "type-ml" is added to both ML
     * and LLM. The id is a smart name relative to contextProjectKey, so the same object is
     * recorded differently in its own project and in projects it is shared to.
     */
    @VisibleForTesting
    void addObjectToBadgeContributorsIfNeeded(ProjectBadges projectBadges, TaggableObject taggableObject, String contextProjectKey) {
        final String objectId = new AnyLoc(taggableObject.getProjectKey(), taggableObject.getId()).getSmartName(contextProjectKey);
        if (isML(taggableObject) || taggableObject.tags.contains("type-ml")) {
            projectBadges.addToContributors(TypeBadge.ML, taggableObject.getTaggableType(), objectId);
        }
        if (isLLM(taggableObject) || taggableObject.tags.contains("type-llm")) {
            projectBadges.addToContributors(TypeBadge.LLM, taggableObject.getTaggableType(), objectId);
        }
        if (isAgent(taggableObject) || taggableObject.tags.contains("type-agent")) {
            projectBadges.addToContributors(TypeBadge.AGENT, taggableObject.getTaggableType(), objectId);
        }
    }

    /**
     * Tells whether a badges file is stored for the project; a blank key is rejected first.
     */
    public boolean hasBadgesFile(String projectKey) throws IOException {
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            return projectBadgesDAO.exists(projectKey);
        }
    }

    /**
     * Counts, for each badge, how many projects carry it. A project whose badges cannot be read is
     * logged and left out, so one bad file does not drop the report. A failure to list projects
     * makes the method return null.
     */
    public TypeBadgesReport getTypeBadgesReport_NT() {
        try {
            TypeBadgesReport report = new TypeBadgesReport();
            final List<String> projectKeys;
            try (Transaction t = transactionService.beginRead()) {
                projectKeys = projectsDAO.listProjectKeys();
            }

            for (String projectKey : projectKeys) {
                try {
                    List<TypeBadge> badges = listBadgesUnsafe(projectKey);
                    // Each badge adds one for this project; for example, P1 with [ML, LLM] and P2
                    // with [LLM] give ML=1, LLM=2.
                    badges.forEach(badge -> report.nbProjectBadgesPerType.merge(badge, 1, Integer::sum));
                } catch (Exception e) {
                    logger.errorV(e, "Failed to retrieve Type Badges for project %s", projectKey);
                }
            }
            return report;
        } catch (Exception e) {
            logger.warn("Could not compute report data for Type Badges", e);
            return null;
        }
    }

    /**
     * Compares the new badges with the stored ones through equals and writes nothing when they
     * match, so repeated synchronizations of an unchanged project cost only a read.
     */
    private void saveBadgesIfNeeded(String projectKey, ProjectBadges projectBadges) throws IOException {
        logger.debugV("Saving badges file for project %s if needed", projectKey);
        ProjectBadges oldProjectBadges;
        try (Transaction t = transactionService.beginRead()) {
            oldProjectBadges = projectBadgesDAO.getUnsafe(projectKey);
        }        if (Objects.equals(oldProjectBadges, projectBadges)) {
            logger.debugV("No modification of the contributors of Type Badges for project %s, not saving", projectKey);
            return;
        }
        // The write runs as DSS in its own transaction. Callers must not hold one, which the _NT
        // methods assert.
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            projectBadgesDAO.save(projectKey, projectBadges);

            // A project without a badges file yet has no badges
            List<TypeBadge> oldBadges = oldProjectBadges != null ? oldProjectBadges.listBadges() : Collections.emptyList();
            // The change event is raised only when the list of badges differs, not when only
            // contributors change. For example, adding a second LLM recipe to a project that
            // already has the LLM badge saves the file without publishing. The event goes through
            // publishAfterTransaction rather than being sent immediately.
            if (!Objects.equals(oldBadges, projectBadges.listBadges())) {
                pubSubService.publishAfterTransaction(new ProjectTypeBadgesChangedEvent(projectKey));
            }

            t.commitV("Updated badges of project %s", projectKey);
        }
    }
    /**
     * Single named logger shared by every method of this service.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.badges.project-type-badges-service");
}
