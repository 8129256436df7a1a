/*
 * Serves the per-project search endpoint, which scores the objects of one project against a
 * free-text query and returns the best-scoring hits as JSON. search reads the permission, the
 * query tokens, the recent-keys list and the optional type filter, then passes each relevant
 * listing through taggableObjectsMatches. That method calls taggableObjectMatch for each object,
 * which builds the object's recent-key and asks matchScore for a score. Objects that score zero
 * are dropped, and the survivors are sorted by the shared comparator and cut to the requested
 * count.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationComparatorsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dashboards.DashboardsDAO;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.reports.ReportsDAO;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ObjectFinder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class SearchController extends DIPInternalControllerBase {

    /**
     * One ranked result serialized back to the client; score drives ordering first and
     * lastModified breaks ties, both in descending order.
     */
    public static class SearchHit {
        public SearchHit(ITaggingService.TaggableType type, String projectKey, String id, String displayName, int score, long lastModified,
                String subtype, List<String> tags) {
            super();
            this.type = type;
            this.projectKey = projectKey;
            this.id = id;
            this.displayName = displayName;
            this.score = score;
            this.lastModified = lastModified;
            this.subtype = subtype;
            this.tags = tags;
        }
        public int score;
        public long lastModified;
        public ITaggingService.TaggableType type;
        public String projectKey;
        public String id;
        public String displayName;
        public String subtype;
        public List<String> tags = new ArrayList<>();
    }

    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private IJupyterService jupyterService;
    @Autowired
    private SQLNotebooksDAO sqlNotebooksDAO;
    @Autowired
    private SearchNotebooksDAO searchNotebooksDAO;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired
    private InsightsDAO insightsDAO;
    @Autowired
    private ManagedFolderDAO managedFoldersDAO;
    @Autowired
    private ScenariosDAO scenariosDAO;
    @Autowired
    private DashboardsDAO dashboardsDAO;
    @Autowired
    private WebAppsDAO webAppsDAO;
    @Autowired
    private ReportsDAO reportsDAO;
    @Autowired
    private ArticlesDAO articlesDAO;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private WorksheetsService worksheetsService;
    @Autowired
    private ZonesDAO zonesDAO;
    @Autowired
    private ModelEvaluationComparatorsDAO modelEvaluationComparatorsDAO;
    @Autowired
    private LabelingTasksDAO labelingTasksDAO;

    /**
     * Returns 0 unless every token matches the object somewhere, so tokens combine with AND
     * semantics; otherwise it sums per-token points, a recency bonus and a small per-type bonus.
     */
    private int matchScore(String name, String key, String type, String subtype, Object object, String[] tokens, List<String> recentKeys) {
        int score = 0;
        // Each token can score on type, on subtype and on one of three name/content tiers, so a
        // single token can add more than 200 points.
        for(String token : tokens) {
            // A query of only whitespace trims to "" and splits to one empty token, so it lands
            // here and no object matches at all.
            if(StringUtils.isBlank(token)) return 0;
            boolean tokenMatches = false;
            if(StringUtils.startsWithIgnoreCase(type, token)) {
                tokenMatches = true;
                score += 100;
            }
            if(StringUtils.startsWithIgnoreCase(subtype, token)) {
                tokenMatches = true;
                score += 100;
            }
            if(StringUtils.startsWithIgnoreCase(name, token)) {
                tokenMatches = true;
                // Shorter names gain more from a prefix match: a token "sal" against "sales"
                // (length 5) adds 200 + round(2000/5) = 600, but against a 20-character name it
                // adds only 300.
                score += 200 + Math.round(2000.0/name.length());
            } else if(name.toLowerCase().contains(token)) {
                tokenMatches = true;
                score += 200;
            } else if(ObjectFinder.matches(object, token)) {
                tokenMatches = true;
                score += 50;
            }
            // A single unmatched token rejects the whole object, even if earlier tokens scored.
            if(!tokenMatches) return 0;
        }

        // The key must have the projectKey:TYPE:id form built by getKey to be found here; a
        // position earlier in the list earns more, e.g. index 0 adds 200, index 1 adds 100 and
        // index 3 adds 50.
        if(recentKeys.contains(key)) {
            score += Math.round(200.0/ (1 + recentKeys.indexOf(key)));
        }

        // The type is the enum constant name, so it is lowercased before matching these case
        // labels; for example, a DATASET gains 10 and breaks near-ties in its favour.
        switch(type.toLowerCase()) {
            case "dataset": score += 10; break;
            case "analysis": score += 9; break;
            case "sql_notebook":
            case "jupyter_notebook": score += 9; break;
        }
        return score;
    }
    /**
     * Returns null rather than a zero-score hit so that callers can filter with a simple null
     * check.
     */
    private SearchHit taggableObjectMatch(TaggableObjectsService.TaggableObject object, String[] tokens, List<String> recentIds) {
        String key = getKey(object.getProjectKey(), object.getId(), object.getTaggableType());
        String type = object.getTaggableType().name();
        String subtype = object.getSubtype();
        int score = matchScore(object.getDisplayName(), key, type, subtype, object, tokens, recentIds);
        // Zero means at least one token failed to match, or the query was blank.
        if(score > 0) {
            return new SearchHit(object.getTaggableType(), object.getProjectKey(), object.getId(), object.getDisplayName(), score, 42, object.getSubtype(), object.tags);
        } else {
            return null;
        }
    }

    /**
     * Keeps the order of the input list; this matters because the later stable sort leaves
     * equal-ranked hits in this order.
     */
    private List<SearchHit> taggableObjectsMatches(List<? extends TaggableObjectsService.TaggableObject> objects, String[] tokens, List<String> recentKeys) {
        List<SearchHit> ret = new ArrayList<>();
        for(TaggableObjectsService.TaggableObject obj : objects) {
            SearchHit sh = taggableObjectMatch(obj, tokens, recentKeys);
            if(sh != null) ret.add(sh);
        }
        return ret;
    }

    /**
     * Orders by higher score first, then by higher lastModified, and returns 0 on a full tie;
     * Collections.sort is stable, so tied hits stay in the order they were added.
     */
    private Comparator<SearchHit> comparator = new Comparator<SearchController.SearchHit>() {
        @Override
        public int compare(SearchHit a, SearchHit b) {
            return a.score > b.score ? -1 : a.score < b.score ? 1 : a.lastModified > b.lastModified ? -1 : a.lastModified < b.lastModified ? 1 : 0;
        }
    };

    @AuditedCall(value={"msgType","project-search", "projectKey", "${projectKey}", "query", "${query}"})
    @RequestMapping("/api/home/project-search")
    public void search(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String query
            , @RequestParam(required=false, defaultValue="") String taggableType
            , @RequestParam(required=false, defaultValue="") String serializedRecentKeys
            , @RequestParam(required=false, defaultValue="20") int nb) throws Exception {

        // The read transaction stays open across the permission check, every listing and the JSON
        // write, and is closed when the try block exits.
        try(Transaction t = transactionService.beginRead()) {
            // Runs before any listing, so a caller without READ_CONF on the project gets no
            // objects at all.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            List<SearchHit> magicItems = new ArrayList<>();

            String[] tokens = null;
            List<String> recentKeys;
            // Expects a JSON array of strings; when the parameter is absent or blank, an empty
            // list is used, so no recency bonus applies.
            if(StringUtils.isNotBlank(serializedRecentKeys)) {
                Type listType = new TypeToken<ArrayList<String>>() {}.getType();
                recentKeys = (List<String>) new Gson().fromJson(serializedRecentKeys, listType);
            } else {
                recentKeys = new ArrayList<>();
            }

            // The lowercased query is split on runs of whitespace after trimming, so for example "
            // My  Data " becomes the tokens ["my", "data"].
            if(query != null) {
                query = query.toLowerCase();
                tokens = query.trim().split("\\s+");
            }

            ITaggingService.TaggableType type = null;
            // valueOf needs the exact enum constant name and throws IllegalArgumentException for
            // any other text.
            if (StringUtils.isNotBlank(taggableType)) {
                type = ITaggingService.TaggableType.valueOf(taggableType);
            }

            // With no filter, each listing below is scored and added in turn; the order of these
            // calls sets the tie order after sorting.
            if (type == null) {
                magicItems.addAll(taggableObjectsMatches(datasetsDAO.listUnsafe(projectKey), tokens, recentKeys));
                magicItems.addAll(taggableObjectsMatches(recipesDAO.listUnsafe(projectKey), tokens, recentKeys));
                magicItems.addAll(taggableObjectsMatches(sqlNotebooksDAO.listUnsafe(projectKey), tokens, recentKeys));
                magicItems.addAll(taggableObjectsMatches(searchNotebooksDAO.listUnsafe(projectKey), tokens, recentKeys));
                magicItems.addAll(taggableObjectsMatches(jupyterService.listUnsafe(DSSAuthCtx.newNone(), projectKey), tokens, recentKeys));
                magicItems.addAll(taggableObjectsMatches(analysisCRUDService.listCoreUnsafe(projectKey, null), tokens, recentKeys));
                magicItems.addAll(taggableObjectsMatches(savedModelsDAO.listUnsafe(projectKey), tokens, recentKeys));
                magicItems.addAll(taggableObjectsMatches(modelEvaluationStoresDAO.listUnsafe(projectKey), tokens, recentKeys));
                magicItems.addAll(taggableObjectsMatches(insightsDAO.listUnsafe(projectKey), tokens, recentKeys));
                magicItems.addAll(taggableObjectsMatches(managedFoldersDAO.listUnsafe(projectKey), tokens, recentKeys));
                magicItems.addAll(taggableObjectsMatches(scenariosDAO.listUnsafe(projectKey), tokens, recentKeys));
                magicItems.addAll(taggableObjectsMatches(dashboardsDAO.listUnsafe(projectKey), tokens, recentKeys));
                magicItems.addAll(taggableObjectsMatches(webAppsDAO.listUnsafe(projectKey), tokens, recentKeys));
                magicItems.addAll(taggableObjectsMatches(articlesDAO.listUnsafe(projectKey), tokens, recentKeys));
                magicItems.addAll(taggableObjectsMatches(worksheetsService.listWorksheets(projectKey, null), tokens, recentKeys));
                magicItems.addAll(taggableObjectsMatches(modelEvaluationComparatorsDAO.listUnsafe(projectKey), tokens, recentKeys));
                magicItems.addAll(taggableObjectsMatches(labelingTasksDAO.listUnsafe(projectKey), tokens, recentKeys));
            } else {
                // Called before the switch, so a type it rejects never reaches a listing.
                type.assertNotFakeType();
                switch (type) {
                    case ANALYSIS: magicItems.addAll(taggableObjectsMatches(analysisCRUDService.listCoreUnsafe(projectKey,null), tokens, recentKeys)); break;
                    case STATISTICS_WORKSHEET: magicItems.addAll(taggableObjectsMatches(worksheetsService.listWorksheets(projectKey, null), tokens, recentKeys)); break;
                    case DASHBOARD: magicItems.addAll(taggableObjectsMatches(dashboardsDAO.listUnsafe(projectKey), tokens, recentKeys)); break;
                    case DATASET: magicItems.addAll(taggableObjectsMatches(datasetsDAO.listUnsafe(projectKey), tokens, recentKeys)); break;
                    case INSIGHT: magicItems.addAll(taggableObjectsMatches(insightsDAO.listUnsafe(projectKey), tokens, recentKeys)); break;
                    case JUPYTER_NOTEBOOK: magicItems.addAll(taggableObjectsMatches(jupyterService.listUnsafe(DSSAuthCtx.newNone(), projectKey), tokens, recentKeys)); break;
                    case MANAGED_FOLDER: magicItems.addAll(taggableObjectsMatches(managedFoldersDAO.listUnsafe(projectKey), tokens, recentKeys)); break;
                    case RECIPE: magicItems.addAll(taggableObjectsMatches(recipesDAO.listUnsafe(projectKey), tokens, recentKeys)); break;
                    // Under this filter, saved models are listed and scored together with labeling
                    // tasks.
                    case LABELING_TASK: magicItems.addAll(taggableObjectsMatches(labelingTasksDAO.listUnsafe(projectKey), tokens, recentKeys)); 
                                        magicItems.addAll(taggableObjectsMatches(savedModelsDAO.listUnsafe(projectKey), tokens, recentKeys));
                                        break;
                    case SAVED_MODEL: magicItems.addAll(taggableObjectsMatches(savedModelsDAO.listUnsafe(projectKey), tokens, recentKeys)); break;
                    case MODEL_EVALUATION_STORE: magicItems.addAll(taggableObjectsMatches(modelEvaluationStoresDAO.listUnsafe(projectKey), tokens, recentKeys)); break;
                    case SCENARIO: magicItems.addAll(taggableObjectsMatches(scenariosDAO.listUnsafe(projectKey), tokens, recentKeys)); break;
                    case SQL_NOTEBOOK: magicItems.addAll(taggableObjectsMatches(sqlNotebooksDAO.listUnsafe(projectKey), tokens, recentKeys)); break;
                    case SEARCH_NOTEBOOK: magicItems.addAll(taggableObjectsMatches(searchNotebooksDAO.listUnsafe(projectKey), tokens, recentKeys)); break;
                    case WEB_APP: magicItems.addAll(taggableObjectsMatches(webAppsDAO.listUnsafe(projectKey), tokens, recentKeys)); break;
                    case REPORT: magicItems.addAll(taggableObjectsMatches(reportsDAO.listUnsafe(projectKey), tokens, recentKeys)); break;
                    case ARTICLE: magicItems.addAll(taggableObjectsMatches(articlesDAO.listUnsafe(projectKey), tokens, recentKeys)); break;
                    // Both of these types refer to objects above project level, so they are
                    // rejected with an error rather than returning an empty result.
                    case DATA_COLLECTION: throw new IllegalArgumentException("Cannot search for a data collection within a project");
                    case PROJECT: throw new IllegalArgumentException("Cannot search for a project within a project");
                    case FLOW_ZONE: magicItems.addAll(taggableObjectsMatches(zonesDAO.listUnsafe(projectKey), tokens, recentKeys)); break;
                    case MODEL_COMPARISON: magicItems.addAll(taggableObjectsMatches(modelEvaluationComparatorsDAO.listUnsafe(projectKey), tokens, recentKeys)); break;
                }
            }

            // Sorts the list in place, so the later subList view reflects the ranked order.
            Collections.sort(magicItems, comparator);
            // Writes at most nb hits; with fewer matches than nb the whole list is sent, and nb =
            // 0 sends an empty array.
            writeJSON(resp, magicItems.subList(0, Math.min(nb, magicItems.size())));
        }

    }

    /**
     * Builds keys such as "PROJ:DATASET:orders"; the type part uses the enum's string form, and
     * clients must send recent keys in this same format.
     */
    private String getKey(String projectKey, String name, ITaggingService.TaggableType type) {
        return projectKey + ':' + type + ':' + name;
    }

    static DKULogger logger = DKULogger.getLogger("dku.search");
}
