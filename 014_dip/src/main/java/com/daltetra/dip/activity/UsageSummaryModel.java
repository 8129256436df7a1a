/*
 * Defines the data shapes of usage reports: a global SummaryReport, per-project
 * ProjectDetailedReport, monitoring reports with an optional per-project breakdown, and workspace
 * reports. Each one is a tree of per-feature sections holding int counters and String-keyed count
 * maps that start empty, so a filler can add to them without null checks. Only a few types carry
 * logic. ChartAxesSummaryReport tallies chart dimensions by lowercase type and binning mode and
 * can merge in another tally. DistributionStats and its subclasses keep a running mean and an
 * estimated median. The deployer reports record one package count per published item, and
 * UserDetailedReport seeds a zero counter for every user source type. Some sections are declared
 * without an initializer and stay null until the code that fills the report assigns them.
 */
package com.daltetra.dip.activity;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.NADimensionDef;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.services.CloudStacksCloud;
import com.daltetra.dip.server.services.DeploymentMode;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.stories.stats.StoriesGlobalStatsResponse;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.math3.stat.descriptive.rank.PSquarePercentile;

/**
 * Serves only as a namespace for the static nested report types; it declares no fields or methods
 * of its own.
 */
public class UsageSummaryModel {

    /**
     * Four states stored in GeneralSettingsSummaryReport.deployerMode; this enum does not decide
     * which one applies, the code that fills the settings report does.
     */
    public enum DeployerUsageMode {
        DISABLED, LOCAL, REMOTE, BOTH
    }

    /**
     * Totals in all and managed sit beside maps keyed by a type string; a type with no entry in a
     * map counts as zero, so readers should use a default rather than expect a key for every type.
     */
    public static class DatasetsSummaryReport {
        public int all;
        public Map<String, Integer> allByType = new HashMap<>();  // overall
        public int managed;
        public Map<String, Integer> managedByType = new HashMap<>();  // managed by dss
        public Map<String, Integer> repeatingByType = new HashMap<>();
        /**
         * The size and partition maps hold long values, so large byte or partition totals do not
         * overflow an int the way the Integer-valued maps could.
         */
        public Map<String, Long> sizeByType = new HashMap<>();
        public Map<String, Long> partitionedByType = new HashMap<>();
        public Map<String, Long> partitionsByType = new HashMap<>();
        /**
         * These four maps have the same String-to-Integer shape as allByType, and the same four
         * names appear again in StreamingEndpointsSummaryReport.
         */
        public Map<String, Integer> notFlow = new HashMap<>();
        public Map<String, Integer> flowInput = new HashMap<>();
        public Map<String, Integer> flowIO = new HashMap<>();
        public Map<String, Integer> flowOutput = new HashMap<>();
        /**
         * Setting these to 0 is the same as the Java default for int; the two counters are
         * independent of the per-type maps above.
         */
        public int withDataQualityRules = 0;
        public int monitored = 0;
    }

    /**
     * All counters here are independent fields, so relations such as activeWithTriggers being at
     * most active are kept only by the code that fills them.
     */
    public static class ScenariosSummaryReport {
        public int all;
        public int withTriggers;
        public int active;
        public int activeWithTriggers;
        public int markedAsTest;
        public Map<String, Integer> scenarioByType = new HashMap<>();
        public Map<String, Integer> stepByType = new HashMap<>();
        /**
         * Kept apart from stepByType, so a step inside a scenario marked as test may appear in
         * either map or both, depending on the filler.
         */
        public Map<String, Integer> stepByTypeInTestScenario = new HashMap<>();
        public Map<String,Integer> triggerByType = new HashMap<>();
        public Map<String,Integer> reporterByType = new HashMap<>();
    }

    /**
     * Shared base for the API and project deployer reports. Its fields have package access, so
     * only code in this package reads or writes them directly. Each subclass defines how
     * addNumberOfPackages records one item's package count.
     */
    abstract static class DeployerSummaryReport {
        /**
         * Position in this list carries meaning, so entries must be appended in the order the
         * filler defines for stages.
         */
        List<Integer> nbDeploymentsByStage = new ArrayList<>();
        Map<String, Integer> nbDeploymentsByType = new HashMap<>();
        Map<String, Integer> nbDeploymentBadgesPerType = new HashMap<>();
        Map<String, Integer> nbInfrasByType = new HashMap<>();
        Map<String, Integer> nbDatabricksInfrasByModelStorageType = new HashMap<>();
        Map<String, Integer> nbHooksByType = new HashMap<>();
        /**
         * DeployerSourceNode defines no equals or hashCode, so this set compares entries by
         * identity: two separate instances with the same installID and lastPublish are both kept.
         */
        Set<DeployerSourceNode> sourceDesignNodes = new HashSet<>();

        /**
         * Contract: each call records the package count of one published item and refreshes the
         * subclass's item total.
         */
        abstract void addNumberOfPackages(int nbPackages);
    }

    /**
     * The no-argument constructor leaves both fields null; the two-argument one stores its values
     * as given, with no checks.
     */
    public static class DeployerSourceNode {
        String installID;

        String lastPublish;

        public DeployerSourceNode() {
        }

        public DeployerSourceNode(String installID, String lastPublish) {
            this.installID = installID;
            this.lastPublish = lastPublish;
        }
    }

    /**
     * Records, for each published API service, how many versions it has, with the service total
     * derived from that list.
     */
    public static class APIDeployerSummaryReport extends DeployerSummaryReport {
        List<Integer> publishedAPIServicesVersions = new ArrayList<>();
        /**
         * Both counters are boxed Integers that start null rather than 0, so "not yet set" can be
         * told apart from zero.
         */
        Integer nbPublishedApiServices;
        Integer nbDeploymentsWithOpenAPI;

        /**
         * Each call appends one service's version count. Calls with 3, 1 and 5 give the list [3,
         * 1, 5] and set nbPublishedApiServices to 3.
         */
        @Override
        public void addNumberOfPackages(int nbVersions) {
            this.publishedAPIServicesVersions.add(nbVersions);
            // Recomputed from the list size on every call, so it equals the number of calls, not
            // the sum of versions. It stays null until the first call.
            this.nbPublishedApiServices = publishedAPIServicesVersions.size();
        }
    }

    /**
     * Per-option counts of infrastructure policies, used only by the project deployer report; the
     * two ints count the two user options separately.
     */
    public static class AutomationNodeInfraPolicies {
        Map<String, Integer> permissionsPropagationByType = new HashMap<>();
        int deployAsUser;
        int runAsUser;
    }

    /**
     * Project-side counterpart of APIDeployerSummaryReport: one entry per published project
     * holding its number of bundles.
     */
    public static class ProjectDeployerSummaryReport extends DeployerSummaryReport {
        List<Integer> publishedBundles = new ArrayList<>();
        Integer nbPublishedProjects;

        /** Not in APIDeployerSummaryReport */
        AutomationNodeInfraPolicies nbInfraPoliciesByOption;

        /**
         * Appending 2 and then 4 gives publishedBundles [2, 4] and nbPublishedProjects 2. Repeated
         * calls for the same project are not detected, so each one counts as a new project.
         */
        @Override
        public void addNumberOfPackages(int nbBundles) {
            this.publishedBundles.add(nbBundles);
            this.nbPublishedProjects = publishedBundles.size();
        }
    }

    /**
     * all is a separate total kept next to byType; nothing here makes it equal the sum of the
     * map's values.
     */
    public static class DataQualitySummaryReport {
        public int all;
        public Map<String, Integer> byType = new HashMap<>();
    }

    /**
     * templateCount, totalRuleCount and ruleCountByType are filled independently; this class
     * computes none of them.
     */
    public static class DataQualityTemplatesSummaryReport {
        public int templateCount;
        public int totalRuleCount;
        public Map<String, Integer> ruleCountByType = new HashMap<>();
    }

    /**
     * One total and three type-keyed maps; a missing key means zero for that type.
     */
    public static class RecipesSummaryReport {
        public int all;
        public Map<String, Integer> byType = new HashMap<>();
        public Map<String, Integer> pdepByType = new HashMap<>();
        public Map<String, Integer> repeatingByType = new HashMap<>();
    }

    /**
     * Pairs of an average (double) and a maximum (int) for each measured quantity, plus
     * nbProcessors; this class only stores them and computes nothing.
     */
    public static class VisualIfRuleSummary {
        public int nbProcessors;
        public double avgNumberOfRule;
        public int maxNbOfRule;
        public double avgNbOfConditions;
        public int maxNbOfConditions;
        public double avNbOfGroups;
        public int maxNbOfGroups;
        public double avgDepth;
        public int maxDepth;
        public double avgNbThen;
        public int maxNbThen;
        public double avgNbElse;
        public int maxNbElse;
    }

    /**
     * Holds only a filter count, for filter kinds that need no further breakdown.
     */
    public static class FilterStatUnit {
        public int nbFilters;
    }

    /**
     * Only nbFilters starts at 0. The boxed stats and countByFilterDepth start null, so a
     * condition unit with no measured filters has no depth data rather than zeros. Once set, the
     * SortedMap iterates depths in ascending order.
     */
    public static class ConditionFilterStatUnit {
        public int nbFilters = 0;
        public SortedMap<Integer, Integer> countByFilterDepth;
        public Double avgDepth;
        public Integer maxDepth;
        public Double avgNbConditions;
        public Integer maxNbConditions;
    }

    /**
     * All five units start null, so a reader must check each one before use. nbFilters is kept
     * apart from the per-kind units.
     */
    public static class FilterStats {
        public int nbFilters = 0;
        public ConditionFilterStatUnit condition;
        public FilterStatUnit formula;
        public FilterStatUnit sql;
        public FilterStatUnit elasticSearchQueryString;
        public FilterStatUnit unknownType;
    }

    /**
     * byLocation is a two-level map from an outer key to an inner key to FilterStats; both levels
     * start empty and grow only as the filler adds entries.
     */
    public static class FiltersSummaryReport {
        public FilterStats all = new FilterStats();
        public Map<String, Map<String, FilterStats>> byLocation = new HashMap<>();
    }

    /**
     * visualIfProcessor starts null, unlike processorsByType, and is present only when the filler
     * assigns it.
     */
    public static class ShakerRecipeSummaryReport {
        public int nbRecipes;
        public Map<String, Integer> processorsByType = new HashMap<>();
        public VisualIfRuleSummary visualIfProcessor;
    }

    /**
     * The three join variants are created up front with the same shape, so each can be read
     * without a null check.
     */
    public static class JoinRecipeSummaryReport {
        public JoinRecipeSubSummary join = new JoinRecipeSubSummary();
        public JoinRecipeSubSummary fuzzyjoin = new JoinRecipeSubSummary();
        public JoinRecipeSubSummary geojoin = new JoinRecipeSubSummary();

        /**
         * nbRecipes and the type map are kept separately for each join variant.
         */
        public static class JoinRecipeSubSummary {
            public int nbRecipes;
            public Map<String, Integer> type = new HashMap<>();
        }
    }

    /**
     * metricsByType maps a metric type to how many times it is counted; nbRecipes is a separate
     * total.
     */
    public static class LLMEvaluationRecipeSummaryReport {
        public int nbRecipes;
        public Map<String, Integer> metricsByType = new HashMap<>();
    }

    /**
     * vectorStoreUpdateMethod counts by update method string; nbRecipes is a separate total.
     */
    public static class RAGEmbeddingRecipeSummaryReport {
        public int nbRecipes;
        public Map<String, Integer> vectorStoreUpdateMethod = new HashMap<>();
    }

    /**
     * nbKb is a separate total beside the per-store-type map.
     */
    public static class RetrievableKnowledgeSummaryReport {
        public int nbKb;
        public Map<String, Integer> vectorStoreType = new HashMap<>();
    }

    /**
     * allByMaxDocumentsCount is keyed by the configured count itself. Two items set to 5 and one
     * set to 10 give {5: 2, 10: 1}. The other ints are independent counters of how many items use
     * each option.
     */
    public static class RetrievalAugmentedLLLMSummaryReport {
        public int nbRALLM;
        public Map<Integer, Integer> allByMaxDocumentsCount = new HashMap<>();
        public int nbUseSimilarity;
        public int nbUseSimilarityThreshold;
        public int nbUseMMR;
        public int nbUseHybridSearch;
        public int nbUseAdvancedReranking;
        public int nbPrintSources;
        public int nbIncludeContentInSources;
        public Map<String, Integer> outputFormatByType = new HashMap<>();
        public Map<String, Integer> retrievalSourceByType = new HashMap<>();
        public int nbUsingFaithfulnessGuardrails;
        public int nbUsingRelevancyGuardrails;
        /**
         * Uses the same logging breakdown type as AgentSummaryReport, created up front so it can
         * be incremented directly.
         */
        public LLMInteractionLoggingDetails interactionLoggingDetails = new LLMInteractionLoggingDetails();
    }

    /**
     * max starts at 0, not at a minimum sentinel, so if only negative values are added it stays 0.
     * mean and median come from the inherited distribution.
     */
    public static class MaxDistributionStats extends DistributionStats {
        public int max = 0;

        /**
         * Updates the maximum, then feeds the shared distribution. Adding 3, 7 and 2 gives max 7
         * and mean (3+7+2)/3 = 4.0, with median taken from the estimator.
         */
        public void addValue(int value) {
            max = Math.max(max, value);
            addToDistribution(value);
        }
    }

    /**
     * The three nested detail sections are created up front; their nbAgents counters are
     * independent of this report's nbAgents.
     */
    public static class AgentSummaryReport {
        public int nbAgents;
        public Map<String, Integer> byType = new HashMap<>();
        public ToolsUsingAgentDetails toolsUsingAgentDetails = new ToolsUsingAgentDetails();
        public StructuredAgentDetails structuredAgentDetails = new StructuredAgentDetails();
        public LLMInteractionLoggingDetails interactionLoggingDetails = new LLMInteractionLoggingDetails();
    }

    /**
     * toolsStats is fed one value per agent through addValue, which tracks the maximum and the
     * distribution together.
     */
    public static class ToolsUsingAgentDetails {
        public int nbAgents;
        public MaxDistributionStats toolsStats = new MaxDistributionStats();
    }

    /**
     * blocksStats follows the same pattern as toolsStats; the two head-block counters are
     * independent of each other.
     */
    public static class StructuredAgentDetails {
        public int nbAgents;
        public Map<String, Integer> nextTurnBehaviourByType = new HashMap<>();
        public int nbUsingPreChainHeadBlock;
        public int nbUsingPostChainHeadBlock;
        public MaxDistributionStats blocksStats = new MaxDistributionStats();
    }

    /**
     * Five independent counters; nothing here forces nbEnabled plus nbDisabled to match any other
     * total.
     */
    public static class LLMInteractionLoggingDetails {
        public int nbExplicit;
        public int nbInherited;
        public int nbDisabledWithoutInheritance;
        public int nbDisabled;
        public int nbEnabled;
    }

    /**
     * nbToolsWithHumanApproval is counted apart from byType.
     */
    public static class AgentToolsSummaryReport {
        public int nbTools;
        public Map<String, Integer> byType = new HashMap<>();
        public int nbToolsWithHumanApproval;
    }

    public static class AgentBlocksSummaryReport {
        public int nbBlocks;
        public Map<String, Integer> byType = new HashMap<>();
    }

    /**
     * visualIfProcessor starts null, as in ShakerRecipeSummaryReport; the ML task counters are
     * independent of nbAnalyses.
     */
    public static class AnalysisSummaryReport {
        public int nbAnalyses;
        public int nbPredMLTasks;
        public int nbClustMLTasks;
        public Map<String, Integer> processorsByType = new HashMap<>();
        public VisualIfRuleSummary visualIfProcessor;
    }

    /**
     * Most fields are independent counters; axesDetails is itself a map from dimension type to
     * per-type counts, created up front so add can be called on it directly.
     */
    public static class ChartsSummaryReport {
        public int nbCharts;
        public int nbUDAFs;
        public int nbReusableDimensions;
        public int nbHierarchies;
        public int nbChartsWithActiveAggregationFilter;
        public int nbChartsWithActiveTopLeastAggregationFilter;
        public int nbChartsWithActiveConstraintAggregationFilter;
        public int nbChartsWithUDAF;
        public int nbChartsWithReusableDimensions;
        public int nbChartsWithHierarchies;
        public int nbNativeDrillDownsOnDates;
        public int nbNativeDrillDownsOnBinnedDimensions;
        public int nbOfReferenceLines;
        public Map<String, Integer> countConnectPoints = new HashMap<>();
        public Map<String, Integer> countPerType = new HashMap<>();
        public Map<String, Integer> countPerOrigin = new HashMap<>();
        public Map<String, Integer> countPerEngine = new HashMap<>();
        public ChartAxesSummaryReport axesDetails = new ChartAxesSummaryReport();
    }

    /**
     * Extends HashMap, so the report is the map itself: keys are lowercase dimension type names
     * and values hold a count and a binning-mode tally. Entries are created lazily by getOrCreate.
     */
    public static class ChartAxesSummaryReport extends HashMap<String, ChartAxisSummaryReport>{
        /**
         * Sums count over every type entry; an empty map gives 0. For {numerical: 3, date: 2} the
         * result is 5.
         */
        int computeTotalNumberOfDimension(){
            int result = 0;
            for (ChartAxisSummaryReport axisSummaryReport : this.values()){
                result += axisSummaryReport.count;
            }
            return result;
        }
        /**
         * A dimension whose type is null is skipped and not counted. Otherwise the lowercase enum
         * name selects the entry, its count goes up by 1, and for NUMERICAL or DATE the binning
         * mode is tallied as well. For a DATE dimension with mode M, both the "date" count and
         * binningMode["m"] go up by 1.
         */
        void add(DimensionDef chartDimension){
            if (chartDimension.type == null){
                return;
            }
            String type = chartDimension.type.name().toLowerCase();
            ChartAxisSummaryReport axisSummaryReport = getOrCreate(type);
            axisSummaryReport.count++;
            // NUMERICAL requires numParams and its mode to be set, and DATE requires dateParams
            // and its mode. A null there throws NullPointerException after count has already been
            // incremented. Other types are only counted.
            switch (chartDimension.type){
                case NUMERICAL:
                    incrementBinningModeCounter(axisSummaryReport.binningMode, chartDimension.numParams.mode.name());
                    break;
                case DATE:
                    incrementBinningModeCounter(axisSummaryReport.binningMode, chartDimension.dateParams.mode.name());
                    break;
            }
        }

        /**
         * Unaggregated entries are only counted, with no binning tally. They share key space with
         * DimensionDef types, so a matching lowercase name adds to the same entry.
         */
        void add(ChartDef.Unaggregated unaggregated){
            if (unaggregated.type == null){
                return;
            }
            String type = unaggregated.type.name().toLowerCase();
            ChartAxisSummaryReport axisSummaryReport = getOrCreate(type);
            axisSummaryReport.count++;
        }

        /**
         * Here type is already a String and is lowercased directly, so "Numerical" and "NUMERICAL"
         * land on the same key. A null type is skipped.
         */
        void add(NADimensionDef chartDimension){
            if (chartDimension.type == null){
                return;
            }
            String type = chartDimension.type.toLowerCase();
            ChartAxisSummaryReport axisSummaryReport = getOrCreate(type);
            axisSummaryReport.count++;
        }

        /**
         * A null pair is ignored, as are null lists. Each element is handed to the add overload
         * that matches the list's element type, Y dimensions before X; the order does not change
         * the totals.
         */
        void add(ChartDef.NADimensionPair pair){
            if (pair == null){
                return;
            }
            if (pair.uaYDimension != null){
                pair.uaYDimension.forEach(this::add);
            }
            if (pair.uaXDimension != null){
                pair.uaXDimension.forEach(this::add);
            }
        }

        /**
         * Adds each of other's entries into this map and creates entries this map lacks. If this
         * is {date: 2} and other is {date: 1, numerical: 4}, the result is {date: 3, numerical:
         * 4}, with the binning maps combined through UsageSummaryBuilderUtils.mergeCountMap.
         */
        void merge(ChartAxesSummaryReport other) {
            for (Map.Entry<String, ChartAxisSummaryReport> entry : other.entrySet()) {
                ChartAxisSummaryReport actualAxis = getOrCreate(entry.getKey());
                ChartAxisSummaryReport otherAxis = entry.getValue();
                actualAxis.count += otherAxis.count;
                UsageSummaryBuilderUtils.mergeCountMap(actualAxis.binningMode, otherAxis.binningMode);
            }
        }

        /**
         * Creates an empty axis report on first use of a key and returns the stored instance, so
         * callers modify the entry in place.
         */
        private ChartAxisSummaryReport getOrCreate(String key){
            if (!this.containsKey(key)){
                this.put(key, new ChartAxisSummaryReport());
            }
            return this.get(key);
        }

        /**
         * Lowercases the mode name before counting, so binning keys use the same lowercase form as
         * the type keys.
         */
        private void incrementBinningModeCounter(Map<String, Integer> binningModeCounters, String binningMode){
            UsageSummaryBuilderUtils.inc(binningModeCounters, binningMode.toLowerCase());
        }
    }

    /**
     * The fields are private but ChartAxesSummaryReport updates them directly, which Java allows
     * between nested classes of one outer class. getBinningMode returns the live map, not a copy.
     */
    public static class ChartAxisSummaryReport {
        private int count = 0;
        private Map<String, Integer> binningMode = new HashMap<>();

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public Map<String, Integer> getBinningMode() {
            return binningMode;
        }

        public void setBinningMode(Map<String, Integer> binningMode) {
            this.binningMode = binningMode;
        }
    }

    /**
     * nbInsightsNotPublished is counted apart from nbInsights; countByType is keyed by insight
     * type string.
     */
    public static class InsightsSummaryReport {
        public int nbInsights;
        public int nbInsightsNotPublished;
        public Map<String, Integer> countByType = new HashMap<>();
    }

    /**
     * nbCodeStudioWebapps and the block-type map are independent of nbCodeStudios.
     */
    public static class CodeStudiosSummaryReport {
        public int nbCodeStudios;
        public int nbCodeStudioWebapps;
        public Map<String, Integer> countByBlockType = new HashMap<>();
    }

    /**
     * countByType counts templates and blockCountByType counts their blocks, so the two maps can
     * have different totals.
     */
    public static class CodeStudioTemplatesSummaryReport {
        public int nbCodeStudioTemplates;
        public Map<String, Integer> countByType = new HashMap<>();
        public Map<String, Integer> blockCountByType = new HashMap<>();
    }

    /**
     * Base for statistics that keep a running mean and median. Subclasses feed values only through
     * addToDistribution. The helper fields are transient, so Java serialization, and Gson by
     * default, leave them out and export only mean and median.
     */
    public static abstract class DistributionStats {
        public double mean;
        public double median;
        /**
         * The running sum is an int, so the total of all added values must stay within int range
         * for mean to be right.
         */
        private transient int totalCount;
        /**
         * Uses the P-square algorithm from Commons Math, which estimates the 50th percentile in
         * constant memory without storing the values, so median is an estimate rather than an
         * exact middle value.
         */
        private transient PSquarePercentile medianPSquare = new PSquarePercentile(50);

        /**
         * The sum is updated first, then the estimator. mean divides by the estimator's count,
         * which is at least 1 after increment, so there is no division by zero. Adding 4 and then
         * 6 gives a sum of 10, a count of 2 and a mean of 5.0. Before any value, mean and median
         * keep their default 0.0.
         */
        protected final void addToDistribution(int value) {
            totalCount += value;
            medianPSquare.increment(value);
            median = medianPSquare.getResult();
            mean = (double) totalCount / medianPSquare.getN();
        }
    }

    /**
     * min and max start at sentinels, so before any value min is greater than max. max starts at
     * Integer.MIN_VALUE + 1, so adding exactly Integer.MIN_VALUE leaves max unchanged.
     */
    public static class SimpleStats extends DistributionStats {
        public int min = Integer.MAX_VALUE;
        public int max = Integer.MIN_VALUE + 1;
        public int sum = 0;

        /**
         * Adding 5, 2 and 9 gives min 2, max 9, sum 16 and a mean of about 5.33. sum and the
         * inherited running total count the same values separately, and both are ints.
         */
        public void addValue(int value) {
            min = Math.min(min, value);
            max = Math.max(max, value);
            sum += value;
            addToDistribution(value);
        }
    }

    /**
     * Both fields start null even though DashboardsSummaryReport creates this holder, so each
     * SimpleStats must be assigned before addValue is called.
     */
    public static class DashboardStats {
        public SimpleStats datasetSourcesPerPage;
        public SimpleStats pages;
    }

    /**
     * maxByPage starts at the same sentinel as SimpleStats.max and keeps it if no page is ever
     * recorded; total starts at 0.
     */
    public static class TilesSummaryReport {
        public int total = 0;
        public int maxByPage = Integer.MIN_VALUE + 1;
    }

    /**
     * Because the tiles map in DashboardsSummaryReport holds TilesSummaryReport values, this
     * subtype can be stored there, with nbChildTiles added.
     */
    public static class GroupTilesSummaryReport extends TilesSummaryReport {
        public int nbChildTiles = 0;
    }

    /**
     * total is kept apart from the details map; nothing here ties it to the sum of the details.
     */
    public static class DashboardPageSectionFormatReport {
        public int total = 0;
        public Map<String, Integer> details = new HashMap<>();
    }

    /**
     * nbEmptyDashboards and nbNonEmptyDashboards are independent of nbDashboards. formats and
     * tiles are keyed by string and start empty; stats is created up front but its two fields
     * start null.
     */
    public static class DashboardsSummaryReport {
        public int nbDashboards;
        public int nbEmptyDashboards;
        public int nbNonEmptyDashboards;
        public int nbDashboardsWithAutoStackUpEnabled;
        public int nbDashboardsWithFitToPageOn;
        public Map<String, DashboardPageSectionFormatReport> formats = new HashMap<>();
        public int nbDashboardsWithCustomFormat;
        public int nbDashboardsWithDisplayPageSeparators;
        public int nbPublic;
        public int nbSlides;
        public DashboardStats stats = new DashboardStats();
        public Map<String, TilesSummaryReport> tiles = new HashMap<>();
    }

    /**
     * Service-level and endpoint-level counters live side by side. The OpenAPI maps split
     * endpoints into automatic and manual specs by endpoint type.
     */
    public static class APIServicesSummaryReport {
        public int services;
        public Map<String, Integer> servicesByAuthorizationMethod = new HashMap<>();
        public int servicesWithOpenAPI;
        public int endpoints;
        public int endpointsWithEnrich;
        public Map<String, Integer> endpointsByType = new HashMap<>();
        public Map<String, Integer> autoOpenAPIByType = new HashMap<>();
        public Map<String, Integer> manualOpenAPIByType = new HashMap<>();
        public Map<String, Integer> datasetResourcesByType = new HashMap<>();
    }

    /**
     * Holds totals and per-wiki maxima; each maximum is the largest value for a single wiki, not a
     * sum.
     */
    public static class WikisSummaryReport {
        public int nbWikis;
        public int nbArticles;
        public int maxNbArticlePerWiki;
        public int nbNonEmptyArticles;
        public int maxNbNonEmptyArticlePerWiki;
    }

    /**
     * nbUDM and nbDetectable are kept as separate totals next to their own type maps.
     */
    public static class UDMSummaryReport {
        public int nbUDM;
        public int nbDetectable;
        public Map<String, Integer> udmByType = new HashMap<>();
        public Map<String, Integer> detectableByType = new HashMap<>();
    }

    /**
     * pluginIds is a public list and keeps duplicates if the same id is added twice. The counters
     * and devExplicitCommit have package access and default to 0 or false.
     */
    public static class PluginsSummaryReport {
        public List<String> pluginIds = new ArrayList<>();
        int nbCustomJS;

        int nbPythonDatasets;
        int nbJavaDatasets;

        int nbRecipes;
        int nbPythonProbes;
        int nbSQLProbes;
        int nbPythonFormats;
        int nbJavaFormats;
        int nbPythonExporters;
        int nbJavaExporters;
        int nbPythonChecks;
        int nbStandardWebapps;
        int nbShinyWebapps;
        int nbBokehWebapps;
        int nbDashWebapps;
        int nbStreamlitWebapps;
        int nbPythonScenarioSteps;
        int nbPythonScenarioTriggers;
        int nbPythonRunnables;
        int nbJavaRunnables;
        int nbPythonFSProviders;
        int nbJavaFSProviders;
        int nbSQLDialects;
        int nbJythonProcessors;
        int nbPythonClusters;
        int nbCustomFields;
        int nbJavaPolicyHooks;
        int nbApplicationAsRecipes;
        int nbApplications;
        boolean devExplicitCommit;
    }

    /**
     * nbJupyterNotebooksOnGit is counted apart from nbJupyterNotebooks; notebooksByType is a
     * separate breakdown.
     */
    public static class NotebooksSummaryReport {
        public int nbSqlNotebooks;
        public int nbSearchNotebooks;
        public int nbJupyterNotebooks;
        public int nbJupyterNotebooksOnGit;
        public Map<String, Integer> notebooksByType = new HashMap<>();
    }

    /**
     * nbPublic is counted apart from all; allByType splits all by type string.
     */
    public static class WebAppsSummaryReport {
        public int all;
        public int nbPublic;
        public Map<String, Integer> allByType = new HashMap<>();
    }

    /**
     * Five independent counters.
     */
    public static class LibrariesSummaryReport {
        public int nbFiles;
        public int nbPythonRoots;
        public int nbRRoots;
        public int nbGitRefs;
        public int nbImports;
    }

    /**
     * A flat snapshot of settings flags and values. Booleans default to false and ints to 0, while
     * enum-typed and String fields stay null until the filler sets them.
     */
    public static class GeneralSettingsSummaryReport {
        public boolean sso;
        public SSOSettings.SSOProtocol ssoProtocol;
        public boolean ssoProvisioningEnabled;
        public boolean ldap;
        public boolean ldapAuthEnabled;
        public boolean ldapProvisioningEnabled;
        public boolean azureADSupplierEnabled;
        public boolean azureADProvisioningEnabled;
        public boolean pamAuthenticatorEnabled;
        public boolean customAuthenticatorEnabled;
        public boolean customUserSupplierEnabled;
        public boolean enableEmailAndDisplayNameModification;
        public boolean hashApiKeys;
        public int apiKeysLifetimeDays;
        public boolean onboardingExperience;
        public boolean opalsEnabled;
        public boolean prepareAICompletionEnabled;
        public boolean sqlAssistantEnabled;
        public boolean aiExplanationsEnabled;
        public boolean storiesAIEnabled;
        public boolean storiesVocalEnabled;
        public boolean semanticSearchEnabled;
        public boolean enrichDSSUserFromLdapEnabled;
        public boolean mus;
        public boolean hasDSSURL;
        public boolean hasAdminContact;
        public boolean graphite;
        public boolean cgroups;
        public boolean externalRuntimeDatabases;
        public boolean streaming;
        public boolean showProjectsGraphView;
        /**
         * Holds one of the four DeployerUsageMode values, or null if never set.
         */
        public DeployerUsageMode deployerMode;
        public boolean portRangeLimitation;
        /**
         * These access-mode fields share the InheritableEnabledSetting type from
         * GeneralSettingsDAO and stay null until assigned.
         */
        public GeneralSettingsDAO.InheritableEnabledSetting projectsAccessibilityMode;
        public GeneralSettingsDAO.InheritableEnabledSetting projectsAccessRequestMode;
        public GeneralSettingsDAO.InheritableEnabledSetting appsAccessibilityMode;
        public GeneralSettingsDAO.InheritableEnabledSetting appsAccessRequestMode;
        public boolean permissionsByEmailEnabled;
        public boolean hasDefaultK8sClusterId;
        public boolean hasQuickSharingElementsEnabled;
        public GeneralSettingsDAO.InheritableEnabledSetting objectSharingRequestsMode;
        public GeneralSettingsDAO.TrialBehavior trialBehavior;
        public GeneralSettingsDAO.NoneUsersCallToActionBehavior noneUsersCallToActionBehavior;
        public String userProfileForTrialsStartedByNoneUsers;
        public GeneralSettingsDAO.TrialExpirationBehavior trialExpirationBehavior;
        public String trialExpirationTargetProfile;
        public boolean allowRequestAccessWithStartedTrial;
        public boolean hasSignUpMessage;
        public boolean allowProfileUpgradeRequests;
        public boolean hasUpgradeProfileMessage;
        public Map<String, Integer> containerConfigByTypeAndWorkload = new HashMap<>();  // "docker:visual_recipes"-> 3, "kubernetes:default" ->5
        /**
         * Counted apart from containerConfigByTypeAndWorkload, whose keys join a type and a
         * workload with a colon.
         */
        public int containerExecConfigsWithCustomBaseImage;
        public boolean hasDefaultExecutionConfig;
        public boolean hasDefaultExecutionConfigForVisualRecipesWorkloads;
        public boolean welcomeEmailEnabled;
        public boolean notificationEmailChannelEnabled;
        /**
         * The only count among nearby flags; it is an int, not a boolean.
         */
        public int welcomeEmailsSentCount;
        public boolean isInteractionLoggingEnabled;
        public boolean hasDSSVisualizationThemeSet;
        public boolean autogeneratedDocumentationEnabled;
    }

    /**
     * The two maps index scopes and checks in opposite directions, and each is filled on its own.
     */
    public static class ProjectStandardsSummaryReport {
        public int nbScopes;
        public int nbChecksInLibrary;
        public Map<String,Integer> nbChecksByScope = new HashMap<>();
        public Map<String, Integer> nbScopesByChecks = new HashMap<>();
    }

    /**
     * maxDepth records the deepest folder level; nbProjectsInRoot is counted apart from
     * nbProjectsTotal.
     */
    public static class ProjectFoldersSummaryReport {
        public int nbProjectFolders;
        public int maxDepth;
        public int nbProjectsInRoot;
        public int nbProjectsTotal;
    }

    /**
     * nbCardsWithSplit is counted apart from nbCards; the per-type map is a separate breakdown.
     */
    public static class WorksheetsSummaryReport {
        public int nbWorksheets;
        public int nbCards;
        public int nbCardsWithSplit;
        public Map<String , Integer> nbCardsPerType = new HashMap<>();
    }

    /**
     * The two maps break comparisons down by prediction type and by model task type, independently
     * of each other.
     */
    public static class MecSummaryReport {
        public int nbModelComparisons;
        public int nbComparedModels;
        public Map<String, Integer> nbComparisonPerPredictionType = new HashMap<>();
        public Map<String, Integer> nbComparisonPerModelTaskType = new HashMap<>();
    }

    /**
     * nbPrompts is counted across all prompt studios; the per-LLM-type map is a separate
     * breakdown.
     */
    public static class PromptStudiosSummaryReport {
        public int nbPromptStudios;
        public int nbPrompts;
        public Map<String, Integer> nbPromptsPerLLMType = new HashMap<>();
    }

    /**
     * The average fields are ints, so they can hold only whole numbers; each maximum sits next to
     * its average.
     */
    public static class AgentReviewsSummaryReport {
        public int nbAgentReviews;
        public int nbAgentReviewsWithSingleTurnTestsOnly;
        public int nbAgentReviewsWithMultiTurnLlmDrivenTestsOnly;
        public int avgNumberOfTests;
        public int maxNumberOfTests;
        public int avgNumberOfRuns;
        public int maxNumberOfRuns;
        public int avgNumberOfContributors;
        public int maxNumberOfContributors;
        public int avgNumberOfTraits;
        public int maxNumberOfTraits;
    }

    /**
     * isCurrentlyBlocked is a boxed Boolean, so it can be null as well as true or false, unlike
     * the primitive flags here.
     */
    public static class LLMCostLimitingQuotaReport {
        public String type;
        public List<String> dimensions = new ArrayList<>();
        public int nbActualQuotas; // non-zero limit
        public int nbBlockedQuotas; // zero or negative limit
        public boolean isFallback;
        public boolean isBlocking;
        public String resetPeriod;
        public int rollingPeriods;
        public boolean isSetToZero;
        public boolean hasAlerts;
        public boolean hasFilters;
        /**
         * Maps a filter dimension to the number of clauses on it for this one quota.
         */
        public Map<String, Integer> nbClausesByFilterDimension = new HashMap<>();
        public boolean hasAllowedQueries;
        public boolean hasBlockedQueries;
        public Boolean isCurrentlyBlocked;
    }

    /**
     * Aggregate counters across all quotas, plus the per-quota reports in quotas.
     * hasFallbackQuotaQueries has package access and starts false.
     */
    public static class LLMCostLimitingSummaryReport {
        public int nbQuotas;
        public Map<String, Integer> nbQuotasByType = new HashMap<>();

        public int nbBlockingQuotas;
        public int nbNonBlockingQuotasSetToZero;
        public int nbBlockingQuotasSetToZero;
        public int nbQuotasWithAlerts;
        public int nbQuotasWithFilters;
        public Map<String, Integer> nbQuotasByFilterDimension = new HashMap<>();
        public Map<String, Integer> nbQuotasByResetPeriodDimension = new HashMap<>();
        public int nbQuotasWithAllowedQueries;
        public int nbQuotasWithBlockedQueries;
        public int nbQuotasCurrentlyBlocked;

        boolean hasFallbackQuotaQueries = false;
        public List<LLMCostLimitingQuotaReport> quotas = new ArrayList<>();
    }

    /**
     * Five independent counters of custom rate-limiting entries.
     */
    public static class LLMRateLimitingSummaryReport {
        public int nbProvidersWithCustomEntries;
        public int nbCustomCompletionDefault;
        public int nbCustomEmbeddingDefault;
        public int nbCustomImageGenerationDefault;
        public int nbCustomModels;
    }

    /**
     * The Integer-keyed maps are histograms: allBySectionCount of {2: 4} means four entries each
     * have 2 sections. The remaining ints count items that have each option set.
     */
    public static class AppManifestsSummaryReport {
        public int all;
        public Map<Integer, Integer> allBySectionCount = new HashMap<>();
        public Map<Integer, Integer> allByTileCount = new HashMap<>();
        public Map<String, Integer> tileByType = new HashMap<>();
        public int useAsRecipe;
        public int includesDatasetData;
        public int includesFolderData;
        public int includesModelData;
        public int privateAccessibility;
        public int limitedAccessAccessibility;
        public int inheritedAccessibility;
        public int includesCodeStudioData;
        public int includesKnowledgeBankData;
        public int includesPromptStudiosHistories;
    }

    /**
     * The same ApplicationInstances shape is used twice, once for project applications and once
     * for plugin applications; both are created up front.
     */
    public static class AppInstancesSummaryReport {
        public ApplicationInstances projectApplicationInstances = new ApplicationInstances();
        public ApplicationInstances pluginApplicationInstances = new ApplicationInstances();
    }

    /**
     * Two independent counters per application source.
     */
    public static class ApplicationInstances {
        public int applicationAsRecipeInstances;
        public int applicationInstances;
    }

    /**
     * medianNbChecks is a double, so the median of an even number of stores can fall between two
     * whole numbers.
     */
    public static class ModelEvaluationStoreChecksSummaryReport {
        public double medianNbChecks;
        public int nbESWithoutChecks;
    }

    /**
     * Repeats one group of three fields for all stores and for each store kind: a store count, a
     * checks report created up front, and an evaluation count. The field names keep their leading
     * capitals as written.
     */
    public static class ModelEvaluationStoreSummaryReport {
        public int nbMES;
        public ModelEvaluationStoreChecksSummaryReport MESChecks = new ModelEvaluationStoreChecksSummaryReport();
        public int nbME;

        public int nbTabularMES;
        public ModelEvaluationStoreChecksSummaryReport TabularMESChecks = new ModelEvaluationStoreChecksSummaryReport();
        public int nbTabularME;

        public int nbTimeseriesMES;
        public ModelEvaluationStoreChecksSummaryReport TimeseriesMESChecks = new ModelEvaluationStoreChecksSummaryReport();
        public int nbTimeseriesME;

        public int nbLLMMES;
        public ModelEvaluationStoreChecksSummaryReport LLMMESChecks = new ModelEvaluationStoreChecksSummaryReport();
        public int nbLLMME;

        public int nbAgentMES;
        public ModelEvaluationStoreChecksSummaryReport AgentMESChecks = new ModelEvaluationStoreChecksSummaryReport();
        public int nbAgentME;
    }

    public static class ExperimentTrackingSummaryReport {
        public int nbExperiments;
    }

    /**
     * Both sub-reports are created up front with all set to 0.
     */
    public static class ExternalModelsSummaryReport {
        public MLflowSummaryReport mlflowModels = new MLflowSummaryReport();
        public ProxyModelSummaryReport proxyModels = new ProxyModelSummaryReport();
    }

    public static class MLflowSummaryReport {
        public int all = 0;
        public Map<String, Integer> byFlavor = new HashMap<>();
        public Map<String, Integer> byPredictionType = new HashMap<>();
    }

    public static class ProxyModelSummaryReport {
        public int all = 0;
        public Map<String, Integer> byType = new HashMap<>();
        public Map<String, Integer> byPredictionType = new HashMap<>();
    }

    /**
     * Stored as a long, unlike most counters in this model.
     */
    public static class FeatureStoreSummaryReport {
        public long nbFeatureGroups;
    }

    /**
     * Object, user and group totals each come with a by-type or by-role map.
     */
    public static class WorkspaceSummaryReport {
        public int objects;
        public Map<String, Integer> objectsByType = new HashMap<>();
        public int users;
        public Map<String, Integer> usersByRole = new HashMap<>();
        public int groups;
        public Map<String, Integer> groupsByRole = new HashMap<>();
    }

    /**
     * Adds an all counter to the workspace counts, for reports that cover many workspaces.
     */
    public static class WorkspacesSummaryReport extends WorkspaceSummaryReport {
        public int all;
    }

    public static class StoriesMonitoringSummaryReport {
        public int count;
    }

    public static class ClustersSummaryReport {
        public int all;
        public Map<String,Integer> clustersByType = new HashMap<>();
    }

    /**
     * Enabled standard models are stored as name sets, so the same model listed twice counts once,
     * while custom models are plain counts. The detection flags are boxed and may be null.
     */
    public static class LLMConnectionSummary {
        public String type;

        public Set<String> enabledCompletionStandardModels = new HashSet<>();
        public Set<String> enabledTextEmbeddingStandardModels = new HashSet<>();
        public Set<String> enabledImageEmbeddingStandardModels = new HashSet<>();

        public int enabledCompletionCustomModels;
        public int enabledTextEmbeddingCustomModels;
        public int enabledImageEmbeddingCustomModels;

        public Boolean queryForbiddenTermsDetection;
        public Boolean queryPIIDetection;
        public Boolean queryToxicityDetection;
        public Boolean promptInjectionDetection;
    }

    /**
     * SummaryReport declares this section without an initializer, so it is null until assigned.
     */
    public static class SecretsManagerSummaryReport {
        public int localSecrets;
        public int vaultSecrets;
        public int vaults;
        public Map<String,Integer> vaultsByType = new HashMap<>();
        public Map<String,Integer> vaultSecretsByType = new HashMap<>();
    }

    /**
     * The LLM detection ints count connections with each check on; llmConnections holds one
     * LLMConnectionSummary per LLM connection added.
     */
    public static class ConnectionsSummaryReport {
        public int all;
        public Map<String,Integer> connectionsByType = new HashMap<>();
        public int llmQueryForbiddenTermsDetection;
        public int llmQueryPIIDetection;
        public int llmQueryToxicityDetection;
        public int llmPromptInjectionDetection;
        public List<LLMConnectionSummary> llmConnections = new ArrayList<>();
    }

    public static class ExposedObjectsSummaryReport {
        public int quickSharedObjects;
        public int managedSharedObjects;
        public int quickSharedDatasets;
        public int managedSharedDatasets;
    }

    /**
     * Count fields are totals and Max fields are the largest value for a single collection.
     */
    public static class DataCollectionsSummaryReport {
        public int dataCollectionGlobalCount;
        public int itemsGlobalCount;
        public int itemsGlobalMax;
        public int datasetsGlobalCount;
        public int datasetsGlobalMax;
    }

    /**
     * All six asset kinds share AssetCountsReport and are created up front; collectionsCount is
     * separate.
     */
    public static class EnterpriseAssetLibrarySummaryReport {
        public int collectionsCount;

        public AssetCountsReport projects = new AssetCountsReport();
        public AssetCountsReport prompts = new AssetCountsReport();
        public AssetCountsReport promptTemplates = new AssetCountsReport();
        public AssetCountsReport emailTemplates = new AssetCountsReport();
        public AssetCountsReport codeSamples = new AssetCountsReport();
        public AssetCountsReport starterCodeTemplates = new AssetCountsReport();
    }

    public static class AssetCountsReport {
        public int customCount;
        public int myAssetsCount;
    }

    /**
     * The only constructor takes both values, so code that creates this report must pass both;
     * there is no no-argument constructor.
     */
    public static class PopularDatasetsReport{
        public int popularDatasetsCount;
        public long medianComputationDuration;
        public PopularDatasetsReport(int popularDatasetsCount, long medianComputationDuration) {
            this.popularDatasetsCount = popularDatasetsCount;
            this.medianComputationDuration = medianComputationDuration;
        }
    }

    /**
     * The two infrastructure maps and the alerting section are created up front, but SummaryReport
     * leaves this whole report null until assigned.
     */
    public static class UnifiedMonitoringReport {
        public Map<String, Integer> nbBatchInfrasByType = new HashMap<>();
        public Map<String, Integer> nbRealTimeInfrasByType = new HashMap<>();
        public UnifiedMonitoringAlertingReport unifiedMonitoringAlerting = new UnifiedMonitoringAlertingReport();
    }

    /**
     * Four String-keyed count maps, each filled on its own.
     */
    public static class UnifiedMonitoringAlertingReport {
        public Map<String, Integer> nbAlertsByType = new HashMap<>();
        public Map<String, Integer> nbReportersByType = new HashMap<>();
        public Map<String, Integer> nbAlertsEnabledOrDisabled = new HashMap<>();
        public Map<String, Integer> nbAlertsValidOrInvalid = new HashMap<>();
    }

    /**
     * A reduced set of sections shared by the instance-wide and per-project monitoring reports;
     * every section is created up front.
     */
    public static class MonitoringReport {
        public int projects;
        public DatasetsSummaryReport datasets = new DatasetsSummaryReport();
        public RecipesSummaryReport recipes = new RecipesSummaryReport();
        public AnalysisSummaryReport analysis = new AnalysisSummaryReport();
        public ScenariosSummaryReport scenarios = new ScenariosSummaryReport();
        public APIServicesSummaryReport apiServices = new APIServicesSummaryReport();
        public ChartsSummaryReport charts = new ChartsSummaryReport();
        public InsightsSummaryReport insights = new InsightsSummaryReport();
        public DashboardsSummaryReport dashboards = new DashboardsSummaryReport();
        public NotebooksSummaryReport notebooks = new NotebooksSummaryReport();
        public WebAppsSummaryReport webapps = new WebAppsSummaryReport();
        public LabelingTasksSummaryReport labelingTasks = new LabelingTasksSummaryReport();
        public AgentReviewsSummaryReport agentReviews = new AgentReviewsSummaryReport();
        public WorkspacesSummaryReport workspaces = new WorkspacesSummaryReport();
        public StoriesMonitoringSummaryReport stories = new StoriesMonitoringSummaryReport();
        public UDMSummaryReport udms = new UDMSummaryReport();
    }

    /**
     * Adds the key and name that identify which project the monitoring counts belong to.
     */
    public static class ProjectMonitoringReport extends MonitoringReport {
        public String projectKey;
        public String projectName;
    }

    /**
     * Holds aggregate counts plus a list of per-project reports; this class does not sum the list
     * into the aggregate fields.
     */
    public static class MonitoringReportWithProjects extends MonitoringReport {
        public List<ProjectMonitoringReport> projectsSummaries = new ArrayList<>();
    }

    /**
     * The main instance-wide report. Every section is created up front except stories,
     * licenseLimits, nodeType, deploymentMode, cloudStacksCloud, secretsManager, dataCollections,
     * popularDatasets and unifiedMonitoring, which stay null until assigned.
     */
    public static class SummaryReport {
        /**
         * Set to 5 for every new instance. ProjectDetailedReport and WorkspaceDetailedReport keep
         * their own version numbers, separate from this one.
         */
        public int reportVersion = 5;
        public int projects;
        /**
         * The three visibility counters are independent of projects and of each other.
         */
        public int privateProjects;
        public int limitedVisibilityProjects;
        public int inheritedVisibilityProjects;
        public DatasetsSummaryReport datasets = new DatasetsSummaryReport();
        public DataQualitySummaryReport rules = new DataQualitySummaryReport();
        public DataQualityTemplatesSummaryReport dataQualityTemplates = new DataQualityTemplatesSummaryReport();
        public StreamingEndpointsSummaryReport streamingEndpoints = new StreamingEndpointsSummaryReport();
        public LabelingTasksSummaryReport labelingTasks = new LabelingTasksSummaryReport();
        public RecipesSummaryReport recipes = new RecipesSummaryReport();
        public ShakerRecipeSummaryReport shakerRecipes = new ShakerRecipeSummaryReport();
        public JoinRecipeSummaryReport joinRecipes = new JoinRecipeSummaryReport();
        public LLMEvaluationRecipeSummaryReport llmEvaluationRecipes = new LLMEvaluationRecipeSummaryReport();
        public RAGEmbeddingRecipeSummaryReport ragEmbeddingRecipe = new RAGEmbeddingRecipeSummaryReport();
        public RetrievableKnowledgeSummaryReport retrievableKnowledge = new RetrievableKnowledgeSummaryReport();
        public RetrievalAugmentedLLLMSummaryReport retrievalAugmentedLLM = new RetrievalAugmentedLLLMSummaryReport();
        public AgentSummaryReport agents = new AgentSummaryReport();
        public AgentToolsSummaryReport agentTools = new AgentToolsSummaryReport();
        public AgentBlocksSummaryReport agentBlocks = new AgentBlocksSummaryReport();
        public AnalysisSummaryReport analysis = new AnalysisSummaryReport();
        public ScenariosSummaryReport scenarios = new ScenariosSummaryReport();
        public FiltersSummaryReport filters = new FiltersSummaryReport();
        public APIServicesSummaryReport apiServices = new APIServicesSummaryReport();
        public ChartsSummaryReport charts = new ChartsSummaryReport();
        public InsightsSummaryReport insights = new InsightsSummaryReport();
        public DashboardsSummaryReport dashboards = new DashboardsSummaryReport();
        public NotebooksSummaryReport notebooks = new NotebooksSummaryReport();
        public WebAppsSummaryReport webapps = new WebAppsSummaryReport();
        public APIDeployerSummaryReport apiDeployer = new APIDeployerSummaryReport();
        public ProjectDeployerSummaryReport projectDeployer = new ProjectDeployerSummaryReport();
        public WikisSummaryReport wikis = new WikisSummaryReport();
        public LibrariesSummaryReport libraries = new LibrariesSummaryReport();
        public CodeStudiosSummaryReport codeStudios = new CodeStudiosSummaryReport();
        public CodeStudioTemplatesSummaryReport codeStudioTemplates = new CodeStudioTemplatesSummaryReport();
        public ProjectFoldersSummaryReport projectFolders = new ProjectFoldersSummaryReport();
        public WorksheetsSummaryReport worksheets = new WorksheetsSummaryReport();
        public WorkspacesSummaryReport workspaces = new WorkspacesSummaryReport();
        public StoriesGlobalStatsResponse stories;
        public MecSummaryReport mecs = new MecSummaryReport();
        public PromptStudiosSummaryReport promptStudios = new PromptStudiosSummaryReport();
        public AgentReviewsSummaryReport agentReviews = new AgentReviewsSummaryReport();
        public LLMCostLimitingSummaryReport llmCostLimiting = new LLMCostLimitingSummaryReport();
        public LLMRateLimitingSummaryReport llmRateLimiting = new LLMRateLimitingSummaryReport();
        public LimitsStatusComputer.LicenseLimitsStatus licenseLimits;
        public LicensingProfilesDetailedReport licenseProfileDetails = new LicensingProfilesDetailedReport();
        public UserDetailedReport userDetailedReport = new UserDetailedReport();
        public Map<String,Long> userActivity = new HashMap<>(); // username -> number of days with at least one work session
        public ApplicationConfigurator.DSSNodeType nodeType;
        public DeploymentMode deploymentMode;
        public CloudStacksCloud cloudStacksCloud;
        public ApiKeyReport apiKeys = new ApiKeyReport();
        public UDMSummaryReport udms = new UDMSummaryReport();
        public PluginsSummaryReport plugins = new PluginsSummaryReport();
        public GeneralSettingsSummaryReport generalSettings = new GeneralSettingsSummaryReport();
        public ProjectStandardsSummaryReport projectStandards = new ProjectStandardsSummaryReport();
        /**
         * Maps an application type name to the number of projects of that type.
         */
        public Map<String, Integer> projectByAppType = new HashMap<>();
        public AppManifestsSummaryReport appManifests = new AppManifestsSummaryReport();
        public AppInstancesSummaryReport appInstances = new AppInstancesSummaryReport();
        public ModelEvaluationStoreSummaryReport modelEvaluationStores = new ModelEvaluationStoreSummaryReport();
        public ExperimentTrackingSummaryReport experimentTracking = new ExperimentTrackingSummaryReport();
        public ExternalModelsSummaryReport externalModels = new ExternalModelsSummaryReport();
        public FeatureStoreSummaryReport featureStore = new FeatureStoreSummaryReport();
        public ClustersSummaryReport clusters = new ClustersSummaryReport();
        public SecretsManagerSummaryReport secretsManager;
        public ConnectionsSummaryReport connections = new ConnectionsSummaryReport();
        public ExposedObjectsSummaryReport exposedObjects = new ExposedObjectsSummaryReport();
        public PythonCodeEnvsSummaryReport pythonCodeEnvs = new PythonCodeEnvsSummaryReport();
        public SanityChecksSummaryReport sanityChecks = new SanityChecksSummaryReport();
        public DataCollectionsSummaryReport dataCollections;
        public PopularDatasetsReport popularDatasets;
        public UnifiedMonitoringReport unifiedMonitoring;
        public EnterpriseAssetLibrarySummaryReport enterpriseAssetLibrary = new EnterpriseAssetLibrarySummaryReport();
        public DSSVisualizationThemeReport dssVisualizationThemeReport = new DSSVisualizationThemeReport();
        public TypeBadgesReport typeBadgesReport = new TypeBadgesReport();
        public DocumentationPortalSummaryReport documentationPortalReport = new DocumentationPortalSummaryReport();
    }

    /**
     * Both fields start null; lastRunAgeInHours is a boxed Long, so a missing run can be told
     * apart from an age of zero.
     */
    public static class SanityChecksSummaryReport {
        public Long lastRunAgeInHours;
        public List<String> lastRunTriggeredCodes;
    }

    /**
     * Each map goes from a login to a list of strings; a login absent from a map has no entry in
     * that category.
     */
    public static class LicensingProfilesDetailedReport {
        public Map<String, List<String>> disabledByLogin = new HashMap<>();
        public Map<String, List<String>> byLogin = new HashMap<>();
        public Map<String, List<String>> validTrialsByLogin = new HashMap<>();
        public Map<String, List<String>> expiredTrialsByLogin = new HashMap<>();
        public Map<String, List<String>> illegalTrialsByLogin = new HashMap<>();

    }

    /**
     * The constructor puts 0 for every UserSourceType, so inc can read and unbox the current value
     * without a null check. nbUsers and the stack-up counter are kept apart from byType.
     */
    public static class UserDetailedReport {
        public Map<UserSourceType, Long> byType = new HashMap<>();
        public int nbUsers;
        public int nbUsersWithAutomaticStackUpEnabled;

        public UserDetailedReport() {
            for (UserSourceType type: UserSourceType.values()) {
                byType.put(type, 0L);
            }
        }

        /**
         * Read-then-write on a HashMap: on a fresh report, inc(T) twice gives T: 2 with all other
         * types still 0. inc(null) throws NullPointerException because no null key is seeded and
         * the unboxed value is null.
         */
        public void inc(UserSourceType type) {
            byType.put(type, byType.get(type) + 1);
        }

    }

    /**
     * Two counters that split global-scope API keys by whether they have groups.
     */
    public static class ApiKeyReport {
        public int globalScopeApiKeysWithGroupsCount;
        public int globalScopeApiKeysWithoutGroupsCount;
    }

    /**
     * The per-type map is keyed by labeling task type string, next to the nbLabelingTasks total.
     */
    public static class LabelingTasksSummaryReport {
        public int nbLabelingTasks;
        public Map<String,Integer> nbLabelingTasksByTpe = new HashMap<>();
    }

    /**
     * Has the same flow-role maps as DatasetsSummaryReport, without the size and partition maps.
     */
    public static class StreamingEndpointsSummaryReport {
        public int all;
        public Map<String, Integer> allByType = new HashMap<>();
        public Map<String, Integer> notFlow = new HashMap<>();
        public Map<String, Integer> flowInput = new HashMap<>();
        public Map<String, Integer> flowIO = new HashMap<>();
        public Map<String, Integer> flowOutput = new HashMap<>();
    }

    /**
     * baseEnvVersion is a single string that starts null; versionsCount maps a version string to
     * the number of code environments using it.
     */
    public static class PythonCodeEnvsSummaryReport {
        public String baseEnvVersion;
        public Map<String, Integer> versionsCount = new HashMap<>();
    }

    public static class DSSVisualizationThemeReport{
        public int counts;
    }

    /**
     * projectsWithLibs counts projects, while the two module counters count modules at global and
     * project level.
     */
    public static class DocumentationPortalSummaryReport{
        public int projectsWithLibs;
        public int globalModules;
        public int projectsModules;
    }

    /**
     * Per-project report with version 3. datasets, recipes, shakerRecipes, filters, charts and
     * analysis start null, while the other sections are created up front. The boxed Boolean,
     * Integer and LocalValue fields stay null until set, so null means "not recorded" rather than
     * false or zero.
     */
    public static class ProjectDetailedReport {
        public String id;
        public int reportVersion = 3;

        public DatasetsProjectReport datasets;
        public RecipesProjectReport recipes;
        public ShakerRecipesProjectReport shakerRecipes;
        public FiltersSummaryReport filters;
        public ChartsProjectReport charts;
        public AnalysisProjectReport analysis;
        public ScenariosSummaryReport scenarios = new ScenariosSummaryReport();
        public APIServicesSummaryReport apiServices = new APIServicesSummaryReport();
        public NotebooksSummaryReport notebooks = new NotebooksSummaryReport();
        public WebAppsSummaryReport webapps = new WebAppsSummaryReport();
        public InsightsSummaryReport insights = new InsightsSummaryReport();
        public DashboardsSummaryReport dashboards = new DashboardsSummaryReport();
        public WikisSummaryReport wiki = new WikisSummaryReport();
        public LibrariesSummaryReport libraries = new LibrariesSummaryReport();
        public LabelingTasksSummaryReport labelingTasks = new LabelingTasksSummaryReport();
        public AgentReviewsSummaryReport agentReviews = new AgentReviewsSummaryReport();
        public CodeStudiosSummaryReport codeStudios = new CodeStudiosSummaryReport();
        public ExposedObjectsSummaryReport exposedObjects = new ExposedObjectsSummaryReport();
        public Boolean sparkPipelinesEnabled;
        public Boolean sqlPipelinesEnabled;
        public Boolean cdePipelinesEnabled;
        public Boolean hasK8sClusterIdSet;
        public SerializedProject.ProjectAppType projectAppType;
        public Boolean useAsRecipe;
        public Integer instanceCount;
        public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue limitedVisibilityEnabled;
        public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue appLimitedVisibilityEnabled;
        public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue sharingRequestsEnabled;
        public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue accessRequestEnabled;
        public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue appAccessRequestEnabled;
        public Boolean hasExplicitContainer;
        public Boolean hasExplicitContainerForVisualRecipesWorkloads;
        /**
         * Keyed by TypeBadge; a badge with no entry has no counted contributors.
         */
        public Map<TypeBadge, Integer> nbContributorsPerProjectTypeBadge = new HashMap<>();
        public Boolean autogeneratedDocumentationEnabled;
    }

    /**
     * Adds a list of per-item JsonObject details to the inherited shaker counters; the list starts
     * empty.
     */
    public static class ShakerRecipesProjectReport extends ShakerRecipeSummaryReport {
        public List<JsonObject> details = new ArrayList<>();
    }

    /**
     * Adds a per-item JsonObject list to the inherited analysis counters; the list and the
     * counters are filled separately.
     */
    public static class AnalysisProjectReport extends AnalysisSummaryReport {
        public List<JsonObject> details = new ArrayList<>();
    }

    /**
     * Adds a per-item JsonObject list to the inherited dataset counters; its length is not tied to
     * the all counter.
     */
    public static class DatasetsProjectReport extends DatasetsSummaryReport {
        public List<JsonObject> details = new ArrayList<>();
    }

    /**
     * Adds a per-item JsonObject list to the inherited recipe counters, in the same pattern as the
     * other project reports.
     */
    public static class RecipesProjectReport extends RecipesSummaryReport {
        public List<JsonObject> details = new ArrayList<>();
    }

    /**
     * Adds a per-item JsonObject list to the inherited chart counters, including axesDetails.
     */
    public static class ChartsProjectReport extends ChartsSummaryReport {
        public List<JsonObject> details = new ArrayList<>();
    }

    /**
     * Adds an id and a version set to 1 to the single-workspace counts.
     */
    public static class WorkspaceDetailedReport extends WorkspaceSummaryReport {
        public String id;
        public int reportVersion = 1;
    }

    /**
     * Maps each TypeBadge to a project count; badges with no entry count as zero.
     */
    public static class TypeBadgesReport {
        public Map<TypeBadge, Integer> nbProjectBadgesPerType = new HashMap<>();
    }
}
