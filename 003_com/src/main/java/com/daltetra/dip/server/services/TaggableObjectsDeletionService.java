/*
 * Works out what deleting or unsharing project objects would affect, then performs those
 * deletions. Both paths switch on the object's taggable type and hand off to the service that owns
 * that type. Shared steps follow: impact computation adds the projects the object is exposed to
 * and the insights and scenarios that read from it, and deletion unshares the object and notifies
 * workspaces. Impacts from many objects are gathered into DeletionImpact sets whose element
 * classes define their own equality, so the same dependent is listed once. Batch deletion clears
 * data first where asked or required, deletes each item in its own write transaction, and deletes
 * dashboard insights last.
 */
package com.daltetra.dip.server.services;

import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS;
import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.READ_CONF;
import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.WRITE_CONF;
import static com.daltetra.dip.server.services.ITaggingService.TaggableType.DASHBOARD;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.ExposedObject.Rule.RuleWithName;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksCRUDService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring service whose only state is the injected collaborators below; every method takes its
 * request data from its arguments.
 */
@Service
public class TaggableObjectsDeletionService {

    /**
     * Each switch branch below calls the services for its own type, while the permission,
     * transaction, audit, exposure and flow-graph services serve the steps shared by all types.
     */
    @Autowired private DatasetDeletionService datasetsDeletionService;
    @Autowired private DatasetSaveService datasetsSaveService;
    @Autowired private SavedModelsCRUDService savedModelsCRUDService;
    @Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired private LabelingTasksCRUDService labelingTasksCRUDService;
    @Autowired private ManagedFoldersService managedFoldersService;
    @Autowired private StreamingEndpointService streamingEndpointService;
    @Autowired private RecipeSaveService recipesSaveService;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private DashboardsService dashboardsService;
    @Autowired private InsightsService insightsService;
    @Autowired private JupyterService jupyterService;
    @Autowired private SQLNotebooksService sqlNotebooksService;
    @Autowired private SearchNotebooksService searchNotebooksService;
    @Autowired private WebAppsService webAppsService;
    @Autowired private CodeStudioObjectsService codeStudioObjectsService;
    @Autowired private ReportsService reportsService;
    @Autowired private WikisService wikisService;
    @Autowired private ScenariosService scenariosService;
    @Autowired private ExposedObjectsService exposedObjectsService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private TransactionService transactionService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private ProjectsService projectsService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private WorksheetsService worksheetsService;
    @Autowired private FlowZonesService flowZonesService;
    @Autowired private ZonesDAO zonesDAO;
    @Autowired private ModelComparisonsCRUDService modelComparisonsCRUDService;
    @Autowired private WorkspacesService workspacesService;

    /**
     * Returns what deleting one object would affect. Types with a dedicated service start from
     * that service's impact. Every other type not rejected here starts from an empty
     * DeletionImpact, so a recipe or an insight, for example, only reports what the generic pass
     * finds: exposures, insights and scenarios. The ignored set is passed through, and dependents
     * it contains are skipped.
     */
    public DeletionImpact computeDeletionImpact(@Nullable String contextProjectKey, TaggableObject to, Set<TaggableObjectRef> ignored, AuthCtx authCtx) throws Exception {
        DeletionImpact impact = null;
        ITaggingService.TaggableType type = to.getTaggableType();
        // Runs before any dispatch, so whatever it rejects never reaches a per-type service.
        type.assertNotFakeType();
        switch(type) {
        case DATASET: {
            // The cast requires DATASET objects to be SerializedDataset instances; the dataset
            // deletion service analyses the Dataset built from it.
            SerializedDataset sd = (SerializedDataset) to;
            Dataset ds = Dataset.fromSerializedUnsafe(sd);
            impact = datasetsDeletionService.computeDeletionImpact(authCtx, contextProjectKey, ds, ignored);
            break;
        }
        case MANAGED_FOLDER:
            impact = managedFoldersService.computeDeletionImpact(authCtx, contextProjectKey, to.getProjectKey(), to.getId(), ignored);
            break;
        case STREAMING_ENDPOINT:
            impact = streamingEndpointService.computeDeletionImpact(authCtx, contextProjectKey, to.getProjectKey(), to.getId(), ignored);
            break;
        case SAVED_MODEL:
            impact = savedModelsCRUDService.computeDeletionImpact(authCtx, contextProjectKey, to.getProjectKey(), to.getId(), ignored);
            break;
        case MODEL_EVALUATION_STORE:
            impact = modelEvaluationStoresCRUDService.computeDeletionImpact(authCtx, contextProjectKey, to.getProjectKey(), to.getId(), ignored);
            break;
        case LABELING_TASK:
            // Unlike most branches, the labeling task and code studio services get no context
            // project key.
            impact = labelingTasksCRUDService.computeDeletionImpact(authCtx, to.getProjectKey(), to.getId(), ignored);
            break;
        case CODE_STUDIO:
            impact = codeStudioObjectsService.computeDeletionImpact(authCtx, to.getProjectKey(), to.getId(), ignored);
            break;
        // Lambda services share the project branch and throw the same IllegalArgumentException;
        // data collections throw their own.
        case LAMBDA_SERVICE:
        case PROJECT:
            throw new IllegalArgumentException("Impossible to delete projects this way");
        case DATA_COLLECTION:
            throw new IllegalArgumentException("Impossible to delete data collections this way");
        default:
            break;
        }
        // Covers the default branch and any service that returned null, so the generic pass below
        // always has an instance to fill.
        if (impact == null) {
            impact = new DeletionImpact();
        }
        // Generic dependents are added on top of the type-specific ones, in the same instance that
        // is returned.
        genericDeletionImpact(contextProjectKey, to, impact, ignored, authCtx);
        return impact;
    }

    /**
     * Adds the dependents that every type shares: projects the object is exposed to, and insights
     * and scenarios that use it as a source. It changes impact in place, and ignored may be null.
     * Failed insight and scenario lookups are logged at info level and swallowed, so the impact
     * can come back incomplete rather than the call failing. Only the exposure loop can throw out
     * of here.
     */
    private void genericDeletionImpact(@Nullable String contextProjectKey, TaggableObject to, DeletionImpact impact, Set<TaggableObjectRef> ignored, AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Tell the user which projects the object is exposed to
        SerializedProject.ProjectExposedObjects exposedObjects = exposedObjectsService.getEnrichedExposedObjects(to.getProjectKey());
        for (ExposedObject eo : exposedObjects.objects) {
            // An entry matches only when both local name and type agree, so an entry with the same
            // id but another type is ignored.
            if (to.getId().equals(eo.localName) && eo.type == to.getTaggableType()) {
                for (ExposedObject.Rule rule : eo.rules) {
                    // The enriched listing must hold RuleWithName rules, which carry display
                    // names; any other rule class would raise ClassCastException here.
                    RuleWithName rwn = (RuleWithName) rule;
                    // Example: an object shared to B (readable), C (unreadable) and D (no longer
                    // existing), computed with context B, yields an empty exposedToProjects and
                    // exposedToHiddenProject set to true.
                    if (!projectsService.projectExists(rule.targetProject)) {
                        continue;  // deleted project, not such a problem
                    }

                    // A readable target is listed with its key and display name. When the user
                    // lacks READ_CONF, only the exposedToHiddenProject flag is set, so the name is
                    // not reported. The context project is never listed.
                    if (permissionsService.hasProjectPrivilege(authCtx,rule.targetProject, READ_CONF)) {
                        if (!rwn.targetProject.equals(contextProjectKey)) {
                            impact.exposedToProjects.add(new ImpactedProject(rwn.targetProject, rwn.targetProjectDisplayName));
                        }
                    } else {
                        impact.exposedToHiddenProject = true;
                    }
                }
            }
        }

        try {
            for (Insight insight : insightsService.listForSource(to.getProjectKey(), to.getTaggableType(), to.getId())) {
                // Insights the caller already plans to delete are skipped. Membership uses a
                // TaggableObjectRef built from the insight, so it depends on that class's
                // equality.
                if ((ignored != null) && ignored.contains(new TaggableObjectRef(insight))) {
                    continue;
                }
                impact.deletedInsights.add(new ImpactedInsight(insight.projectKey, insight.id, insight.name, insight.type));
            }
        } catch(Exception e) {
            logger.info("Failed to get impacted insights for deletion: " + to, e);
        }
        try {
            // Scenarios that use the object are listed the same way, skipping those in ignored.
            for (Scenario scenario : scenariosService.listForSource(to.getProjectKey(), to.getTaggableType(), to.getId())) {
                if ((ignored != null) && ignored.contains(new TaggableObjectRef(scenario))) {
                    continue;
                }
                impact.deletedScenarios.add(new ImpactedScenario(scenario.getProjectKey(), scenario.getId(), scenario.getName()));
            }
        } catch(Exception e) {
            logger.info("Failed to get impacted senarios for deletion: " + to, e);
        }
    }

    /**
     * Does necessary cleanups before an object can be really deleted.
     */
    private InfoMessages preDeletionClear_NT(TaggableObject to, AuthCtx authCtx, DeletionOptions options) throws Exception {
        // Collects messages from the clearing steps; types with nothing to clear return it empty.
        // delete_NT calls this before it opens the write transaction for the deletion itself.
        InfoMessages ret = new InfoMessages();
        ITaggingService.TaggableType type = to.getTaggableType();
        type.assertNotFakeType();
        switch(type) {
        case DATASET: {
            SerializedDataset sd = (SerializedDataset) to;
            Dataset ds = Dataset.fromSerializedUnsafe(sd);
            // The dataset service reports its own messages, which delete_NT folds into its
            // DeletionResult.
            ret.mergeFrom(datasetsDeletionService.clearDatasetForDeletion_NT(authCtx, ds, options));
            break;
        }
        case MANAGED_FOLDER: {
            ManagedFolder mf = (ManagedFolder) to;
            // options may be null; the folder's contents are dropped only when dropData is set,
            // and otherwise nothing is done here.
            if (options != null && options.dropData) {
                managedFoldersService.clear(authCtx, mf);
            }
            break;
        }
        // These types cannot be cleared. In delete_NT, a request on one of them with dropData or
        // dropMetastoreTable throws here and is reported as a warning, and that object is not
        // deleted.
        case STREAMING_ENDPOINT:
            throw new CodedException(TaggableObjectCodes.ERR_OBJECT_OPERATION_NOT_AVAILABLE_FOR_TYPE, "Cannot clear streaming endpoints");
        case SAVED_MODEL:
            throw new CodedException(TaggableObjectCodes.ERR_OBJECT_OPERATION_NOT_AVAILABLE_FOR_TYPE, "Cannot clear saved models");
        case MODEL_EVALUATION_STORE:
            throw new CodedException(TaggableObjectCodes.ERR_OBJECT_OPERATION_NOT_AVAILABLE_FOR_TYPE, "Cannot clear saved evaluation stores");
        case LABELING_TASK: {
            LabelingTask lt = (LabelingTask) to;
            if (options != null && options.dropData) {
                labelingTasksCRUDService.clearLabelingTaskForDeletion(lt);
            }
            // The metadata table is dropped whatever the options say, and
            // shouldAlwaysBeClearedBeforeDelete makes every labeling task deletion come through
            // here.
            labelingTasksCRUDService.dropMetadataTable(lt);
            break;
        }
        case JUPYTER_NOTEBOOK:
            // Sessions are unloaded before the notebook itself is deleted; notebook list entries
            // always take this path because shouldAlwaysBeClearedBeforeDelete returns true for
            // them.
            jupyterService.unloadNotebookSessionsBeforeDeletion(authCtx, to.getProjectKey(), to.getId());
            break;
        case LAMBDA_SERVICE:
            throw new NotImplementedException("Delete API service");
        case PROJECT:
            throw new IllegalArgumentException("Impossible to delete projects this way");
        case DATA_COLLECTION:
            throw new IllegalArgumentException("Impossible to delete data collections this way");
        default:
            break;
        }
        return ret;
    }

    /**
     * Deletes one object through its type's service, then unshares it and tells workspaces it is
     * gone. It opens no transaction of its own; delete_NT wraps it in a write transaction. Types
     * that reach the default branch get no type-specific deletion but still go through the unshare
     * and notify steps.
     */
    public void delete(TaggableObject to, Set<TaggableObjectRef> ignored, AuthCtx authCtx) throws Exception {
        ITaggingService.TaggableType type = to.getTaggableType();
        type.assertNotFakeType();
        switch(type) {
        case DATASET: {
            Dataset ds = Dataset.fromSerializedUnsafe((SerializedDataset)to);
            // The deletion service handles the dataset's dependents first, and only then is the
            // stored dataset removed through the save service.
            datasetsDeletionService.performDeletion(ds, ignored, authCtx);
            datasetsSaveService.delete(to.getProjectKey(), to.getId());
            break;
        }
        case MANAGED_FOLDER: {
            managedFoldersService.performDeletion(authCtx, to.getProjectKey(), to.getId(), ignored);
            break;
        }
        case STREAMING_ENDPOINT: {
            streamingEndpointService.performDeletion(authCtx, to.getProjectKey(), to.getId(), ignored);
            break;
        }
        case SAVED_MODEL:
            savedModelsCRUDService.performDeletion(authCtx, to.getProjectKey(), to.getId(), ignored);
            break;
        case MODEL_EVALUATION_STORE:
            modelEvaluationStoresCRUDService.performDeletion(authCtx, to.getProjectKey(), to.getId(), ignored);
            break;
        case LABELING_TASK:
            labelingTasksCRUDService.delete(authCtx, to.getProjectKey(), to.getId(), ignored);
            break;
        case CODE_STUDIO:
            codeStudioObjectsService.delete(authCtx, to.getProjectKey(), to.getId());
            break;
        case JUPYTER_NOTEBOOK:
            jupyterService.delete(to.getProjectKey(), to.getId(), authCtx);
            break;
        case INSIGHT:
            insightsService.delete(to.getProjectKey(), to.getId());
            break;
        case DASHBOARD:
            dashboardsService.delete(to.getProjectKey(), to.getId());
            break;
        case REPORT:
            reportsService.delete(authCtx, to.getProjectKey(), to.getId());
            break;
        case WEB_APP:
            webAppsService.delete(authCtx, to.getProjectKey(), to.getId());
            break;
        case SCENARIO:
            scenariosService.delete(to.getProjectKey(), to.getId());
            break;
        case RECIPE:
            recipesSaveService.delete(to.getProjectKey(), to.getId());
            break;
        case ANALYSIS:
            analysisCRUDService.delete(to.getProjectKey(), to.getId());
            break;
        case STATISTICS_WORKSHEET:
            // Worksheets are deleted by their full reference rather than by project key and id.
            worksheetsService.delete(to.getRef());
            break;
        case MODEL_COMPARISON:
            modelComparisonsCRUDService.delete(authCtx, to.getProjectKey(), to.getId());
            break;
        case SQL_NOTEBOOK:
            sqlNotebooksService.delete(authCtx, to.getProjectKey(), to.getId());
            break;
        case SEARCH_NOTEBOOK:
            searchNotebooksService.delete(authCtx, to.getProjectKey(), to.getId());
            break;
        case ARTICLE:
            wikisService.deleteArticle(to.getProjectKey(), to.getId(), false);
            break;
        case FLOW_ZONE:
            flowZonesService.delete(to.getProjectKey(), to.getId(), authCtx);
            break;
        case LAMBDA_SERVICE:
            throw new NotImplementedException("Delete API service");
        case PROJECT:
            throw new IllegalArgumentException("Impossible to delete projects this way");
        case DATA_COLLECTION:
            throw new IllegalArgumentException("Impossible to delete data collections this way");
        default:
            break;
        }
        // The ref is rebuilt from the object, so it always matches the deleted object's own
        // project, type and id.
        TaggableObjectRef objectRef = new TaggableObjectRef(to.getProjectKey(), to.getTaggableType(), to.getId());
        // unshare takes a set, so the single ref is wrapped. With no target project given, this
        // form of the call receives only the refs.
        exposedObjectsService.unshare(new HashSet<>(Collections.singletonList(objectRef)));
        workspacesService.notifyObjectDeleted(authCtx, objectRef);
        // No audit, done at a higher level
    }

    /**
     * Worksheet affected by a deletion; equality and hashing come from ImmutableValueObject, not
     * from code here.
     */
    public static class ImpactedWorksheet extends ImmutableValueObject {
        public final String projectKey;
        public final String id;
        public final String name;
        public ImpactedWorksheet(String projectKey, String id, String name) {
            this.projectKey = projectKey;
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Analysis affected by a deletion. All four fields define equality and hash, so the same
     * analysis added twice appears once in a HashSet.
     */
    public static class ImpactedAnalysis {
        public final String projectKey;
        public final String datasetName;
        public final String id;
        public final String name;
        public ImpactedAnalysis(String projectKey, String datasetName, String id, String name) {
            this.projectKey = projectKey;
            this.datasetName = datasetName;
            this.id = id;
            this.name = name;
        }

        @Override
        public int hashCode() {
            return DKUtils.hashCode(projectKey, name, id, datasetName);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ImpactedAnalysis)) return false;
            ImpactedAnalysis other = (ImpactedAnalysis) o;
            return Objects.equal(projectKey, other.projectKey) && Objects.equal(name, other.name) && Objects.equal(id, other.id) && Objects.equal(datasetName, other.datasetName);
        }
    }

    /**
     * Recipe affected by a deletion, identified by projectKey, name and type. The fields are
     * mutable, and changing one after insertion into a HashSet would leave the entry unreachable
     * by lookup.
     */
    public static class ImpactedRecipe {
        public String projectKey;
        public String name;
        public String type;

        public ImpactedRecipe(String projectKey, String name, String type) {
            super();
            this.projectKey = projectKey;
            this.name = name;
            this.type = type;
        }

        @Override
        public int hashCode() {
            return DKUtils.hashCode(projectKey, name, type);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ImpactedRecipe)) return false;
            ImpactedRecipe other = (ImpactedRecipe) o;
            return Objects.equal(projectKey, other.projectKey) && Objects.equal(name, other.name) && Objects.equal(type, other.type);
        }
    }

    /**
     * Labeling task affected by a deletion. Only projectKey and id define equality and hash, so
     * entries that differ only in name count as one, and name is carried only for display.
     */
    public static class ImpactedLabelingTask {
        public String projectKey;
        public String id;
        public String name;

        public ImpactedLabelingTask(String projectKey, String id, String name) {
            this.projectKey = projectKey;
            this.name = name;
            this.id = id;
        }

        @Override
        public int hashCode() {
            return DKUtils.hashCode(projectKey, id);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ImpactedLabelingTask)) return false;
            ImpactedLabelingTask other = (ImpactedLabelingTask) o;
            return  Objects.equal(projectKey, other.projectKey) && Objects.equal(id, other.id);
        }
    }

    /**
     * Report affected by a deletion; all three fields, name included, define identity.
     */
    public static class ImpactedReport {
        public String projectKey;
        public String id;
        public String name;

        public ImpactedReport(String projectKey, String id, String name) {
            this.projectKey = projectKey;
            this.id = id;
            this.name = name;
        }

        @Override
        public int hashCode() {
            return DKUtils.hashCode(projectKey, id, name);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ImpactedReport)) return false;
            ImpactedReport other = (ImpactedReport) o;
            return  Objects.equal(projectKey, other.projectKey) && Objects.equal(id, other.id) && Objects.equal(name, other.name);
        }
    }

    /**
     * Web app affected by a deletion. Equality and hash cover projectKey, name and id but not
     * type, so two entries that differ only in type count as one.
     */
    public static class ImpactedWebApp {
        public String projectKey;
        public String name;
        public String id;
        public String type;

        public ImpactedWebApp(String projectKey, String name, String id, String type) {
            this.projectKey = projectKey;
            this.name = name;
            this. id = id;
            this.type = type;
        }

        @Override
        public int hashCode() {
            return DKUtils.hashCode(projectKey, name, id);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ImpactedWebApp)) return false;
            ImpactedWebApp other = (ImpactedWebApp) o;
            return  Objects.equal(projectKey, other.projectKey) && Objects.equal(name, other.name) && Objects.equal(id, other.id);
        }
    }

    /**
     * Dataset affected by a deletion, identified by project key, name and type. failIfCannotDelete
     * checks recipes and labeling tasks in an impact, not this set.
     */
    public static class ImpactedDataset {
        public String projectKey;
        public String name;
        public String type;

        public ImpactedDataset(String projectKey, String name, String type) {
            super();
            this.projectKey = projectKey;
            this.name = name;
            this.type = type;
        }

        @Override
        public int hashCode() {
            return DKUtils.hashCode(projectKey, name, type);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ImpactedDataset)) return false;
            ImpactedDataset other = (ImpactedDataset) o;
            return Objects.equal(projectKey, other.projectKey) && Objects.equal(name, other.name) && Objects.equal(type, other.type);
        }
    }

    /**
     * Insight affected by a deletion. Because optional is left out of equals and hashCode,
     * DeletionImpact.merge can treat an optional and a mandatory entry for the same insight as
     * equal and keep the mandatory one.
     */
    public static class ImpactedInsight {
        public final String projectKey;
        public final String id;
        public final String name;
        public final String type;
        /**
         * Starts false; neither constructor here sets it.
         */
        public boolean optional;

        public ImpactedInsight(String projectKey, String id, String name, String type) {
            this.projectKey = projectKey;
            this.id = id;
            this.name = name;
            this.type = type;
        }

        /**
         * Copies the four identity fields from the insight, and optional stays false.
         */
        public ImpactedInsight(Insight insight) {
            this.projectKey = insight.projectKey;
            this.id = insight.id;
            this.name = insight.name;
            this.type = insight.type;
        }

        @Override
        public int hashCode() {
            return DKUtils.hashCode(projectKey, id, name, type);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ImpactedInsight)) return false;
            ImpactedInsight other = (ImpactedInsight) o;
            return Objects.equal(projectKey, other.projectKey) && Objects.equal(id, other.id) && Objects.equal(name, other.name) && Objects.equal(type, other.type);
        }
    }

    public static class ImpactedScenario {
        public String projectKey;
        public String id;
        public String name;

        public ImpactedScenario(String projectKey, String id, String name) {
            super();
            this.projectKey = projectKey;
            this.id = id;
            this.name = name;
        }

        @Override
        public int hashCode() {
            return DKUtils.hashCode(projectKey, id, name);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ImpactedScenario)) return false;
            ImpactedScenario other = (ImpactedScenario) o;
            return Objects.equal(projectKey, other.projectKey) && Objects.equal(id, other.id) && Objects.equal(name, other.name);
        }
    }

    /**
     * A project the object is exposed to. Only projectKey defines equality, so a project reached
     * through two rules or two objects is listed once, with the name added first, since HashSet
     * does not replace an equal element.
     */
    public static class ImpactedProject {
        public String projectKey;
        public String projectName;

        public ImpactedProject(String projectKey, String projectName) {
            this.projectKey = projectKey;
            this.projectName = projectName;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(projectKey);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ImpactedProject)) return false;
            ImpactedProject other = (ImpactedProject) o;
            return Objects.equal(projectKey, other.projectKey);
        }
    }

    /**
     * An object to unshare rather than delete, as read by the set-based computeDeletionImpact. It
     * defines no equals or hashCode, so sets of it compare by identity and keep two instances with
     * the same fields.
     */
    public static class ImpactedComputable {
        public String projectKey;
        public TaggableType type;
        public String id;
        public String displayName;

    }

    /**
     * Flow zone affected by a deletion. All three fields, isItems included, define identity, so
     * the same zone with both flag values gives two entries.
     */
    public static class ImpactedZone {
        public String projectKey;
        public String zoneId;
        public boolean isItems;

        public ImpactedZone(String projectKey, String zoneId, boolean isItems) {
            this.projectKey = projectKey;
            this.zoneId = zoneId;
            this.isItems = isItems;
        }

        @Override
        public int hashCode() {
            return DKUtils.hashCode(projectKey, zoneId, isItems);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ImpactedZone)) return false;
            ImpactedZone other = (ImpactedZone) o;
            return
                    Objects.equal(projectKey, other.projectKey) &&
                            Objects.equal(zoneId, other.zoneId) &&
                            Objects.equal(isItems, other.isItems);
        }
    }

    /**
     * Wiki article affected by a deletion, with flags for a dataset reference and a dataset
     * attachment. The flags are part of identity, so one article reported with different flags
     * gives separate entries.
     */
    public static class ImpactedWikiArticle {
        public String projectKey;
        public String id;
        public boolean hasRefToDataset;
        public boolean hasAttachmentToDataset;

        public ImpactedWikiArticle(String projectKey, String id, boolean hasRefToDataset, boolean hasAttachmentToDataset) {
            this.projectKey = projectKey;
            this.id = id;
            this.hasRefToDataset = hasRefToDataset;
            this.hasAttachmentToDataset = hasAttachmentToDataset;
        }

        @Override
        public int hashCode() {
            return DKUtils.hashCode(projectKey, id, hasRefToDataset, hasAttachmentToDataset);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ImpactedWikiArticle)) return false;
            ImpactedWikiArticle other = (ImpactedWikiArticle) o;
            return
                    Objects.equal(projectKey, other.projectKey) &&
                            Objects.equal(id, other.id) &&
                            Objects.equal(hasRefToDataset, other.hasRefToDataset) &&
                            Objects.equal(hasAttachmentToDataset, other.hasAttachmentToDataset);
        }
    }

    /**
     * Notebook affected by a deletion; all four fields, language included, define identity.
     */
    public static class ImpactedNotebook {
        public String projectKey;
        public String id;
        public String name;
        public String language;

        public ImpactedNotebook(String projectKey, String id, String name, String language) {
            this.projectKey = projectKey;
            this.id = id;
            this.name = name;
            this.language = language;
        }

        @Override
        public int hashCode() {
            return DKUtils.hashCode(projectKey, id, name, language);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ImpactedNotebook)) return false;
            ImpactedNotebook other = (ImpactedNotebook) o;
            return
                    Objects.equal(projectKey, other.projectKey) &&
                            Objects.equal(id, other.id) &&
                            Objects.equal(name, other.name) &&
                            Objects.equal(language, other.language);
        }
    }

    /**
     * Deletion choices offered for one object; DeletionImpact holds these in availableOptions
     * under a string key.
     */
    public static class AvailableDeletionOptions {
        public boolean isDropDataDangerous; // Dropping the data with this deletion could be dangerous, other datasets to worry about
        public boolean canDropData;
        public boolean canDropMetastoreTable;
        public boolean deleteOrphanInsights;
    }

    /**
     * Everything a deletion would affect, kept in sets so that duplicates collapse according to
     * each element class's equality. Every collection starts empty and non-null, so callers add
     * without checks. The set-based computeDeletionImpact may swap some sets for filtered copies.
     */
    public static class DeletionImpact {
        public Set<ImpactedRecipe> deletedRecipes = new HashSet<>();
        public Set<ImpactedLabelingTask> deletedLabelingTasks = new HashSet<>();
        public Set<ImpactedDataset> deletedDatasets = new HashSet();
        public Set<ImpactedAnalysis> deletedAnalyses = new HashSet<>();
        public Set<ImpactedWorksheet> deletedWorksheets = new HashSet<>();
        public Set<ImpactedScenario> deletedScenarios = new HashSet<>();
        public Set<ImpactedProject> exposedToProjects = new HashSet<>();
        public Set<ImpactedInsight> deletedInsights = new HashSet<>();
        public Set<ImpactedWebApp> deletedWebApps = new HashSet<>();
        public boolean exposedToHiddenProject = false;
        public Set<ImpactedComputable> toUnshare = new HashSet<>();
        public Map<String, AvailableDeletionOptions> availableOptions = new HashMap<>();

        /**
         * Unions another impact into this one, and a null argument changes nothing.
         * availableOptions lets the other impact's entry win for a shared key. Insights are merged
         * so that a mandatory listing wins: if this holds X optional and other holds X mandatory,
         * the old entry is removed and the mandatory one added. If other's X is optional, the
         * existing entry is kept whatever its flag.
         */
        public void merge(DeletionImpact other) {
            if (other == null) {
                return;
            }
            deletedRecipes.addAll(other.deletedRecipes);
            deletedLabelingTasks.addAll(other.deletedLabelingTasks);
            deletedDatasets.addAll(other.deletedDatasets);
            deletedAnalyses.addAll(other.deletedAnalyses);
            deletedWorksheets.addAll(other.deletedWorksheets);
            deletedScenarios.addAll(other.deletedScenarios);
            deletedWebApps.addAll(other.deletedWebApps);
            exposedToProjects.addAll(other.exposedToProjects);
            for (ImpactedInsight ii : other.deletedInsights) {
                if (deletedInsights.contains(ii)) {
                    if (ii.optional) {
                        continue;
                    } else {
                        // Replace with non optional one
                        deletedInsights.remove(ii);
                        deletedInsights.add(ii);
                    }
                } else {
                    deletedInsights.add(ii);
                }
            }
            // A hidden exposure in either impact keeps the flag set.
            exposedToHiddenProject = exposedToHiddenProject || other.exposedToHiddenProject;
            toUnshare.addAll(other.toUnshare);
            availableOptions.putAll(other.availableOptions);
        }
    }

    /**
     * Choices for one request item. delete_NT runs the clearing step when dropData or
     * dropMetastoreTable is set, and dropData also decides whether folder and labeling task data
     * is cleared.
     */
    public static class DeletionOptions {
        public boolean dropData;
        public boolean dropMetastoreTable;
        public boolean deleteOrphanInsights;
    }

    public static class DeletionError {
        public String msg;
        public String cause;
    }

    /**
     * What delete_NT returns: messages from the clearing steps plus a warning for each item that
     * failed. The delayed-clear lists start null rather than empty.
     */
    public static class DeletionResult extends InfoMessages {
        public List<Dataset> delayedClearManagedDatasets = null;
        public List<ManagedFolder> delayedClearOutputManagedFolders = null;
        public List<LabelingTask> delayedClearLabelingTasks = null;
    }

    /**
     * Combined impact for a batch of deletions plus a set of objects to unshare. Each deletion
     * request is permission-checked before it is loaded, so one forbidden item makes the whole
     * call throw. Dashboards are then handled for the batch as a whole, and all partial impacts
     * are merged by DatasetDeletionService.merge.
     */
    public DeletionImpact computeDeletionImpact(@Nullable String contextProjectKey, Set<DeletionRequestItem> deletionRequests, Set<ImpactedComputable> unsharingRequests, Set<TaggableObjectRef> ignored, AuthCtx authCtx) throws Exception {
        List<DeletionImpact> di = new ArrayList<>();

        for (DeletionRequestItem dr : deletionRequests) {
            failIfCannotDelete(dr, authCtx);
            // Loaded only after failIfCannotDelete passes, so a forbidden object is never read
            // here.
            TaggableObject to = taggableObjectsReadService.getMandatoryUnsafe(dr);
            di.add(computeDeletionImpact(contextProjectKey, to, ignored, authCtx));
        }
        for (ImpactedComputable ur : unsharingRequests) {
            // An unsharing request carries only project, type and id, so a DeletionRequestItem is
            // built to use the same lookup.
            TaggableObject to = taggableObjectsReadService.getMandatoryUnsafe(new DeletionRequestItem(ur.projectKey, ur.type, ur.id));
            DeletionImpact unsharedDeletionImpact = computeDeletionImpact(contextProjectKey, to, ignored, authCtx);
            // Example: with context P and an object in Q shared to P, used by recipes in both P
            // and Q, only the P recipe survives the filtering, and exposedToProjects is emptied.
            if (contextProjectKey != null && !contextProjectKey.equals(to.getProjectKey())) {   //When unsharing (not deleting) outside context project, only impacts to the context project are relevant
                unsharedDeletionImpact.deletedRecipes = unsharedDeletionImpact.deletedRecipes.stream()
                        .filter(o -> o.projectKey.equals(contextProjectKey))
                        .collect(Collectors.toSet());
                unsharedDeletionImpact.deletedDatasets = unsharedDeletionImpact.deletedDatasets.stream()
                        .filter(o -> o.projectKey.equals(contextProjectKey))
                        .collect(Collectors.toSet());
                unsharedDeletionImpact.deletedAnalyses = unsharedDeletionImpact.deletedAnalyses.stream()
                        .filter(o -> o.projectKey.equals(contextProjectKey))
                        .collect(Collectors.toSet());
                unsharedDeletionImpact.deletedWorksheets = unsharedDeletionImpact.deletedWorksheets.stream()
                        .filter(o -> o.projectKey.equals(contextProjectKey))
                        .collect(Collectors.toSet());
                unsharedDeletionImpact.deletedScenarios = unsharedDeletionImpact.deletedScenarios.stream()
                        .filter(o -> o.projectKey.equals(contextProjectKey))
                        .collect(Collectors.toSet());
                unsharedDeletionImpact.deletedInsights = unsharedDeletionImpact.deletedInsights.stream()
                        .filter(o -> o.projectKey.equals(contextProjectKey))
                        .collect(Collectors.toSet());
                unsharedDeletionImpact.exposedToProjects.clear();
            }
            di.add(unsharedDeletionImpact);
        }
        // Handle dashboard as a special case. Only delete unattached insights
        di.add(dashboardsService.computeDeletionImpact(deletionRequests, ignored, authCtx));

        return DatasetDeletionService.merge(di);
    }

    /**
     * One deletion request: a TaggableObjectRef plus a display name and options. Equality is
     * inherited, and delete_NT uses it as the key into taggableObjectsMap. options starts as an
     * empty DeletionOptions, so the null checks in delete_NT only matter when a caller sets it to
     * null.
     */
    public static class DeletionRequestItem extends TaggableObjectRef {
        public String displayName;
        public DeletionOptions options = new DeletionOptions();

        public DeletionRequestItem(String projectKey, TaggableType type, String id) {
            super(projectKey, type, id);
        }

    }

    /**
     * Used for the lookup failures that are swallowed and for each item's deletion error.
     */
    private static final Logger logger = Logger.getLogger("dku.taggableobjects.delete");

    /**
     * Deletes a batch of objects already loaded into taggableObjectsMap, and reports each item's
     * failure as a warning instead of throwing. It opens its own transactions: one read for the
     * dashboard step and one write per item, so each item is committed separately. The flow graph
     * cache is invalidated once, at the end.
     */
    public DeletionResult delete_NT(Collection<DeletionRequestItem> toDelete, Map<DeletionRequestItem, TaggableObject> taggableObjectsMap, String contextProjectKey, Set<TaggableObjectRef> ignored, AuthCtx authCtx)
            throws IOException, CodedException {

        DeletionResult result = new DeletionResult();

        // Special (step 1): compute insights to delete with dashboards
        Set<Insight> insightsToDeleteAfter = null;
        // The insight list is computed once for the whole batch, before any dashboard is removed,
        // and the loop stops at the first dashboard. If the lookup fails, the error is logged and
        // insightsToDeleteAfter stays null, so the dashboards are still deleted but the final
        // insight step is skipped.
        for (DeletionRequestItem dr : toDelete) {
            if (dr.type == DASHBOARD) {
                try {
                    // The read transaction spans only this lookup.
                    try (Transaction t = transactionService.beginRead()) {
                        insightsToDeleteAfter = dashboardsService.getInsightsToDeleteWithDashboards(authCtx, contextProjectKey, toDelete, ignored);
                    }
                } catch (Exception e) {
                    logger.info("Failed to get insights to delete with dashboards", e);
                }
                break;
            }
        }

        // Standard deletion loop: a failure on one item is reported as a warning and the others are still processed
        for (DeletionRequestItem dr : toDelete) {
            try {
                // A request item missing from the map gives null here; that fails in the clearing
                // or delete call and is reported as a warning for this item.
                TaggableObject to = taggableObjectsMap.get(dr);
                // Example: an UploadedFiles dataset with no options set is still cleared, while an
                // ordinary dataset is cleared only when dropData or dropMetastoreTable is set.
                if ((dr.options != null && (dr.options.dropData || dr.options.dropMetastoreTable)) || shouldAlwaysBeClearedBeforeDelete(to)) {
                    result.mergeFrom(preDeletionClear_NT(to, authCtx, dr.options));
                }
                // Deletion and zone cleanup share one write transaction and commit together; an
                // exception before the commit skips it and lands in the catch below.
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    delete(to, ignored, authCtx);
                    flowZonesService.cleanupObjectFromZones(contextProjectKey, to);
                    t.commit("Deleted " + to.getTaggableType().toHumanReadableString() + " " + to.getFullId());
                }
                // The success audit comes only after the commit, so a failing commit produces the
                // failure audit instead.
                auditTrailService.generic("taggable-object-delete")
                        .with("itemType", dr.type.toString())
                        .with("projectKey", dr.projectKey)
                        .with("id", dr.id)
                        .emit();
            } catch (Exception e) {
                // The warning carries the exception's message chain, and the loop goes on to the
                // next item.
                result.withWarningV(TaggableObjectCodes.ERR_OBJECT_UNEXPECTED_ERROR, "Failed to delete item: " + ExceptionUtils.getMessageWithCauses(e));
                logger.error("Failed to delete item " + dr, e);
                auditTrailService.failure("taggable-item-delete", e)
                        .with("itemType", dr.type.toString())
                        .with("projectKey", dr.projectKey)
                        .with("id", dr.id)
                        .emit();
             }
        }

        // Special (final step): delete insights that were attached to dashboards, after every dashboard was deleted
        Set<String> dashboardIds = new HashSet<>();
        // dashboardIds is only checked for emptiness; it tells whether the batch held any
        // dashboard at all.
        for (DeletionRequestItem dr : toDelete) {
            if (dr.type == DASHBOARD) {
                dashboardIds.add(dr.id);
            }
        }
        // Insights are removed in one write transaction after the loop, even when some dashboard
        // deletions failed. Unlike the per-item loop, an exception here reaches the caller.
        if (!dashboardIds.isEmpty() && insightsToDeleteAfter != null) {
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                for (Insight insight : insightsToDeleteAfter) {
                 insightsService.delete(insight.projectKey, insight.id);
                }
             t.commit("Deleted insights with dashboards");
            }
        }
        // Runs once after all writes, so the next flow graph read is not served from data cached
        // before the deletions.
        flowGraphService.invalidateCache();
        return result;
    }

    /**
     * Picks the types whose clearing step runs on every deletion: uploaded-files datasets,
     * notebook list entries and labeling tasks. A null object matches none of these and gives
     * false.
     */
    private boolean shouldAlwaysBeClearedBeforeDelete(TaggableObject to) {
        if (to instanceof SerializedDataset) {
            SerializedDataset sd = (SerializedDataset) to;
            if ("UploadedFiles".equals(sd.type)) {
                return true;
            }
        } else if (to instanceof JupyterService.JupyterNotebookListEntry) {
            return true;
        } else if (to instanceof LabelingTask) {
            return true;
        }
        return false;
    }

    /**
     * Throws unless the user may write the configuration of the object's project. For a dataset it
     * also computes the deletion impact and requires write access on every project that holds an
     * impacted recipe or labeling task, so a dataset used by another project's flow cannot be
     * deleted by a user who cannot modify that project.
     */
    public void failIfCannotDelete(TaggableObjectRef ref, AuthCtx authCtx) throws Exception {
        AnyLoc loc = AnyLoc.resolveSmart(ref.projectKey, ref.id);
        projectsService.checkPerm(authCtx, loc.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
        if (ref.type == TaggableType.DATASET) {
            Dataset dataset = datasetAccessService.getMandatory(ref.projectKey, ref.id);
            DeletionImpact di = datasetsDeletionService.computeDeletionImpact(authCtx, dataset, null);
            for (ImpactedRecipe recipe : di.deletedRecipes) {
                checkProjectAccessForDataset(recipe.projectKey, dataset, authCtx);
            }

            for (ImpactedLabelingTask labelingTask : di.deletedLabelingTasks) {
                checkProjectAccessForDataset(labelingTask.projectKey, dataset, authCtx);
            }
        }
    }

    /**
     * Any exception from the permission check, not only a denial, is logged and replaced by an
     * UnauthorizedException that names the dataset, so the caller gets the same message whatever
     * the cause.
     */
    private void checkProjectAccessForDataset(String projectKey, Dataset dataset, AuthCtx authCtx) throws UnauthorizedException {
        try {
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        } catch (Exception e) {
            logger.error("Check permissions on dataset failed:", e);
            throw new UnauthorizedException("Dataset " + dataset.getFullName() +
                    " is used in a project you cannot modify, ask your administrator", "project-authorization-failure");
        }
    }

    /**
     * Stops sharing items with one target project and deletes the recipes and labeling tasks in
     * that project that depend on them, all in one write transaction committed at the end. Items
     * not available in the target are skipped silently. The permission check runs for every
     * remaining item before any deletion, so one forbidden item aborts the call before anything is
     * deleted or unshared.
     */
    public void stopExposeObjects_NT(AuthCtx authCtx, Set<TaggableObjectRef> items, String targetProjectKey) throws Exception {
        Set<TaggableObjectRef> itemsToStopSharing = new HashSet<>();

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            for (TaggableObjectRef item : items) {
                AnyLoc loc = item.getLoc().resolved();
                if (!projectsService.isObjectAvailableInProject(
                        new SmartObjectRef(loc.getProjectKey(), item.type, loc.getId()),
                        targetProjectKey)) {
                    // Object is not available in the target project, so we are not interested in it
                    continue;
                }
                // Example: a user with write access to the target project but no exposure rights
                // in the source may still stop sharing there.
                if (!(permissionsService.hasProjectPrivilege(authCtx, loc.getProjectKey(), MANAGE_EXPOSED_ELEMENTS) // can manage exposed elements of the source project
                                || permissionsService.hasProjectPrivilege(authCtx, targetProjectKey, WRITE_CONF))) // or can write the target project
                {
                    throw new UnauthorizedException("Not enough permission to stop sharing object " + loc + " from project " + targetProjectKey, "project-authorization-failure");
                }
                itemsToStopSharing.add(item);
            }

            for (TaggableObjectRef item : itemsToStopSharing) {
                // The target is passed as the context project, so the impact's exposure list
                // leaves it out, and a null ignored set filters nothing.
                DeletionImpact impact = computeDeletionImpact(
                        targetProjectKey, taggableObjectsReadService.getMandatory(item), null, authCtx);
                // we have to delete the following recipes if they exist in target project
                Set<ImpactedRecipe> recipesToDelete = impact.deletedRecipes
                        .stream()
                        .filter(recipe -> recipe.projectKey.equals(targetProjectKey))
                        .collect(Collectors.toSet());
                // Only dependents inside the target are deleted; those in other projects, the
                // source included, are left alone. They go straight to the save and CRUD services,
                // not through delete, so they are not unshared or audited here.
                for (ImpactedRecipe recipe : recipesToDelete) {
                    recipesSaveService.delete(recipe.projectKey, recipe.name);
                }

                Set<ImpactedLabelingTask> labelingTasksToDelete = impact.deletedLabelingTasks
                        .stream()
                        .filter(labelingTask -> labelingTask.projectKey.equals(targetProjectKey))
                        .collect(Collectors.toSet());
                for (ImpactedLabelingTask labelingTask : labelingTasksToDelete) {
                    labelingTasksCRUDService.delete(authCtx, labelingTask.projectKey, labelingTask.id, null);
                }
            }

            // Skipped when every item was filtered out, but the transaction is still committed.
            if (!itemsToStopSharing.isEmpty()) {
                exposedObjectsService.unshare(itemsToStopSharing, targetProjectKey);
            }

            t.commit("Updated exposed objects");
        }
        // Invalidated after the transaction closes, since recipes may have been removed from the
        // target's flow.
        flowGraphService.invalidateCache();
    }
}
