package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.badges.ProjectTypeBadgesService;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.server.datasets.DataStewardService;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.server.services.projects.ProjectFeaturesUsageService;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.workspaces.Workspace;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {


    @Autowired
    private FlowGraphService flowGraphService;

    @Autowired
    private ProjectFeaturesUsageService projectFeaturesUsageService;

    @Autowired
    private DataCollectionsService dataCollectionService;

    @Autowired
    private ExploresService exploresService;

    @Autowired
    private ProjectTypeBadgesService projectTypeBadgesService;

    @Autowired
    @Qualifier("internalMappingsAnalyzer")
    private LuceneMappingsAnalyzer internalLuceneMappingsAnalyzer;

    @Autowired
    @Qualifier("internalIndexManager")
    private LuceneIndexManager internalIndexManager;

    /**
     * Both settings are read once, when the class is loaded.
     */
    private static final boolean INDEX_TIMELINE = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.timeline.enabled", true);

    private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));

    private IndexationCache cache = new IndexationCache();

    private void addDatasetParamsData(LuceneDocBuilder doc, DatasetHandler.DatasetParams datasetParams) {
        JsonObject params = JSON.toJsonObject(datasetParams);
        // With no JSON form, neither the "params" blob nor any "params.*" field is written.
        if (params == null) return;
        JsonObject jsonParams = new JsonObject();
        // Only the whitelisted params are copied. Each one is stored twice: as its own "params.x"
        // string field and inside the "params" JSON blob.
        for (String param : InternalDataCatalogService.DATASET_PARAMS) {
            if (params.get(param) != null) {
                // Gson's getAsString throws on a nested object or array value. That exception
                // escapes to indexDataset's catch, and the whole dataset document is then dropped,
                // not just this param.
                jsonParams.addProperty(param, params.get(param).getAsString());
                doc.addString("params." + param, params.get(param).getAsString());
            }
        }
        doc.addJson("params", gson.toJson(jsonParams));
    }

    /**
     * One hop only: returns the outputs of the recipes that read this dataset, so the dataset
     * itself is not listed. Other successor node kinds are ignored. Returns an empty set on a null
     * dataset.
     */
    private Set<String> getComputableSuccessors(FlowDataset flowDataset) {
        Set<String> results = new HashSet<>();
        if (flowDataset == null || flowDataset.getSuccessors().isEmpty()) return results;
        for (GraphNode node : flowDataset.getSuccessors()) {
            if (node instanceof FlowRecipe) {
                FlowRecipe recipe = (FlowRecipe) node;
                for (FlowComputable target : recipe.getTargets()) {
                    results.add(target.getFullId());
                }
            } else if (node instanceof FlowImplicitRecipe) {
                FlowImplicitRecipe recipe = (FlowImplicitRecipe) node;
                for (FlowComputable target : recipe.getTargets()) {
                    results.add(target.getFullId());
                }
            }
        }
        return results;
    }

    /**
     * One hop only: returns the inputs of the recipes that build this dataset. Other node kinds
     * are ignored. Returns an empty set on a null dataset.
     */
    private Set<String> getComputableAncestors(FlowDataset flowDataset) {
        Set<String> results = new HashSet<>();
        if (flowDataset == null || flowDataset.getPredecessors().isEmpty()) return results;
        for (GraphNode node : flowDataset.getPredecessors()) {
            if (node instanceof FlowRecipe) {
                FlowRecipe recipe = (FlowRecipe) node;
                for (FlowComputable src : recipe.getSources()) {
                    results.add(src.getFullId());
                }
            } else if (node instanceof FlowImplicitRecipe) {
                FlowImplicitRecipe recipe = (FlowImplicitRecipe) node;
                for (FlowComputable src : recipe.getSources()) {
                    results.add(src.getFullId());
                }
            }
        }
        return results;
    }

    /**
     * Any failure, including while counting items, is logged and swallowed. The "done" debug line
     * is logged even after a failure.
     */
    public void indexProject(SerializedProject project) {
        logger.debugV("indexing project data: %s", project.projectKey);
        try {
            InternalDataCatalogService.ProjectItemCounts projectItemCounts = getProjectItemCounts(project);
            indexProject(project, projectItemCounts);
        } catch(Exception e) {
            logger.error("Failed to index project " + project.projectKey, e);
        }
        logger.debugV("done indexing project data: %s", project.projectKey);
    }

    private void indexProject(SerializedProject project, InternalDataCatalogService.ProjectItemCounts counts) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(project, project, getObjectAuthorizedMembers(project, ITaggingService.TaggableType.PROJECT, project.projectKey));
            doc.addString("owner", project.owner);
            doc.addString("limitedVisibilityEnabled", project.settings.limitedVisibilityEnabled.name());
            doc.addInt("numDatasets", counts.numDatasets);
            doc.addInt("numRecipes", counts.numRecipes);
            doc.addInt("numManagedFolders", counts.numManagedFolders);
            doc.addInt("numScenarios", counts.numScenarios);
            doc.addInt("numModels", counts.numModels);
            doc.addInt("numNotebooks", counts.numNotebooks);
            doc.addInt("numAnalyses", counts.numAnalyses);
            doc.addInt("numDashboards", counts.numDashboards);
            doc.addInt("numInsights", counts.numInsights);
            doc.addInt("numCodeStudios", counts.numCodeStudios);
            doc.addInt("numWebApps", counts.numWebApps);
            doc.addInt("numReports", counts.numReports);
            doc.addInt("numTasks", counts.numTasks);
            doc.addInt("numWikiArticles", counts.numWikiArticles);
            doc.addInt("numStatisticsWorksheets", counts.numStatisticsWorksheets);
            doc.addInt("numFlowZones", counts.numFlowZones);
            doc.addInt("numLabelingTasks", counts.numLabelingTasks);
            doc.addInt("numAgentReviews", counts.numAgentReviews);
            doc.addInt("numKnowledgeBanks", counts.numKnowledgeBanks);
            doc.addInt("numPromptStudios", counts.numPromptStudios);
            doc.addInt("numSavedModels", counts.numSavedModels);
            doc.addInt("numGenAIModels", counts.numGenAIModels);
            doc.addInt("numAgents", counts.numAgents);
            doc.addString("type", IndexableType.PROJECT.index());
            // Badges are stored by enum name, and the set collapses duplicates.
            doc.addStrings("typeBadges", projectTypeBadgesService.listBadges(project.projectKey).stream().map(Enum::name).collect(Collectors.toSet()));
            // Reached only if every field above succeeded. Any exception leaves the project
            // without a new document.
            finishIndexingTaggableObject(project, project, doc);
        }  catch (Exception e) {
            logger.error("Failed to index project " + project.projectKey, e);
        }
    }

    public void indexApp(AppManifest manifest, SerializedProject project, TaggableObjectsService.TaggableObjectRef tor, @Nullable Workspace workspace, String customName) {
        // A null manifest, or one used as recipe settings, produces no document and no log.
        if (manifest != null && manifest.useAsRecipeSettings == null) {
            try {
                // The document carries a key that includes the workspace key and a second key
                // built with a null workspace key. The same app can therefore be indexed once per
                // workspace.
                LuceneDocBuilder doc = LuceneDocBuilder.from(IndexableType.DALTETRA_APP.index(), internalLuceneMappingsAnalyzer,
                        InternalDataCatalogHelper.objectKey(tor.projectKey, IndexableType.DALTETRA_APP.index(), manifest.id, tor.workspaceKey),
                    InternalDataCatalogHelper.objectKey(tor.projectKey, IndexableType.DALTETRA_APP.index(), manifest.id, null));
                doc.addString("id", manifest.id);
                // A blank or null custom name falls back to the manifest label.
                doc.addString("name", StringUtils.isNotBlank(customName) ? customName : manifest.label);
                doc.addString("limitedVisibilityEnabled", manifest.limitedVisibilityEnabled.name());
                doc.addString("description", manifest.description);
                doc.addString("shortDesc", manifest.shortDesc);
                doc.addStrings("tag", manifest.tags);
                doc.addString("projectKey", project.projectKey);
                doc.addString("projectName", project.name);
                doc.addStrings("authorized_members", getAuthorizedMembers(project, workspace, ITaggingService.TaggableType.PROJECT, project.projectKey, null));
                if (workspace != null) {
                    Workspace.WorkspaceObject appObject = workspace.getAppObject(manifest.id);
                    if (appObject != null) {
                        // Workspace tags are added to the same "tag" field as the manifest tags,
                        // so both sets become searchable together.
                        doc.addStrings("tag", appObject.workspaceTags);
                    }
                    doc.addString("workspaceKey", workspace.workspaceKey);
                    doc.addString("workspaceName", workspace.displayName);
                }
                pushToIndex(doc, internalIndexManager);
            } catch (Exception e) {
                logger.error("Failed to index app " + tor.id, e);
            }
        }
    }

    public void indexWorkspaceLink(Workspace.HtmlLink link, Workspace workspace) {
        try {
            // Links have no project key and are keyed only by workspace and link id.
            LuceneDocBuilder doc = LuceneDocBuilder.from(IndexableType.WORKSPACE_LINK.index(), internalLuceneMappingsAnalyzer,
                    InternalDataCatalogHelper.objectKey(null, ITaggingService.TaggableType.WORKSPACE_LINK, link.id, workspace.workspaceKey));
            doc.addString("id", link.id);
            doc.addString("name", link.name);
            doc.addString("description", link.description);
            doc.addString("workspaceKey", workspace.workspaceKey);
            doc.addString("url", link.url);
            // A null display name is stored as an empty string here. The app document at 205
            // stores it as given.
            doc.addString("workspaceName", StringUtils.defaultString(workspace.displayName));
            doc.addStrings("authorized_members", getAuthorizedMembers(null, workspace, null, null, null));
            // The workspace entry is looked up by URL, not by link id, so tags follow the URL.
            Workspace.WorkspaceObject linkFound = workspace.getLink(link.url);
            if (linkFound != null) {
                doc.addStrings("tag", linkFound.workspaceTags);
            }
            pushToIndex(doc, internalIndexManager);
        } catch (Exception e) {
            logger.error("Failed to index workspace link " + link, e);
        }
    }

    public void indexDataset(SerializedDataset sd, SerializedProject project, boolean firstIndexing, @Nullable List<DataCollection> dataCollectionsOfDataset) {
        try {
            // Datasets of projects listed in dku.catalog.ignoredProjects are skipped entirely. No
            // usage update, no column cleanup and no document push happen for them. The match is
            // on the exact project key.
            if(ignoredProjects.contains(project.projectKey)) return;

            // Usage is updated before any indexing work, so it stays recorded even if building the
            // document fails later.
            projectFeaturesUsageService.update(project.projectKey, sd);

            Set<String> authorizedMembers = getObjectAuthorizedMembers(project, ITaggingService.TaggableType.DATASET, sd.name);

            LuceneDocBuilder doc = startIndexingTaggableObject(sd, project, authorizedMembers);
            addDatasetParamsData(doc, sd.getParams());
            addSubtypeData(doc, IndexableType.DATASET, sd.type);
            doc.addBoolean("partitioned", sd.isPartitioned());

            // The "partitioning" JSON is written only when there is at least one dimension. The
            // "partitioned" flag above is always written.
            if (sd.partitioning != null && !sd.partitioning.getDimensionNames().isEmpty()) {
                JsonArray jsonPartitioning = new JsonArray();
                for (String dimensionName : sd.partitioning.getDimensionNames()) {
                    Dimension dimension = sd.partitioning.getDimension(dimensionName);
                    JsonObject jsonPartitioningElement = new JsonObject();
                    jsonPartitioningElement.addProperty("name", dimension.getName());
                    jsonPartitioningElement.addProperty("type", dimension.getType());
                    jsonPartitioning.add(jsonPartitioningElement);
                }
                doc.addJson("partitioning", gson.toJson(jsonPartitioning));
            }
            indexElementExpositions(sd, project, doc);
            boolean isQuicklyShareable = indexQuickShareableElement(sd, doc);

            FlowGraph flowGraph = flowGraphService.getProjectGraphUnsafe(sd.projectKey);
            FlowDataset flowDataset = flowGraph.getDataset(sd.projectKey, sd.name);

            Set<String> successors = new HashSet<>();
            Set<String> ancestors = new HashSet<>();
            Set<String> inputs = new HashSet<>();
            Set<String> outputs = new HashSet<>();
            // With no flow node, all four sets stay empty. The counts are then 0 and the recursive
            // arrays are stored as "[]".
            if (flowDataset != null) {
                successors = getComputableSuccessors(flowDataset);
                ancestors = getComputableAncestors(flowDataset);
                inputs = getInputs(flowDataset.getPredecessors(), new HashSet<>());
                outputs = getOutputs(flowDataset.getSuccessors(), new HashSet<>());
            }
            doc.addStrings("successors", successors);
            doc.addInt("numSuccessors", successors.size());
            doc.addStrings("ancestors", ancestors);
            doc.addInt("numAncestors", ancestors.size());
            JsonArray jsonRecursiveInputs = new JsonArray();
            for (String input : inputs) {
                JsonObject jsonRecursiveInputElement = new JsonObject();
                try {
                    // A failed type lookup only drops "type" from this element. The element is
                    // still added with its "name", and the remaining inputs are still indexed.
                    FlowComputable flowComputable = flowGraph.getComputable(AnyLoc.resolveSmart(sd.projectKey, input).getFullName());
                    jsonRecursiveInputElement.addProperty("type", flowComputable.getType().name());
                } catch (Exception e) {
                    logger.errorV(e, "Unable to find a dataset input type for computable %s", input);
                }
                jsonRecursiveInputElement.addProperty("name", input);
                jsonRecursiveInputs.add(jsonRecursiveInputElement);
            }
            doc.addJson("recursiveInputs", gson.toJson(jsonRecursiveInputs));
            JsonArray jsonRecursiveOutputs = new JsonArray();
            for (String output : outputs) {
                JsonObject jsonRecursiveOutputElement = new JsonObject();
                try {
                    FlowComputable flowComputable = flowGraph.getComputable(AnyLoc.resolveSmart(sd.projectKey, output).getFullName());
                    jsonRecursiveOutputElement.addProperty("type", flowComputable.getType().name());
                } catch (Exception e) {
                    logger.errorV(e, "Unable to find a dataset output type for computable %s", output);
                }
                jsonRecursiveOutputElement.addProperty("name", output);
                jsonRecursiveOutputs.add(jsonRecursiveOutputElement);
            }
            doc.addJson("recursiveOutputs", gson.toJson(jsonRecursiveOutputs));
            doc.addInt("numInputs", inputs.size());
            doc.addInt("numOutputs", outputs.size());

            // delete the old columns of this dataset
            if (!firstIndexing) {
                // Old column documents are removed before the schema loop re-adds them at
                // indexColumn. Without this step, each re-index would leave duplicate columns. On
                // a first indexing there is nothing to remove. If the schema is now null, the old
                // columns are still deleted and none are re-added.
                deleteColumnsForDataset(sd.projectKey, sd.name);
            }

            InternalDataCatalogService.TimelineDigest timeline = null;
            if (INDEX_TIMELINE) {
                timeline = getTimelineDigest(sd, project);
            }
            // A null schema leaves out numColumns, columns and column entirely; they are not
            // written as zero or empty.
            if (sd.getSchema() != null) {
                doc.addInt("numColumns", sd.getSchema().getColumns().size());
                JsonArray jsonColumns = new JsonArray();
                List<String> columnNames = new ArrayList<>(sd.getSchema().getColumns().size());
                for (SchemaColumn column : sd.getSchema().getColumns()) {
                    JsonObject jsonColumnsElement = new JsonObject();
                    jsonColumnsElement.addProperty("name", column.getName());
                    jsonColumnsElement.addProperty("type", column.getType().toString());
                    jsonColumnsElement.addProperty("comment", column.comment);
                    jsonColumnsElement.addProperty("meaning", column.getMeaning());
                    jsonColumns.add(jsonColumnsElement);

                    // Names and comments are appended one column at a time, while "column" is
                    // added once after the loop with all names.
                    doc.appendString("columns" + ".name", column.getName());
                    doc.appendString("columns" + ".comment", column.comment);

                    indexColumn(column, project, sd, timeline, isQuicklyShareable);

                    columnNames.add(column.getName());
                }
                doc.addJson("columns", gson.toJson(jsonColumns));
                doc.addStrings("column", columnNames);
            }

            doc.addBoolean("featureGroup", sd.featureGroup);

            String dataSteward = DataStewardService.getDataStewardLoginOrDefault(sd);
            // dataSteward is written only when a login or default exists; otherwise the field is
            // absent.
            if (dataSteward != null) {
                doc.addString("dataSteward", dataSteward);
            }
            // A null list means "look it up"; an empty list means "in no collection" and skips the
            // lookup.
            List<DataCollection> dataCollections = dataCollectionsOfDataset == null ?
                    dataCollectionService.listForItemUnsafe(new AbstractDataCollectionItemRef.DatasetRef(sd.projectKey, sd.name)) :
                    dataCollectionsOfDataset;
            doc.addStrings("dataCollection", dataCollections.stream().map(DataCollection::getId).collect(Collectors.toList()));
            doc.addBoolean("isInDataCollection", !dataCollections.isEmpty());
            doc.addInt("numDataCollections", dataCollections.size());
            Boolean isShared = false;
            for (ExposedObject exposedObject : project.exposedObjects.objects){
                // A dataset counts as shared only when an exposed object with the same local name
                // has at least one rule. An exposure with an empty rule list does not count.
                if (exposedObject.localName.equals(sd.getId()) && !exposedObject.rules.isEmpty()){
                    isShared = true;
                    break;
                }
            }
            doc.addBoolean("isShared", isShared);

            // Charts get getTimeline's result whether or not INDEX_TIMELINE is set. Only the
            // column timeline at 315 depends on the flag.
            indexCharts(project, sd, authorizedMembers, getTimeline(sd, project));
            // The workspace cache is optional, so a null is passed here whenever it has not been
            // filled.
            finishIndexingTaggableObject(sd, project, doc, cache.workspacesCache != null ? cache.workspacesCache.get(sd.getRef()) : null);
        } catch(Exception e) {
            logger.error("Failed to index dataset " + sd.getFullId(), e);
        }
    }

    /**
     * An IOException while reading explore settings is only logged as a warning, and the dataset
     * document is still finished. InterruptedException is passed up to the caller.
     */
    private void indexCharts(SerializedProject project, SerializedDataset ds, @Nullable Set<String> authorizedMembers, @Nullable InternalDataCatalogService.TimelineDigest parentTimeline) throws InterruptedException {
        try {
            DatasetExploreSettings datasetExploreSettings = exploresService.get(project.projectKey, ds.name);
            indexCharts(project, ds, authorizedMembers, parentTimeline, datasetExploreSettings.charts);
        }  catch (IOException e) {
            logger.warn("Unable to explore dataset chart : " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    private void indexCharts(SerializedProject project, SerializedDataset ds, @Nullable Set<String> authorizedMembers, @Nullable InternalDataCatalogService.TimelineDigest parentTimeline, List<DatasetExploreSettings.DatasetChart> charts) throws InterruptedException, IOException {
        // Each chart gets its 0-based position in the list, so three charts receive 0, 1 and 2.
        // Numbering restarts for each dataset.
        int index = 0;
        for (DatasetExploreSettings.DatasetChart chart: charts) {
            indexChart(chart.def, project, ds.name, ds.getId(), ds.getTaggableType(), ds.name, authorizedMembers, parentTimeline, index++);
        }
    }

    private void indexCharts(SerializedProject project, AnalysisCoreParams.AnalysisListItem analysis, List<AnalysisCoreParams.AnalysisChart> analysisChartList, @Nullable InternalDataCatalogService.TimelineDigest parentTimeline) throws InterruptedException, IOException {
        int index = 0;
        for (AnalysisCoreParams.AnalysisChart chart: analysisChartList) {
            // Analysis charts pass no member set, and pass the analysis input dataset's smart name
            // where dataset charts pass the dataset name.
            indexChart(chart.def, project, analysis.name, analysis.id, analysis.getTaggableType(), analysis.inputDatasetSmartName, null, parentTimeline, index++);
        }
    }

}
