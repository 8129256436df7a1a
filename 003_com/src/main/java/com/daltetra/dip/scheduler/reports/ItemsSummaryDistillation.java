/*
 * Turns report items from a run into one tab-separated text line each and publishes them, joined
 * by the platform line separator, as a single variable. handle is called once per item and, when
 * an outcome filter is set, drops items whose outcome differs. Each kept line holds the outcome,
 * the duration in seconds, an indent that depends on the item's class, and a sentence built from
 * the report type and a description of its target. Failed items get the error message and log tail
 * appended on following lines. getResult must come after the handle calls, since it only reads the
 * accumulated list.
 */
package com.daltetra.dip.scheduler.reports;

import com.daltetra.dip.server.notifications.VariableLookup;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ItemsSummaryDistillation implements DistillationUnit {

    /**
     * A null outcome disables filtering, so every handled item is summarised; variable is the name
     * under which getResult publishes the joined text.
     */
    public ItemsSummaryDistillation(ReportItem.Outcome outcome, String variable) {
        this.outcome = outcome;
        this.variable = variable;
    }

    /**
     * Publishes nothing when no item was kept, so the variable stays absent rather than being set
     * to an empty string. Otherwise lines keep the order handle received them in, and two lines a
     * and b become a, eol, b with no trailing separator.
     */
    public void getResult(VariableLookup variableLookup) {
        if (steps.size() > 0) {
            variableLookup.addVariable(variable, Joiner.on(eol).join(steps));
        }
    }

    /**
     * Builds a readable label for the item's target by testing its runtime class against each
     * known target kind in turn, taking ids from the target's fields and display names from
     * item.info. A target matching no branch yields an empty string, so the caller's sentence ends
     * with its verb phrase.
     */
    private String getTargetDescription(ReportItem item) {
        ReportTargetItem t = item.getTargetItem();
        // A missing info map is replaced by an empty one so the lookups below return null instead
        // of failing; every deletion check then reads as not deleted.
        Map<String, Object> info = item.info != null ? item.info : new HashMap<>();
        if(t instanceof ReportTargetItem.DatasetItem) {
            ReportTargetItem.DatasetItem i = (ReportTargetItem.DatasetItem) t;
            return i.datasetName + " in " + i.projectKey;
        } else if(t instanceof ReportTargetItem.DatasetPartitionItem) {
            ReportTargetItem.DatasetPartitionItem i = (ReportTargetItem.DatasetPartitionItem) t;
            return i.datasetName + " in " + i.projectKey + " (" + i.partition + ")";
        } else if(t instanceof ReportTargetItem.ScenarioItem) {
            ReportTargetItem.ScenarioItem i = (ReportTargetItem.ScenarioItem) t;
            // For scenarios, models and folders, a non-null deleted entry of any value switches
            // the label to the raw id; otherwise the name stored in info is used.
            if(info.get("deleted") != null) return "deleted scenario " + i.scenarioId + " in " + i.projectKey;
            else return info.get("name") + " in " + i.projectKey;
        } else if(t instanceof ReportTargetItem.SavedModelItem) {
            ReportTargetItem.SavedModelItem i = (ReportTargetItem.SavedModelItem) t;
            if(info.get("deleted") != null) return "deleted model " + i.modelId + " in " + i.projectKey;
            else return info.get("name") + " in " + i.projectKey;
        } else if(t instanceof ReportTargetItem.StreamingEndpointItem) {
            ReportTargetItem.StreamingEndpointItem i = (ReportTargetItem.StreamingEndpointItem) t;
            return i.streamingEndpointId + " in " + i.projectKey;
        } else if(t instanceof ReportTargetItem.SavedModelPartitionItem) {
            ReportTargetItem.SavedModelPartitionItem i = (ReportTargetItem.SavedModelPartitionItem) t;
            if(info.get("deleted") != null) return "deleted model " + i.modelId + " in " + i.projectKey;
            else return info.get("name") + " in " + i.projectKey;
        } else if(t instanceof ReportTargetItem.ManagedFolderItem) {
            ReportTargetItem.ManagedFolderItem i = (ReportTargetItem.ManagedFolderItem) t;
            if(info.get("deleted") != null) return "deleted folder " + i.folderId + " in " + i.projectKey;
            else return info.get("name") + " in " + i.projectKey;
        } else if(t instanceof ReportTargetItem.ManagedFolderPartitionItem) {
            ReportTargetItem.ManagedFolderPartitionItem i = (ReportTargetItem.ManagedFolderPartitionItem) t;
            if(info.get("deleted") != null) return "deleted folder " + i.folderId + " in " + i.projectKey;
            else return info.get("name") + " in " + i.projectKey + " (" + i.partition + ")";
        } else if(t instanceof ReportTargetItem.ScenarioStepItem) {
            ReportTargetItem.ScenarioStepItem i = (ReportTargetItem.ScenarioStepItem) t;
            // Steps and triggers check scenarioDeleted instead of deleted and fall back to
            // *unnamed* when info has no name; the scenario name also comes from info. Example:
            // name Load, scenarioName Daily and project P give "Load in scenario Daily in P".
            if(info.get("scenarioDeleted") != null) return "step from deleted scenario " + i.scenarioId + " in " + i.projectKey;
            else {
                Object name = info.get("name");
                return (name != null ? name.toString() : "*unnamed*") + " in scenario " + info.get("scenarioName") + " in " + i.projectKey;
            }

        } else if(t instanceof ReportTargetItem.ScenarioTriggerItem) {
            ReportTargetItem.ScenarioTriggerItem i = (ReportTargetItem.ScenarioTriggerItem) t;
            if(info.get("scenarioDeleted") != null) return "trigger from deleted scenario " + i.scenarioId + " in " + i.projectKey;
            else {
                Object name = info.get("name");
                return (name != null ? name.toString() : "*unnamed*") + " in scenario " + info.get("scenarioName") + " in " + i.projectKey;
            }

        } else if(t instanceof ReportTargetItem.InsightItem) {
            ReportTargetItem.InsightItem i = (ReportTargetItem.InsightItem) t;
            // Insights, web apps and Code Studios each use their own deletion key (insightDeleted,
            // webAppDeleted, codeStudioDeleted) with the same *unnamed* fallback.
            if(info.get("insightDeleted") != null) return "delete insight " + i.insightId + " in " + i.projectKey;
            else {
                Object name = info.get("name");
                return (name != null ? name.toString() : "*unnamed*") + " in " + i.projectKey;
            }
        } else if(t instanceof ReportTargetItem.WebAppItem) {
            ReportTargetItem.WebAppItem i = (ReportTargetItem.WebAppItem) t;
            if(info.get("webAppDeleted") != null) return "deleted webapp " + i.webAppId + " in " + i.projectKey;
            else {
                Object name = info.get("name");
                return (name != null ? name.toString() : "*unnamed*") + " in " + i.projectKey;
            }
        } else if(t instanceof ReportTargetItem.CodeStudioItem) {
            ReportTargetItem.CodeStudioItem i = (ReportTargetItem.CodeStudioItem) t;
            if(info.get("codeStudioDeleted") != null) return "deleted Code Studio " + i.codeStudioId + " in " + i.projectKey;
            else {
                Object name = info.get("name");
                return (name != null ? name.toString() : "*unnamed*") + " in " + i.projectKey;
            }
        } else if(t instanceof ReportTargetItem.DashboardExportItem) {
            ReportTargetItem.DashboardExportItem i = (ReportTargetItem.DashboardExportItem) t;
                return "dashboard " + i.dashboardName + " in " + i.projectKey + " into folder " + i.folderName;
        } else if(t instanceof ReportTargetItem.WikiArticleExportItem) {
            ReportTargetItem.WikiArticleExportItem i = (ReportTargetItem.WikiArticleExportItem) t;
            return "wiki article " + i.articleName + " in " + i.projectKey + " into folder " + i.folderName;
        } else if(t instanceof ReportTargetItem.WikiExportItem) {
            ReportTargetItem.WikiExportItem i = (ReportTargetItem.WikiExportItem) t;
            return "wiki of project " + i.projectKey + " into folder " + i.folderName;
        } else if(t instanceof ReportTargetItem.SQLConnectionItem) {
            ReportTargetItem.SQLConnectionItem i = (ReportTargetItem.SQLConnectionItem) t;
            return "SQL connection " + i.connection;
        } else if(t instanceof ReportTargetItem.LambdaServiceItem) {
            ReportTargetItem.LambdaServiceItem i = (ReportTargetItem.LambdaServiceItem) t;
            // The project part is omitted when the key is null, empty or whitespace, e.g. service
            // S with a blank key gives "API service S".
            return "API service " + i.serviceId + (StringUtils.isNotBlank(i.projectKey) ? " in " + i.projectKey : "");
        } else if(t instanceof ReportTargetItem.BundleItem) {
            ReportTargetItem.BundleItem i = (ReportTargetItem.BundleItem) t;
            return "bundle " + i.bundleId + " on " + i.projectKey;
        } else if(t instanceof ReportTargetItem.PythonItem) {
            // These target kinds have no fields read here, so only a fixed kind word is returned.
            return "python";
        } else if(t instanceof ReportTargetItem.InlineHtmlItem) {
            return "html";
        } else if(t instanceof ReportTargetItem.InlineResultTableItem) {
            return "result table";
        } else if(t instanceof ReportTargetItem.KeptFileItem) {
            return "file";
        } else if(t instanceof ReportTargetItem.UrlItem) {
            return "url";
        } else if(t instanceof ReportTargetItem.ProjectItem) {
            // Concatenating with an empty string converts the id to text, so a null id becomes the
            // text null rather than throwing.
            return "" + ((ReportTargetItem.ProjectItem) t).projectKey;
        } else if(t instanceof ReportTargetItem.ClusterItem) {
            return "" + ((ReportTargetItem.ClusterItem) t).clusterId;
        } else if(t instanceof ReportTargetItem.ContinuousActivityItem) {
            return "" + ((ReportTargetItem.ContinuousActivityItem) t).continuousActivityId;
        } else if(t instanceof ReportTargetItem.FlowDocumentationExportItem) {
            ReportTargetItem.FlowDocumentationExportItem i = (ReportTargetItem.FlowDocumentationExportItem) t;
            return "flow documentation of project " + i.projectKey + " into folder " + i.folderName;
        } else {
            return "";
        }
    }

    /**
     * Appends one summary line per accepted item, built left to right as outcome, duration,
     * indent, sentence, then failure details.
     */
    public void handle(ReportItem item) throws IOException, SQLException {
        // With a filter set, items whose outcome differs, including items with no outcome, are
        // skipped entirely and leave no line.
        if (this.outcome != null && item.getOutcome() != this.outcome) {
            return;
        }
        String message;
        // Without an outcome the first column is two tabs instead of the outcome name and one tab.
        if (item.getOutcome() == null) {
            message = "\t\t";
        } else {
            message = item.getOutcome().name() + "\t";
        }
        // The end minus start difference is divided by 1000.0 to give seconds as a double; e.g.
        // start 1000 and end 3500 give 2.5, written as "2.5s" followed by a tab.
        double duration = (item.end - item.start) / 1000.0;
        message += duration + "s\t";
        // Indentation by item class: scenario items get no extra tab, step items one and
        // everything else two, which staggers where the sentence starts for each kind.
        if (!(item instanceof ReportItem.ScenarioDone)) {
            message += "\t";
            if (!(item instanceof ReportItem.StepDone)) {
                message += "\t";
            }
        }

        // Each report type gets a verb phrase plus the target label. Scenario, job, web app
        // restart and report cases also read a field through a cast to the concrete subclass,
        // which requires getType to match the item's class. Types without a case add no sentence,
        // leaving just outcome, duration and indent.
        switch (item.getType()) {
            case BUILT_DATASET:
                message += "Build dataset " + getTargetDescription(item);
                break;
            case BUILT_MODEL:
                message += "Build saved model " + getTargetDescription(item);
                break;
            case BUILT_FOLDER:
                message += "Build managed folder " + getTargetDescription(item);
                break;
            case BUILT_STREAMING_ENDPOINT:
                message += "Build streaming endpoint " + getTargetDescription(item);
                break;
            case BUILT_RETRIEVABLE_KNOWLEDGE:
                message += "Build knowledge bank " + getTargetDescription(item);
                break;
            case CHECKED_DATASET:
                message += "Check dataset " + getTargetDescription(item);
                break;
            case CHECKED_FLOW_ELEMENT_CONSISTENCY:
                message += "Check consistency of flow element " + getTargetDescription(item);
                break;
            case SYNCED_DATASET:
                message += "Synchronize Hive table of dataset " + getTargetDescription(item);
                break;
            case UPDATED_FROM_HIVE:
                message += "Resynchronize dataset " + getTargetDescription(item) + " from Hive table";
                break;
            case COMPUTED_METRICS:
                message += "Compute statistics of dataset " + getTargetDescription(item);
                break;
            case SCENARIO_DONE:
                message += "Scenario " + getTargetDescription(item) + " run as " + ((ReportItem.ScenarioDone)item).login;
                break;
            case TRIGGER_FIRED:
                message += "Trigger " + getTargetDescription(item);
                break;
            case STEP_DONE:
                message += "Step " + getTargetDescription(item);
                break;
            case CODE_EXECUTED:
                message += "Execute script on " + getTargetDescription(item);
                break;
            case JOB_EXECUTED:
                message += "Run job " + ((ReportItem.JobExecuted)item).jobId;
                break;
            case CREATED_JUPYTER_EXPORT:
                message += "Refresh insight " + getTargetDescription(item);
                break;
            case MADE_LAMBDA_PACKAGE:
                message += "Packaged " + getTargetDescription(item);
                break;
            case MADE_BUNDLE:
                message += "Created " + getTargetDescription(item);
                break;
            // Both publish types share one phrase.
            case PUBLISHED_LAMBDA_PACKAGE:
            case PUBLISHED_BUNDLE:
                message += "Published " + getTargetDescription(item);
                break;
            case PRODUCED_BY_RUNNABLE:
                message += "Produced a " + getTargetDescription(item);
                break;
            case RESTART_WEBAPP:
                message += "Restarted web app backend " + getTargetDescription(item) + " as " + ((ReportItem.RestartedWebApp)item).runAs;
                break;
            case RESTART_CODE_STUDIO:
                message += "Restarted Code Studio " + getTargetDescription(item);
                break;
            case BUILT_REPORT:
                message += "Built RMarkdown report " + getTargetDescription(item) + " as " + ((ReportItem.BuiltReport)item).runAs;
                break;
            case CREATED_RMARKDOWN_EXPORT:
                message += "Created new RMarkdown export for " + getTargetDescription(item);
                break;
            case CREATED_DASHBOARD_EXPORT:
                message += "Created new Dashboard export for " + getTargetDescription(item);
                break;
            case CREATED_WIKI_EXPORT:
                message += "Created new Wiki export for " + getTargetDescription(item);
                break;
            case CREATED_WIKI_ARTICLE_EXPORT:
                message += "Created new Wiki article export for " + getTargetDescription(item);
                break;
            case CREATED_FLOW_DOCUMENTATION_EXPORT:
                message += "Created new flow documentation export for " + getTargetDescription(item);
                break;
            case SET_UP_CLUSTER:
                message += "Set up cluster " + getTargetDescription(item);
                break;
            case TORE_DOWN_CLUSTER:
                message += "Tore down cluster " + getTargetDescription(item);
                break;
            case STARTED_CLUSTER:
                message += "Started cluster " + getTargetDescription(item);
                break;
            case STOPPED_CLUSTER:
                message += "Stopped cluster " + getTargetDescription(item);
                break;
            case STARTED_CONTINUOUS_ACTIVITY:
                message += "Started continuous activity " + getTargetDescription(item);
                break;
            case STOPPED_CONTINUOUS_ACTIVITY:
                message += "Stopped continuous activity " + getTargetDescription(item);
                break;
        }
        // Anything other than SUCCESS, a null outcome included, gets the thrown error message and
        // then each log tail line, each on its own line after the summary.
        if (item.getOutcome() != ReportItem.Outcome.SUCCESS) {
            if (item.thrown != null) {
                message += eol + item.thrown.message;
            }
            if (item.logTail != null) {
                for (String line : item.logTail.lines) {
                    message += eol + line;
                }
            }
        }
        // The whole multi-line message is one list entry, so getResult's join keeps an item's
        // details directly after its summary.
        steps.add(message);
    }

    /**
     * Line separator taken from the system property, so the joined text uses the running JVM's
     * line ending.
     */
    private final String eol = System.getProperty("line.separator");
    private final ReportItem.Outcome outcome;
    private final String variable;

    /**
     * Accumulates one entry per accepted item in handle call order; getResult reads it without
     * clearing it.
     */
    List<String> steps = Lists.newArrayList();
}
