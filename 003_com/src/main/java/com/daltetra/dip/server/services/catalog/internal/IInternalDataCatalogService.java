/*
 * Declares the internal catalog search service. It covers string-based and prebuilt-query
 * searches, dataset, column and meaning searches, facet listing, lookup by id, data collection
 * queries, per-type details readers, hit post-processing to JSON, query building and flushing.
 * Most searches take an Options object whose chained with-methods set result size, highlighting,
 * aggregation, hit counting, grouping and explain settings. MAX_RESULTS, read from application
 * parameters, bounds the sizes Options accepts through withMaxSize. IndexedObjectFields holds
 * field name constants.
 */
package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.datacatalog.UIDataCatalog;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.catalog.LuceneIndexException;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

public interface IInternalDataCatalogService {

  /**
   * Mutable settings holder: each with-method changes this instance and returns it, so calls
   * chain. An instance reused across searches keeps earlier changes. Fields outside the
   * constructor start with needsHits true, grouping and the retry flag false, both explain values
   * null and an empty facet set.
   */
  static class Options {
    private int maxSize;
    private boolean highlightDisabled;
    private boolean needsAggregation;
    private boolean accurateTotalHits;
    private boolean needsGrouping = false;
    private boolean needsHits = true;
    private boolean retriedWithEscapedQueryString = false;
    private String explainDocId;
    private String explainDocType;
    /**
     * withOwnFilteredFacets replaces this reference instead of copying the set, so the caller's
     * set is then shared with this object.
     */
    private Set<String> ownFilteredFacets = new HashSet<>();

    /**
     * Unlike withMaxSize, the constructor stores maxSize as given, without the range check.
     */
    public Options(int maxSize, boolean highlightDisabled, boolean needsAggregation, boolean accurateTotalHits) {
      this.maxSize = maxSize;
      this.highlightDisabled = highlightDisabled;
      this.needsAggregation = needsAggregation;
      this.accurateTotalHits = accurateTotalHits;
    }

    /**
     * Default options: MAX_RESULTS results, highlighting enabled, aggregations on, and total hits
     * not required to be accurate. A new instance is built per call, so callers can modify it
     * without affecting others.
     */
    public static Options getDefaultOptions() {
      return new Options(MAX_RESULTS, false, true, false);
    }

    public Options withHits(boolean needsHits) {
      this.needsHits = needsHits;
      return this;
    }

    /**
     * This flag can only be turned on; no method in Options sets it back to false.
     */
    public Options withRetriedWithEscapedQueryString() {
      this.retriedWithEscapedQueryString = true;
      return this;
    }

    public Options withAggregations(boolean needsAggregation) {
      this.needsAggregation = needsAggregation;
      return this;
    }

    /**
     * Null is accepted here; getOwnFilteredFacets then returns null instead of the empty default
     * set.
     */
    public Options withOwnFilteredFacets(Set<String> ownFilteredFacets) {
      this.ownFilteredFacets = ownFilteredFacets;
      return this;
    }

    public Options withAccurateTotalHits(boolean accurateTotalHits) {
      this.accurateTotalHits = accurateTotalHits;
      return this;
    }

    /**
     * Values outside 1..MAX_RESULTS are ignored and the previous size stays. For example, with
     * MAX_RESULTS at 100, withMaxSize(50) sets 50, while withMaxSize(0), withMaxSize(-3) and
     * withMaxSize(500) leave the size unchanged.
     */
    public Options withMaxSize(int maxSize) {
      if (maxSize > 0 && maxSize <= MAX_RESULTS) { // don't allow maxSize bigger than MAX_RESULTS
        this.maxSize = maxSize;
      }
      return this;
    }

    public Options withGrouping(boolean grouping) {
      this.needsGrouping = grouping;
      return this;
    }

    /**
     * The explain id and type are set separately and stay null until set; nothing here checks that
     * both are given together.
     */
    public Options withExplainDocId(String explainDocId) {
      this.explainDocId = explainDocId;
      return this;
    }

    public Options withExplainDocType(String explainDocType) {
      this.explainDocType = explainDocType;
      return this;
    }

    public int getMaxSize() {
      return maxSize;
    }

    public boolean needsHits() {
      return needsHits;
    }

    public boolean needsAggregation() {
      return needsAggregation;
    }

    public boolean needsAccurateTotalHits() {
      return accurateTotalHits;
    }

    public boolean isHighlightDisabled() {
      return highlightDisabled;
    }

    public boolean needsGrouping() {
      return needsGrouping;
    }

    public boolean retriedWithEscapedQueryString() {
      return retriedWithEscapedQueryString;
    }

    public String getExplainDocId() {
      return explainDocId;
    }

    public String getExplainDocType() {
      return explainDocType;
    }

    /**
     * Returns the stored set itself, so a caller's changes to it show through this object.
     */
    public Set<String> getOwnFilteredFacets() {
      return ownFilteredFacets;
    }
  }

  /**
   * Read once, when the interface is initialized, from the parameter dku.catalog.maxResults, with
   * 100 as the default. Later changes to the parameter do not affect this constant.
   */
  public static final int MAX_RESULTS = ApplicationConfigurator.getParams().getIntParam("dku.catalog.maxResults", 100); // maximum results returned by a search

  /**
   * Takes an already built Query rather than a string, and, unlike the string-based searches,
   * declares no ParseException.
   */
  LuceneResponseWrapper searchNoHighlight(Query query, Map<String, List<String>> filters, AuthCtx authCtx, Options options)
      throws IOException, DKUSecurityException, LuceneIndexException;

  LuceneResponseWrapper search(String queryString, Map<String, List<String>> filters, AuthCtx authCtx, Options options)
      throws LuceneIndexException, ParseException, IOException, DKUSecurityException;

  LuceneResponseWrapper searchInternal(String queryString, Map<String, List<String>> filters, AuthCtx authCtx, Options options)
      throws LuceneIndexException, ParseException, IOException, DKUSecurityException;

  /**
   * Overload that also takes an extra Query, besides the filter map.
   */
  LuceneResponseWrapper searchInternal(String queryString, Map<String, List<String>> filters, AuthCtx authCtx, Options options, Query additionalFilterQuery)
      throws LuceneIndexException, ParseException, IOException, DKUSecurityException;

  LuceneResponseWrapper searchDataset(String queryString, Map<String, List<String>> filters, AuthCtx authCtx, Options options, Query additionalFilterQuery)
      throws LuceneIndexException, ParseException, IOException, DKUSecurityException;

  Map<String, List<String>> getAllFacetsForTypes(AuthCtx authCtx, Collection<String> types) throws LuceneIndexException, ParseException, IOException, DKUSecurityException;

  /**
   * Looks up one indexed object by project key, taggable type and id; NoSuchElementException is
   * declared as a possible outcome.
   */
  LuceneResponseWrapper.Hit getObjectById(String projectKey, ITaggingService.TaggableType objectType, String objectId) throws IOException, LuceneIndexException, NoSuchElementException;

  Pair<List<DataCollection>, Integer> getDataCollectionsOfAsset(AuthCtx authCtx, TaggableObjectsService.TaggableObject object) throws LuceneIndexException, IOException;

  public List<DataCollection> searchDataCollections(AuthCtx authCtx, final String searchQuery) throws LuceneIndexException, IOException, ParseException;

  LuceneResponseWrapper searchMeaning(String queryString, Map<String, List<String>> filters, AuthCtx authCtx, boolean withHighlight, @Nullable String group)
      throws LuceneIndexException, ParseException, IOException, DKUSecurityException;

  LuceneResponseWrapper columnsWithMeaning(String field, AuthCtx authCtx) throws IOException, DKUSecurityException;

  LuceneResponseWrapper searchColumn(String queryString, Map<String, List<String>> filters, AuthCtx authCtx, @Nullable String field)
      throws LuceneIndexException, ParseException, IOException, DKUSecurityException;

  /**
   * Column search overload taking full Options and an extra Query, where the shorter overload
   * takes only an optional field name.
   */
  public LuceneResponseWrapper searchColumn(String queryString, Map<String, List<String>> filters, AuthCtx authCtx, Options options,
      Query additionalFilterQuery) throws LuceneIndexException, ParseException, IOException, DKUSecurityException;

  /**
   * Each _NT details reader below takes the auth context, a project key and an object id. Each
   * declares a bare Exception, so callers must handle any checked exception.
   */
  UIDataCatalog.AbstractDatasetDetails getReadableDatasetItemDetails_NT(final AuthCtx authCtx, final String projectKey, final String datasetId) throws Exception;

  UIDataCatalog.SavedModelDetails getReadableSavedModelItemDetails_NT(final AuthCtx authCtx, final String projectKey, final String smId) throws Exception;

  UIDataCatalog.AgentToolDetails getReadableAgentToolItemDetails_NT(final AuthCtx authCtx, final String projectKey, final String id) throws Exception;

  UIDataCatalog.SemanticModelDetails getReadableSemanticModelItemDetails_NT(final AuthCtx authCtx, final String projectKey, final String semanticModelId) throws Exception;

  UIDataCatalog.ManagedFolderDetails getReadableManagedFolderItemDetails_NT(final AuthCtx authCtx, final String projectKey, final String id) throws Exception;

  UIDataCatalog.KnowledgeBankDetails getReadableKnowledgeBankItemDetails_NT(AuthCtx authCtx, String projectKey, String kbId) throws Exception;

  UIDataCatalog.AgentSkillDetails getReadableAgentSkillItemDetails_NT(final AuthCtx authCtx, final String projectKey, final String id) throws Exception;

  UIDataCatalog.DiscoverableDatasetDetails getDiscoverableDatasetItemDetails_NT(final AuthCtx authCtx, final String projectKey, final String datasetId) throws Exception;

  /**
   * Turns hits of one object type into a String result, using the given function to map each
   * JsonObject to a JsonArray; group may be null.
   */
  String searchResultPostTreatment(AuthCtx authCtx, Iterable<LuceneResponseWrapper.Hit> hits, String objectType, Function<JsonObject, JsonArray> toJson, @Nullable String group)
      throws DKUSecurityException, IOException;

  /**
   * Builds a query for one element name from search box text with the given boost factor; parsing
   * the text can fail with ParseException.
   */
  Query buildQuery(final String elementName, final String searchBox, float boost) throws ParseException;

  /**
   * Declares a bare Exception, so callers must handle any checked failure.
   */
  void flush() throws Exception;

  /**
   * Field name constants. Most values are camelCase, but the five authorized_* entries use
   * underscores, so code matching these names must use exactly these spellings.
   */
  public static class IndexedObjectFields {
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String SHORT_DESC = "shortDesc";
    public static final String TAG = "tag";
    public static final String PROJECT_KEY = "projectKey";
    public static final String PROJECT_NAME = "projectName";
    public static final String WORKSPACE_OBJECT_ID = "workspaceObjectId";
    public static final String THUMBNAIL_MODE = "thumbnailMode";
    public static final String WORKSPACE_KEY = "workspaceKey";
    public static final String WORKSPACE_NAME = "workspaceName";
    public static final String WORKSPACE_OBJECT_NAMES = "workspaceObjectNames";
    public static final String CREATED_BY = "createdBy";
    public static final String CREATED_ON = "createdOn";
    public static final String LAST_MODIFIED_ON = "lastModifiedOn";
    public static final String LAST_MODIFIED_BY = "lastModifiedBy";
    public static final String OWNER = "owner";
    public static final String LIMITED_VISIBILITY_ENABLED = "limitedVisibilityEnabled";
    public static final String NUM_DATASETS = "numDatasets";
    public static final String NUM_RECIPES = "numRecipes";
    public static final String NUM_MANAGED_FOLDERS = "numManagedFolders";
    public static final String NUM_SCENARIOS = "numScenarios";
    public static final String NUM_MODELS = "numModels";
    public static final String NUM_NOTEBOOKS = "numNotebooks";
    public static final String NUM_ANALYSES = "numAnalyses";
    public static final String NUM_DASHBOARDS = "numDashboards";
    public static final String NUM_INSIGHTS = "numInsights";
    public static final String NUM_WEB_APPS = "numWebApps";
    public static final String NUM_CODE_STUDIOS = "numCodeStudios";
    public static final String NUM_REPORTS = "numReports";
    public static final String NUM_TASKS = "numTasks";
    public static final String NUM_WIKI_ARTICLES = "numWikiArticles";
    public static final String NUM_STATISTICS_WORKSHEETS = "numStatisticsWorksheets";
    public static final String NUM_FLOW_ZONES = "numFlowZones";
    public static final String NUM_LABELING_TASKS = "numLabelingTasks";
    public static final String NUM_AGENT_REVIEWS = "numAgentReviews";
    public static final String NUM_KNOWLEDGE_BANKS = "numKnowledgeBanks";
    public static final String NUM_PROMPT_STUDIOS = "numPromptStudios";
    public static final String NUM_AGENT_SKILLS = "numAgentSkills";
    public static final String NUM_SAVED_MODELS = "numSavedModels";
    public static final String NUM_FINE_TUNED_MODELS = "numFineTunedModels";
    public static final String NUM_AGENTS = "numAgents";
    public static final String DATA_STEWARD = "dataSteward";
    public static final String DATA_COLLECTION = "dataCollection";
    public static final String IS_IN_DATA_COLLECTION = "isInDataCollection";
    public static final String NUM_DATA_COLLECTIONS = "numDataCollections";
    public static final String IS_SHARED = "isShared";
    public static final String USER = "user";
    public static final String TYPE = "type";
    public static final String AUTHORIZED_MEMBERS = "authorized_members";
    public static final String AUTHORIZED_DASHBOARD_GROUPS = "authorized_dashboard_groups";
    public static final String AUTHORIZED_DASHBOARD_USERS = "authorized_dashboard_users";
    public static final String AUTHORIZED_DISCUSSION_GROUPS = "authorized_discussion_groups";
    public static final String AUTHORIZED_DISCUSSION_USERS = "authorized_discussion_users";
    public static final String WORKSPACE = "workspace";
    public static final String URL = "url";
  }
}
