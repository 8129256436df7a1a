/*
 * Models the entries of a run report: each nested subclass of ReportItem records one kind of
 * finished or started action, such as a built dataset, a fired trigger or a started cluster,
 * against a ReportTargetItem. The base class holds what every entry shares: start and end, an
 * Outcome, a serialized throwable, a log tail, warnings and a free-form info map. The PolyJSON
 * annotation ties each subclass to a type string, and getType reads the matching ReportItemType
 * constant back from JSON.getEnumType. Entries are built by a public constructor that sets the
 * target, then filled through chained with* methods that mutate the object and return it.
 */
package com.daltetra.dip.scheduler.reports;

import com.daltetra.dip.agentreview.AgentReviewRunHistoryItem;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.scheduler.runnables.DSSRunnableResult;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.List;
import java.util.Map;

/**
 * Each Mapping pairs a subclass with the type string written for it, and enumClass points the
 * strings at ReportItemType. Every string here is also the name of a ReportItemType constant, so a
 * new kind of item needs both a Mapping and a constant of the same name. Class names and type
 * strings do not always match: BuiltManagedFolder is BUILT_FOLDER, HiveMetastoreSynchronized is
 * SYNCED_DATASET and SnapshotRMarkdownReport is CREATED_RMARKDOWN_EXPORT. JobExecuted also accepts
 * the alias JOB_STARTED, so both strings map to that one class.
 */
@PolyJSON(
        value = {
            @Mapping(value = ReportItem.BuiltDataset.class, type = "BUILT_DATASET"),
            @Mapping(value = ReportItem.BuiltManagedFolder.class, type = "BUILT_FOLDER"),
            @Mapping(value = ReportItem.BuiltSavedModel.class, type = "BUILT_MODEL"),
            @Mapping(value = ReportItem.BuiltEvaluationStore.class, type = "BUILT_EVALUATION_STORE"),
            @Mapping(value = ReportItem.BuiltRetrievableKnowledge.class, type = "BUILT_RETRIEVABLE_KNOWLEDGE"),
            @Mapping(value = ReportItem.BuiltStreamingEndpoint.class, type = "BUILT_STREAMING_ENDPOINT"),
            @Mapping(value = ReportItem.CheckedDataset.class, type = "CHECKED_DATASET"),
            @Mapping(value = ReportItem.CheckedFlowElementConsistency.class,
                        type = "CHECKED_FLOW_ELEMENT_CONSISTENCY"),
            @Mapping(value = ReportItem.HiveMetastoreSynchronized.class, type = "SYNCED_DATASET"),
            @Mapping(value = ReportItem.UpdatedFromHive.class, type = "UPDATED_FROM_HIVE"),
            @Mapping(value = ReportItem.StepDone.class, type = "STEP_DONE"),
            @Mapping(value = ReportItem.JobExecuted.class, type = "JOB_EXECUTED", typeAliases = "JOB_STARTED"),
            @Mapping(value = ReportItem.ScenarioDone.class, type = "SCENARIO_DONE"),
            @Mapping(value = ReportItem.CodeExecuted.class, type = "CODE_EXECUTED"),
            @Mapping(value = ReportItem.TriggerFired.class, type = "TRIGGER_FIRED"),
            @Mapping(value = ReportItem.ComputedMetrics.class, type = "COMPUTED_METRICS"),
            @Mapping(value = ReportItem.CreatedDashboardExport.class, type = "CREATED_DASHBOARD_EXPORT"),
            @Mapping(value = ReportItem.CreatedModelDocumentExport.class, type = "CREATED_MODEL_DOCUMENTATION_EXPORT"),
            @Mapping(value = ReportItem.CreatedFlowDocumentExport.class, type = "CREATED_FLOW_DOCUMENTATION_EXPORT"),
            @Mapping(value = ReportItem.CreatedJupyterExport.class, type = "CREATED_JUPYTER_EXPORT"),
            @Mapping(value = ReportItem.SnapshotRMarkdownReport.class, type = "CREATED_RMARKDOWN_EXPORT"),
            @Mapping(value = ReportItem.CreatedWikiExport.class, type = "CREATED_WIKI_EXPORT"),
            @Mapping(value = ReportItem.CreatedWikiArticleExport.class, type = "CREATED_WIKI_ARTICLE_EXPORT"),
            @Mapping(value = ReportItem.MadeLambdaPackage.class, type = "MADE_LAMBDA_PACKAGE"),
            @Mapping(value = ReportItem.PublishedLambdaService.class, type = "PUBLISHED_LAMBDA_PACKAGE"),
            @Mapping(value = ReportItem.MadeBundle.class, type = "MADE_BUNDLE"),
            @Mapping(value = ReportItem.PublishedBundle.class, type = "PUBLISHED_BUNDLE"),
            @Mapping(value = ReportItem.ActivatedPublishedPackage.class, type = "ACTIVATED_PUBLISHED_PACKAGE"),
            @Mapping(value = ReportItem.ProducedByRunnable.class, type = "PRODUCED_BY_RUNNABLE"),
            @Mapping(value=ReportItem.RestartedWebApp.class, type="RESTART_WEBAPP"),
            @Mapping(value=ReportItem.StoppedWebApp.class, type="STOPPED_WEBAPP"),
            @Mapping(value=ReportItem.PingedWebApp.class, type="PINGED_WEBAPP"),
            @Mapping(value=ReportItem.QueriedWebApp.class, type="QUERIED_WEBAPP"),
            @Mapping(value=ReportItem.BuiltReport.class, type="BUILT_REPORT"),
            @Mapping(value=ReportItem.SetUpCluster.class, type="SET_UP_CLUSTER"),
            @Mapping(value=ReportItem.ToreDownCluster.class, type="TORE_DOWN_CLUSTER"),
            @Mapping(value=ReportItem.StartedCluster.class, type="STARTED_CLUSTER"),
            @Mapping(value=ReportItem.StoppedCluster.class, type="STOPPED_CLUSTER"),
            @Mapping(value = ReportItem.StartedContinuousActivity.class, type="STARTED_CONTINUOUS_ACTIVITY"),
            @Mapping(value = ReportItem.StoppedContinuousActivity.class, type="STOPPED_CONTINUOUS_ACTIVITY"),
            @Mapping(value = ReportItem.ReloadSchema.class, type="RELOAD_SCHEMA"),
            @Mapping(value = ReportItem.RestartCodeStudio.class, type="RESTART_CODE_STUDIO"),
            @Mapping(value = ReportItem.StopCodeStudio.class, type="STOP_CODE_STUDIO"),
            @Mapping(value = ReportItem.RanPythonUnitTest.class, type="RAN_PYTHON_UNIT_TEST"),
            @Mapping(value = ReportItem.SwappedRecipeInputs.class, type="SWAPPED_RECIPE_INPUTS"),
            @Mapping(value = ReportItem.ComparedDatasets.class, type="COMPARED_DATASETS"),
            @Mapping(value = ReportItem.RestoredFlowTestInitialState.class, type="RESTORED_FLOW_TEST_INITIAL_STATE"),
            @Mapping(value = ReportItem.StartedAgentReviewRun.class, type="STARTED_AGENT_REVIEW_RUN"),
            @Mapping(value = ReportItem.FinishedAgentReviewRun.class, type="FINISHED_AGENT_REVIEW_RUN"),
        },
        enumClass = ReportItem.ReportItemType.class)
public abstract class ReportItem {

    // The constants are listed in a different order from the Mapping list above. A constant is
    // tied to its subclass by a matching name in a Mapping, not by its position here.
    public static enum ReportItemType {
        SCENARIO_DONE,
        STEP_DONE,
        BUILT_DATASET,
        BUILT_MODEL,
        BUILT_FOLDER,
        BUILT_STREAMING_ENDPOINT,
        BUILT_EVALUATION_STORE,
        BUILT_RETRIEVABLE_KNOWLEDGE,
        CHECKED_DATASET,
        CHECKED_FLOW_ELEMENT_CONSISTENCY,
        SYNCED_DATASET,
        UPDATED_FROM_HIVE,
        JOB_EXECUTED,
        CODE_EXECUTED,
        TRIGGER_FIRED,
        COMPUTED_METRICS,
        CREATED_JUPYTER_EXPORT,
        MADE_LAMBDA_PACKAGE,
        PUBLISHED_LAMBDA_PACKAGE,
        MADE_BUNDLE,
        PUBLISHED_BUNDLE,
        ACTIVATED_PUBLISHED_PACKAGE,
        PRODUCED_BY_RUNNABLE,
        RESTART_WEBAPP,
        STOPPED_WEBAPP,
        PINGED_WEBAPP,
        QUERIED_WEBAPP,
        RESTART_CODE_STUDIO,
        STOP_CODE_STUDIO,
        BUILT_REPORT,
        CREATED_RMARKDOWN_EXPORT,
        CREATED_DASHBOARD_EXPORT,
        CREATED_WIKI_EXPORT,
        CREATED_WIKI_ARTICLE_EXPORT,
        CREATED_MODEL_DOCUMENTATION_EXPORT,
        CREATED_FLOW_DOCUMENTATION_EXPORT,
        SET_UP_CLUSTER,
        TORE_DOWN_CLUSTER,
        STARTED_CLUSTER,
        STOPPED_CLUSTER,
        STARTED_CONTINUOUS_ACTIVITY,
        STOPPED_CONTINUOUS_ACTIVITY,
        RELOAD_SCHEMA,
        RAN_PYTHON_UNIT_TEST,
        SWAPPED_RECIPE_INPUTS,
        COMPARED_DATASETS,
        RESTORED_FLOW_TEST_INITIAL_STATE,
        STARTED_AGENT_REVIEW_RUN,
        FINISHED_AGENT_REVIEW_RUN
    }

    // The result of the reported action. It stays null on an item until withOutcome is called.
    public static enum Outcome {
        SUCCESS, WARNING, FAILED, ABORTED;
    }

    // Looks up the enum constant registered for this object's runtime class through
    // JSON.getEnumType and casts it to ReportItemType. RestartCodeStudio and StopCodeStudio
    // override this and return their constant directly, without the lookup.
    public ReportItemType getType() {
        return (ReportItemType) JSON.getEnumType(this);
    }

    // The element the item reports on. The base class has no constructor for it, so each
    // subclass's public constructor assigns it. JobExecuted is the exception: it ignores any
    // caller target and creates a new ReportTargetItem.JobsItem.
    public ReportTargetItem target;

    // Returns the same reference as the public target field, so a change made through either one
    // shows in both.
    public ReportTargetItem getTargetItem() {
        return target;
    }

    public Outcome getOutcome() {
        return outcome;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    // Like the other base with* methods, this returns the item typed as ReportItem. In a chain,
    // call subclass-specific setters such as ScenarioDone.withLogin first. For example, new
    // ScenarioDone(t).withLogin(l).withOutcome(o) compiles, but putting withOutcome before
    // withLogin does not.
    public ReportItem withOutcome(Outcome outcome) {
        this.outcome = outcome;
        return this;
    }

    // Stores the value as given, without checking it against end. Both fields default to 0 until
    // they are set.
    public ReportItem withStart(long start) {
        this.start = start;
        return this;
    }


    // Nothing here requires end to be at least start. Code reading the two values should not
    // assume that order unless the caller has kept it.
    public ReportItem withEnd(long end) {
        this.end = end;
        return this;
    }

    public WarningsContext.SerializedThrowable getThrown() {
        return thrown;
    }

    public SmartLogTail getLogTail() {
        return logTail;
    }

    public WarningsContext.SerializedWarnings getWarnings() {
        return warnings;
    }

    // Stores an already serialized throwable as passed. The Throwable overload below does the
    // wrapping itself.
    public ReportItem withThrown(WarningsContext.SerializedThrowable thrown) {
        this.thrown = thrown;
        return this;
    }

    // Wraps the Throwable in a new SerializedThrowable at call time, so the item holds the
    // serialized form instead of the live exception object.
    public ReportItem withThrown(Throwable thrown) {
        this.thrown = new WarningsContext.SerializedThrowable(thrown);
        return this;
    }

    public ReportItem withLogTail(SmartLogTail logTail) {
        this.logTail = logTail;
        return this;
    }

    // A null argument clears the warnings. Otherwise the field takes the result of
    // SerializedWarnings.copyCounts rather than the object passed in. The null check means
    // copyCounts is never called with null.
    public ReportItem withWarnings(WarningsContext.SerializedWarnings warnings) {
        if (warnings == null) {
            this.warnings = null;
        } else {
            this.warnings = WarningsContext.SerializedWarnings.copyCounts(warnings);
        }
        return this;
    }

    // Records a finished step. It carries only the shared base fields and its target.
    public static class StepDone extends ReportItem {
        private StepDone(){}
        public StepDone(ReportTargetItem target) {
            this.target = target;
        }
    }
    // Records a job run, identified by jobId. The JOB_STARTED alias in the mapping also resolves
    // to this class.
    public static class JobExecuted extends ReportItem {
        public final String jobId;

        /**
         * jobId is final, so this constructor must assign it too. It sets jobId to null and leaves
         * target unset.
         */
        private JobExecuted(){
            jobId=null;
        }

        /**
         * Unlike the other subclasses, this constructor takes no target. It always creates a new
         * ReportTargetItem.JobsItem for the item.
         */
        public JobExecuted(String jobId) {
            this.target = new ReportTargetItem.JobsItem();
            this.jobId = jobId;
        }
    }
    // Records a finished scenario. login, trigger, runId and abortMessage are all optional and
    // stay null unless their with* method is called.
    public static class ScenarioDone extends ReportItem {
        public String login;
        public String trigger;
        public String runId;
        public String abortMessage;

        private ScenarioDone(){}

        public ScenarioDone(ReportTargetItem target) {
            this.target = target;
        }

        /**
         * These setters return ScenarioDone, so they can be chained with each other. They must
         * come before any base-class with* call in the same chain.
         */
        public ScenarioDone withLogin(String login) {
            this.login = login;
            return this;
        }
        public ScenarioDone withTrigger(String trigger) {
            this.trigger = trigger;
            return this;
        }
        public ScenarioDone withRunId(String runId) {
            this.runId = runId;
            return this;
        }
        public ScenarioDone withAbortMessage(String abortMessage) {
            this.abortMessage = abortMessage;
            return this;
        }
    }

    public static class BuiltDataset extends ReportItem {
        private BuiltDataset(){}
        public BuiltDataset(ReportTargetItem target) {
            this.target = target;
        }

        /**
         * Has no with* setter, so callers assign it directly. It stays false unless something sets
         * it.
         */
        public boolean dataQualityRulesComputationFailed = false;

    }

    public static class BuiltManagedFolder extends ReportItem {
        private BuiltManagedFolder(){}
        public BuiltManagedFolder(ReportTargetItem target) {
            this.target = target;
        }
    }

    // Records a built evaluation store. evaluationId has no setter and stays null unless it is
    // assigned directly.
    public static class BuiltEvaluationStore extends ReportItem {
        private BuiltEvaluationStore(){}
        public BuiltEvaluationStore(ReportTargetItem target) {
            this.target = target;
        }

        public String evaluationId;
    }


    public static class BuiltRetrievableKnowledge extends ReportItem {
        private BuiltRetrievableKnowledge(){}
        public BuiltRetrievableKnowledge(ReportTargetItem target) {
            this.target = target;
        }

    }

    // Records a built saved model. versionId has no setter and stays null unless it is assigned
    // directly.
    public static class BuiltSavedModel extends ReportItem {
        private BuiltSavedModel(){}
        public BuiltSavedModel(ReportTargetItem target) {
            this.target = target;
        }

        public String versionId;
    }

    public static class BuiltStreamingEndpoint extends ReportItem {
        private BuiltStreamingEndpoint(){}
        public BuiltStreamingEndpoint(ReportTargetItem target) {
            this.target = target;
        }
    }

    // Records a consistency check on a flow element. hasError and hasWarning default to false and
    // are independent, so both can be true at once.
    public static class CheckedFlowElementConsistency extends ReportItem {
        private CheckedFlowElementConsistency(){}
        public CheckedFlowElementConsistency(ReportTargetItem target) {
            this.target = target;
        }

        public boolean hasError;
        public boolean hasWarning;

        /**
         * Both setters here return CheckedFlowElementConsistency, so they can be chained in either
         * order.
         */
        public CheckedFlowElementConsistency withHasError(boolean hasError) {
            this.hasError = hasError;
            return this;
        }
        public CheckedFlowElementConsistency withHasWarning(boolean hasWarning) {
            this.hasWarning = hasWarning;
            return this;
        }
    }


    // Records a dataset check, with the same pair of flags as CheckedFlowElementConsistency.
    public static class CheckedDataset extends ReportItem {
        private CheckedDataset(){}
        public CheckedDataset(ReportTargetItem target) {
            this.target = target;
        }

        public boolean hasError;
        public boolean hasWarning;

        public CheckedDataset withHasError(boolean hasError) {
            this.hasError = hasError;
            return this;
        }
        /**
         * Returns ReportItem rather than CheckedDataset, so in a chain call withHasError before
         * this method.
         */
        public ReportItem withHasWarning(boolean hasWarning) {
            this.hasWarning = hasWarning;
            return this;
        }
    }

    public static class HiveMetastoreSynchronized extends ReportItem {
        private HiveMetastoreSynchronized(){}
        public HiveMetastoreSynchronized(ReportTargetItem target) {
            this.target = target;
        }
    }

    public static class UpdatedFromHive extends ReportItem {
        private UpdatedFromHive(){}
        public UpdatedFromHive(ReportTargetItem target) {
            this.target = target;
        }
    }

    // Records executed code. errorMessage stays null unless withErrorMessage is called.
    public static class CodeExecuted extends ReportItem {
        private CodeExecuted(){}
        public CodeExecuted(ReportTargetItem target) {
            this.target = target;
        }
        public String errorMessage;
        public CodeExecuted withErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }
    }

    public static class TriggerFired extends ReportItem {
        private TriggerFired(){}
        public TriggerFired(ReportTargetItem target) {
            this.target = target;
        }
    }

    // Records a metrics computation. metricCount defaults to 0 until withMetricCount sets it.
    public static class ComputedMetrics extends ReportItem {
        private ComputedMetrics(){}
        public ComputedMetrics(ReportTargetItem target) {
            this.target = target;
        }
        public int metricCount;
        public ComputedMetrics withMetricCount(int metricCount) {
            this.metricCount = metricCount;
            return this;
        }
    }

    public static class CreatedDashboardExport extends ReportItem {
        private CreatedDashboardExport(){}
        public CreatedDashboardExport(ReportTargetItem target) {
            this.target = target;
        }
    }

    public static class CreatedModelDocumentExport extends ReportItem {
        private CreatedModelDocumentExport(){}
        public CreatedModelDocumentExport(ReportTargetItem target) {
            this.target = target;
        }
    }

    public static class CreatedFlowDocumentExport extends ReportItem {
        private CreatedFlowDocumentExport(){}
        public CreatedFlowDocumentExport(ReportTargetItem target) {
            this.target = target;
        }
    }

    // Records a notebook export. executedNotebook defaults to false until its setter is called.
    public static class CreatedJupyterExport extends ReportItem {
        private CreatedJupyterExport(){}
        public CreatedJupyterExport(ReportTargetItem target) {
            this.target = target;
        }
        public boolean executedNotebook;
        public CreatedJupyterExport withExecutedNotebook(boolean executedNotebook) {
            this.executedNotebook = executedNotebook;
            return this;
        }
    }

    // Mapped to CREATED_RMARKDOWN_EXPORT. The execute flag defaults to false until withExecute
    // sets it.
    public static class SnapshotRMarkdownReport extends ReportItem {
        private SnapshotRMarkdownReport(){}
        public SnapshotRMarkdownReport(ReportTargetItem target) {
            this.target = target;
        }
        public boolean execute;
        public SnapshotRMarkdownReport withExecute(boolean execute) {
            this.execute = execute;
            return this;
        }
    }

    public static class CreatedWikiExport extends ReportItem {
        private CreatedWikiExport(){}
        public CreatedWikiExport(ReportTargetItem target) {
            this.target = target;
        }
    }

    public static class CreatedWikiArticleExport extends ReportItem {
        private CreatedWikiArticleExport(){}
        public CreatedWikiArticleExport(ReportTargetItem target) {
            this.target = target;
        }
    }

    // runAs is package-private and can be set through withRunAs, which returns RestartedWebApp so
    // the call can be chained.
    public static class RestartedWebApp extends ReportItem {
        private RestartedWebApp(){}
        public RestartedWebApp(ReportTargetItem target) {
            this.target = target;
        }
        String runAs;
        public RestartedWebApp withRunAs(String runAs) {
            this.runAs = runAs;
            return this;
        }

    }

    // runAs here is package-private and has no setter in this class.
    public static class StoppedWebApp extends ReportItem {
        private StoppedWebApp(){}
        public StoppedWebApp(ReportTargetItem target) {
            this.target = target;
        }
        String runAs;

    }

    public static class PingedWebApp extends ReportItem {
        private PingedWebApp(){}
        public PingedWebApp(ReportTargetItem target) {
            this.target = target;
        }
    }

    // Records one test request sent to a web app, with its expected response and the status line
    // actually received. The request and expectation fields are package-private, while
    // actualResponseStatusLine is public.
    public static class QueriedWebApp extends ReportItem {
        private QueriedWebApp(){}
        public QueriedWebApp(ReportTargetItem target) {
            this.target = target;
        }
        String label;
        boolean anonymousRequest;
        String requestUser;
        String requestMethod;
        String requestPath;
        List<SimpleKeyValue> requestParams;
        boolean hasRequestBody;
        String requestContentType;

        String expectedResponseType;
        /**
         * An int, so it defaults to 0 until withExpectedResponseStatus sets it. This keeps it
         * apart from the null default of the String fields.
         */
        int expectedResponseStatus;
        boolean hasExpectedResponseBody;

        public String actualResponseStatusLine;


        public QueriedWebApp withLabel(String label) { this.label = label; return this;}
        public QueriedWebApp withAnonymousRequest(boolean anonymousRequest) { this.anonymousRequest = anonymousRequest; return this;}
        public QueriedWebApp withRequestUser(String user) { this.requestUser = user; return this;}
        public QueriedWebApp withRequestMethod(String method) { this.requestMethod = method; return this;}
        public QueriedWebApp withRequestPath(String path) { this.requestPath = path; return this;}
        /**
         * Keeps the caller's list reference rather than copying it. Changes made to that list
         * after this call show up in the item.
         */
        public QueriedWebApp withRequestParams(List<SimpleKeyValue> params) { this.requestParams = params; return this;}
        public QueriedWebApp withHasRequestBody(boolean hasRequestBody) { this.hasRequestBody = hasRequestBody; return this;}
        public QueriedWebApp withExpectedResponseStatus(int expectedResponseStatus) { this.expectedResponseStatus = expectedResponseStatus; return this;}
        public QueriedWebApp withHasExpectedResponseBody(boolean hasResponseBody) { this.hasExpectedResponseBody = hasResponseBody; return this;}
        public QueriedWebApp withRequestContentType(String contentType) { this.requestContentType = contentType; return this;}
        public QueriedWebApp withExpectedResponseType(String responseType) { this.expectedResponseType = responseType; return this;}
        public QueriedWebApp withActualResponseStatusLine(String statusLine) { this.actualResponseStatusLine = statusLine; return this;}

    }

    // Overrides getType to return RESTART_CODE_STUDIO directly, bypassing the JSON.getEnumType
    // lookup used by the base method.
    public static class RestartCodeStudio extends ReportItem {
        @Override
        public ReportItemType getType() {
            return ReportItemType.RESTART_CODE_STUDIO;
        }

        private RestartCodeStudio(){}
        public RestartCodeStudio(ReportTargetItem target) {
            this.target = target;
        }
        String runAs;
        /**
         * Returns void, unlike most with* methods in this file, so it cannot take part in a chain.
         * Call it as a separate statement.
         */
        public void withRunAs(String runAs) {
            this.runAs = runAs;
        }
    }

    // Overrides getType to return STOP_CODE_STUDIO directly, the same way RestartCodeStudio does.
    public static class StopCodeStudio extends ReportItem {
        @Override
        public ReportItemType getType() {
            return ReportItemType.STOP_CODE_STUDIO;
        }

        private StopCodeStudio(){}
        public StopCodeStudio(ReportTargetItem target) {
            this.target = target;
        }
        String runAs;
        public void withRunAs(String runAs) {
            this.runAs = runAs;
        }
    }

    // Has no getType override, so its type comes from the base JSON lookup, which resolves to
    // BUILT_REPORT.
    public static class BuiltReport extends ReportItem {
        private BuiltReport(){}
        public BuiltReport(ReportTargetItem target) {
            this.target = target;
        }
        String runAs;
        /**
         * Returns void, so it must be called as its own statement rather than chained.
         */
        public void withRunAs(String runAs) {
            this.runAs = runAs;
        }
    }

    // Records a built package. packageId stays null unless withPackageId is called.
    public static class MadeLambdaPackage extends ReportItem {
        private MadeLambdaPackage(){}
        public MadeLambdaPackage(ReportTargetItem target) {
            this.target = target;
        }
        public String packageId;

        public MadeLambdaPackage withPackageId(String packageId) {
            this.packageId = packageId;
            return this;
        }
    }

    // Mapped to PUBLISHED_LAMBDA_PACKAGE. packageId is set the same way as in MadeLambdaPackage.
    public static class PublishedLambdaService extends ReportItem {
        private PublishedLambdaService(){}
        public PublishedLambdaService(ReportTargetItem target) {
            this.target = target;
        }
        public String packageId;

        public PublishedLambdaService withPackageId(String packageId) {
            this.packageId = packageId;
            return this;
        }
    }

    // Records a built bundle. bundleId stays null unless withBundleId is called.
    public static class MadeBundle extends ReportItem {
        private MadeBundle(){}
        public MadeBundle(ReportTargetItem target) {
            this.target = target;
        }
        public String bundleId;

        public MadeBundle withBundleId(String bundleId) {
            this.bundleId = bundleId;
            return this;
        }
    }

    public static class PublishedBundle extends ReportItem {
        private PublishedBundle(){}
        public PublishedBundle(ReportTargetItem target) {
            this.target = target;
        }
        public String bundleId;

        public PublishedBundle withBundleId(String bundleId) {
            this.bundleId = bundleId;
            return this;
        }
    }

    // Records the activation of a published package. publishedPackageId and deployerType are set
    // separately and each stays null if its setter is skipped.
    public static class ActivatedPublishedPackage extends ReportItem {
        private ActivatedPublishedPackage(){}
        public ActivatedPublishedPackage(ReportTargetItem target) {
            this.target = target;
        }
        public String publishedPackageId;
        public String deployerType;

        public ActivatedPublishedPackage withPublishedPackageId(String publishedPackageId) {
            this.publishedPackageId = publishedPackageId;
            return this;
        }

        public ActivatedPublishedPackage withDeployerType(String deployerType) {
            this.deployerType = deployerType;
            return this;
        }
    }

    // Records a result returned by a runnable. The type comes from DSSRunnableResult.ResultType,
    // with an optional label alongside it.
    public static class ProducedByRunnable extends ReportItem {
        private ProducedByRunnable(){}
        public ProducedByRunnable(ReportTargetItem target) {
            this.target = target;
        }
        public DSSRunnableResult.ResultType resultType;
        public String resultLabel;

        public ProducedByRunnable withResultType(DSSRunnableResult.ResultType resultType) {
            this.resultType = resultType;
            return this;
        }

        public ProducedByRunnable withResultLabel(String resultLabel) {
            this.resultLabel = resultLabel;
            return this;
        }
    }

    public static class SetUpCluster extends ReportItem {
        private SetUpCluster(){}
        public SetUpCluster(ReportTargetItem target) {
            this.target = target;
        }
    }

    public static class ToreDownCluster extends ReportItem {
        private ToreDownCluster(){}
        public ToreDownCluster(ReportTargetItem target) {
            this.target = target;
        }
    }

    public static class StartedCluster extends ReportItem {
        private StartedCluster(){}
        public StartedCluster(ReportTargetItem target) {
            this.target = target;
        }
    }

    public static class StoppedCluster extends ReportItem {
        private StoppedCluster(){}
        public StoppedCluster(ReportTargetItem target) {
            this.target = target;
        }
    }

    public static class StartedContinuousActivity extends ReportItem {
        private StartedContinuousActivity(){}
        public StartedContinuousActivity(ReportTargetItem target) {
            this.target = target;
        }
    }

    public static class StoppedContinuousActivity extends ReportItem {
        private StoppedContinuousActivity(){}
        public StoppedContinuousActivity(ReportTargetItem target) {
            this.target = target;
        }
    }

    // Records a schema reload, with two counts that both default to 0.
    public static class ReloadSchema extends ReportItem {
        private ReloadSchema(){}
        public ReloadSchema(ReportTargetItem target) {
            this.target = target;
        }

        public int detectedButNotInSchema;

        public int inSchemaButNotDetected;

        /**
         * Sets both counts in one call. The first argument is the number detected but not in the
         * schema, the second the number in the schema but not detected. For example,
         * withChanges(2, 0) stores 2 and 0.
         */
        public ReloadSchema withChanges(int detectedButNotInSchema, int inSchemaButNotDetected) {
            this.detectedButNotInSchema = detectedButNotInSchema;
            this.inSchemaButNotDetected = inSchemaButNotDetected;
            return this;
        }
    }

    // runReport is private and is read through getRunReport. This makes it the one subclass field
    // here that is reached only through methods.
    public static class RanPythonUnitTest extends ReportItem {
        private RanPythonUnitTest(){}
        public RanPythonUnitTest(ReportTargetItem target) {
            this.target = target;
        }
        private String runReport;
        public String getRunReport() {
            return runReport;
        }

        public RanPythonUnitTest withRunReport(String runReport) {
            this.runReport = runReport;
            return this;
        }
    }

    public static class SwappedRecipeInputs extends ReportItem {
        private SwappedRecipeInputs(){}
        public SwappedRecipeInputs(ReportTargetItem target) {
            this.target = target;
        }
    }

    public static class ComparedDatasets extends ReportItem {
        private ComparedDatasets(){}
        public ComparedDatasets(ReportTargetItem target) {
            this.target = target;
        }
    }

    public static class RestoredFlowTestInitialState extends ReportItem {
        private RestoredFlowTestInitialState(){}
        public RestoredFlowTestInitialState(ReportTargetItem target) {
            this.target = target;
        }
    }

    public static class StartedAgentReviewRun extends ReportItem {
        private StartedAgentReviewRun(){}
        public StartedAgentReviewRun(ReportTargetItem target) {
            this.target = target;
        }
    }

    // Records a finished agent review run. rhi is package-private and is set only through
    // withRunHistoryItem.
    public static class FinishedAgentReviewRun extends ReportItem {
        private FinishedAgentReviewRun(){}
        public FinishedAgentReviewRun(ReportTargetItem target) {
            this.target = target;
        }
        AgentReviewRunHistoryItem rhi;

        public FinishedAgentReviewRun withRunHistoryItem(AgentReviewRunHistoryItem rhi) {
            this.rhi = rhi;
            return this;
        }
    }

    // These shared fields sit at the end of the class but belong to every subclass. They are
    // public, so they can be set directly as well as through the base with* methods.
    public long start;
    public long end;
    // Stays null until withOutcome is called. Code reading getOutcome must handle an item with no
    // outcome.
    public Outcome outcome;
    public WarningsContext.SerializedThrowable thrown;
    public SmartLogTail logTail;
    // Filled by withWarnings, which stores the result of copyCounts rather than the object it was
    // given.
    public WarningsContext.SerializedWarnings warnings;

    // Has no setter in this class, so it stays null unless code assigns the field directly.
    public Map<String, Object> info;

}
