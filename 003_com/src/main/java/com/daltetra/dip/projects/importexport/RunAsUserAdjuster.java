/*
 * Runs after a project import to set the user identity that each imported object runs or writes
 * as. adjust() asks a subclass for the savable containers of the target project and then for the
 * objects inside each container. Each object that passes shouldAdjustObject is compared with its
 * copy stashed from before the import. A differing stashed value is restored. An object with no
 * usable stashed copy gets the impersonated user, or the caller's identifier if the caller is not
 * an admin. Changed containers are collected and each is saved once at the end.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.IStandardDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.LLMInteractionLoggingSelection;
import com.daltetra.dip.dao.SavedModel.LLMInteractionLoggingSettings;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import com.daltetra.dip.dao.SavedModelAndInlineVersion;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.insights.runnable.DSSRunnableInsightParams;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.projects.importexport.ProjectImporterBase.StashedLocalConfig;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsDAO;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class to factorize some code to restore the "runAs" user, the user identity used for e.g. writing exploration
 * interactions in a store
 *
 * These classes heavily rely on generics.
 *
 */
public abstract class RunAsUserAdjuster<S extends TaggableObjectsService.TaggableObject, T> {
    /**
     * Identity of the importing user, used only to choose the run-as value for objects that have
     * no usable stashed copy.
     */
    private final AuthCtx authCtx;
    /**
     * State of the target project's objects from before the import; subclasses look up the
     * previous copy of an object here.
     */
    protected final StashedLocalConfig stashedLocalConfig;
    /**
     * Key of the project being imported into, used by subclasses for listing and saving.
     */
    protected final String targetProjectKey;

    protected RunAsUserAdjuster(AuthCtx authCtx, StashedLocalConfig stashedLocalConfig, String targetProjectKey) {
        this.authCtx = authCtx;
        this.stashedLocalConfig = stashedLocalConfig;
        this.targetProjectKey = targetProjectKey;
    }

    /**
     * Containers that get persisted; each one is saved at most once per adjust() call, however
     * many of its objects change.
     */
    protected abstract List<S> listSavableObjects() throws IOException;

    /**
     * List objects whose runAs may have changed or that have been added to the savable object
     */
    protected abstract List<T> listObjects(S savableObject);

    /**
     * If the object already existed, return its previous state
     */
    protected abstract T getPreviousObject(T taggableObject);

    /**
     * Used only to build log messages.
     */
    protected abstract String identifierForLogs(T object);

    protected abstract String typeForLogs(T object);

    /**
     * May return null; adjust() compares values with StringUtils.equals, so two nulls count as
     * equal and nothing is changed.
     */
    protected abstract String getRunAsUser(T object);

    /**
     * adjust() calls this only with a non-blank value, and only changes the object in memory; the
     * change is persisted when the container is saved.
     */
    protected abstract void setRunAsUser(T object, String newRunAsUser);

    protected abstract void save(S savableObject) throws IOException;

    /**
     * By default every object is adjusted. Subclasses override this to skip objects that lack a
     * run-as field, and the same test is also applied to the stashed previous object.
     */
    protected boolean shouldAdjustObject(T object) {
        return true;
    }

    /**
     * A previous copy counts only if it exists and itself passes shouldAdjustObject; otherwise the
     * imported object is handled as new.
     */
    private boolean shouldUpdatePreviousObject(T previousObject) {
        return previousObject != null && shouldAdjustObject(previousObject);
    }

    /**
     * Entry point for the import code. It mutates objects in place and then saves them, so it
     * should run once the imported objects are stored in the target project.
     */
    void adjust() throws IOException {
        // The set makes sure a container holding several changed objects is saved once; this
        // relies on equals and hashCode of S.
        Set<S> toSave = new HashSet<>();
        for (S objectWrapper : listSavableObjects()) {
            for (T object : listObjects(objectWrapper)) {
                if (!shouldAdjustObject(object)) {
                    continue;
                }

                // look for existing object
                final T prev = getPreviousObject(object);
                // Null means the imported value is kept. It stays null when both values match, or
                // when an admin imports without impersonation.
                String newRunAsUserToSet = null;

                if (shouldUpdatePreviousObject(prev)) {
                    // -> restore runAs
                    final String prevRunAs = getRunAsUser(prev);
                    final String importedRunAs = getRunAsUser(object);
                    // Example: stashed "u1" and imported "u2" set "u1"; stashed "u1" and imported
                    // "u1" set nothing, so the container is not saved for this object.
                    if (!StringUtils.equals(prevRunAs, importedRunAs)) {
                        // If the stashed value is null or blank, the blank check below skips it,
                        // so the imported value stays as it is.
                        newRunAsUserToSet = prevRunAs;
                        logger.infoV("Restoring run-as user for %s %s: %s (override %s)",
                                typeForLogs(object), identifierForLogs(object), newRunAsUserToSet, importedRunAs);
                    }
                } else {
                    // -> this is a new object (or existing is not compatible with modelQuality logging)
                    if (authCtx.getDSSUserForImpersonation() != null) {
                        // The impersonated user takes precedence over the caller's own identifier.
                        newRunAsUserToSet = authCtx.getDSSUserForImpersonation();
                        logger.infoV("Import of new %s, initializing its runAsUser to %s",
                                typeForLogs(object), newRunAsUserToSet);
                    } else {
                        // An admin without impersonation keeps the run-as value that came with the
                        // bundle.
                        if (!authCtx.isAdmin()) {
                            newRunAsUserToSet = authCtx.getIdentifier();
                            logger.infoV("Import of new %s, replacing runAsUser to %s as a fallback",
                                    typeForLogs(object), newRunAsUserToSet);
                        }
                    }
                }

                // Check if we need to save the object
                if (StringUtils.isNotBlank(newRunAsUserToSet)) {
                    // The container is recorded rather than saved now, so a container whose
                    // objects change several times is written only once.
                    setRunAsUser(object, newRunAsUserToSet);
                    toSave.add(objectWrapper);
                }
            }
        }

        // Saves happen only after every object is processed. An IOException from one save stops
        // the saves that follow it.
        for (S objectWrapper : toSave) {
            save(objectWrapper);
        }
    }

    /**
     * Handles objects that are their own container: listing and saving go through the generic
     * IStandardDAO for the target project.
     */
    abstract static class TaggableObjectRunAsAdjuster<T extends TaggableObjectsService.TaggableObject> extends
            RunAsUserAdjuster<T, T> {
        protected final IStandardDAO<T> dao;

        protected TaggableObjectRunAsAdjuster(IStandardDAO<T> dao, AuthCtx authCtx, StashedLocalConfig stashedLocalConfig,
                                              String targetProjectKey) {
            super(authCtx, stashedLocalConfig, targetProjectKey);
            this.dao = dao;
        }

        @Override
        protected List<T> listSavableObjects() throws IOException {
            return dao.list(targetProjectKey);
        }

        @Override
        protected String identifierForLogs(T taggableObject) {
            return taggableObject.getId();
        }

        @Override
        protected String typeForLogs(T taggableObject) {
            return taggableObject.getTaggableType().toString();
        }

        @Override
        protected List<T> listObjects(T savableObject) {
            // The object is its own only child, so adjust() sees exactly one object per container.
            return List.of(savableObject);
        }

        @Override
        protected void save(T taggableObject) throws IOException {
            dao.save(taggableObject);
        }
    }

    /**
     * Keeps the DAO typed as ScenariosDAO so that save can use the overload that takes the project
     * key and the scenario id.
     */
    static class ScenarioRunAsAdjuster extends TaggableObjectRunAsAdjuster<Scenario> {
        private final ScenariosDAO scenariosDAO;

        protected ScenarioRunAsAdjuster(ScenariosDAO dao, AuthCtx authCtx, StashedLocalConfig stashedLocalConfig,
                                        String targetProjectKey) {
            super(dao, authCtx, stashedLocalConfig, targetProjectKey);
            this.scenariosDAO = dao;
        }

        @Override
        protected Scenario getPreviousObject(Scenario taggableObject) {
            return stashedLocalConfig.getScenario(taggableObject.getId());
        }

        @Override
        protected String getRunAsUser(Scenario taggableObject) {
            return taggableObject.runAsUser;
        }

        @Override
        protected void setRunAsUser(Scenario taggableObject, String newRunAsUser) {
            taggableObject.runAsUser = newRunAsUser;
        }

        @Override
        protected void save(Scenario taggableObject) throws IOException {
            // Replaces the generic dao.save of the parent with a save addressed by project key and
            // scenario id.
            scenariosDAO.save(targetProjectKey, taggableObject.getId(), taggableObject);
        }
    }

    /**
     * Reads and writes the run-as user in the webapp's params.runAs; the previous copy is looked
     * up by webapp id.
     */
    static class WebappRunAsUserAdjuster extends TaggableObjectRunAsAdjuster<WebApp> {

        WebappRunAsUserAdjuster(WebAppsDAO dao, AuthCtx authCtx, StashedLocalConfig stashedLocalConfig,
                                        String targetProjectKey) {
            super(dao, authCtx, stashedLocalConfig, targetProjectKey);
        }

        @Override
        protected WebApp getPreviousObject(WebApp taggableObject) {
            return stashedLocalConfig.getWebApp(taggableObject.getId());
        }

        @Override
        protected String getRunAsUser(WebApp taggableObject) {
            return taggableObject.params.runAs;
        }

        @Override
        protected void setRunAsUser(WebApp taggableObject, String newRunAsUser) {
            taggableObject.params.runAs = newRunAsUser;
        }
    }

    /**
     * Only runnable insights carry a run-as user, so other insights are filtered out.
     */
    static class InsightRunAsAdjuster extends TaggableObjectRunAsAdjuster<Insight> {

        protected InsightRunAsAdjuster(InsightsDAO dao, AuthCtx authCtx, StashedLocalConfig stashedLocalConfig,
                                      String targetProjectKey) {
            super(dao, authCtx, stashedLocalConfig, targetProjectKey);
        }

        @Override
        protected Insight getPreviousObject(Insight taggableObject) {
            return stashedLocalConfig.getInsight(taggableObject.getId());
        }

        @Override
        protected boolean shouldAdjustObject(Insight taggableObject) {
            // Applied to both the imported and the stashed insight. It keeps the casts in
            // getRunAsUser and setRunAsUser from being reached with other params types.
            return taggableObject.params instanceof DSSRunnableInsightParams;
        }

        @Override
        protected String getRunAsUser(Insight taggableObject) {
            return ((DSSRunnableInsightParams) taggableObject.params).runAsUser;
        }

        @Override
        protected void setRunAsUser(Insight taggableObject, String newRunAsUser) {
            ((DSSRunnableInsightParams) taggableObject.params).runAsUser = newRunAsUser;
        }
    }

    /**
     * The project itself is both the single container and the single object, and its run-as value
     * is the writeAsUser of its explicit agent-interaction logging settings.
     */
    static class ProjectRunAsAdjuster extends RunAsUserAdjuster<SerializedProject, SerializedProject> {
        private final ProjectsDAO dao;

        protected ProjectRunAsAdjuster(
            ProjectsDAO dao,
            AuthCtx authCtx,
            StashedLocalConfig stashedLocalConfig,
            String targetProjectKey
        ) {
            super(authCtx, stashedLocalConfig, targetProjectKey);
            this.dao = dao;
        }

        @Override
        protected List<SerializedProject> listSavableObjects() throws IOException {
            // Loads the current state of the target project, after the import.
            SerializedProject project = dao.getMandatory(targetProjectKey);
            return List.of(project);
        }

        @Override
        protected List<SerializedProject> listObjects(SerializedProject savableObject) {
            return List.of(savableObject);
        }

        @Override
        protected SerializedProject getPreviousObject(SerializedProject object) {
            // The argument is ignored because there is only one project. A null stash means the
            // project is handled as new.
            return stashedLocalConfig.project;
        }

        @Override
        protected String identifierForLogs(SerializedProject taggableObject) {
            return taggableObject.getId();
        }

        @Override
        protected String typeForLogs(SerializedProject taggableObject) {
            return taggableObject.getTaggableType().toString();
        }

        @Override
        protected boolean shouldAdjustObject(SerializedProject object) {
            // Projects without explicit agent-interaction logging settings have no writeAsUser to
            // adjust, so they are skipped.
            return object.settings.agentInteractionLoggingSelection.getExplicitSettings() != null;
        }

        @Override
        protected String getRunAsUser(SerializedProject object) {
            LLMInteractionLoggingSettings loggingSettings = object.settings.agentInteractionLoggingSelection.getExplicitSettings();
            return loggingSettings != null ? loggingSettings.writeAsUser : null;
        }

        @Override
        protected void setRunAsUser(SerializedProject object, String newRunAsUser) {
            LLMInteractionLoggingSettings loggingSettings = object.settings.agentInteractionLoggingSelection.getExplicitSettings();
            if (loggingSettings != null) {
                loggingSettings.writeAsUser = newRunAsUser;
            }
        }

        @Override
        protected void save(SerializedProject taggableObject) throws IOException {
            dao.save(taggableObject);
        }
    }

    /**
     * Containers are saved models and objects are model and inline-version pairs. Several versions
     * of one model may change, but the model is saved once.
     */
    static class AgentRunAsAdjuster extends RunAsUserAdjuster<SavedModel, SavedModelAndInlineVersion> {
        private final SavedModelsDAO dao;

        protected AgentRunAsAdjuster(SavedModelsDAO dao, AuthCtx authCtx, StashedLocalConfig stashedLocalConfig,
                                     String targetProjectKey) {
            super(authCtx, stashedLocalConfig, targetProjectKey);
            this.dao = dao;
        }

        /**
         * Only model types that support interaction logging and metrics are listed, so other
         * models are never read or saved.
         */
        @Override
        protected List<SavedModel> listSavableObjects() throws IOException {
            // make sure we don't update agents that don't support model quality
            return dao.list(targetProjectKey).stream()
                    .filter(sm -> sm.savedModelType.isCompatibleWithInteractionLoggingAndMetrics()).toList();
        }

        @Override
        protected List<SavedModelAndInlineVersion> listObjects(SavedModel taggableObject) {
            return taggableObject.getInlineVersionsWithModel();
        }

        @Override
        protected SavedModelAndInlineVersion getPreviousObject(SavedModelAndInlineVersion object) {
            // The previous copy is found by model id and then by matching versionId. If either is
            // missing, null is returned and the version is handled as new.
            SavedModel sm = stashedLocalConfig.getSavedModel(object.sm().getId());
            if (sm == null) {
                return null;
            }
            for (SavedModelInlineVersion version : sm.inlineVersions) {
                if (version.versionId.equals(object.version().versionId)) {
                    return new SavedModelAndInlineVersion(sm, version);
                }
            }
            // version not found
            return null;
        }

        @Override
        protected String identifierForLogs(SavedModelAndInlineVersion object) {
            // Builds the LLM reference against the target project key and uses its id as the log
            // identifier.
            LLMStructuredRef llmRef = object.getLLMRef(targetProjectKey);
            return llmRef.id;
        }

        @Override
        protected String typeForLogs(SavedModelAndInlineVersion object) {
            // The same fixed type label is used for every inline version, in place of a taggable
            // type.
            return "SAVED_MODEL_INLINE_VERSION";
        }

        @Override
        protected boolean shouldAdjustObject(SavedModelAndInlineVersion object) {
            // A version is adjusted only when it has a logging selection with explicit settings,
            // because writeAsUser lives in those settings.
            final LLMInteractionLoggingSelection loggingSelection = object.getInteractionLoggingSelection();
            return loggingSelection != null && loggingSelection.getExplicitSettings() != null;
        }

        @Override
        protected String getRunAsUser(SavedModelAndInlineVersion object) {
            LLMInteractionLoggingSelection loggingSelection = object.getInteractionLoggingSelection();
            LLMInteractionLoggingSettings loggingSettings = loggingSelection != null
                    ? loggingSelection.getExplicitSettings() : null;
            return loggingSettings != null ? loggingSettings.writeAsUser : null;
        }

        @Override
        protected void setRunAsUser(SavedModelAndInlineVersion object, String newRunAsUser) {
            LLMInteractionLoggingSelection loggingSelection = object.getInteractionLoggingSelection();
            LLMInteractionLoggingSettings loggingSettings = loggingSelection != null
                    ? loggingSelection.getExplicitSettings() : null;
            if (loggingSettings != null) {
                loggingSettings.writeAsUser = newRunAsUser;
            }
        }

        @Override
        protected void save(SavedModel savableObject) throws IOException {
            // Persists the whole saved model, including every inline version changed in memory by
            // setRunAsUser.
            dao.save(savableObject);
        }
    }

    /**
     * Shared by all subclasses, so every restore and initialization message is logged under the
     * bundle-import logger.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.bundles.import");
}
