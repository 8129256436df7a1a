/*
 * Defines plain data holders for usage statistics: totals, per-type count maps, averages and
 * maxima, grouped into an instance-wide SummaryReport, MonitoringReport variants for projects, and
 * per-project and per-workspace detailed reports. Most types are mutable field bags with no
 * behavior, and their maps start empty so counters can be bumped without a null check. A few
 * nested reports start null, such as dataCollections, licenseLimits, the ConditionFilterStatUnit
 * slots and visualIfProcessor. ChartAxesSummaryReport holds the main logic: it counts chart
 * dimensions by lowercased type and binning mode, and merges another report in. The deployer
 * reports keep a count equal to the size of their recorded list.
 */
package com.daltetra.dip.activity;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Serves only as a namespace for the nested static report types and has no fields or methods of
 * its own.
 */
public class UsageSummaryModel {

	/**
	 * all and managed are scalar totals kept apart from their ByType maps, and nothing here checks
	 * that the map values add up to the totals. The size and partition maps hold Long values, so
	 * their sums can go beyond the int range.
	 */
	public static class DatasetsSummaryReport {
		public int all;
		public Map<String, Integer> allByType = new HashMap<>();
		public int managed;
		public Map<String, Integer> managedByType = new HashMap<>();
		public Map<String, Long> sizeByType = new HashMap<>();
		public Map<String, Long> partitionedByType = new HashMap<>();
		public Map<String, Long> partitionsByType = new HashMap<>();
		public Map<String, Integer> notFlow = new HashMap<>();
		public Map<String, Integer> flowInput = new HashMap<>();
		public Map<String, Integer> flowIO = new HashMap<>();
		public Map<String, Integer> flowOutput = new HashMap<>();
	}

	/**
	 * The four scalar counters are independent ints, and no rule here ties activeWithTriggers to
	 * active or to withTriggers.
	 */
	public static class ScenariosSummaryReport {
		public int all;
		public int withTriggers;
		public int active;
		public int activeWithTriggers;
		public Map<String, Integer> scenarioByType = new HashMap<>();
		public Map<String, Integer> stepByType = new HashMap<>();
		public Map<String, Integer> triggerByType = new HashMap<>();
		public Map<String, Integer> reporterByType = new HashMap<>();
	}

	/**
	 * The fields carry no access modifier, so only code in this package reaches them directly.
	 * Each subclass decides how addNumberOfPackages records one published item.
	 */
	static abstract class DeployerSummaryReport {
		/**
		 * Called once per published item with that item's number of packages. Subclasses append
		 * the value and refresh their item count.
		 */
		abstract void addNumberOfPackages(int nbPackages);
		List<Integer> nbDeploymentsByStage = new ArrayList<>();
		Map<String, Integer> nbDeploymentsByType = new HashMap<>();
		Map<String, Integer> nbInfrasByType = new HashMap<>();
	}

	public static class APIDeployerSummaryReport extends DeployerSummaryReport {
		List<Integer> publishedAPIServicesVersions = new ArrayList<>();
		/**
		 * Stays null until the first addNumberOfPackages call, and after that it always equals the
		 * length of publishedAPIServicesVersions.
		 */
		Integer nbPublishedApiServices;

		@Override
		public void addNumberOfPackages(int nbVersions) {
			// Values are appended as given, with no check for duplicates or negatives. For
			// example, calls with 2, 5 and 1 leave the list as [2, 5, 1] and set
			// nbPublishedApiServices to 3.
			publishedAPIServicesVersions.add(nbVersions);
			this.nbPublishedApiServices = this.publishedAPIServicesVersions.size();
		}
	}

	public static class ProjectDeployerSummaryReport extends DeployerSummaryReport {
		List<Integer> publishedBundles = new ArrayList<>();
		/**
		 * Null until addNumberOfPackages first runs, and then equal to the length of
		 * publishedBundles.
		 */
		Integer nbPublishedProjects;

		@Override
		public void addNumberOfPackages(int nbBundles) {
			// Mirrors the API variant: the list grows by one per call and the count follows its
			// size, so two calls with 4 and 4 give [4, 4] and a count of 2.
			publishedBundles.add(nbBundles);
			this.nbPublishedProjects = this.publishedBundles.size();
		}
	}

	public static class RecipesSummaryReport {
		public int all;
		/**
		 * byType and pdepByType are separate maps keyed by a type string, and each is filled on
		 * its own.
		 */
		public Map<String, Integer> byType = new HashMap<>();
		public Map<String, Integer> pdepByType = new HashMap<>();
	}

	/**
	 * Pairs each metric with a double average and an int maximum. Every field defaults to zero
	 * until assigned.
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

	public static class FilterStatUnit {
		public int nbFilters;
	}

	/**
	 * nbFilters starts at 0, while the other fields are boxed and stay null until set, so readers
	 * must handle null. countByFilterDepth is a SortedMap keyed by depth, so it iterates in
	 * ascending depth order, for example {1: 4, 3: 2}.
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
	 * Each per-kind unit is null until assigned. nbFilters starts at 0 and is kept separately from
	 * the units' own counts.
	 */
	public static class FilterStats {
		public int nbFilters = 0;
		public ConditionFilterStatUnit condition;
		public FilterStatUnit formula;
		public FilterStatUnit sql;
		public FilterStatUnit elasticSearchQueryString;
		public FilterStatUnit unknownType;
	}

	public static class FiltersSummaryReport {
		/**
		 * all is a standalone FilterStats alongside byLocation, and nothing in this class keeps
		 * the two in sync.
		 */
		public FilterStats all = new FilterStats();
		/**
		 * Two levels of String keys lead to a FilterStats leaf, and both levels start empty.
		 */
		public Map<String, Map<String, FilterStats>> byLocation = new HashMap<>();
	}

	public static class ShakerRecipeSummaryReport {
		public int nbRecipes;
		public Map<String, Integer> processorsByType = new HashMap<>();
		public VisualIfRuleSummary visualIfProcessor;
	}

	public static class AnalysisSummaryReport {
		public int nbAnalyses;
		public int nbPredMLTasks;
		public int nbClustMLTasks;
		public Map<String, Integer> processorsByType = new HashMap<>();
		public VisualIfRuleSummary visualIfProcessor;
	}

	public static class ChartsSummaryReport {
		public int nbCharts;
		public Map<String, Integer> countPerType = new HashMap<>();
		public Map<String, Integer> countPerOrigin = new HashMap<>();
		public ChartAxesSummaryReport axesDetails = new ChartAxesSummaryReport();
	}

	/**
	 * Extends HashMap: the key is the lowercased dimension type, and each value counts that type's
	 * dimensions and their binning modes.
	 */
	public static class ChartAxesSummaryReport extends HashMap<String, ChartAxisSummaryReport> {

		/**
		 * Sums count over every axis entry and returns 0 for an empty map. For example, numerical
		 * with 3 and date with 2 gives 5.
		 */
		int computeTotalNumberOfDimension() {
			int result = 0;
			for (ChartAxisSummaryReport axisSummaryReport : this.values()) {
				result = result + axisSummaryReport.count;
			}
			return result;
		}

		/**
		 * The map key is the lowercased type, but the switch uses valueOf on the original string.
		 * So the type must spell an AxisDef.Type constant exactly, or valueOf throws
		 * IllegalArgumentException. A null type throws NullPointerException at toLowerCase.
		 */
		void add(DimensionDef chartDimension) {

			String type = chartDimension.type.toLowerCase();
			ChartAxisSummaryReport chartAxisSummaryReport = getOrCreate(type);
			// The count goes up for every dimension, whatever its type, before the binning mode is
			// considered.
			chartAxisSummaryReport.count = chartAxisSummaryReport.count + 1;

			// Only NUMERICAL and DATE record a binning mode, read from numParams or dateParams.
			// Every other type is only counted. For example, a NUMERICAL dimension with numParams
			// {"mode":"AUTO"} adds 1 to numerical.count and 1 to its binningMode entry "auto".
			switch (AxisDef.Type.valueOf(chartDimension.type)) {
				case NUMERICAL:
					incrementBinningModeCounter(chartAxisSummaryReport.binningMode, chartDimension.numParams);
					break;
				case DATE:
					incrementBinningModeCounter(chartAxisSummaryReport.binningMode, chartDimension.dateParams);
					break;
			}

		}

		/**
		 * Adds each entry of other into this map by key, and creates an axis for any key not yet
		 * present. Counts are summed, and the binning counters are combined through
		 * UsageSummaryBuilderUtils.mergeCountMap.
		 */
		void merge(ChartAxesSummaryReport other) {
			for (Entry<String, ChartAxisSummaryReport> entry : other.entrySet()) {
				ChartAxisSummaryReport actualAxis = getOrCreate(entry.getKey());
				ChartAxisSummaryReport otherAxis = entry.getValue();
				actualAxis.count += otherAxis.count;
				UsageSummaryBuilderUtils.mergeCountMap(actualAxis.binningMode, otherAxis.binningMode);
			}
		}


		/**
		 * Inserts a fresh zeroed axis report on first use, so add and merge never get null. It
		 * returns the stored instance, so changes made through it update the map in place.
		 */
		private ChartAxisSummaryReport getOrCreate(String key) {
			if (!this.containsKey(key)) {
				this.put(key, new ChartAxisSummaryReport());
			}
			return this.get(key);
		}

		private void incrementBinningModeCounter(Map<String, Integer> binningModeCounters, JsonObject dimensionParams) {
			// The params object must hold a "mode" member. Otherwise Gson's get returns null and
			// getAsString throws. The mode is lowercased, so "AUTO" and "auto" share one counter.
			UsageSummaryBuilderUtils.inc(binningModeCounters, dimensionParams.get("mode").getAsString().toLowerCase());
		}
	}

	/**
	 * Unlike most report types, it keeps its state in private fields behind accessors. count
	 * starts at 0 and binningMode starts as an empty map.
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

		/**
		 * Stores the given map reference itself, so later changes to that map show up here, and a
		 * null argument leaves binningMode null.
		 */
		public void setBinningMode(Map<String, Integer> binningMode) {
			this.binningMode = binningMode;
		}
	}

	public static class InsightsSummaryReport {
		public int nbInsights;
		public Map<String, Integer> countByType = new HashMap<>();
	}

	public static class CodeStudiosSummaryReport {
		public int nbCodeStudios;
		public int nbCodeStudioWebapps;
		public Map<String, Integer> countByBlockType = new HashMap<>();
	}


	public static class CodeStudioTemplatesSummaryReport {
		public int nbCodeStudioTemplates;
		public Map<String, Integer> countByType = new HashMap<>();
		public Map<String, Integer> blockCountByType = new HashMap<>();
	}

	public static class DashboardsSummaryReport {
		public int nbDashboards;
		public int nbPublic;
		public int nbSlides;
	}

	public static class APIServicesSummaryReport {
		public int services;
		public Map<String, Integer> servicesByAuthorizationMethod = new HashMap<>();
		public int endpoints;
		public int endpointsWithEnrich;
		public Map<String, Integer> endpointsByType = new HashMap<>();
		public Map<String, Integer> datasetResourcesByType = new HashMap<>();
	}

	public static class WikisSummaryReport {
		public int nbWikis;
		public int nbArticles;
		public int maxNbArticlePerWiki;
		public int nbNonEmptyArticles;
		public int maxNbNonEmptyArticlePerWiki;
	}

	public static class UDMSummaryReport {
		public int nbUDM;
		public int nbDetectable;
		public Map<String, Integer> udmByType = new HashMap<>();
		public Map<String, Integer> detectableByType = new HashMap<>();
	}

	/**
	 * pluginIds is public and starts empty. The int counters and devExplicitCommit are
	 * package-private and default to 0 and false.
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

	public static class NotebooksSummaryReport {
		public int nbSqlNotebooks;
		public int nbSearchNotebooks;
		public int nbJupyterNotebooks;
		public int nbJupyterNotebooksOnGit;
		public Map<String, Integer> notebooksByType = new HashMap<>();
	}

	public static class LibrariesSummaryReport {
		public int nbFiles;
		public int nbPythonRoots;
		public int nbRRoots;
		public int nbGitRefs;
		public int nbImports;
	}

	/**
	 * The boolean flags default to false. The enum-typed and String fields stay null until
	 * assigned, so null means the value was never set.
	 */
	public static class GeneralSettingsSummaryReport {
		public boolean ldap;
		public boolean sso;
		public SSOSettings.SSOProtocol ssoProtocol;
		public boolean mus;
		public boolean hasDSSURL;
		public boolean hasAdminContact;
		public boolean graphite;
		public boolean cgroups;
		public boolean externalRuntimeDatabases;
		public boolean streaming;
		public GeneralSettingsDAO.DeployerMode deployerMode;
		public boolean portRangeLimitation;
		public GeneralSettingsDAO.InheritableEnabledSetting projectsAccessibilityMode;
		public GeneralSettingsDAO.InheritableEnabledSetting projectsAccessRequestMode;
		public GeneralSettingsDAO.InheritableEnabledSetting appsAccessibilityMode;
		public GeneralSettingsDAO.InheritableEnabledSetting appsAccessRequestMode;
		public boolean hasDefaultK8sClusterId;

		public boolean hasQuickSharingElementsEnabled;
		public GeneralSettingsDAO.InheritableEnabledSetting objectSharingRequestsMode;

		public GeneralSettingsDAO.TrialBehavior trialBehavior;
		public GeneralSettingsDAO.NoneUsersCallToActionBehavior noneUsersCallToActionBehavior;
		public String userProfileForTrialsStartedByNoneUsers;
		public GeneralSettingsDAO.TrialExpirationBehavior trialExpirationBehavior;
		public String trialExpirationTargetProfile;
		public boolean allowRequestAccessWithStartedTrial;
	}

	public static class ProjectFoldersSummaryReport {
		public int nbProjectFolders;
		public int maxDepth;
		public int nbProjectsInRoot;
		public int nbProjectsTotal;
	}

	public static class WorksheetsSummaryReport {
		public int nbWorksheets;
		public int nbCards;
		public int nbCardsWithSplit;
		public Map<String, Integer> nbCardsPerType = new HashMap<>();
	}

	public static class MecSummaryReport {
		public int nbModelComparisons;
		public int nbComparedModels;
		public Map<String,Integer> nbComparisonPerPredictionType = new HashMap<>();
	}

	public static class AppManifestsSummaryReport {
		public int all;
		/**
		 * Both maps key one Integer count to another Integer count, and both start empty.
		 */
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
	}

	public static class AppInstancesSummaryReport {
		/**
		 * Two separate ApplicationInstances objects, so the project counters and the plugin
		 * counters never share state.
		 */
		public ApplicationInstances projectApplicationInstances = new ApplicationInstances();
		public ApplicationInstances pluginApplicationInstances = new ApplicationInstances();
	}

	public static class ApplicationInstances {
		public int applicationAsRecipeInstances;
		public int applicationInstances;
	}

	public static class ModelEvaluationStoreSummaryReport {
		public int nbMES;
		public int nbME;
	}

	public static class ExperimentTrackingSummaryReport {
		public int nbExperiments;
	}

	public static class ExternalModelsSummaryReport {
		public MLflowSummaryReport mlflowModels = new MLflowSummaryReport();
		public ProxyModelSummaryReport proxyModels = new ProxyModelSummaryReport();
	}

	public static class  MLflowSummaryReport {
		public int all = 0;
		public Map<String, Integer> byFlavor = new HashMap<>();
		public Map<String,Integer> byPredictionType = new HashMap<>();
	}

	public static class  ProxyModelSummaryReport {
		public int all = 0;
		public Map<String, Integer> byType = new HashMap<>();
		public Map<String, Integer> byPredictionType = new HashMap<>();
	}

	public static class FeatureStoreSummaryReport {
		public int nbFeatureGroups;
	}

	public static class WorkspaceSummaryReport {
		public int objects;
		public Map<String, Integer> objectsByType = new HashMap<>();
		public int users;
		public Map<String, Integer> usersByRole = new HashMap<>();
		public int groups;
		public Map<String, Integer> groupsByRole = new HashMap<>();
	}

	/**
	 * Inherits the object, user and group counters and maps of a single workspace report, and adds
	 * the scalar all.
	 */
	public static class WorkspacesSummaryReport extends WorkspaceSummaryReport {
		public int all;
	}

	public static class ClustersSummaryReport {
		public int all;
		public Map<String, Integer> clustersByType = new HashMap<>();
	}

	public static class ExposedObjectsSummaryReport {
		public int quickSharedObjects;
		public int managedSharedObjects;
		public int quickSharedDatasets;
		public int managedSharedDatasets;
	}

	public static class DataCollectionsSummaryReport {
		public int dataCollectionGlobalCount;
		public int itemsGlobalCount;
		public int itemsGlobalMax;
		public int datasetsGlobalCount;
		public int datasetsGlobalMax;
	}

	/**
	 * Every sub-report is built eagerly, so its fields are never null unless reassigned. projects
	 * defaults to 0.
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
		public LabelingTasksSummaryReport labelingTasks = new LabelingTasksSummaryReport();
		public WorkspacesSummaryReport workspaces = new WorkspacesSummaryReport();
		public UDMSummaryReport udms = new UDMSummaryReport();
	}

	/**
	 * Adds the identifying project key and name to the shared monitoring counters.
	 */
	public static class ProjectMonitoringReport extends MonitoringReport {
		public String projectKey;
		public String projectName;
	}

	public static class MonitoringReportWithProjects extends MonitoringReport {
		/**
		 * Starts as an empty list. The aggregate fields inherited from MonitoringReport sit beside
		 * it, and nothing here ties them to the listed project reports.
		 */
		public List<ProjectMonitoringReport> projectsSummaries = new ArrayList<>();
	}

	public static class SummaryReport {

		/**
		 * Defaults to 4. This is independent of ProjectDetailedReport's 3 and
		 * WorkspaceDetailedReport's 1, so each report type carries its own version number.
		 */
		public int reportVersion = 4;

		/**
		 * The four project counts are separate ints, and nothing here requires the visibility
		 * counts to add up to projects.
		 */
		public int projects;
		public int privateProjects;
		public int limitedVisibilityProjects;
		public int inheritedVisibilityProjects;

		public DatasetsSummaryReport datasets = new DatasetsSummaryReport();
		public StreamingEndpointsSummaryReport streamingEndpoints = new StreamingEndpointsSummaryReport();

		public LabelingTasksSummaryReport labelingTasks = new LabelingTasksSummaryReport();

		public RecipesSummaryReport recipes = new RecipesSummaryReport();
		public ShakerRecipeSummaryReport shakerRecipes = new ShakerRecipeSummaryReport();
		public AnalysisSummaryReport analysis = new AnalysisSummaryReport();
		public ScenariosSummaryReport scenarios = new ScenariosSummaryReport();
		public FiltersSummaryReport filters = new FiltersSummaryReport();
		public APIServicesSummaryReport apiServices = new APIServicesSummaryReport();

		public ChartsSummaryReport charts = new ChartsSummaryReport();
		public InsightsSummaryReport insights = new InsightsSummaryReport();
		public DashboardsSummaryReport dashboards = new DashboardsSummaryReport();
		public NotebooksSummaryReport notebooks = new NotebooksSummaryReport();

		public APIDeployerSummaryReport apiDeployer = new APIDeployerSummaryReport();
		public ProjectDeployerSummaryReport projectDeployer = new ProjectDeployerSummaryReport();

		public WikisSummaryReport wikis = new WikisSummaryReport();
		public LibrariesSummaryReport libraries = new LibrariesSummaryReport();
		public CodeStudiosSummaryReport codeStudios = new CodeStudiosSummaryReport();
		public CodeStudioTemplatesSummaryReport codeStudioTemplates = new CodeStudioTemplatesSummaryReport();

		public ProjectFoldersSummaryReport projectFolders = new ProjectFoldersSummaryReport();

		public WorksheetsSummaryReport worksheets = new WorksheetsSummaryReport();

		public WorkspacesSummaryReport workspaces = new WorkspacesSummaryReport();

		public MecSummaryReport mecs = new MecSummaryReport();

		/**
		 * Has no initializer, so it is null until assigned, unlike most sibling reports.
		 */
		public LimitsStatusComputer.LicenseLimitsStatus licenseLimits;
		public LicensingProfilesDetailedReport licenseProfileDetails = new LicensingProfilesDetailedReport();

		public Map<String, Long> userActivity = new HashMap<>();

		/**
		 * Has no initializer and stays null until set.
		 */
		public ApplicationConfigurator.DSSNodeType nodeType;
		public UDMSummaryReport udms = new UDMSummaryReport();
		public PluginsSummaryReport plugins = new PluginsSummaryReport();
		public GeneralSettingsSummaryReport generalSettings = new GeneralSettingsSummaryReport();
		public Map<String, Integer> projectByAppType = new HashMap<>();
		public AppManifestsSummaryReport appManifests = new AppManifestsSummaryReport();
		public AppInstancesSummaryReport appInstances = new AppInstancesSummaryReport();
		public ModelEvaluationStoreSummaryReport modelEvaluationStores = new ModelEvaluationStoreSummaryReport();
		public ExperimentTrackingSummaryReport experimentTracking = new ExperimentTrackingSummaryReport();
		public ExternalModelsSummaryReport externalModels = new ExternalModelsSummaryReport();
		public FeatureStoreSummaryReport featureStore = new FeatureStoreSummaryReport();
		public ClustersSummaryReport clusters = new ClustersSummaryReport();
		public ExposedObjectsSummaryReport exposedObjects = new ExposedObjectsSummaryReport();
		public PythonCodeEnvsSummaryReport pythonCodeEnvs = new PythonCodeEnvsSummaryReport();
		/**
		 * Also has no initializer, so consumers must handle a null dataCollections.
		 */
		public DataCollectionsSummaryReport dataCollections;
	}

	public static class LicensingProfilesDetailedReport {
		/**
		 * Each map goes from a String key to a list of Strings, and each starts empty with no
		 * links between the maps.
		 */
		public Map<String, List<String>> disabledByLogin = new HashMap<>();
		public Map<String, List<String>> byLogin = new HashMap<>();

		public Map<String, List<String>> validTrialsByLogin = new HashMap<>();
		public Map<String, List<String>> expiredTrialsByLogin = new HashMap<>();
		public Map<String, List<String>> illegalTrialsByLogin = new HashMap<>();
	}

	public static class LabelingTasksSummaryReport {
		public int nbLabelingTasks;
		/**
		 * Counts by a type string, alongside the scalar total nbLabelingTasks.
		 */
		public Map<String, Integer> nbLabelingTasksByTpe = new HashMap<>();
	}

	public static class StreamingEndpointsSummaryReport {
		public int all;
		public Map<String, Integer> allByType = new HashMap<>();

		public Map<String, Integer> notFlow = new HashMap<>();
		public Map<String, Integer> flowInput = new HashMap<>();
		public Map<String, Integer> flowIO = new HashMap<>();
		public Map<String, Integer> flowOutput = new HashMap<>();
	}

	public static class PythonCodeEnvsSummaryReport {
		public String baseEnvVersion;
		/**
		 * versionsCount starts empty, while baseEnvVersion stays null until assigned.
		 */
		public Map<String, Integer> versionsCount = new HashMap<>();
	}

	/* Detailed reports per project */

	public static class ProjectDetailedReport {
		/**
		 * The datasets, recipes, shakerRecipes, filters, charts and analysis slots start null. The
		 * other sub-reports are built eagerly.
		 */
		public String id;
		/**
		 * Defaults to 3 for this detailed per-project report.
		 */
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
		public InsightsSummaryReport insights = new InsightsSummaryReport();
		public DashboardsSummaryReport dashboards = new DashboardsSummaryReport();
		public WikisSummaryReport wiki = new WikisSummaryReport();
		public LibrariesSummaryReport libraries = new LibrariesSummaryReport();
		public LabelingTasksSummaryReport labelingTasks = new LabelingTasksSummaryReport();
		public CodeStudiosSummaryReport codeStudios = new CodeStudiosSummaryReport();
		public ExposedObjectsSummaryReport exposedObjects = new ExposedObjectsSummaryReport();



		/**
		 * Boxed Boolean and Integer fields let null stand apart from false or 0 when a value was
		 * not set.
		 */
		public Boolean sparkPipelinesEnabled;
		public Boolean sqlPipelinesEnabled;
		public Boolean hasK8sClusterIdSet;

		public SerializedProject.ProjectAppType projectAppType;
		public Boolean useAsRecipe;
		public Integer instanceCount;

		/**
		 * These five fields hold GeneralSettingsDAO.InheritableEnabledSetting.LocalValue values
		 * and are null until assigned.
		 */
		public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue limitedVisibilityEnabled;
		public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue appLimitedVisibilityEnabled;
		public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue sharingRequestsEnabled;
		public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue accessRequestEnabled;
		public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue appAccessRequestEnabled;
	}

	public static class ShakerRecipesProjectReport extends ShakerRecipeSummaryReport {
		/**
		 * Adds a list of raw JsonObject entries to the inherited shaker counters. It starts empty,
		 * and the same pattern repeats in the four detail subclasses below.
		 */
		public List<JsonObject> details  = new ArrayList<>();
	}

	public static class AnalysisProjectReport extends AnalysisSummaryReport {
		public List<JsonObject> details  = new ArrayList<>();
	}

	public static class DatasetsProjectReport extends DatasetsSummaryReport {
		public List<JsonObject> details  = new ArrayList<>();
	}

	public static class RecipesProjectReport extends RecipesSummaryReport {
		public List<JsonObject> details  = new ArrayList<>();
	}

	public static class ChartsProjectReport extends ChartsSummaryReport {
		public List<JsonObject> details  = new ArrayList<>();
	}

	/* WORKSPACE ANALYTICS */
	public static class WorkspaceDetailedReport extends WorkspaceSummaryReport {
		/**
		 * Adds an id and a report version, defaulting to 1, on top of the inherited workspace
		 * counters.
		 */
		public String id;
		public int reportVersion = 1;
	}

}
