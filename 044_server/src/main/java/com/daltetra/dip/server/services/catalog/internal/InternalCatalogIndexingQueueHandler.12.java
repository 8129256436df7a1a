package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.tiles.TextTileParams;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebApp;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Builds catalog index documents for project objects. Most types go through
 * startIndexingTaggableObject and finishIndexingTaggableObject, but columns and meanings are built
 * directly and added to columnIndexManager. Every method catches and logs its own exceptions, so
 * one failing object never propagates an exception to the caller.
 */
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {
    // =============================================
    //  used services / components
    // =============================================
    @Autowired private InsightsService insightsService;
    @Autowired private DashboardsService dashboardsService;
    @Autowired private ComputableFromRefService computableFromRefService;
    @Autowired private VariablesService variablesService;

    /**
     * Lucene mappings analyzer for fields of indexed columns.
     */
    @Autowired
    @Qualifier("columnMappingsAnalyzer")
    private LuceneMappingsAnalyzer columnLuceneMappingsAnalyzer;

    /**
     * Lucene index manager used to handle index of fields of indexed columns.
     */
    @Autowired
    @Qualifier("columnIndexManager")
    private LuceneIndexManager columnIndexManager;

    // =============================================
    //  indexation
    // =============================================

    private void indexDashboard(Dashboard dashboard, SerializedProject project,
                                @Nullable Set<String> authorizedMembers,
                                @Nullable Set<String> dashboardReaderGroups,
                                @Nullable Set<String> dashboardReaderUsers) {
        try {
            // Only projects on the LEGACY permissions version honour dashboard.listed; on any
            // other version the field is always indexed as false.
            boolean listed = project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY && dashboard.listed;

            LuceneDocBuilder doc = startIndexingTaggableObject(dashboard, project, authorizedMembers);
            doc.addString("owner", dashboard.owner);
            doc.addBoolean("listed", listed);
            doc.addInt("numPages", dashboard.pages.size());
            // Titles and text bodies may contain project variables, so they are rendered with the
            // dashboard project's variables before being indexed.
            VariablesContext vc = variablesService.getForProject(dashboard.projectKey);

            // numTiles counts every entry of each page's flattened list, including null tiles that
            // the loop below skips.
            int numTiles = 0;
            JsonArray jsonPageLabels = new JsonArray();
            for (DashboardPage page : dashboard.pages) {
                List<Tile> flattenedTileList = page.getFlattenedTileList();

                numTiles += flattenedTileList.size();
                String pageTitle = dashboardsService.getDisplayedText(page.title, vc);
                if (StringUtils.isNotBlank(pageTitle)) {
                    // pageId is null-checked inside addPageLabel, so a page without an id adds no
                    // labels at all.
                    addPageLabel(jsonPageLabels, doc, page.id, null, "PAGE_TITLE", pageTitle);
                }

                for (Tile tile : flattenedTileList) {
                    if (tile == null) {
                        continue;
                    }

                    if (tile.tileType == Tile.TileType.INSIGHT) {
                        String tileTitle = null;
                        // When titleOptions is null, tileTitle stays null and the insight name is
                        // not used either, so the tile gets no label.
                        Insight insight = insightsService.getOrNullUnsafe(project.projectKey, tile.insightId);
                        if (tile.titleOptions != null) {
                            String insightName = insight == null ? null : insight.name;
                            // A blank rendered title falls back to the insight name, which is null
                            // when the insight cannot be found.
                            tileTitle = StringUtils.defaultIfBlank(dashboardsService.getDisplayedText(tile.titleOptions.title, vc), insightName);
                        }
                        if (StringUtils.isNotBlank(tileTitle)) {
                            addPageLabel(jsonPageLabels, doc, page.id, tile.insightId, "INSIGHT_TITLE", tileTitle);
                        }
                    }
                    // A tile can have its title and body indexed as two separate labels.
                    if (tile.tileType == Tile.TileType.TEXT) {
                        if (tile.titleOptions != null) {
                            String textTileTitle = dashboardsService.getDisplayedText(tile.titleOptions.title, vc);
                            if (StringUtils.isNotBlank(textTileTitle)) {
                                addPageLabel(jsonPageLabels, doc, page.id, null, "TEXT_TILE_TITLE", textTileTitle);
                            }
                        }

                        // The body is only indexed when the params are TextTileParams; other param
                        // types contribute no body label.
                        if (tile.tileParams instanceof TextTileParams textTileParams) {
                            String textTileBody = dashboardsService.getDisplayedText(textTileParams.text, vc);
                            if (StringUtils.isNotBlank(textTileBody)) {
                                addPageLabel(jsonPageLabels, doc, page.id, null, "TEXT_TILE_BODY", textTileBody);
                            }
                        }
                    }
                }
            }

            List<Tile.Box> miniatureBoxes = new ArrayList<>();
            List<String> insightTypes = new ArrayList<>();
            // Only the first page's top-level grid tiles feed the miniature, whereas numTiles
            // covers flattened tiles of all pages.
            for (Tile tile : dashboard.pages.get(0).grid.tiles) {
                miniatureBoxes.add(tile.box);
                if (tile.insightType != null) {
                    insightTypes.add(tile.insightType);
                }
            }

            doc.addInt("numTiles", numTiles);
            Gson gson = new Gson();
            // The two arrays are not index-aligned because tiles without an insightType add a box
            // but no type. For example, three tiles where one has no insightType give 3 boxes and
            // 2 insightTypes.
            doc.addString("miniatureBoxes", "{\"boxes\": " + gson.toJson(miniatureBoxes) + ", \"insightTypes\": " + gson.toJson(insightTypes) + "}");
            doc.addJson("pageLabels", gson.toJson(jsonPageLabels));
            // Callers may pass precomputed reader groups and users; null means they are derived
            // from the project here.
            doc.addStrings("authorized_dashboard_groups", (dashboardReaderGroups != null) ? dashboardReaderGroups : getDashboardReaderGroups(project));
            doc.addStrings("authorized_dashboard_users", (dashboardReaderUsers != null) ? dashboardReaderUsers : getDashboardReaderUsers(project));
            // With no workspaces cache, null is passed as the workspace information.
            finishIndexingTaggableObject(dashboard, project, doc, cache.workspacesCache == null ? null : cache.workspacesCache.get(dashboard.getRef()));
        } catch (Exception e) {
            logger.error("Failed to index dashboard " + dashboard.getFullId(), e);
        }
    }

    /**
     * Each label is written twice: as an object in the JSON array and as a value appended to the
     * flat "pageLabels.title" field.
     */
    private void addPageLabel(JsonArray jsonPageLabels, LuceneDocBuilder doc, @Nullable String pageId, @Nullable String insightId, String labelType, String title) {
        // Labels with a blank title or a blank page id are dropped silently.
        if (StringUtils.isBlank(title) || StringUtils.isBlank(pageId)) {
            return;
        }
        JsonObject jsonPageLabel = new JsonObject();

        jsonPageLabel.addProperty("pageId", pageId);
        jsonPageLabel.addProperty("labelType", labelType);
        jsonPageLabel.addProperty("title", title);
        // insightId is set only for insight tile labels; page and text tile labels omit the
        // property rather than store it as null.
        if (StringUtils.isNotBlank(insightId)) {
            jsonPageLabel.addProperty("insightId", insightId);
        }

        jsonPageLabels.add(jsonPageLabel);
        doc.appendString("pageLabels.title", title);
    }

    private void indexReport(Report report, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(report, project);
            finishIndexingTaggableObject(report, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index report " + report.getFullId(), e);
        }
    }

    private void indexWebApp(WebApp webApp, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(webApp, project);
            addSubtypeData(doc, IndexableType.WEB_APP, webApp.type);
            finishIndexingTaggableObject(webApp, project, doc, cache.workspacesCache != null ? cache.workspacesCache.get(webApp.getRef()) : null);
        } catch (Exception e) {
            logger.error("Failed to index web app " + webApp.getFullId(), e);
        }
    }

    private void indexCodeStudioObject(CodeStudioObject codeStudioObject, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(codeStudioObject, project);
            finishIndexingTaggableObject(codeStudioObject, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index code studio " + codeStudioObject.getFullId(), e);
        }
    }

    private void indexColumn(SchemaColumn column, SerializedProject project, SerializedDataset dataset, InternalDataCatalogService.TimelineDigest timeline, boolean isQuicklyShareable) {
        // INDEX_COLUMNS is read once, when the class is initialised, from
        // "dku.catalog.indexColumns" (default true). When it is false, columns are never indexed.
        if (!INDEX_COLUMNS) {
            return;
        }

        // This key identifies the column document and is also used in the failure log, which is
        // why it is built outside the try.
        String objectKey = InternalDataCatalogHelper.objectKey(
                dataset.projectKey,
                dataset.name,
                column.getName(),
                null
        );
        try {
            String type = IndexableType.COLUMN.index();
            // Column documents use the column analyzer and go to columnIndexManager instead of
            // going through finishIndexingTaggableObject.
            LuceneDocBuilder mainDocument = LuceneDocBuilder.from(type, columnLuceneMappingsAnalyzer, objectKey);
            // Access to a column follows the permissions of its dataset; it has no permissions of
            // its own.
            Set<String> authorizedMembers = getObjectAuthorizedMembers(project, ITaggingService.TaggableType.DATASET, dataset.name);
            addAuthorizedMembersDataColumns(mainDocument, project, ITaggingService.TaggableType.DATASET, dataset.getId(), authorizedMembers);
            addEditionDataFromTimelineColumns(mainDocument, timeline, type);
            mainDocument.addString("name", column.getName());
            mainDocument.addString("storedAs", column.getType().toString());
            mainDocument.addString("dataset", dataset.name);
            // Dataset-level values such as featureGroup, shortDesc and tags are copied onto every
            // column document of that dataset.
            mainDocument.addBoolean("fromFeatureGroup", dataset.featureGroup);
            mainDocument.addString("description", column.comment);
            mainDocument.addString("shortDesc", dataset.shortDesc);
            mainDocument.addString("meaning", column.getMeaning());
            mainDocument.addString("projectKey", project.projectKey);
            mainDocument.addString("projectName", project.name);
            mainDocument.addStrings("tag", dataset.tags);
            mainDocument.addBoolean("isQuicklyShareable", isQuicklyShareable);
            mainDocument.addString("type", column.getTypeString());
            mainDocument.addString("type_raw", column.getTypeString());

            columnIndexManager.addDocument(mainDocument);
        } catch (Exception e) {
            logger.error("Failed to index column " + objectKey, e);
        }
    }

    private void indexMeaning(UserDefinedMeaning meaning) {
        try {
            String type = IndexableType.MEANING.index();
            // Meanings are keyed by their id alone and take no project, so they are not scoped to
            // a project in this document.
            LuceneDocBuilder doc = LuceneDocBuilder.from(type, columnLuceneMappingsAnalyzer, meaning.id);
            doc.addString("id", meaning.id);
            doc.addString("udm_type", meaning.type.name());
            doc.addString("description", meaning.description);
            doc.addString("label", meaning.label);
            doc.addString("pattern", meaning.pattern);
            // entries and mappings are optional; when either is null, the corresponding JSON field
            // is omitted from the document.
            if (meaning.entries != null) {
                JsonArray jsonEntries = new JsonArray();
                for (UserDefinedMeaning.Entry entry : meaning.entries) {
                    JsonObject jsonEntryElement = new JsonObject();
                    jsonEntryElement.addProperty("value", entry.value);
                    jsonEntryElement.addProperty("color", entry.color);
                    jsonEntries.add(jsonEntryElement);
                }
                doc.addJson("entries", gson.toJson(jsonEntries));
            }
            if (meaning.mappings != null) {
                JsonArray jsonMappings = new JsonArray();
                for (UserDefinedMeaning.Mapping mapping : meaning.mappings) {
                    JsonObject jsonMappingsElement = new JsonObject();
                    jsonMappingsElement.addProperty("from", mapping.from);
                    JsonObject jsonMappingsToElement = new JsonObject();
                    // Each mapping is expected to have a non-null "to"; otherwise the exception
                    // aborts the whole meaning document.
                    jsonMappingsToElement.addProperty("value", mapping.to.value);
                    jsonMappingsToElement.addProperty("color", mapping.to.color);
                    jsonMappingsElement.add("to", jsonMappingsToElement);
                    jsonMappings.add(jsonMappingsElement);
                }
                doc.addJson("mappings", gson.toJson(jsonMappings));
            }

            columnIndexManager.addDocument(doc);
        } catch (Exception e) {
            logger.error("Failed to index meaning " + meaning.id, e);
        }
    }

    private void indexModelComparison(ModelComparison modelComparison, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(modelComparison, project);
            addSubtypeData(doc, IndexableType.MODEL_COMPARISON, modelComparison.getSubtype());
            finishIndexingTaggableObject(modelComparison, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index model comparison " + modelComparison.getFullId(), e);
        }
    }

    private void indexWorksheet(Worksheet worksheet, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(worksheet, project);
            doc.addString("dataset", worksheet.getDataSpec().inputDatasetSmartName);
            finishIndexingTaggableObject(worksheet, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index worksheet " + worksheet.getFullId(), e);
        }
    }

    private void indexZone(Zone zone, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(zone, project);
            finishIndexingTaggableObject(zone, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index zone " + zone.getFullId(), e);
        }
    }

    private void indexLabelingTask(LabelingTask task, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(task, project);
            JsonArray jsonInputs = new JsonArray();
            // Each input item becomes one JSON element that carries its role key, so a role with
            // several items produces several elements.
            for (Map.Entry<String, LabelingTask.InputRole> role : task.inputs.entrySet()) {
                for (LabelingTask.LabelingTaskInput labelingTaskInput : role.getValue().items) {
                    JsonObject jsonInputElement = new JsonObject();
                    jsonInputElement.addProperty("role", role.getKey());
                    jsonInputElement.addProperty("name", labelingTaskInput.ref);
                    // Failing to resolve an input's type only logs a warning; the input is still
                    // indexed, without a "type" property.
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(task.getProjectKey(), labelingTaskInput.ref);
                        jsonInputElement.addProperty("type", flowComputable.getType().name());
                    } catch (Exception e) {
                        logger.warnV("Unable to find a labeling task input type for computable %s: %s", labelingTaskInput.ref, ExceptionUtils.getMessageWithCauses(e));
                    }
                    jsonInputs.add(jsonInputElement);
                }
            }
            doc.addJson("inputs", gson.toJson(jsonInputs));

            JsonArray jsonOutputs = new JsonArray();
            for (Map.Entry<String, LabelingTask.OutputRole> role : task.outputs.entrySet()) {
                for (LabelingTask.LabelingTaskOutput recipeOutput : role.getValue().items) {
                    String name = recipeOutput.ref;
                    String type = null;
                    // Outputs follow the same rule as inputs: an unresolved type is logged and the
                    // "type" property is left out.
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(task.getProjectKey(), recipeOutput.ref);
                        type = flowComputable.getType().name();
                    } catch (Exception e) {
                        logger.warnV("Unable to find a labeling task output type for computable %s: %s", recipeOutput.ref, ExceptionUtils.getMessageWithCauses(e));
                    }

                    JsonObject jsonOutputElement = new JsonObject();
                    jsonOutputElement.addProperty("role", role.getKey());
                    jsonOutputElement.addProperty("name", name);
                    if (type != null) {
                        jsonOutputElement.addProperty("type", type);
                    }
                    jsonOutputs.add(jsonOutputElement);
                }
            }
            doc.addJson("outputs", gson.toJson(jsonOutputs));

            addSubtypeData(doc, IndexableType.LABELING_TASK, task.getSubtype());
            finishIndexingTaggableObject(task, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index labeling task " + task.getFullId());
        }
    }

    private void indexAgentReview(AgentReview agentReview, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(agentReview, project);
            finishIndexingTaggableObject(agentReview, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index agent review " + agentReview.getFullId());
        }
    }

    private void indexKnowledgeBank(RetrievableKnowledge knowledgeBank, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(knowledgeBank, project);
            finishIndexingTaggableObject(knowledgeBank, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index knowledge bank " + knowledgeBank.getFullId());
        }
    }

    private void indexPromptStudio(PromptStudio promptStudio, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(promptStudio, project);
            finishIndexingTaggableObject(promptStudio, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index prompt studio " + promptStudio.getFullId());
        }
    }


    // =============================================
    //  Indexation cache
    // =============================================

    private IndexationCache cache = new IndexationCache();

    // =============================================
    //  Other used variables
    // =============================================

    private static final boolean INDEX_COLUMNS = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.indexColumns", true);
}
