package com.daltetra.dip.gh;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.badges.ProjectBadges;
import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.ProjectBadgesDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.projects.importexport.ExportedProject;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReport;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReportSummary;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.util.WebAppUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GovernIntegrationService {

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private SavedModelsCRUDService savedModelsCRUDService;

    @Autowired
    private TimelinesService timelinesService;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    @Autowired
    private PromptStudioDAO promptStudioDAO;

    @Autowired
    private AgentReviewsDAO agentReviewsDAO;

    @Autowired
    private WebAppsDAO webAppsDAO;

    @Autowired
    private ProjectBadgesDAO projectBadgesDAO;

    @Autowired
    private ProjectFoldersService projectFoldersService;

    /**
     * Recipe types counted as LLM usage, both for recipes of a live project and for recipes read
     * from a bundle archive.
     */
    private static final Set<String> llmRecipeTypes = new HashSet<>(Arrays.asList(
        "nlp_llm_user_provided_classification",
        "nlp_llm_model_provided_classification",
        "prompt",
        "nlp_llm_summarization",
        "nlp_llm_rag_embedding",
        "nlp_llm_finetuning"
    ));

    private static final DKULogger logger = DKULogger.getLogger("dku.services.govern-integration");

    private void fillProjectStandardsReportDetails(
        @Nullable ProjectStandardsRunReport report,
        @Nullable ProjectStandardsRunReportSummary reportSummary,
        Map<String, Object> details
    ) {
        // Severity counts are read by index from nbOfChecksBySeverity, from 5 for critical down to
        // 0 for successful checks. Every key is always written, with null when there is no
        // summary, so consumers see the same key set either way.
        details.put("project_standards_critical",
                    reportSummary != null ? reportSummary.nbOfChecksBySeverity.get(5) : null);
        details.put("project_standards_high",
                    reportSummary != null ? reportSummary.nbOfChecksBySeverity.get(4) : null);
        details.put("project_standards_medium",
                    reportSummary != null ? reportSummary.nbOfChecksBySeverity.get(3) : null);
        details.put("project_standards_low",
                    reportSummary != null ? reportSummary.nbOfChecksBySeverity.get(2) : null);
        details.put("project_standards_lowest",
                    reportSummary != null ? reportSummary.nbOfChecksBySeverity.get(1) : null);
        details.put("project_standards_success",
                    reportSummary != null ? reportSummary.nbOfChecksBySeverity.get(0) : null);
        details.put("project_standards_not_applicable",
                    reportSummary != null ? reportSummary.nbOfChecksNotApplicable : null);
        details.put("project_standards_error",
                    reportSummary != null ? reportSummary.nbOfChecksInError : null);

        // The whole report is serialized to one JSON string and nested under "value", so the
        // detail holds a string property rather than the report's object tree. Without a report
        // the detail is null.
        JsonObject projectStandardsWrapper = null;
        if (report != null) {
            projectStandardsWrapper = new JsonObject();
            projectStandardsWrapper.addProperty("value", JSON.json(report));
        }
        details.put("project_standards_definition", projectStandardsWrapper);
    }

    private void fillProjectLocation(List<ProjectFolder> projectLocation, Map<String, Object> details) {
        // Nothing is written when the location is null or empty, so the two keys are either both
        // present or both absent. Ids and names are parallel lists in folder order.
        if (projectLocation != null && details != null && !projectLocation.isEmpty()) {
            int size = projectLocation.size();
            List<String> ids = new ArrayList<>(size);
            List<String> names = new ArrayList<>(size);
            for (ProjectFolder folder : projectLocation) {
                ids.add(folder.id);
                names.add(folder.name);
            }
            details.put("project_location_folder_ids", ids);
            details.put("project_location_folder_names", names);
        }

    }
    private String getCreationDateOrBlank(TaggableObjectsService.TaggableObject taggableObject) {
        // Projects use the uncached timeline lookup, while other object types use the cached one.
        final TimelineItem timelineItem = taggableObject.getTaggableType() == ITaggingService.TaggableType.PROJECT
                ? timelinesService.getFirstForObjectNoCache(taggableObject.getTaggableType(), taggableObject.getProjectKey(), taggableObject.getId())
                : timelinesService.getFirstForObject(taggableObject.getTaggableType(), taggableObject.getProjectKey(), taggableObject.getId());
        if (timelineItem != null) {
            return Long.toString(timelineItem.time);
        }
        // With no timeline item, the creation tag's timestamp is used only when positive.
        // Otherwise the result is an empty string, never null.
        if (taggableObject.creationTag != null && taggableObject.creationTag.getLastModifiedOn() > 0) {
            return Long.toString(taggableObject.creationTag.getLastModifiedOn());
        }
        return "";
    }
    private ProjectDetails getProjectDetails(String projectKey) throws IOException {


        List<Pair<SerializedRecipe, String>> llmRecipesAndPayloads = recipesDAO.listUnsafe(projectKey).stream()
            .filter(recipe -> llmRecipeTypes.contains(recipe.getType()))
            .map(recipe -> {
                // A failed payload read is logged and the recipe is kept with a null payload, so
                // one unreadable file neither drops the recipe from LLM usage nor fails the whole
                // call.
                String payloadOrNull = null;
                try {
                    payloadOrNull = recipesDAO.getPayloadOrNull(projectKey, recipe.getId());
                } catch (IOException e) {
                    logger.warn("Cannot retrieve the recipe payload", e);
                }
                return ImmutablePair.<SerializedRecipe, String>of(recipe, payloadOrNull);
            })
            .collect(Collectors.toList());

        // Knowledge banks with a blank or whitespace-only embedding LLM id are left out, the same
        // rule the bundle parser applies.
        List<RetrievableKnowledge> retrievableKnowledgesWithEmbeddingLLMId = retrievableKnowledgeDAO.listUnsafe(projectKey).stream()
            .filter(knowledgeBank -> StringUtils.isNotBlank(knowledgeBank.embeddingLLMId))
            .collect(Collectors.toList());

        List<SavedModel> augmentedSavedModels = savedModelsCRUDService.listUnsafe(projectKey).stream()
            .filter(sm -> sm.savedModelType == SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM)
            .filter(sm -> sm.inlineVersions.stream().anyMatch(iv -> StringUtils.isNotBlank(iv.ragllmSettings.llmId)))
            .collect(Collectors.toList());

        // Only presence matters for prompt studios and agent reviews, whereas answers web apps are
        // counted.
        boolean hasPromptStudioUsage = !promptStudioDAO.listUnsafe(projectKey).isEmpty();
        boolean hasAgentReviewUsage = !agentReviewsDAO.listUnsafe(projectKey).isEmpty();
        long answersWebappsCount = webAppsDAO.listUnsafe(projectKey).stream()
            .filter(WebAppUtils::isDaltetraAnswers)
            .count();

        List<TypeBadge> projectBadges = projectBadgesDAO.read(projectKey).listBadges();
        List<ProjectFolder> projectLocation = projectFoldersService.getProjectLocation_Uncheck(projectKey);

        return new ProjectDetails(
            projectsService.getMandatoryUnsafe(projectKey),
            new LLMUsage(
                llmRecipesAndPayloads,
                retrievableKnowledgesWithEmbeddingLLMId,
                augmentedSavedModels,
                hasPromptStudioUsage,
                hasAgentReviewUsage,
                answersWebappsCount
            ),
            projectBadges,
            projectLocation
        );
    }

    /**
     * Details gathered from a live project, the counterpart of BundleDetails for an archived
     * bundle.
     */
    private record ProjectDetails(
        SerializedProject serializedProject,
        LLMUsage llmUsage,
        List<TypeBadge> projectGenAIBadges,
        List<ProjectFolder> projectLocation) {}

    /**
     * Gathers export user info, LLM usage, badges and the project standards report from a bundle
     * archive in one pass over its entries. Archive and parse errors are logged rather than
     * thrown.
     */
    private static class BundleDetails {
        private final ExportedProject.@Nullable ExportUserInfo exportUserInfo;
        private final LLMUsage llmUsage;
        /**
         * Not final because the constructor first sets an empty list and then replaces it when
         * badges.json is read.
         */
        private List<TypeBadge> projectGenAIBadges;
        private final @Nullable ProjectStandardsRunReport projectStandardsReport;
        private final @Nullable ProjectStandardsRunReportSummary projectStandardsReportSummary;

        private BundleDetails(File bundleArchive) {
            ExportedProject.ExportUserInfo exportUserInfo = null;
            ProjectStandardsRunReport projectStandardsReport = null;
            final List<Pair<SerializedRecipe, String>> llmRecipesAndPayloads = new ArrayList<>();
            final List<RetrievableKnowledge> knowledgeBanksWithEmbeddingLLMId = new ArrayList<>();
            final List<SavedModel> augmentedSavedModels = new ArrayList<>();
            final List<PromptStudio> promptStudios = new ArrayList<>();
            final List<AgentReview> agentReviews = new ArrayList<>();
            final List<WebApp> answersWebApps = new ArrayList<>();
            projectGenAIBadges = new ArrayList<>();
            try (
                ZipFile zipFile = new ZipFile(bundleArchive)
            ) {
                // A missing manifest, or one with no export user info, leaves exportUserInfo null.
                ZipEntry manifestEntry = zipFile.getEntry("export-manifest.json");
                if (manifestEntry != null) {
                    ExportedProject exportManifest =
                        JSON.parse(zipFile.getInputStream(manifestEntry), ExportedProject.class);
                    if (exportManifest != null && exportManifest.exportUserInfo != null) {
                        exportUserInfo = exportManifest.exportUserInfo;
                    }
                }
                // Try Bundle Report
                ZipEntry projectStandardsReportEntry = zipFile.getEntry("project-standards-bundle-report.json");
                // Without this entry the report and its summary both stay null, and every project
                // standards detail is written as null.
                if(projectStandardsReportEntry != null) {
                    projectStandardsReport = JSON.parse(zipFile.getInputStream(projectStandardsReportEntry), ProjectStandardsRunReport.class);
                }

                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String entryName = entry.getName();
                    // Each entry kind is parsed in its own try, so a malformed recipe, model or
                    // web app is logged and skipped without stopping the scan of later entries or
                    // other kinds.
                    try {
                        if (entryName.startsWith("project_config/recipes/") && entryName.endsWith(".json")) {
                            SerializedRecipe recipe =
                                JSON.parse(zipFile.getInputStream(entry), SerializedRecipe.class);
                            // The id comes from the entry path, not from the file contents. For
                            // example, "project_config/recipes/compute_x.json" gives "compute_x",
                            // and for a recipe of type prompt the payload is then looked up as
                            // "project_config/recipes/compute_x.prompt".
                            recipe.setId(StringUtils.substringBetween(entryName, "project_config/recipes/", ".json"));
                            if (llmRecipeTypes.contains(recipe.getType())) {
                                String payloadEntryName = "project_config/recipes/" + recipe.getId() + "." + recipe.getType();
                                ZipEntry payloadZipEntry = null;
                                try {
                                    payloadZipEntry = zipFile.getEntry(payloadEntryName);
                                } catch (Exception e) {
                                    logger.error("Cannot retrieve recipe payload from bundle: " + bundleArchive.getAbsolutePath() + " : " + payloadEntryName, e);
                                }
                                if (payloadZipEntry != null) {
                                    llmRecipesAndPayloads.add(ImmutablePair.of(
                                        recipe,
                                        IOUtils.toString(zipFile.getInputStream(payloadZipEntry), StandardCharsets.UTF_8)
                                    ));
                                } else {
                                    // A recipe whose payload entry is absent is still reported,
                                    // paired with null, matching the live-project path where a
                                    // failed payload read also yields null.
                                    llmRecipesAndPayloads.add(ImmutablePair.of(recipe, null));
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Cannot retrieve recipe from bundle: " + bundleArchive.getAbsolutePath() + " : " + entryName, e);
                    }
                    try {
                        if (entryName.startsWith("project_config/knowledge-banks/") && entryName.endsWith(".json")) {
                            RetrievableKnowledge knowledgeBank =
                                JSON.parse(zipFile.getInputStream(entry), RetrievableKnowledge.class);
                            knowledgeBank.setId(StringUtils.substringBetween(entryName, "project_config/knowledge-banks/", ".json"));
                            if (StringUtils.isNotBlank(knowledgeBank.embeddingLLMId)) {
                                knowledgeBanksWithEmbeddingLLMId.add(knowledgeBank);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Cannot retrieve knowledge bank from bundle: " + bundleArchive.getAbsolutePath() + " : " + entryName, e);
                    }
                    try {
                        if (entryName.startsWith("project_config/saved_models/") && entryName.endsWith(".json")) {
                            SavedModel savedModel =
                                JSON.parse(zipFile.getInputStream(entry), SavedModel.class);
                            savedModel.setId(StringUtils.substringBetween(entryName, "project_config/saved_models/", ".json"));
                            if (savedModel.savedModelType == SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM &&
                                savedModel.inlineVersions.stream().anyMatch(iv -> StringUtils.isNotBlank(iv.ragllmSettings.llmId)))
                            {
                                augmentedSavedModels.add(savedModel);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Cannot retrieve augmented saved model from bundle: " + bundleArchive.getAbsolutePath() + " : " + entryName, e);
                    }
                    try {
                        if (entryName.startsWith("project_config/prompt-studios/") && entryName.endsWith(".json")) {
                            PromptStudio promptStudio =
                                JSON.parse(zipFile.getInputStream(entry), PromptStudio.class);
                            promptStudio.setId(StringUtils.substringBetween(entryName, "project_config/prompt-studios/", ".json"));
                            promptStudios.add(promptStudio);
                        }
                    } catch (Exception e) {
                        logger.error("Cannot retrieve prompt studio from bundle: " + bundleArchive.getAbsolutePath() + " : " + entryName, e);
                    }
                    try {
                        if (entryName.startsWith("project_config/agent_reviews/") && entryName.endsWith(".json")) {
                            AgentReview agentReview = JSON.parse(zipFile.getInputStream(entry), AgentReview.class);
                            agentReview.setId(StringUtils.substringBetween(entryName, "project_config/agent_reviews/", ".json"));
                            agentReviews.add(agentReview);
                        }
                    } catch (Exception e) {
                        logger.error("Cannot retrieve agent review from bundle: " + bundleArchive.getAbsolutePath() + " : " + entryName, e);
                    }
                    try {
                        if (entryName.startsWith("project_config/web_apps/") && entryName.endsWith(".json")) {
                            WebApp webApp = JSON.parse(zipFile.getInputStream(entry), WebApp.class);
                            webApp.setId(StringUtils.substringBetween(entryName, "project_config/web_apps/", ".json"));
                            if (WebAppUtils.isDaltetraAnswers(webApp)) {
                                answersWebApps.add(webApp);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Cannot retrieve webapp from bundle: " + bundleArchive.getAbsolutePath() + " : " + entryName, e);
                    }
                    try {
                        // Matched by exact name. If the archive held it more than once, the last
                        // one read would win, and without it the badge list stays empty.
                        if (entryName.equals("project_config/badges.json")) {
                            ProjectBadges projectBadges = JSON.parse(zipFile.getInputStream(entry), ProjectBadges.class);
                            projectGenAIBadges = projectBadges.listBadges();
                        }
                    } catch (Exception e) {
                        logger.error("Cannot retrieve ai types badges from bundle: " + bundleArchive.getAbsolutePath() + " : " + entryName, e);
                    }

                }
            } catch (Exception e) {
                // A failure opening or reading the archive is logged, not thrown. The fields are
                // then built from whatever was gathered before the failure, which can mean empty
                // lists and a null user info and report.
                logger.error("Cannot parse bundle file: " + bundleArchive.getAbsolutePath(), e);
            }
            this.exportUserInfo = exportUserInfo;
            this.llmUsage = new LLMUsage(
                llmRecipesAndPayloads,
                knowledgeBanksWithEmbeddingLLMId,
                augmentedSavedModels,
                !promptStudios.isEmpty(),
                !agentReviews.isEmpty(),
                answersWebApps.size());
            this.projectStandardsReport = projectStandardsReport;
            // The summary exists only when a bundle report was found and parsed, and it is derived
            // from that report rather than read from the archive.
            this.projectStandardsReportSummary = projectStandardsReport == null ? null : new ProjectStandardsRunReportSummary(projectStandardsReport);
        }
    }

}
