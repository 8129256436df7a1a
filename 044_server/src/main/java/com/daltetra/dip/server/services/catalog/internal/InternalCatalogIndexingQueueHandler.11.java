package com.daltetra.dip.server.services.catalog.internal;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.DkuComponentMetadataWithCategory;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.savedmodels.agents.AgentTypesRegistry;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.wikis.Article;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Each per-type method catches and logs its own exceptions, so one object that fails to index does
 * not stop the others.
 */
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {

    @Autowired
    private EnrichmentService enrichmentService;
    @Autowired
    @Qualifier("internalMappingsAnalyzer")
    private LuceneMappingsAnalyzer internalLuceneMappingsAnalyzer;
    @Autowired
    @Qualifier("internalIndexManager")
    private LuceneIndexManager internalIndexManager;
    private IndexationCache cache = new IndexationCache();

    /**
     * Gen AI models and agents get their own document shape. Every other indexable type is indexed
     * as a classic model, with subtype data and model specifics.
     */
    private void indexSavedModel(SavedModel sm, SerializedProject project) {
        switch (sm.getIndexableType()) {
            case GEN_AI_MODEL: indexGenAiModel(sm, project); break;
            case AGENT: indexAgent(sm, project); break;
            default: indexModel(sm, project);
        }
    }

    private void indexModel(SavedModel sm, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(sm, project);
            addSubtypeData(doc, IndexableType.SAVED_MODEL, sm.getType().toString());
            indexElementExpositions(sm, project, doc);
            indexQuickShareableElement(sm, doc);
            indexSMSpecifics(sm, doc);
            finishIndexingTaggableObject(sm, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index saved model " + sm.getFullId(), e);
        }
    }

    private void indexGenAiModel(SavedModel sm, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(sm, project);
            doc.addString("type_raw", String.valueOf(sm.savedModelType.savedModelHandlingType));
            indexElementExpositions(sm, project, doc);
            indexQuickShareableElement(sm, doc);
            finishIndexingTaggableObject(sm, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index Gen AI model " + sm.getFullId(), e);
        }
    }

    private void indexAgent(SavedModel sm, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(sm, project);
            if (sm.savedModelType.isPluginAgent()) {
                doc.addString("type_raw", getAgentPluginLabel(sm));
            } else {
                doc.addString("type_raw", String.valueOf(sm.savedModelType.savedModelHandlingType));
            }
            // "type" always holds the handling type, while "type_raw" may carry the plugin label
            // instead.
            doc.addString("type", String.valueOf(sm.savedModelType.savedModelHandlingType));
            indexElementExpositions(sm, project, doc);
            indexQuickShareableElement(sm, doc);
            finishIndexingTaggableObject(sm, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index agent " + sm.getFullId(), e);
        }
    }

    /**
     * A plugin label is used only when there is exactly one inline version. With zero or several
     * versions the handling type is returned.
     */
    private String getAgentPluginLabel(SavedModel sm) {
        // Read the plugin agent label if available, fall back on the handling type otherwise
        if (sm.inlineVersions.size() == 1) {
            String pluginAgentType = sm.inlineVersions.get(0).pluginAgentType;
            // Unregistered plugin types are checked first so that getMeta is only called for known
            // types. A null or empty label also falls back. Label "X" gives "Plugin Agent: X".
            if (AgentTypesRegistry.hasParamsClass(pluginAgentType)) {
                DkuComponentMetadataWithCategory pluginMeta = AgentTypesRegistry.getMeta(pluginAgentType).getAgentDesc().meta;
                String pluginLabel = pluginMeta.label;
                if (pluginLabel != null && !pluginLabel.isEmpty()) {
                    return "Plugin Agent: " + pluginLabel;
                }
            }
        }
        return String.valueOf(sm.savedModelType.savedModelHandlingType);
    }

    private void indexModelEvaluationStore(ModelEvaluationStore mes, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(mes, project);
            addSubtypeData(doc, IndexableType.MODEL_EVALUATION_STORE, mes.getSubtype());
            indexElementExpositions(mes, project, doc);
            indexQuickShareableElement(mes, doc);
            finishIndexingTaggableObject(mes, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index model evaluation store " + mes.getFullId(), e);
        }
    }

    private void indexAgentTool(AgentTool agentTool, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(agentTool, project);
            doc.addString("type_raw", String.valueOf(agentTool.type));
            finishIndexingTaggableObject(agentTool, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index agent tool " + agentTool.getFullId(), e);
        }
    }

    private void indexSemanticModel(SemanticModel sm, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(sm, project);
            finishIndexingTaggableObject(sm, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index semantic model " + sm.getFullId(), e);
        }
    }

    private void indexLambdaService(LambdaService lambdaService, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(lambdaService, project);
            // Badge enum names are collected into a set, so duplicate badges are indexed once.
            doc.addStrings("typeBadges", lambdaService.typeBadges.list().stream().map(Enum::name).collect(Collectors.toSet()));
            finishIndexingTaggableObject(lambdaService, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index lambda service " + lambdaService.getFullId(), e);
        }
    }

    private void indexManagedFolder(ManagedFolder mf, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(mf, project);
            doc.addBoolean("partitioned", mf.isPartitioned());
            // A partitioned folder with no dimensions is flagged as partitioned but gets no
            // "partitioning" field.
            if (mf.isPartitioned() && !mf.partitioning.getDimensionNames().isEmpty()) {
                JsonArray jsonPartitioning = new JsonArray();
                for (String dimensionName : mf.partitioning.getDimensionNames()) {
                    Dimension dimension = mf.partitioning.getDimension(dimensionName);
                    JsonObject jsonPartitioningElement = new JsonObject();
                    jsonPartitioningElement.addProperty("name", dimension.getName());
                    jsonPartitioningElement.addProperty("type", dimension.getType());
                    jsonPartitioning.add(jsonPartitioningElement);
                }
                doc.addJson("partitioning", gson.toJson(jsonPartitioning));
            }
            indexElementExpositions(mf, project, doc);
            indexQuickShareableElement(mf, doc);
            finishIndexingTaggableObject(mf, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index managed folder " + mf.getFullId(), e);
        }
    }

    private void indexScenario(Scenario sc, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(sc, project);
            finishIndexingTaggableObject(sc, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index scenario " + sc.getFullId(), e);
        }
    }

    private void indexArticle(Article article, SerializedProject project, String payload) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(article, project);
            doc.addString("text", payload);
            // With null attachments no "attachments" field is written at all. An empty list yields
            // "[]". Attachments that are neither DSS_OBJECT nor FILE are left out of both the JSON
            // and the searchable fields.
            if (article.attachments != null) {
                JsonArray jsonAttachments = new JsonArray();
                for (Article.ArticleAttachment attachment : article.attachments) {
                    if (attachment.attachmentType == Article.ArticleAttachmentType.DSS_OBJECT) {
                        // The smart id is resolved relative to this article's project, so the
                        // stored project key can belong to another project.
                        AnyLoc loc = AnyLoc.resolveSmart(project.projectKey, attachment.smartId).resolved();
                        // Enrichment runs before the attachment details are read below. Moving it
                        // later would index the details as they were before enrichment.
                        enrichmentService.enrich(attachment, project.projectKey);
                        JsonObject jsonAttachmentElement = new JsonObject();
                        jsonAttachmentElement.addProperty("projectKey", loc.getProjectKey());
                        jsonAttachmentElement.addProperty("type", attachment.taggableType.name());
                        jsonAttachmentElement.addProperty("id", loc.getId());
                        // The stored JSON gets an empty display name when it is missing, while the
                        // searchable field below is only appended when one exists.
                        jsonAttachmentElement.addProperty("displayName", attachment.details.has("objectDisplayName") ? attachment.details.get("objectDisplayName").getAsString() : "");
                        jsonAttachments.add(jsonAttachmentElement);
                        // appendString accumulates values across attachments, so each of these
                        // fields becomes multi-valued over the whole list.
                        doc.appendString("attachments.projectKey", loc.getProjectKey());
                        doc.appendString("attachments.type", attachment.taggableType.name());
                        if (attachment.details.has("objectDisplayName")) doc.appendString("attachments.displayName", attachment.details.get("objectDisplayName").getAsString());
                    } else if (attachment.attachmentType == Article.ArticleAttachmentType.FILE) {
                        JsonObject jsonAttachmentElement = new JsonObject();
                        jsonAttachmentElement.addProperty("displayName", attachment.details.has("objectDisplayName") ? attachment.details.get("objectDisplayName").getAsString() : "");
                        // A missing size is stored as 0.
                        jsonAttachmentElement.addProperty("size", attachment.details.has("size") ? attachment.details.get("size").getAsLong() : 0L);
                        if (attachment.details.has("mimeType")) jsonAttachmentElement.addProperty("mimeType", attachment.details.get("mimeType").getAsString());
                        jsonAttachments.add(jsonAttachmentElement);
                        if (attachment.details.has("objectDisplayName")) doc.appendString("attachments.displayName", attachment.details.get("objectDisplayName").getAsString());
                        if (attachment.details.has("mimeType")) doc.appendString("attachments.mimeType", attachment.details.get("mimeType").getAsString());
                    }
                }
                doc.addJson("attachments", gson.toJson(jsonAttachments));
            }
            // Workspaces for the article come from the cache when it has been filled. Otherwise
            // null is passed.
            finishIndexingTaggableObject(article, project, doc,
                    cache.workspacesCache != null ? cache.workspacesCache.get(article.getRef()) : null);
        } catch (Exception e) {
            logger.error("Failed to index article " + article.getFullId(), e);
        }
    }

    /**
     * The charts are indexed inside the same try block as the analysis. If any chart fails, the
     * analysis document itself is never pushed.
     */
    private void indexAnalysis(AnalysisCoreParams.AnalysisListItem analysis, AnalysisCoreParams acp, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableListItem(analysis, acp, project);
            doc.addString("dataset", analysis.inputDatasetSmartName);
            doc.addInt("numCharts", analysis.nbCharts);
            doc.addInt("numMLTasks", analysis.nbMLTasks);
            doc.addInt("numSteps", analysis.nbSteps);
            // "mlTasks" is always written, as "[]" when the list is null.
            JsonArray jsonMlTasks = new JsonArray();
            if (analysis.mlTasks != null) {
                for (AnalysisCRUDService.MLTaskHead mlTask : analysis.mlTasks) {
                    JsonObject jsonMlTaskElement = new JsonObject();
                    jsonMlTaskElement.addProperty("name", mlTask.name);
                    jsonMlTaskElement.addProperty("id", mlTask.mlTaskId);
                    // For prediction tasks the more specific prediction type is recorded when
                    // known. Otherwise the task type is used. The backend type is added only when
                    // set.
                    if (mlTask.taskType == MLTask.MLTaskType.PREDICTION && mlTask.predictionType != null) {
                        jsonMlTaskElement.addProperty("type", mlTask.predictionType.toString());
                    } else {
                        jsonMlTaskElement.addProperty("type", mlTask.taskType.toString());
                    }
                    if (mlTask.backendType != null) {
                        jsonMlTaskElement.addProperty("backendType", mlTask.backendType.toString());
                    }
                    jsonMlTasks.add(jsonMlTaskElement);
                }
            }
            doc.addJson("mlTasks", gson.toJson(jsonMlTasks));
            indexCharts(project, analysis, acp.charts, getTimeline(acp, project));
            // The document was started from the list item but is finished with the full params
            // object.
            finishIndexingTaggableObject(acp, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index analysis " + acp.getFullId(), e);
        }
    }

    /**
     * Non-null reader sets are used as given. Null ones are recomputed from the project for this
     * insight.
     */
    private void indexInsight(Insight insight, SerializedProject project, @Nullable Set<String> authorizedMembers,
                              @Nullable Set<String> dashboardReaderGroups, @Nullable Set<String> dashboardReaderUsers) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(insight, project, authorizedMembers);
            doc.addString("owner", insight.owner);
            doc.addBoolean("listed", insight.listed);
            doc.addString("type_raw", insight.type);
            doc.addStrings("authorized_dashboard_groups", dashboardReaderGroups != null ? dashboardReaderGroups : getDashboardReaderGroups(project));
            doc.addStrings("authorized_dashboard_users", dashboardReaderUsers != null ? dashboardReaderUsers : getDashboardReaderUsers(project));
            finishIndexingTaggableObject(insight, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index insight " + insight.getFullId(), e);
        }
    }

    /**
     * Charts are indexed as standalone documents keyed by their owner and position, not by a chart
     * id of their own. Unlike the other index methods, failures are not caught here; IOException
     * and InterruptedException reach the caller.
     */
    private void indexChart(ChartDef def, SerializedProject project,
            String objectOwnerName, String objectOwnerId, ITaggingService.TaggableType objectOwnerType, String datasetName,
            @Nullable Set<String> authorizedMembers,
            @Nullable InternalDataCatalogService.TimelineDigest parentTimeline, int index)
                    throws IOException, InterruptedException {
        if (def.isNewChartEmpty()) {
            return;
        }
        String docType = IndexableType.CHART.index();
        // The position is part of the id: owner "abc" at index 2 gives "abc_2". Reordering an
        // owner's charts changes their ids. Skipped empty charts leave gaps in the numbering.
        String objectId = objectOwnerId + "_" + index;
        String objectKey = InternalDataCatalogHelper.objectKey(project.projectKey, "CHART", objectId, null);
        LuceneDocBuilder doc = LuceneDocBuilder.from(docType, internalLuceneMappingsAnalyzer, objectKey);
        doc.addString("projectKey", project.projectKey);
        doc.addString("projectName", project.name);
        doc.addString("name", def.name);
        doc.addString("dataset", datasetName);
        doc.addInt("index", index);
        doc.addString("objectType", objectOwnerType.name().toLowerCase());
        doc.addString("objectName", objectOwnerName);
        doc.addString("objectId", objectOwnerId);
        doc.addString("type_raw", def.getChartDisplayName());
        if (parentTimeline != null) {
            indexUserFromTimeline(doc, parentTimeline);
        }
        // Access for the chart is derived from its owning object's type and id, so a chart is
        // visible to whoever can see its owner.
        addAuthorizedMembersData(doc, project, null, objectOwnerType, objectOwnerId, authorizedMembers);
        pushToIndex(doc, internalIndexManager);
    }

}
