/*
 * Defines a family of small value objects under one abstract base, with one nested subclass per
 * ReportTargetType constant, each naming one target such as a dataset, a partition, a scenario
 * step or an inline payload. The annotation on the base pairs each constant name with its
 * subclass. The base constructor resolves the type through getType() and stores it in the final
 * type field before any subclass state exists. Each subclass defines its own equality, mostly
 * null-tolerant matching of identifying strings that leaves display names out, and many of them
 * hash every instance to 0. Partition items that implement DowncastableItem turn themselves into
 * the matching whole-item target, and the scenario and step items can be built directly from run
 * objects.
 */
package com.daltetra.dip.scheduler.reports;

import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * The annotation names ReportTargetType as the tag enum and pairs each type string, spelled
 * exactly like one of its constants, with one nested subclass; adding a target kind means adding
 * both a constant below and a mapping here with the same spelling.
 */
@PolyJSON(enumClass = ReportTargetItem.ReportTargetType.class, value = {
        @Mapping(type = "PROJECT", value = ReportTargetItem.ProjectItem.class),
        @Mapping(type = "DATASET", value = ReportTargetItem.DatasetItem.class),
        @Mapping(type = "RECIPE", value = ReportTargetItem.RecipeItem.class),
        @Mapping(type = "DATASET_PARTITION", value = ReportTargetItem.DatasetPartitionItem.class),
        @Mapping(type = "SCENARIO", value = ReportTargetItem.ScenarioItem.class),
        @Mapping(type = "SCENARIO_STEP", value = ReportTargetItem.ScenarioStepItem.class),
        @Mapping(type = "SCENARIO_TRIGGER", value = ReportTargetItem.ScenarioTriggerItem.class),
        @Mapping(type = "MANAGED_FOLDER", value = ReportTargetItem.ManagedFolderItem.class),
        @Mapping(type = "MANAGED_FOLDER_PARTITION", value = ReportTargetItem.ManagedFolderPartitionItem.class),
        @Mapping(type = "MODEL_EVALUATION_STORE", value = ReportTargetItem.ModelEvaluationStoreItem.class),
        @Mapping(type = "RETRIEVABLE_KNOWLEDGE", value = ReportTargetItem.RetrievableKnowledgeItem.class),
        @Mapping(type = "MODEL_EVALUATION_STORE_PARTITION", value = ReportTargetItem.ModelEvaluationStorePartitionItem.class),
        @Mapping(type = "MANAGED_FOLDER_FILE", value = ReportTargetItem.ManagedFolderFileItem.class),
        @Mapping(type = "SAVED_MODEL", value = ReportTargetItem.SavedModelItem.class),
        @Mapping(type = "SAVED_MODEL_PARTITION", value = ReportTargetItem.SavedModelPartitionItem.class),
        @Mapping(type = "SQL_CONNECTION", value = ReportTargetItem.SQLConnectionItem.class),
        @Mapping(type = "JOBS", value = ReportTargetItem.JobsItem.class),
        @Mapping(type = "INSIGHT", value = ReportTargetItem.InsightItem.class),
        @Mapping(type = "PYTHON", value = ReportTargetItem.PythonItem.class),
        @Mapping(type = "LAMBDA_SERVICE", value = ReportTargetItem.LambdaServiceItem.class),
        @Mapping(type = "BUNDLE", value = ReportTargetItem.BundleItem.class),
        @Mapping(type = "DEPLOYMENT", value = ReportTargetItem.DeploymentItem.class),
        @Mapping(type = "DASHBOARD_EXPORT", value = ReportTargetItem.DashboardExportItem.class),
        @Mapping(type = "MODEL_DOCUMENTATION_EXPORT", value = ReportTargetItem.ModelDocumentationExportItem.class),
        @Mapping(type = "FLOW_DOCUMENTATION_EXPORT", value = ReportTargetItem.FlowDocumentationExportItem.class),
        @Mapping(type = "JUPYTER_NOTEBOOK", value = ReportTargetItem.JupyterNotebookItem.class),
        @Mapping(type = "RMARKDOWN_REPORT", value = ReportTargetItem.RMarkdownReportItem.class),
        @Mapping(type = "WIKI_EXPORT_ARTICLE", value = ReportTargetItem.WikiArticleExportItem.class),
        @Mapping(type = "WIKI_EXPORT", value = ReportTargetItem.WikiExportItem.class),
        @Mapping(type = "KEPT_FILE", value = ReportTargetItem.KeptFileItem.class),
        @Mapping(type = "INLINE_HTML", value = ReportTargetItem.InlineHtmlItem.class),
        @Mapping(type = "URL", value = ReportTargetItem.UrlItem.class),
        @Mapping(type = "INLINE_RESULT_TABLE", value = ReportTargetItem.InlineResultTableItem.class),
        @Mapping(type = "CLUSTER", value = ReportTargetItem.ClusterItem.class),
        @Mapping(type = "JSON_OBJECT", value = ReportTargetItem.JsonObjectItem.class),
        @Mapping(type = "CONTINUOUS_ACTIVITY", value = ReportTargetItem.ContinuousActivityItem.class),
        @Mapping(type = "STREAMING_ENDPOINT", value = ReportTargetItem.StreamingEndpointItem.class),
        @Mapping(type = "WEBAPP", value = ReportTargetItem.WebAppItem.class),
        @Mapping(type = "CODE_STUDIO", value = ReportTargetItem.CodeStudioItem.class),
        @Mapping(type = "PYTHON_UNIT_TEST", value = ReportTargetItem.PythonUnitTestItem.class),
        @Mapping(type = "SWAPPABLE_RECIPE_INPUTS", value = ReportTargetItem.SwappableRecipeInputsItem.class),
        @Mapping(type = "COMPARABLE_DATASETS", value = ReportTargetItem.ComparableDatasetsItem.class),
        @Mapping(type = "INITIAL_FLOW_TEST_STATE", value = ReportTargetItem.InitialFlowTestStateItem.class),
        @Mapping(type = "AGENT_REVIEW_RUN", value = ReportTargetItem.AgentReviewRunItem.class),
})
public abstract class ReportTargetItem {
    // Assigned once in the base constructor from getType(), so it is filled before any subclass
    // constructor body runs and cannot change afterwards; it is public and sits beside each
    // subclass's own identifying fields.
    public final ReportTargetType type;

    // Asks the JSON utility for the enum value tied to this instance and casts it to
    // ReportTargetType; if the utility returned a constant of some other enum, the cast would
    // throw ClassCastException.
    public ReportTargetType getType() {
        return (ReportTargetType) JSON.getEnumType(this);
    }

    // Runs before any subclass field initialisers or constructor bodies, so the getType() call
    // here sees a partly built object; an override of getType must not read subclass fields, and
    // CodeStudioItem's constant-returning override does not.
    protected ReportTargetItem() {
        type = getType();
    }

    // Implemented by the partition-level items; downcast drops the partition and returns a new
    // whole-item target carrying the same project key and item id, so a caller can test for this
    // interface to widen a partition target to its parent.
    public static interface DowncastableItem {
        ReportTargetItem downcast();
    }

    // Targets a whole project by its key alone; it is the only subclass whose field is final.
    public static class ProjectItem extends ReportTargetItem {
        public final String projectKey;

        /**
         * A final field must be assigned on every constructor path, so this no-argument
         * constructor sets it to null explicitly; being private, it is reachable only from code
         * inside ReportTargetItem or by reflection.
         */
        private ProjectItem() {
            projectKey = null;
        }

        public ProjectItem(String projectKey) {
            this.projectKey = projectKey;
        }

        /**
         * Every ProjectItem hashes to 0, which stays consistent with equals for any key but places
         * all such items in one hash bucket, where lookups fall back to equals.
         */
        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            // instanceof rejects null and other item kinds, and Objects.equals lets two null keys
            // match; two items built with "P1" are equal, while "P1" and null are not.
            if (!(obj instanceof ProjectItem)) return false;
            ProjectItem co = (ProjectItem) obj;
            return Objects.equals(projectKey, co.projectKey);
        }

    }

    // Recipe target named by project key plus recipe name; the fields are public and mutable, but
    // since hashCode is always 0, changing one never moves the item to another hash bucket, only
    // changes which items it equals.
    public static class RecipeItem extends ReportTargetItem {
        public String projectKey;
        public String recipeName;

        /**
         * Leaves both fields null; private, so only code inside ReportTargetItem or reflection can
         * call it.
         */
        private RecipeItem() {
        }

        public RecipeItem(String projectKey, String recipeName) {
            this.projectKey = projectKey;
            this.recipeName = recipeName;
        }

        public int hashCode() {
            return 0;
        }

        /**
         * Both fields must match through null-tolerant Objects.equals; a DatasetItem holding the
         * same two strings is still unequal because the instanceof check fails first.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof RecipeItem)) return false;
            RecipeItem co = (RecipeItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(recipeName, co.recipeName);
        }

    }

    // Whole-dataset target; DatasetPartitionItem.downcast produces instances of this class.
    public static class DatasetItem extends ReportTargetItem {
        public String projectKey;
        public String datasetName;

        private DatasetItem() {
        }

        public DatasetItem(String projectKey, String datasetName) {
            this.projectKey = projectKey;
            this.datasetName = datasetName;
        }

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof DatasetItem)) return false;
            DatasetItem co = (DatasetItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(datasetName, co.datasetName);
        }

    }

    // Adds a partition string to the dataset coordinates and implements DowncastableItem to widen
    // back to the dataset.
    public static class DatasetPartitionItem extends ReportTargetItem implements DowncastableItem {
        public String projectKey;
        public String datasetName;
        public String partition;

        private DatasetPartitionItem() {
        }

        public DatasetPartitionItem(String projectKey, String datasetName, String partition) {
            this.projectKey = projectKey;
            this.datasetName = datasetName;
            this.partition = partition;
        }

        /**
         * Builds a new DatasetItem from the project key and dataset name and drops the partition;
         * (P1, sales, p7) and (P1, sales, p8) both become DatasetItem(P1, sales), and those two
         * results are equal.
         */
        @Override
        public ReportTargetItem downcast() {
            return new DatasetItem(projectKey, datasetName);
        }

        public int hashCode() {
            return 0;
        }

        /**
         * All three fields count, so two partitions of one dataset stay distinct here even though
         * their downcast results compare equal.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof DatasetPartitionItem)) return false;
            DatasetPartitionItem co = (DatasetPartitionItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(datasetName, co.datasetName)
                    && Objects.equals(partition, co.partition);
        }
    }

    // Scenario target keyed by project key and scenario id, with convenience constructors that
    // read both from a Scenario or a ScenarioRun.
    public static class ScenarioItem extends ReportTargetItem {
        public String projectKey;
        public String scenarioId;

        private ScenarioItem() {
        }

        /**
         * Delegates through the Scenario constructor, so a null run, or a run whose getScenario()
         * returns null, throws NullPointerException before any field is set.
         */
        public ScenarioItem(ScenarioRun scenarioRun) {
            this(scenarioRun.getScenario());
        }

        /**
         * Copies the scenario's project key and id into plain strings, so the item keeps no
         * reference to the Scenario object.
         */
        public ScenarioItem(Scenario scenario) {
            this(scenario.getProjectKey(), scenario.getId());
        }

        public ScenarioItem(String projectKey, String scenarioId) {
            this.projectKey = projectKey;
            this.scenarioId = scenarioId;
        }

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof ScenarioItem)) return false;
            ScenarioItem co = (ScenarioItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(scenarioId, co.scenarioId);
        }

    }

    // Step-level target holding project key, scenario id and step id; its constructors reduce a
    // StepRun to these three strings in two delegating hops.
    public static class ScenarioStepItem extends ReportTargetItem {
        public String projectKey;
        public String scenarioId;
        public String stepId;

        private ScenarioStepItem() {
        }

        /**
         * Takes the step id from the run's step and passes the run's ScenarioRun on to the next
         * constructor; a null step or a null scenario run throws NullPointerException.
         */
        public ScenarioStepItem(StepRun stepRun) {
            this(stepRun.getScenarioRun(), stepRun.getStep().getId());
        }

        /**
         * Calls getScenario() twice, once for the project key and once for the id, and both values
         * are read before the field-assigning constructor runs.
         */
        public ScenarioStepItem(ScenarioRun scenarioRun, String stepId) {
            this(scenarioRun.getScenario().getProjectKey(), scenarioRun.getScenario().getId(), stepId);
        }

        public ScenarioStepItem(String projectKey, String scenarioId, String stepId) {
            this.projectKey = projectKey;
            this.scenarioId = scenarioId;
            this.stepId = stepId;
        }

        public int hashCode() {
            return 0;
        }

        /**
         * Equal only when project, scenario and step ids all match, so the same step id under two
         * scenarios gives two distinct targets.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof ScenarioStepItem)) return false;
            ScenarioStepItem co = (ScenarioStepItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(scenarioId, co.scenarioId)
                    && Objects.equals(stepId, co.stepId);
        }

    }

    // Trigger-level target under a scenario; unlike the scenario and step items it offers only the
    // string constructor.
    public static class ScenarioTriggerItem extends ReportTargetItem {
        public String projectKey;
        public String scenarioId;
        public String triggerId;

        private ScenarioTriggerItem() {
        }

        public ScenarioTriggerItem(String projectKey, String scenarioId, String triggerId) {
            this.projectKey = projectKey;
            this.scenarioId = scenarioId;
            this.triggerId = triggerId;
        }

        public int hashCode() {
            return 0;
        }

        /**
         * Same three-way match as the step item but on triggerId; a ScenarioStepItem holding
         * identical strings is still unequal because of the instanceof check.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof ScenarioTriggerItem)) return false;
            ScenarioTriggerItem co = (ScenarioTriggerItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(scenarioId, co.scenarioId)
                    && Objects.equals(triggerId, co.triggerId);
        }

    }

    // Saved-model target keyed by project key and model id.
    public static class SavedModelItem extends ReportTargetItem {
        public String projectKey;
        public String modelId;

        private SavedModelItem() {
        }

        public SavedModelItem(String projectKey, String modelId) {
            this.projectKey = projectKey;
            this.modelId = modelId;
        }

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof SavedModelItem)) return false;
            SavedModelItem co = (SavedModelItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(modelId, co.modelId);
        }

    }

    // Partition of a saved model; it does not implement DowncastableItem, so it offers no downcast
    // to SavedModelItem.
    public static class SavedModelPartitionItem extends ReportTargetItem {
        public String projectKey;
        public String modelId;
        public String partition;

        private SavedModelPartitionItem() {
        }

        public SavedModelPartitionItem(String projectKey, String modelId, String partition) {
            this.projectKey = projectKey;
            this.modelId = modelId;
            this.partition = partition;
        }

        public int hashCode() {
            return 0;
        }

        /**
         * All three fields must match, and the partition string is compared exactly as stored,
         * with no normalisation.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof SavedModelPartitionItem)) return false;
            SavedModelPartitionItem co = (SavedModelPartitionItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(modelId, co.modelId)
                    && Objects.equals(partition, co.partition);
        }

    }

    // Managed-folder target; ManagedFolderPartitionItem.downcast produces instances of this class.
    public static class ManagedFolderItem extends ReportTargetItem {
        public String projectKey;
        public String folderId;

        private ManagedFolderItem() {
        }

        public ManagedFolderItem(String projectKey, String folderId) {
            this.projectKey = projectKey;
            this.folderId = folderId;
        }

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof ManagedFolderItem)) return false;
            ManagedFolderItem co = (ManagedFolderItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(folderId, co.folderId);
        }

    }

    // Partition within a managed folder, widened back to the folder through downcast.
    public static class ManagedFolderPartitionItem extends ReportTargetItem implements DowncastableItem {
        public String projectKey;
        public String folderId;
        public String partition;

        private ManagedFolderPartitionItem() {
        }

        public ManagedFolderPartitionItem(String projectKey, String folderId, String partition) {
            this.projectKey = projectKey;
            this.folderId = folderId;
            this.partition = partition;
        }
        
        /**
         * Returns a new ManagedFolderItem with the same project key and folder id, so the results
         * for different partitions of one folder compare equal.
         */
        @Override
        public ReportTargetItem downcast() {
            return new ManagedFolderItem(projectKey, folderId);
        }

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof ManagedFolderPartitionItem)) return false;
            ManagedFolderPartitionItem co = (ManagedFolderPartitionItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(folderId, co.folderId)
                    && Objects.equals(partition, co.partition);
        }
    }

    // Model evaluation store target keyed by project key and store id.
    public static class ModelEvaluationStoreItem extends ReportTargetItem {
        public String projectKey;
        public String evaluationStoreId;

        private ModelEvaluationStoreItem() {
        }

        public ModelEvaluationStoreItem(String projectKey, String evaluationStoreId) {
            this.projectKey = projectKey;
            this.evaluationStoreId = evaluationStoreId;
        }

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof ModelEvaluationStoreItem)) return false;
            ModelEvaluationStoreItem co = (ModelEvaluationStoreItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(evaluationStoreId, co.evaluationStoreId);
        }

    }

    // Partition of a model evaluation store, widened back to the whole store through downcast.
    public static class ModelEvaluationStorePartitionItem extends ReportTargetItem implements DowncastableItem {
        public String projectKey;
        public String evaluationStoreId;
        public String partition;

        private ModelEvaluationStorePartitionItem() {
        }

        public ModelEvaluationStorePartitionItem(String projectKey, String evaluationStoreId, String partition) {
            this.projectKey = projectKey;
            this.evaluationStoreId = evaluationStoreId;
            this.partition = partition;
        }
        
        /**
         * Drops the partition and builds a fresh ModelEvaluationStoreItem from the remaining two
         * fields on each call.
         */
        @Override
        public ReportTargetItem downcast() {
            return new ModelEvaluationStoreItem(projectKey, evaluationStoreId);
        }

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof ModelEvaluationStorePartitionItem)) return false;
            ModelEvaluationStorePartitionItem co = (ModelEvaluationStorePartitionItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(evaluationStoreId, co.evaluationStoreId)
                    && Objects.equals(partition, co.partition);
        }
    }

    // Retrievable knowledge target keyed by project key and its own id.
    public static class RetrievableKnowledgeItem extends ReportTargetItem {
        public String projectKey;
        public String retrievableKnowledgeId;

        private RetrievableKnowledgeItem() {
        }

        public RetrievableKnowledgeItem(String projectKey, String retrievableKnowledgeId) {
            this.projectKey = projectKey;
            this.retrievableKnowledgeId = retrievableKnowledgeId;
        }

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof RetrievableKnowledgeItem)) return false;
            RetrievableKnowledgeItem co = (RetrievableKnowledgeItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(retrievableKnowledgeId, co.retrievableKnowledgeId);
        }

    }

    // A single path inside a managed folder; it is a separate kind from ManagedFolderItem and has
    // no downcast to it.
    public static class ManagedFolderFileItem extends ReportTargetItem {
        public String projectKey;
        public String folderId;
        public String itemPath;

        private ManagedFolderFileItem() {
        }

        public ManagedFolderFileItem(String projectKey, String folderId, String itemPath) {
            this.projectKey = projectKey;
            this.folderId = folderId;
            this.itemPath = itemPath;
        }

        public int hashCode() {
            return 0;
        }

        /**
         * The item path is compared as an exact string, so paths differing only in a slash or in
         * letter case are different targets.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof ManagedFolderFileItem)) return false;
            ManagedFolderFileItem co = (ManagedFolderFileItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(folderId, co.folderId)
                    && Objects.equals(itemPath, co.itemPath);
        }
    }

    // Names a connection alone, with no project key.
    public static class SQLConnectionItem extends ReportTargetItem {
        public String connection;

        private SQLConnectionItem() {
        }

        public SQLConnectionItem(String connection) {
            this.connection = connection;
        }

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof SQLConnectionItem)) return false;
            SQLConnectionItem co = (SQLConnectionItem) obj;
            // Calls equals on this item's own connection, so a null connection on the receiver
            // throws NullPointerException, while a null connection on the other item only yields
            // false.
            return connection.equals(co.connection);
        }
    }

    // Has no fields and declares no constructor, so Java supplies a public no-argument one; every
    // JobsItem equals every other.
    public static class JobsItem extends ReportTargetItem {

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            // Equality depends only on the class, so any two instances match; together with the
            // hash of 0, a hashed set holds at most one of them.
            return obj instanceof JobsItem;
        }
    }

    // Field-free like JobsItem; all instances compare equal and hash to 0.
    public static class PythonItem extends ReportTargetItem {

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            return obj instanceof PythonItem;
        }
    }

    // Insight target; its hash mixes both fields instead of returning 0.
    public static class InsightItem extends ReportTargetItem {
        public String projectKey;
        public String insightId;

        private InsightItem() {
        }

        public InsightItem(String projectKey, String insightId) {
            this.projectKey = projectKey;
            this.insightId = insightId;
        }

        /**
         * Calls equals on this item's own fields, so the receiver needs a non-null project key and
         * insight id; null fields on the other item just give false.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof InsightItem)) return false;
            InsightItem co = (InsightItem) obj;
            return projectKey.equals(co.projectKey) && insightId.equals(co.insightId);
        }

        /**
         * Objects.hash accepts null fields and combines the same two fields that equals compares,
         * so equal items always hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hash(projectKey, insightId);
        }

    }

    // Dashboard export target; the dashboard and folder names are carried along but take no part
    // in equality or hashing.
    public static class DashboardExportItem extends ReportTargetItem {
        public String projectKey;
        public String dashboardId;
        public String dashboardName;
        public String folderId;
        public String folderName;

        private DashboardExportItem() {
        }

        public DashboardExportItem(String projectKey, String dashboardId, String dashboardName, String folderId, String folderName) {
            this.projectKey = projectKey;
            this.dashboardId = dashboardId;
            this.dashboardName = dashboardName;
            this.folderId = folderId;
            this.folderName = folderName;
        }

        /**
         * The identity check returns early; otherwise only project key, dashboard id and folder id
         * are compared, so (P1, d1, "Sales", f1, "Out") equals (P1, d1, "Q3", f1, "Archive").
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof DashboardExportItem that))
                return false;
            return Objects.equals(projectKey, that.projectKey) && Objects.equals(dashboardId, that.dashboardId)
                    && Objects.equals(folderId, that.folderId);
        }

        /**
         * Hashes the same three fields that equals compares, so renamed dashboards or folders
         * still hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hash(projectKey, dashboardId, folderId);
        }

    }
    
    // Export of a model's documentation into a folder; folderName and mlTaskType are private with
    // no getter, so apart from reflection only code inside ReportTargetItem can read them.
    public static class ModelDocumentationExportItem extends ReportTargetItem {
        public String projectKey;
        public String fullModelId;
        public String folderId;
        private String folderName;
        private String mlTaskType;

        private ModelDocumentationExportItem() {
        }

        public ModelDocumentationExportItem(String projectKey, String fullModelId, String folderId, String folderName, String mlTaskType) {
            this.projectKey = projectKey;
            this.fullModelId = fullModelId;
            this.folderId = folderId;
            this.folderName = folderName;
            this.mlTaskType = mlTaskType;
        }

        /**
         * Matches on project key, full model id and folder id only; folderName and mlTaskType are
         * left out.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ModelDocumentationExportItem that)) {
                return false;
            }
            return Objects.equals(projectKey, that.projectKey) && Objects.equals(fullModelId, that.fullModelId)
                    && Objects.equals(folderId, that.folderId);
        }

        /**
         * Uses the same three fields as equals, so the hash stays consistent with it.
         */
        @Override
        public int hashCode() {
            return Objects.hash(projectKey, fullModelId, folderId);
        }

    }

    // Flow documentation export keyed by project key and folder id, with folderName carried
    // alongside.
    public static class FlowDocumentationExportItem extends ReportTargetItem {
        public String projectKey;
        public String folderId;
        public String folderName;

        private FlowDocumentationExportItem() {
        }

        public FlowDocumentationExportItem(String projectKey, String folderId, String folderName) {
            this.projectKey = projectKey;
            this.folderId = folderId;
            this.folderName = folderName;
        }

        /**
         * Two exports of one project into the same folder are equal whatever folder names they
         * carry.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof FlowDocumentationExportItem that))
                return false;
            return Objects.equals(projectKey, that.projectKey) && Objects.equals(folderId, that.folderId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(projectKey, folderId);
        }

    }

    // Notebook target keyed by project key and notebook id.
    public static class JupyterNotebookItem extends ReportTargetItem {
        public String projectKey;
        public String notebookId;

        private JupyterNotebookItem() {
        }

        public JupyterNotebookItem(String projectKey, String notebookId) {
            this.projectKey = projectKey;
            this.notebookId = notebookId;
        }

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof JupyterNotebookItem)) return false;
            JupyterNotebookItem co = (JupyterNotebookItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(notebookId, co.notebookId);
        }

    }

    // R Markdown report target keyed by project key and report id.
    public static class RMarkdownReportItem extends ReportTargetItem {
        public String projectKey;
        public String reportId;

        private RMarkdownReportItem() {
        }

        public RMarkdownReportItem(String projectKey, String reportId) {
            this.projectKey = projectKey;
            this.reportId = reportId;
        }

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof RMarkdownReportItem)) return false;
            RMarkdownReportItem co = (RMarkdownReportItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(reportId, co.reportId);
        }

    }
    
    // Export of one wiki article into a folder; articleName and folderName are carried along but
    // left out of equality and hashing.
    public static class WikiArticleExportItem extends ReportTargetItem {
        public String projectKey;
        public String articleId;
        public String articleName;
        public String folderId;
        public String folderName;

        private WikiArticleExportItem() {
        }

        public WikiArticleExportItem(String projectKey, String articleId, String articleName, String folderId, String folderName) {
            this.projectKey = projectKey;
            this.articleId = articleId;
            this.articleName = articleName;
            this.folderId = folderId;
            this.folderName = folderName;
        }

        /**
         * Matches on project key, article id and folder id, so one article exported to two folders
         * gives two distinct targets.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof WikiArticleExportItem that))
                return false;
            return Objects.equals(projectKey, that.projectKey) && Objects.equals(articleId, that.articleId)
                    && Objects.equals(folderId, that.folderId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(projectKey, articleId, folderId);
        }

    }
    
    // Export of a whole wiki into a folder, identified by project key and folder id only.
    public static class WikiExportItem extends ReportTargetItem {
        public String projectKey;
        public String folderId;
        public String folderName;

        private WikiExportItem() {
        }

        public WikiExportItem(String projectKey, String folderId, String folderName) {
            this.projectKey = projectKey;
            this.folderId = folderId;
            this.folderName = folderName;
        }

        /**
         * With no article id, every whole-wiki export from one project into one folder counts as
         * the same target.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof WikiExportItem that))
                return false;
            return Objects.equals(projectKey, that.projectKey)
                    && Objects.equals(folderId, that.folderId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(projectKey, folderId);
        }

    }
    
    // Web app target keyed by project key and web app id.
    public static class WebAppItem extends ReportTargetItem {
        public String projectKey;
        public String webAppId;

        private WebAppItem() {
        }

        public WebAppItem(String projectKey, String webAppId) {
            this.projectKey = projectKey;
            this.webAppId = webAppId;
        }

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof WebAppItem)) return false;
            WebAppItem co = (WebAppItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(webAppId, co.webAppId);
        }

    }
    
    // Code studio target; it is the only subclass here that overrides getType.
    public static class CodeStudioItem extends ReportTargetItem {
        public String projectKey;
        public String codeStudioId;

        private CodeStudioItem() {
        }

        public CodeStudioItem(String projectKey, String codeStudioId) {
            this.projectKey = projectKey;
            this.codeStudioId = codeStudioId;
        }

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof CodeStudioItem)) return false;
            CodeStudioItem co = (CodeStudioItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(codeStudioId, co.codeStudioId);
        }

        /**
         * Returns a constant without reading any field, so it yields CODE_STUDIO even when the
         * base constructor calls it before this class's fields are initialised, and the JSON
         * utility lookup is bypassed for this class.
         */
        @Override
        public ReportTargetType getType() {
            return ReportTargetType.CODE_STUDIO;
        }
    }

    // Lambda service target keyed by project key and service id.
    public static class LambdaServiceItem extends ReportTargetItem {
        public String projectKey;
        public String serviceId;

        private LambdaServiceItem() {
        }

        public LambdaServiceItem(String projectKey, String serviceId) {
            this.projectKey = projectKey;
            this.serviceId = serviceId;
        }

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof LambdaServiceItem)) return false;
            LambdaServiceItem co = (LambdaServiceItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(serviceId, co.serviceId);
        }

    }

    // Bundle target keyed by project key and bundle id.
    public static class BundleItem extends ReportTargetItem {
        public String projectKey;
        public String bundleId;

        private BundleItem() {
        }

        public BundleItem(String projectKey, String bundleId) {
            this.projectKey = projectKey;
            this.bundleId = bundleId;
        }

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof BundleItem)) return false;
            BundleItem co = (BundleItem) obj;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(bundleId, co.bundleId);
        }

    }

    // Deployment target named by deployment id alone, without a project key.
    public static class DeploymentItem extends ReportTargetItem {
        public String deploymentId;

        private DeploymentItem() {
        }

        public DeploymentItem(String deploymentId) {
            this.deploymentId = deploymentId;
        }

        public int hashCode() {
            return 0;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof DeploymentItem)) return false;
            DeploymentItem co = (DeploymentItem) obj;
            return Objects.equals(deploymentId, co.deploymentId);
        }

    }

    // A kept file described by its path, file type and MIME type.
    public static class KeptFileItem extends ReportTargetItem {
        public String path;
        public String fileType;
        public String mimeType;

        private KeptFileItem() {
        }

        /**
         * The parameters come in the order file type, path, MIME type, which differs from the
         * field declaration order; positional callers must follow the parameter order.
         */
        public KeptFileItem(String fileType, String path, String mimeType) {
            this.fileType = fileType;
            this.path = path;
            this.mimeType = mimeType;
        }

        public int hashCode() {
            return 0;
        }

        /**
         * All three fields must match, so the same path with a different MIME type is a different
         * target.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof KeptFileItem)) return false;
            KeptFileItem co = (KeptFileItem) obj;
            return Objects.equals(fileType, co.fileType) && Objects.equals(mimeType, co.mimeType)
                    && Objects.equals(path, co.path);
        }

    }

    // Carries an HTML string inline rather than pointing at a stored item.
    public static class InlineHtmlItem extends ReportTargetItem {
        public String data;

        private InlineHtmlItem() {
        }

        public InlineHtmlItem(String data) {
            this.data = data;
        }

        public int hashCode() {
            return 0;
        }

        /**
         * Compares the whole HTML text, so two items are equal only when their strings are
         * identical character for character.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof InlineHtmlItem)) return false;
            InlineHtmlItem co = (InlineHtmlItem) obj;
            return Objects.equals(data, co.data);
        }

    }

    // Points at a URL held as a plain string.
    public static class UrlItem extends ReportTargetItem {
        public String url;

        private UrlItem() {
        }

        public UrlItem(String url) {
            this.url = url;
        }

        public int hashCode() {
            return 0;
        }

        /**
         * Compares URLs as raw strings with no normalisation, so a trailing slash or a case
         * difference yields different targets.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof UrlItem)) return false;
            UrlItem co = (UrlItem) obj;
            return Objects.equals(url, co.url);
        }

    }

    // Wraps a Gson JsonObject and overrides neither equals nor hashCode, so it keeps Object's
    // identity semantics and two items holding equal JSON are still different.
    public static class JsonObjectItem extends ReportTargetItem {
        public JsonObject object;

        private JsonObjectItem() {
        }

        public JsonObjectItem(JsonObject object) {
            this.object = object;
        }

    }

    // Carries a result table as a Gson JsonObject.
    public static class InlineResultTableItem extends ReportTargetItem {
        public JsonObject table;

        private InlineResultTableItem() {
        }

        public InlineResultTableItem(JsonObject table) {
            this.table = table;
        }

        public int hashCode() {
            return 0;
        }

        /**
         * Returns false for every argument, so two table items never compare equal, even when
         * their JSON is identical.
         */
        public boolean equals(Object obj) {
            return false;
        }

    }
    
    // Cluster target named by cluster id alone.
    public static class ClusterItem extends ReportTargetItem {
        public String clusterId;

        private ClusterItem() {
        }

        public ClusterItem(String clusterId) {
            this.clusterId = clusterId;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        /**
         * A pattern-matching instanceof binds the cast result and rejects null, then the cluster
         * ids are compared null-tolerantly.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ClusterItem that))
                return false;
            return Objects.equals(clusterId, that.clusterId);
        }

    }
    
    // Continuous activity target keyed by project key and activity id; the fields are declared
    // id-first, but the constructor takes the project key first.
    public static class ContinuousActivityItem extends ReportTargetItem {
        public String continuousActivityId;
        public String projectKey;

        private ContinuousActivityItem() {
        }

        public ContinuousActivityItem(String projectKey, String continuousActivityId) {
            this.projectKey = projectKey;
            this.continuousActivityId = continuousActivityId;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ContinuousActivityItem that))
                return false;
            return Objects.equals(projectKey, that.projectKey) && Objects.equals(this.continuousActivityId, that.continuousActivityId);
        }

    }
    
    // Streaming endpoint target, with the same project-key-first constructor order as the
    // continuous activity item.
    public static class StreamingEndpointItem extends ReportTargetItem {
        public String streamingEndpointId;
        public String projectKey;

        private StreamingEndpointItem() {
        }

        public StreamingEndpointItem(String projectKey, String StreamingEndpointId) {
            this.projectKey = projectKey;
            this.streamingEndpointId = StreamingEndpointId;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        /**
         * Both fields must match; because the hash is always 0, it stays consistent with equals.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof StreamingEndpointItem that))
                return false;
            return Objects.equals(projectKey, that.projectKey) && Objects.equals(this.streamingEndpointId, that.streamingEndpointId);
        }

    }
    
    // Holds a test selector string that is private and exposed only through a getter.
    public static class PythonUnitTestItem extends ReportTargetItem {
        private String testsSelector;

        private PythonUnitTestItem() {
        }

        public PythonUnitTestItem(String testsSelector){
            this.testsSelector = testsSelector;
        }

        public String getTestsSelector() {
            return testsSelector;
        }

        /**
         * Uses getClass() rather than instanceof, so a subclass instance never equals a plain
         * PythonUnitTestItem even with the same selector; the selectors themselves are compared
         * null-tolerantly.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PythonUnitTestItem that = (PythonUnitTestItem) o;
            return Objects.equals(getTestsSelector(), that.getTestsSelector());
        }

        /**
         * Hashes the selector alone, matching what equals compares; a null selector still hashes
         * without error.
         */
        @Override
        public int hashCode() {
            return Objects.hash(testsSelector);
        }

    }
    
    // Describes swapping one recipe input for another; both project keys are annotated as
    // nullable, and equality treats null like any other value.
    public static class SwappableRecipeInputsItem extends ReportTargetItem {
        private String recipeId;
        private String sourceItemId;
        private @Nullable String sourceItemProjectKey;
        private String targetItemId;
        private @Nullable String targetItemProjectKey;

        private SwappableRecipeInputsItem() {
        }

        public SwappableRecipeInputsItem(
                String recipeId,
                String sourceItemId,
                @Nullable String sourceItemProjectKey,
                String targetItemId,
                @Nullable String targetItemProjectKey
        ) {
            this.recipeId = recipeId;
            this.sourceItemId = sourceItemId;
            this.sourceItemProjectKey = sourceItemProjectKey;
            this.targetItemId = targetItemId;
            this.targetItemProjectKey = targetItemProjectKey;
        }

        /**
         * All five fields count, so a null project key and an explicit one never match, even when
         * every other field agrees.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SwappableRecipeInputsItem that = (SwappableRecipeInputsItem) o;
            return Objects.equals(recipeId, that.recipeId)
                    && Objects.equals(sourceItemId, that.sourceItemId)
                    && Objects.equals(sourceItemProjectKey, that.sourceItemProjectKey)
                    && Objects.equals(targetItemId, that.targetItemId)
                    && Objects.equals(targetItemProjectKey, that.targetItemProjectKey);
        }

        /**
         * Hashes the same five fields that equals compares.
         */
        @Override
        public int hashCode() {
            return Objects.hash(recipeId, sourceItemId, sourceItemProjectKey, targetItemId, targetItemProjectKey);
        }

    }
    
    // Pairs a result dataset with an expected dataset, plus flags and columns for the comparison;
    // partitionsSpec and equalityColumns are package-private rather than private.
    public static class ComparableDatasetsItem extends ReportTargetItem {
        private String resultItemId;
        private @Nullable String resultItemProjectKey;
        private String expectedItemId;
        private @Nullable String expectedItemProjectKey;
        @Nullable String partitionsSpec;
        private boolean contentComparison;
        private boolean allColumnsComparison;
        @Nullable List<String> equalityColumns;

        private ComparableDatasetsItem() {
        }

        /**
         * Assigns partitionsSpec before expectedItemProjectKey, out of parameter order; these are
         * independent plain assignments, so the order does not change the result.
         */
        public ComparableDatasetsItem(
                String resultItemId,
                @Nullable String resultItemProjectKey,
                String expectedItemId,
                @Nullable String expectedItemProjectKey,
                @Nullable String partitionsSpec,
                boolean contentComparison,
                boolean allColumnsComparison,
                @Nullable List<String> equalityColumns) {
            this.resultItemId = resultItemId;
            this.resultItemProjectKey = resultItemProjectKey;
            this.expectedItemId = expectedItemId;
            this.partitionsSpec = partitionsSpec;
            this.expectedItemProjectKey = expectedItemProjectKey;
            this.contentComparison = contentComparison;
            this.allColumnsComparison = allColumnsComparison;
            this.equalityColumns = equalityColumns;
        }

        /**
         * equalityColumns is compared with List.equals, so the same columns in another order make
         * the items unequal, and a null list differs from an empty one.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ComparableDatasetsItem that = (ComparableDatasetsItem) o;
            // The cheap boolean checks come first so a mismatch there skips the string and list
            // comparisons.
            return contentComparison == that.contentComparison
                    && allColumnsComparison == that.allColumnsComparison
                    && Objects.equals(partitionsSpec, that.partitionsSpec)
                    && Objects.equals(resultItemId, that.resultItemId)
                    && Objects.equals(resultItemProjectKey, that.resultItemProjectKey)
                    && Objects.equals(expectedItemId, that.expectedItemId)
                    && Objects.equals(expectedItemProjectKey, that.expectedItemProjectKey)
                    && Objects.equals(equalityColumns, that.equalityColumns);
        }

        /**
         * Hashes the same eight values that equals compares; the booleans are boxed, and the list
         * adds its element-based hash, so equal lists give equal hashes.
         */
        @Override
        public int hashCode() {
            return Objects.hash(resultItemId, resultItemProjectKey, expectedItemId, expectedItemProjectKey, partitionsSpec, contentComparison, allColumnsComparison, equalityColumns);
        }

    }
    
    // Field-free target with no declared constructor; all instances are equal and hash to 0.
    public static class InitialFlowTestStateItem extends ReportTargetItem {

        @Override
        public boolean equals(Object obj) {
            return obj instanceof InitialFlowTestStateItem;
        }

        @Override
        public int hashCode() {
            return 0;
        }
    }

    // Identifies one run of an agent review by project key, review id and run id.
    public static class AgentReviewRunItem extends ReportTargetItem {
        public String projectKey;
        public String agentReviewId;
        public String runId;

        private AgentReviewRunItem() {
        }

        public AgentReviewRunItem(String projectKey, String agentReviewId, String runId) {
            this.projectKey = projectKey;
            this.agentReviewId = agentReviewId;
            this.runId = runId;
        }

        /**
         * Combines the three identifying fields, matching equals, instead of returning 0.
         */
        @Override
        public int hashCode() {
            return Objects.hash(projectKey, agentReviewId, runId);
        }

        @Override
        public boolean equals(Object obj) {
            // The pattern-matching instanceof rejects null and other kinds; all three ids must
            // match null-tolerantly, so two runs of the same review stay distinct.
            if (!(obj instanceof AgentReviewRunItem co))
                return false;
            return Objects.equals(projectKey, co.projectKey) && Objects.equals(agentReviewId, co.agentReviewId) && Objects.equals(runId, co.runId);
        }

    }

    // Tag enum named by the annotation on ReportTargetItem, where every constant has a mapping of
    // the same spelling; the pairing there is by name, not position, but reordering these
    // constants changes their ordinal() values.
    public static enum ReportTargetType {
        PROJECT, DATASET, RECIPE, DATASET_PARTITION, MANAGED_FOLDER, MANAGED_FOLDER_PARTITION, MANAGED_FOLDER_FILE, SAVED_MODEL, SAVED_MODEL_PARTITION,
        MODEL_EVALUATION_STORE, MODEL_EVALUATION_STORE_PARTITION, RETRIEVABLE_KNOWLEDGE, SCENARIO, SCENARIO_TRIGGER, SCENARIO_STEP, SQL_CONNECTION, JOBS,
        INSIGHT, JUPYTER_NOTEBOOK, PYTHON, LAMBDA_SERVICE, BUNDLE, DEPLOYMENT, INLINE_HTML, KEPT_FILE, URL, INLINE_RESULT_TABLE, WEBAPP, CODE_STUDIO,
        RMARKDOWN_REPORT, DASHBOARD_EXPORT, WIKI_EXPORT, WIKI_EXPORT_ARTICLE, MODEL_DOCUMENTATION_EXPORT, FLOW_DOCUMENTATION_EXPORT,
        CLUSTER, JSON_OBJECT, CONTINUOUS_ACTIVITY, STREAMING_ENDPOINT, PYTHON_UNIT_TEST, SWAPPABLE_RECIPE_INPUTS, COMPARABLE_DATASETS,
        INITIAL_FLOW_TEST_STATE, AGENT_REVIEW_RUN
    }
}
