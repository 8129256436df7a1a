/*
 * Manages a project's scenarios. It reads and writes their definitions through the DAO, applies
 * license, permission and custom-policy checks when they are saved, and drives scenario runs and
 * step runs whose records go to the jobs database. Every definition write funnels into the
 * protected four-argument save, which needs an attached write transaction and publishes a change
 * event through publishAfterTransaction. A run begins in startScenarioRun, which registers the
 * run, snapshots job config and hands a ScenarioThread, built with this service, to the future
 * service. Step execution, end-of-run events, trigger follow-ups and cluster cleanup are public
 * methods here taking the run as argument. Latest test runs are summarized as DTOs, outcome
 * counts, JUnit XML or HTML reports.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicationConfigurator.DSSNodeType;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.Cluster.ClusterOriginType;
import com.daltetra.dip.code.CodeEnvPermissionsService;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.ClustersDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.kernel.master.BuildUtils;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.IntegrationHooksRegistry;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseStatusService.LicensingStatus;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.projects.importexport.model.ActiveBundleState;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.scheduler.model.FlowItemsToCompare;
import com.daltetra.dip.scheduler.model.FlowItemsToSwap;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportItem.Outcome;
import com.daltetra.dip.scheduler.reports.ReportItem.ReportItemType;
import com.daltetra.dip.scheduler.reports.ReportItem.ScenarioDone;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.ScenarioItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.ScenarioStepItem;
import com.daltetra.dip.scheduler.reports.ScenarioReporter;
import com.daltetra.dip.scheduler.scenarios.CustomPythonScenarioRunner;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.Scenario.ReporterType;
import com.daltetra.dip.scheduler.scenarios.ScenarioParams;
import com.daltetra.dip.scheduler.scenarios.ScenarioRegistry;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner.StepBasedScenarioParams;
import com.daltetra.dip.scheduler.scenarios.TestScenarioRunDTO;
import com.daltetra.dip.scheduler.scenarios.TestingStatus;
import com.daltetra.dip.scheduler.scenarios.postactions.PostScenarioActionsHandler;
import com.daltetra.dip.scheduler.scenarios.testing.JunitXmlReport;
import com.daltetra.dip.scheduler.scenarios.testing.TestScenarioRunHTMLReportGenerator;
import com.daltetra.dip.scheduler.scenarios.testing.TestScenarioRunReportGenerator;
import com.daltetra.dip.scheduler.steps.BuildFlowItemStepRunner;
import com.daltetra.dip.scheduler.steps.BuildFlowItemStepRunner.BuildFlowItemStepParams;
import com.daltetra.dip.scheduler.steps.CheckDatasetStepRunner;
import com.daltetra.dip.scheduler.steps.CheckDatasetStepRunner.CheckDatasetStepParams;
import com.daltetra.dip.scheduler.steps.ClearItemsStepRunner;
import com.daltetra.dip.scheduler.steps.ClearItemsStepRunner.ClearItemsStepParams;
import com.daltetra.dip.scheduler.steps.ComputeMetricsStepRunner;
import com.daltetra.dip.scheduler.steps.ComputeMetricsStepRunner.ComputeMetricsStepParams;
import com.daltetra.dip.scheduler.steps.FinallyStepRunner;
import com.daltetra.dip.scheduler.steps.FinallyStepRunner.FinallyStepParams;
import com.daltetra.dip.scheduler.steps.FlowComputableSpecification;
import com.daltetra.dip.scheduler.steps.FlowTestStepRunner;
import com.daltetra.dip.scheduler.steps.NonFatalStepParams;
import com.daltetra.dip.scheduler.steps.RefreshChartCacheStepRunner;
import com.daltetra.dip.scheduler.steps.RefreshChartCacheStepRunner.RefreshChartCacheStepParams;
import com.daltetra.dip.scheduler.steps.RunToolInferenceRecipesStepRunner;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.steps.StepMeta;
import com.daltetra.dip.scheduler.steps.StepMeta.UnavailableStepInfo;
import com.daltetra.dip.scheduler.steps.StepParamsWithComputables;
import com.daltetra.dip.scheduler.steps.StepRegistry;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.scheduler.steps.StepRunner;
import com.daltetra.dip.scheduler.steps.SynchronizeHiveStepRunner;
import com.daltetra.dip.scheduler.steps.SynchronizeHiveStepRunner.SynchronizeHiveStepParams;
import com.daltetra.dip.scheduler.steps.UpdateDatasetFromHiveStepRunner;
import com.daltetra.dip.scheduler.steps.UpdateDatasetFromHiveStepRunner.UpdateDatasetFromHiveStepParams;
import com.daltetra.dip.scheduler.steps.WebappTestStepRunner;
import com.daltetra.dip.scheduler.steps.WebappTestStepRunner.WebappTestStepParams.QueryReponseTestParams;
import com.daltetra.dip.scheduler.triggers.DeletedPythonPluginTriggerMeta;
import com.daltetra.dip.scheduler.triggers.TemporalTriggerRunner;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.scheduler.triggers.TriggerMeta;
import com.daltetra.dip.scheduler.triggers.TriggerRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.DiagConfigRedactionUtils;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.server.notifications.backend.DashboardsReloadNeeded;
import com.daltetra.dip.server.notifications.backend.ScenarioStateChangeEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB.ScenarioLastRun;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.dss.shadelib.com.google.common.collect.Maps;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import freemarker.template.TemplateException;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.Deflater;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dataflow.graph.FlowComputable.FCType;

/**
 * Spring singleton whose collaborators all arrive through the autowired constructor. Two fields
 * hold a GeneralSettingsDAO: generalSettingsDAO feeds security settings to reporter messaging
 * hooks on save, while gsDAO is read through getUnsafeAutoTXN for the user-sync settings before a
 * run.
 */
@Service
public class ScenariosService {

	private ScenariosDAO dao;
	private DatasetsDAO datasetsDAO;
	private ClustersDAO clustersDAO;
	private PubSubService pubSub;
	private ScenariosTriggerService scenariosTriggerService;
	private ScenarioRunsService scenarioRunsService;
	/**
	 * Per-instance context used to attach and detach the current step run around each step
	 * execution; it is also passed to every ScenarioThread. Run folder and run file paths come
	 * from its static helpers instead.
	 */
	private ScenarioRunContext scenarioRunContext;
	/**
	 * Store for scenario runs, step runs, trigger fires and step messages. Run registration, step
	 * updates, test-run lookups and outcome computation all go through it.
	 */
	private ReadWriteJobsInternalDB jobsDatabaseService;
	private FutureService futureService;
	private LicenseStatusService licenseStatusService;
	private LicenseEnforcementService licenseEnforcementService;
	private TaggingService taggingService;
	private ScenariosBaseService scenariosBaseService;
	private IPermissionsService permissionsService;
	private CodeEnvPermissionsService codeEnvPermissionsService;
	private ScenarioReportsService scenarioReportsService;
	private GeneralSettingsDAO generalSettingsDAO;
	/**
	 * Handed to each reporter's messaging hook when a scenario is saved, together with the
	 * security section of the general settings.
	 */
	private PasswordEncryptionService symetricCryptoService;
	private TransactionService transactionService;
	private ManagedFolderDAO managedFolderDAO;
	private CustomFieldsService customFieldsService;
	private CustomPolicyHooksRegistry customPolicyHooksRegistry;
	private TaggableObjectsService taggableObjectsService;
	private PluginUsagesInspector pluginUsagesInspector;
	private FlowExecutionService2 flowExecutionService;
	private PostScenarioActionsHandler postScenarioActionsHandler;
	private UserAuthenticationService userAuthenticationService;
	private GeneralSettingsDAO gsDAO;
	private AutomationBundlesService automationBundleService;

	@Autowired
	public ScenariosService(
			ScenariosDAO dao,
			DatasetsDAO datasetsDAO,
			ClustersDAO clustersDAO,
			PubSubService pubSub,
			ScenariosTriggerService scenariosTriggerService,
			ScenarioRunsService scenarioRunsService,
			ScenarioRunContext scenarioRunContext,
			ReadWriteJobsInternalDB jobsDatabaseService,
			FutureService futureService,
			LicenseStatusService licenseStatusService,
			LicenseEnforcementService licenseEnforcementService,
			TaggingService taggingService,
			ScenariosBaseService scenariosBaseService,
			IPermissionsService permissionsService,
			CodeEnvPermissionsService codeEnvPermissionsService,
			ScenarioReportsService scenarioReportsService,
			GeneralSettingsDAO generalSettingsDAO,
			PasswordEncryptionService symetricCryptoService,
			TransactionService transactionService,
			ManagedFolderDAO managedFolderDAO,
			CustomFieldsService customFieldsService,
			CustomPolicyHooksRegistry customPolicyHooksRegistry,
			TaggableObjectsService taggableObjectsService,
			PluginUsagesInspector pluginUsagesInspector,
			FlowExecutionService2 flowExecutionService,
			PostScenarioActionsHandler postScenarioActionsHandler,
			UserAuthenticationService userAuthenticationService,
			GeneralSettingsDAO gsDAO,
			AutomationBundlesService automationBundleService) {
		this.dao = dao;
		this.datasetsDAO = datasetsDAO;
		this.clustersDAO = clustersDAO;
		this.pubSub = pubSub;
		this.scenariosTriggerService = scenariosTriggerService;
		this.scenarioRunsService = scenarioRunsService;
		this.scenarioRunContext = scenarioRunContext;
		this.jobsDatabaseService = jobsDatabaseService;
		this.futureService = futureService;
		this.licenseStatusService = licenseStatusService;
		this.licenseEnforcementService = licenseEnforcementService;
		this.taggingService = taggingService;
		this.scenariosBaseService = scenariosBaseService;
		this.permissionsService = permissionsService;
		this.codeEnvPermissionsService = codeEnvPermissionsService;
		this.scenarioReportsService = scenarioReportsService;
		this.generalSettingsDAO = generalSettingsDAO;
		this.symetricCryptoService = symetricCryptoService;
		this.transactionService = transactionService;
		this.managedFolderDAO = managedFolderDAO;
		this.customFieldsService = customFieldsService;
		this.customPolicyHooksRegistry = customPolicyHooksRegistry;
		this.taggableObjectsService = taggableObjectsService;
		this.pluginUsagesInspector = pluginUsagesInspector;
		this.flowExecutionService = flowExecutionService;
		this.postScenarioActionsHandler = postScenarioActionsHandler;
		this.userAuthenticationService = userAuthenticationService;
		this.gsDAO = gsDAO;
		this.automationBundleService = automationBundleService;
	}

	/**
	 * Leaves every collaborator field null, so on an instance built this way only members that
	 * touch no field can be used.
	 */
	public ScenariosService() {
	}

	public List<Scenario> list(String projectKey) throws IOException {
		return dao.list(projectKey);
	}

	public List<Scenario> listUnsafe(String projectKey) throws IOException {
		return dao.listUnsafe(projectKey);
	}

	/**
	 * Chooses between the two DAO listings; abortRunningScenarios passes true, while listForSource
	 * passes through its caller's flag.
	 */
	public List<Scenario> list(String projectKey, boolean unsafe) throws IOException {
		return unsafe ? listUnsafe(projectKey) : list(projectKey);
	}

	/**
	 * Returns null for an unknown id, whereas getMandatory delegates to the DAO's mandatory
	 * lookup; the internal save relies on this split to tell creation from update.
	 */
	public Scenario getOrNull(String projectKey, String scenarioId) throws IOException {
		return dao.getOrNull(projectKey, scenarioId);
	}

	public Scenario getOrNullUnsafe(String projectKey, String scenarioId) throws IOException {
		return dao.getOrNullUnsafe(projectKey, scenarioId);
	}

	public Scenario getMandatory(String projectKey, String scenarioId) throws IOException {
		return dao.getMandatory(projectKey, scenarioId);
	}

	public Scenario getMandatoryUnsafe(String projectKey, String scenarioId) throws IOException {
		return dao.getMandatoryUnsafe(projectKey, scenarioId);
	}

	/**
	 * The extension selects which payload file is read; this service only ever uses "py", the
	 * script of custom Python scenarios.
	 */
	public String getPayload(String projectKey, String scenarioId, String extension) throws IOException {
		return dao.getPayload(projectKey, scenarioId, extension);
	}

	public void savePayload(String projectKey, String scenarioId, String extension, String scriptData)
			throws IOException {
		dao.savePayload(projectKey, scenarioId, extension, scriptData);
	}

	public int approximateCount(String projectKey) throws IOException {
		return dao.approximateCount(projectKey);
	}

	/**
	 * Only flow-computable source types are scanned. Any other type is logged and yields an empty
	 * list rather than an error, so callers cannot tell "unsupported" from "unused".
	 */
	public List<Scenario> listForSource(String projectKey, String sourceProjectKey, TaggableType sourceType,
			String sourceId, boolean unsafe) throws IOException {
		List<Scenario> scenarios = new ArrayList<>();
		if (FlowComputable.FCType.isFlowComputable(sourceType)) {
			for (Scenario scenario : list(projectKey, unsafe)) {
				if (usesSource(scenario, sourceProjectKey, sourceType, sourceId)) {
					scenarios.add(scenario);
				}
			}
		} else {
			logger.info("Cannot list related scenarios for taggable type: " + sourceType);
		}
		return scenarios;
	}

	/**
	 * Detection is limited to step-based scenarios and flow-computable source types; every other
	 * combination reaches the final return false. A match is found in one of two passes over the
	 * steps, and the first hit returns true at once.
	 */
	public boolean usesSource(
			Scenario scenario,
			String sourceProjectKey,
			TaggableType sourceType,
			String sourceId) {
		if (FlowComputable.FCType.isFlowComputable(sourceType) && scenario.getType().equals(StepBasedScenarioRunner.META.getType())) {
			StepBasedScenarioRunner.StepBasedScenarioParams scenarioParams = scenario.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class);
			// The source is expressed as a smart name relative to the scenario's own project, so
			// it can be compared with the smart names stored in flow test swaps and compares.
			String sourceSmartName = new AnyLoc(sourceProjectKey, sourceId).getSmartName(scenario.getProjectKey());

			for (Step step : scenarioParams.steps) {
				// First pass: only flow test steps are inspected. A swap matches on either side,
				// source or target, and a compare matches on either the expected or the result
				// item.
				if (step.params instanceof FlowTestStepRunner.FlowTestStepParams) {
					FlowTestStepRunner.FlowTestStepParams stepParams = step.getParamsAs(FlowTestStepRunner.FlowTestStepParams.class);
					for (FlowItemsToSwap swap : stepParams.getSwaps()) {
						if (Objects.equals(swap.sourceSmartName, sourceSmartName) || Objects.equals(swap.targetSmartName, sourceSmartName)) {
							return true;
						}
					}
					for (FlowItemsToCompare compare : stepParams.getCompares()) {
						if (Objects.equals(compare.expectedSmartName, sourceSmartName) || Objects.equals(compare.resultSmartName, sourceSmartName)) {
							return true;
						}
					}
				}
			}
			// Second pass: every step whose params expose computable specs. An item matches when
			// its type equals the source type converted to a flow-computable type, its id equals
			// sourceId, and its project equals sourceProjectKey. A blank item project means the
			// scenario's project: an item with empty projectKey in a scenario of project P matches
			// a source in P.
			return scenarioParams.getSteps().stream()
					.filter(step -> step.params instanceof StepParamsWithComputables)
					.map(step -> (StepParamsWithComputables) step.getParams())
					.flatMap(stepParams -> stepParams.getComputablesSpec().stream())
					.anyMatch(item ->
							item.type.equals(FlowComputable.FCType.fromTaggableType(sourceType))
									&& item.itemId.equals(sourceId)
									&& sourceProjectKey.equals(!StringUtils.isBlank(item.projectKey) ? item.projectKey : scenario.projectKey)
					);

		}
		return false;
	}

	/**
	 * Removes the references to a source from the build steps of the project's scenarios.
	 * This only supports dataset type for the moment.
	 */
	public void deleteStepsForSource(AuthCtx authCtx, String sourceProjectKey, TaggableType sourceType,
			String sourceId) throws Exception {
		// Only datasets are handled, and only build-flow-item steps are edited; other step kinds
		// that mention the dataset keep their references. Scenarios are listed from the source's
		// own project.
		if (sourceType == TaggableType.DATASET) {
			for (Scenario scenario : list(sourceProjectKey)) {
				boolean dirty = false;
				if (scenario.getType().equals(StepBasedScenarioRunner.META.getType())) {
					StepBasedScenarioRunner.StepBasedScenarioParams params = scenario.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class);

					for (Step step : params.getSteps()) {
						if (step.getType().equals(BuildFlowItemStepRunner.META.getType())) {
							// The cast relies on steps of the build-flow-item type always carrying
							// BuildFlowItemStepParams.
							BuildFlowItemStepRunner.BuildFlowItemStepParams stepParams = (BuildFlowItemStepRunner.BuildFlowItemStepParams) step.getParams();
							// An explicit iterator is used so entries can be removed while walking
							// the build list without a ConcurrentModificationException.
							Iterator<FlowComputableSpecification> itemIterator = stepParams.builds.iterator();
							while (itemIterator.hasNext()) {
								FlowComputableSpecification itemSpecification = itemIterator.next();
								if (itemSpecification.type.equals(FlowComputable.FCType.DATASET)
										&& itemSpecification.itemId.equals(sourceId)) {
									itemIterator.remove();
									dirty = true;
								}
							}
						}
					}
				}
				// Only scenarios that actually lost an entry are saved, through the
				// license-checking save; a LicenseRestrictionException there ends the loop with an
				// exception.
				if (dirty) {
					save(authCtx, scenario.projectKey, scenario);
				}
			}
		} else {
			throw new NotImplementedException("No source listing logic for " + sourceType);
		}
	}

	/**
	 * Creates a scenario with authCtx passed explicitly, generating an id when none is given, and
	 * saves it with creation=true. The write-transaction ref fetched first is not used here; the
	 * internal save fetches it again.
	 */
	public Scenario create(AuthCtx authCtx, String projectKey, Scenario scenario) throws Exception {
		TransactionContext.retrieveWrite();
		Preconditions.checkNotNull(scenario.getParams(), "Null params");
		if (scenario.getType() == null) {
			throw new IllegalArgumentException("Scenario has no type");
		}

		// Id generation. A blank name gives a random 8-character key. Otherwise each character
		// outside letters, digits, '-', '_' and '.' becomes '_' (for example "Daily build #2"
		// gives "Daily_build__2"), and the transmogrifier, told every existing id in the project,
		// turns that slug into a variant that collides with none of them.
		if (StringUtils.isBlank(scenario.getId())) {
			if (StringUtils.isBlank(scenario.getName())) {
				scenario = scenario.withId(SecretKeyGenerator.generate(8));
			} else {
				String slug = scenario.getName().replaceAll("[^A-Za-z0-9\\-_\\.]", "_");
				StringTransmogrifier transmogrifier = new StringTransmogrifier();
				for (Scenario existing : list(projectKey)) {
					transmogrifier.addAlreadyTransmogrified(existing.getId());
				}

				String transmogrified = transmogrifier.transmogrify(slug);
				scenario = scenario.withId(transmogrified);
			}
		}

		// Scenarios must have unique IDs in the project
		for (Scenario existing : list(projectKey)) {
			if (existing.getId().equals(scenario.getId())) {
				throw new IllegalArgumentException("Scenario id '" + scenario.getId() + "' is not unique.");
			}
		}

		logger.info("Creating a scenario nodeType="+ApplicationConfigurator.getNodeType());
		// On an automation node every created scenario is flagged automationLocal before it is
		// saved.
		if (ApplicationConfigurator.getNodeType() == DSSNodeType.AUTOMATION) {
			logger.info("SET AL");
			scenario.automationLocal = true;
		}
		taggableObjectsService.handleCreate(scenario);

		customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(scenario);

		// The default script is written as the "py" payload before the definition itself is saved;
		// duplicate() later overwrites it with the source scenario's script.
		if (CustomPythonScenarioRunner.META.getType().equals(scenario.getType())) {
			savePayload(projectKey,
					scenario.getId(),
					"py",
					DEFAULT_CODE);
		}

		// Goes straight to the internal save with creation=true, so the license gating of the
		// public save is not applied on this path.
		return save(authCtx, projectKey, scenario, true);
	}

	/**
	 * Public save used for edits: applies license gating, then delegates with creation=false. Each
	 * capability is granted either by its license feature flag or by the ceEntrepriseTrial status.
	 */
	public Scenario save(AuthCtx authCtx, String projectKey, Scenario scenario) throws Exception {
		if (scenario.getType() == null) {
			throw new IllegalArgumentException("Scenario has no type");
		}
		LicensingStatus licenseStatus = licenseStatusService.getLicensingStatus();
		AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus features = licenseEnforcementService.getFeaturesStatus();

		boolean advancedSteps = features.advancedScenarioStepsAllowed || licenseStatus.ceEntrepriseTrial;
		// Without advanced steps, Python scenarios are refused and a step-based scenario may
		// contain only build-flow-item or tool-inference-recipe steps. For instance, one
		// check-dataset step makes the whole save fail. The null checks let scenarios with no
		// step-based params or no step list through.
		if (!advancedSteps) {
			if (CustomPythonScenarioRunner.META.getType().equals(scenario.getType())) {
				throw new LicenseRestrictionException("Python scenarios are not available in your license");
			}
			StepBasedScenarioRunner.StepBasedScenarioParams sbsp = scenario.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class);
			if (sbsp != null && sbsp.steps != null) {
				for (Step step : sbsp.steps) {
					if (!(BuildFlowItemStepRunner.META.getType().equals(step.type) || RunToolInferenceRecipesStepRunner.META.getType().equals(step.type))) {
						throw new LicenseRestrictionException("Scenario steps of type " + step.type + " are not available in your license");
					}
				}
			}
		}

		boolean temporalTrigger = features.temporalTriggerAllowed || licenseStatus.ceEntrepriseTrial;
		boolean otherTriggers  = features.allScenarioTriggersAllowed || licenseStatus.ceEntrepriseTrial;
		// Temporal triggers need the temporal-trigger capability and every other trigger type
		// needs the all-triggers capability, so a single trigger can block the save.
		for (Trigger t : scenario.getTriggers()) {
			if (TemporalTriggerRunner.META.getType().equals(t.getType()) && !temporalTrigger) {
				throw new LicenseRestrictionException("Triggers of type " + t.getType() + " are not available in your license");
			}
			if (!TemporalTriggerRunner.META.getType().equals(t.getType()) && (!otherTriggers)){
				throw new LicenseRestrictionException("Triggers of type " + t.getType() + " are not available in your license");
			}
		}

		boolean reporters = features.allScenarioReportersAllowed || licenseStatus.ceEntrepriseTrial;
		// Any reporter at all, active or not, requires the reporters capability.
		if (!reporters && scenario.getReporters().size() > 0) {
			throw new LicenseRestrictionException("Reporters are not available in your license");
		}

		return save(authCtx, projectKey, scenario, false);
	}

	/**
	 * The source is fetched with the unsafe lookup and deep-copied, so the stored original is
	 * never mutated. Every copied trigger is deactivated before creation. Creation runs the full
	 * create path: idTo is checked for uniqueness, or, when blank, an id is generated from nameTo.
	 */
	public Scenario duplicate(AuthCtx authCtx, String projectKeyFrom, String idFrom, String projectKeyTo, String idTo, String nameTo) throws Exception {
		Scenario scenario = JSON.deepCopy(getMandatoryUnsafe(projectKeyFrom, idFrom));
		scenario.withProjectKey(projectKeyTo)
				.withName(nameTo)
				.withId(idTo);

		for (Trigger trigger : scenario.getTriggers()) {
			trigger.active = false;
		}

		create(authCtx, projectKeyTo, scenario);

		// Runs after create, so for a Python scenario this replaces the default script create
		// wrote; a null payload leaves that default in place.
		String scriptData = getPayload(projectKeyFrom, idFrom, "py");
		if (scriptData != null) {
			savePayload(projectKeyTo, scenario.id, "py", scriptData);
		}
		return scenario;
	}

	/**
	 * Save some fields without touching the parameters
	 */
	public Scenario saveNoParams(AuthCtx authCtx, String projectKey, Scenario scenario, List<String> fieldsToSave) throws Exception {
		// Starts from the stored version and copies only the named fields from the incoming
		// object; everything else it carries, params included, is ignored. An unknown field name
		// throws before the save, so earlier copies in the loop are discarded with the in-memory
		// object. The save is the internal one, with no license gating.
		Preconditions.checkArgument(fieldsToSave != null && !fieldsToSave.isEmpty(), "Missing fields to save");
		// Start from current scenario
		Scenario oldScenario = getMandatory(projectKey, scenario.getId());
		for (String fieldName : fieldsToSave) {
			switch (fieldName) {
			case "active":
				oldScenario.withActive(scenario.isActive());
				break;
			case "checklists":
				oldScenario.withChecklists(scenario.getChecklists());
				break;
			case "description":
				oldScenario.withDescription(scenario.getDescription());
				break;
			case "shortDesc":
				oldScenario.shortDesc = scenario.getShortDesc();
				break;
			case "tags":
				oldScenario.withTags(scenario.getTags());
				break;
			case "customFields":
				oldScenario.withCustomFields(scenario.getCustomFields());
				break;
			default:
				throw new IllegalArgumentException("Field " + fieldName + " cannot be updated with saveNoParams");
			}
		}

		return save(authCtx, projectKey, oldScenario, false);
	}

	/**
	 * Save some reporter state without touching the parameters
	 */
	public Scenario saveReporterState(AuthCtx authCtx, String projectKey, String scenarioId,
										   Scenario.ReporterDigestItem reporter) throws Exception {
		// reporterType is compared with the enum's string form: REPORTER toggles a scenario-level
		// reporter's active flag, and STEP enables or disables the run of a step identified by the
		// same id.
		if (reporter.id.isEmpty()) {
			throw new IllegalArgumentException("Reporter ID cannot be null");
		}

		// The stored scenario, not a client copy, is modified, so only the reporter's active state
		// changes.
		Scenario oldScenario = getMandatory(projectKey, scenarioId);

		if (reporter.reporterType.equals(ReporterType.REPORTER.toString())) {
			ScenarioReporter oldReporter = getNonNullReporter(oldScenario, reporter.id);
			oldReporter.withActive(reporter.active);
		} else if (reporter.reporterType.equals(ReporterType.STEP.toString())) {
			Step stepReporter = getNonNullStep(oldScenario, reporter.id);
			if (reporter.active) {
				stepReporter.enableRun();
			} else {
				stepReporter.disableRun();
			}
		} else {
			throw new IllegalArgumentException("Unknown reporter type " + reporter.reporterType);
		}

		return save(authCtx, projectKey, oldScenario, false);
	}

	/**
	 * Delete a reporter of a scenario
	 */
	public Scenario deleteReporter(AuthCtx authCtx, String projectKey, String scenarioId,
			Scenario.ReporterDigestItem reporter) throws Exception {
		// Same dispatch as saveReporterState, but the reporter or step is removed from its list
		// rather than toggled. A missing id throws IllegalArgumentException before anything is
		// removed.
		if (reporter.id.isEmpty()) {
			throw new IllegalArgumentException("Reporter ID cannot be null");
		}

		Scenario oldScenario = getMandatory(projectKey, scenarioId);

		if (reporter.reporterType.equals(ReporterType.REPORTER.toString())) {
			ScenarioReporter oldReporter = getNonNullReporter(oldScenario, reporter.id);
			oldScenario.reporters.remove(oldReporter);
		} else if (reporter.reporterType.equals(ReporterType.STEP.toString())) {
			Step stepReporter = getNonNullStep(oldScenario, reporter.id);
			// StepBasedScenario are the only scenario that can define reporters as steps
			StepBasedScenarioParams stepParams = oldScenario.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class);
			stepParams.steps.remove(stepReporter);
		} else {
			throw new IllegalArgumentException("Unknown reporter type " + reporter.reporterType);
		}

		return save(authCtx, projectKey, oldScenario, false);
	}

	/**
	 * Turns a missing reporter into an IllegalArgumentException, so callers can dereference the
	 * result directly.
	 */
	private ScenarioReporter getNonNullReporter(Scenario scenario, String reporterId) {
		ScenarioReporter oldReporter = scenario.getReporter(reporterId);
		if (oldReporter == null) {
			throw new IllegalArgumentException("Reporter not found with ID " + reporterId);
		}
		return oldReporter;
	}

	/**
	 * Same contract as getNonNullReporter, for steps looked up by id.
	 */
	private Step getNonNullStep(Scenario scenario, String stepId) {
		Step stepReporter = scenario.getStep(stepId);
		if (stepReporter == null) {
			throw new IllegalArgumentException("Step not found with ID " + stepId);
		}
		return stepReporter;
	}

	/**
	 * Common write path. The order is: require a write transaction; load the previous version,
	 * which must be absent on creation and present otherwise; check webapp-test run-as users;
	 * update taggable-object state; check the scenario run-as user; let the scenario type prepare
	 * the object; run security checks; fill in ids; call the custom policy hook; write; notify
	 * tagging; queue the change event; invalidate cached reports.
	 */
	protected Scenario save(AuthCtx authCtx, String projectKey, Scenario scenario, boolean creation) throws Exception {
		RWTransactionRef t = TransactionContext.retrieveWrite();

		// Load the previous version of the scenario, if any
		Scenario oldScenario;
		if (creation) {
			oldScenario = getOrNull(projectKey, scenario.getId());
			if (oldScenario != null) {
				throw new IllegalArgumentException("Scenario already exists:" + scenario.getFullId());
			}
		} else {
			oldScenario = getMandatory(projectKey, scenario.getId());
		}
		checkTestWebAppRunAsUser(scenario, t, oldScenario);

		taggableObjectsService.handleUpdate(scenario, oldScenario);

		// Check run as user
		if (!StringUtils.isBlank(scenario.getRunAsUser()) && (oldScenario == null || !scenario.getRunAsUser().equals(oldScenario.getRunAsUser()))) {
			if (!t.getUser().getIdentifier().equals(scenario.getRunAsUser())) {
				if (!permissionsService.isAdmin(t.getUser())) {
					throw new SecurityException("Only an administrator may set the 'Run as user' to another user");
				}
			}
		}

		// Let the scenario type prepare the scenario for saving
		scenario = ScenarioRegistry.getMeta(scenario).prepareForSave(authCtx, scenario);

		// Check the scenario and all triggers
		ScenarioRegistry.getMeta(scenario).checkSaveSecurity(scenario, oldScenario, codeEnvPermissionsService, t.getUser());
		for (Trigger trigger : scenario.getTriggers()) {
			codeEnvPermissionsService.failIfCodeEnvNotUsable(scenario.getProjectKey(), TriggerRegistry.getMeta(trigger.getType()), trigger.getParams(), null, t.getUser());
		}

		// A reporter with custom variables code makes the saving user pass failIfNoUnsafeCode,
		// whatever the rest of the scenario contains.
		for (ScenarioReporter reporter : scenario.getReporters()) {
			if (StringUtils.isNotBlank(reporter.variablesCode)) {
				t.getUser().failIfNoUnsafeCode("save reporter custom variable code");
			}
		}

		// Generate IDs if needed
		for (Trigger trigger : scenario.getTriggers()) {
			if (trigger.getId() == null || trigger.getId().length() == 0) {
				trigger.withId(SecretKeyGenerator.generate(8));
			}

			trigger.notifyUpdate();
		}

		for (ScenarioReporter reporter : scenario.getReporters()) {
			if (reporter.getId() == null || reporter.getId().length() == 0) {
				reporter.withId(SecretKeyGenerator.generate(8));
			}

			// Each reporter's messaging hook is prepared by its integration meta, which receives
			// the crypto service and the current security settings.
			IntegrationHook hook = reporter.getMessaging();
			if (hook != null) {
				IntegrationHooksRegistry.getMeta(hook).prepareForSave(authCtx, hook, symetricCryptoService, generalSettingsDAO.getUnsafe().security);
			}
		}

		// The hook receives the version currently stored, re-read from the DAO, which is null on
		// creation because of the check above, and the object about to be written.
		customPolicyHooksRegistry.onPreObjectSave(TransactionContext.retrieveWrite().getUser(), dao.getOrNull(scenario.getProjectKey(), scenario.getId()), scenario);

		dao.save(projectKey, scenario.getId(), scenario);
		taggingService.onObjectSaved(scenario.projectKey, scenario.tags);

		JsonObject details = new JsonObject();
		TaggableObjectChangedEvent.ActionType action;
		// Event type: creation gives CREATE; otherwise a changed name gives RENAME with old and
		// new names in details; any other save gives EDIT with tag changes added. A save that
		// renames and retags at once reports only the rename.
		if (creation) {
			action = ActionType.SCENARIO_CREATE;
 		} else if (oldScenario != null && !StringUtils.equals(oldScenario.name, scenario.name)) {
			details.addProperty("oldName", oldScenario.name);
			details.addProperty("newName", scenario.name);
			action = ActionType.SCENARIO_RENAME;
		} else {
			action = ActionType.SCENARIO_EDIT;
			// Add the tag changes to the event details
			TaggableObjectDiffService.addTagEditInfoIfNeeded(oldScenario, scenario, details);
		}
		// Queued with publishAfterTransaction rather than published immediately as run events are.
		pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.SCENARIO, projectKey, scenario.getId(),	t.getUser(), action).withDetails(details));

		// A failure to invalidate cached reports is only logged; the scenario is already written
		// and is returned as usual.
		try {
			scenarioReportsService.invalidateCachedReports(scenario);
		} catch (Exception e) {
			logger.warn("Failed to invalidate scenario reports", e);
		}

		return scenario;
	}

	/**
	 * Admins skip this check. For non-admins, Query/Response tests of webapp-test steps are
	 * indexed by id for the new and old versions; old ones are read only when the new scenario is
	 * step-based. Any test with a non-blank requestUser that is new or whose requestUser changed
	 * is rejected, even when it names the saving user. Blanking requestUser is allowed. Tests
	 * sharing an id keep only the last one seen.
	 */
	private void checkTestWebAppRunAsUser(@NonNull Scenario scenario, RWTransactionRef t, @Nullable Scenario oldScenario) {
		if (!permissionsService.isAdmin(t.getUser())) {
			Map<String, QueryReponseTestParams> newScenarioQRTP = new HashMap<>();
			Map<String, QueryReponseTestParams> oldScenarioQRTP = new HashMap<>();
			if (StepBasedScenarioRunner.META.getType().equals(scenario.getType())) {
				StepBasedScenarioParams sbsp = scenario.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class);
				if (sbsp != null && sbsp.steps != null) {
					for (Step step : sbsp.steps) {
						if (WebappTestStepRunner.META.getType().equals(step.getType())) {
							WebappTestStepRunner.WebappTestStepParams webappTestStepParams = step.getParamsAs(WebappTestStepRunner.WebappTestStepParams.class);
							for (QueryReponseTestParams curQrtParams : webappTestStepParams.queryResponseTestParams) {
								newScenarioQRTP.put(curQrtParams.id, curQrtParams);
							}
						}
					}
				}
				if (oldScenario != null) {
					StepBasedScenarioParams oldSbsp = oldScenario.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class);
					if (oldSbsp != null && oldSbsp.steps != null) {
						for (Step step : oldSbsp.steps) {
							if (WebappTestStepRunner.META.getType().equals(step.getType())) {
								WebappTestStepRunner.WebappTestStepParams webappTestStepParams = step.getParamsAs(WebappTestStepRunner.WebappTestStepParams.class);
								for (QueryReponseTestParams curQrtParams : webappTestStepParams.queryResponseTestParams) {
									oldScenarioQRTP.put(curQrtParams.id,curQrtParams);
								}
							}
						}
					}
				}
			}

			for (Map.Entry<String, QueryReponseTestParams> curQRTP : newScenarioQRTP.entrySet()) {
				if (StringUtils.isNotBlank(curQRTP.getValue().requestUser) && (!oldScenarioQRTP.containsKey(curQRTP.getKey())
						|| !StringUtils.equals(oldScenarioQRTP.get(curQRTP.getKey()).requestUser, curQRTP.getValue().requestUser))) {
					throw new SecurityException(
							String.format(
									"Only an administrator may set the 'Run as user' of a Test Webapp Query/Response test '%s' to another user",
									curQRTP.getValue().label
							)
					);
				}
			}
		}
	}

	/**
	 * The pre-delete policy hook runs first, and a CodedException from it or from the read aborts
	 * the deletion. Other errors are logged and deletion proceeds without a display name in the
	 * event. The "py" payload is deleted whatever the scenario type.
	 */
	public void delete(String projectKey, String id) throws Exception {
		RWTransactionRef t = TransactionContext.retrieveWrite();
		JsonObject details = new JsonObject();
		try {
			Scenario sc = dao.getOrNull(projectKey, id);
			customPolicyHooksRegistry.onPreObjectDelete(t.getUser(), sc);
			if (sc != null) {
				details.addProperty("objectDisplayName", sc.name);
			}
		} catch (CodedException e) {
		  // Rethrow coded exceptions
		  throw e; 
		} catch (Exception e) {
			// Other errors when reading the scenario are only logged, the deletion goes on
			logger.warn("Error when getting Scenario", e);
		}
		dao.delete(projectKey, id);
		dao.deletePayload(projectKey, id, "py");
		pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.SCENARIO, projectKey, id, t.getUser(), ActionType.SCENARIO_DELETE).withDetails(details));
	}

	/**
	 * Starts a run in the background and returns its future. The run-as user comes from the caller
	 * or from the scenario, read in its own transaction, and is then optionally synced with the
	 * auth source. The run is registered in the jobs database before config is snapshotted and the
	 * thread is handed to the future service with a 0 delay.
	 */
	public FutureResponse<ReportItem> startScenarioRun(
			Scenario scenario,
			TriggerFire triggerFire,
			JsonObject initialVariables,
			@Nullable DSSAuthCtx runAsUser) throws Exception {
		long startTimestamp;

		if (runAsUser != null) {
			// Use the run-as user given by the caller
		} else {
			// Compute the run-as user from the scenario
			try(Transaction t = transactionService.beginRead()) {
				runAsUser = this.scenariosBaseService.getRunAsUser(scenario);
			}
		}

		runAsUser = syncUserBeforeRunningScenario(runAsUser);

		startTimestamp = DateTime.now().getMillis();
		ScenarioRun scenarioRun = (ScenarioRun) new ScenarioRun()
				.withTrigger(triggerFire)
				.withStart(startTimestamp)
				.withScenario(scenario);
		// Initial variables are deep-copied so the run never shares a JsonObject with the caller.
		if (initialVariables != null) {
			scenarioRun.withVariables(JSON.deepCopy(initialVariables));
		}

		// Identifiers of the run-as user, plus the trigger's user if any, become the initiators of
		// the RUNNING event. The trigger's auth context is added as a parent on a deep copy,
		// leaving the synced context untouched.
		Set<String> identifiers = new HashSet<>(Collections.singletonList(runAsUser.getIdentifier()));
		DSSAuthCtx initialAuthCtxWithVia = (DSSAuthCtx) JSON.deepCopy(runAsUser);
		if(triggerFire.triggerAuthCtx != null){
			identifiers.add(triggerFire.triggerAuthCtx.getIdentifier());
			initialAuthCtxWithVia.addParent(triggerFire.triggerAuthCtx);
		}
		
		scenarioRun.withRunAsUser(initialAuthCtxWithVia);
		boolean markedAsTest = scenarioRun.getScenario().isMarkedAsTest();
		scenarioRun.withMarkedAsTest(markedAsTest);

		// On an automation node, a test run records the project's active bundle id when one
		// exists; this id is what getLatestTestCompletedRun later filters on.
		if (ApplicationConfigurator.getNodeType() == DSSNodeType.AUTOMATION && markedAsTest) {
			String projectKey = scenarioRun.getScenario().getProjectKey();
			try(Transaction t = transactionService.beginRead()) {
				if (CommonBundleUtils.hasActiveBundle(projectKey)) {
					scenarioRun.withBundleId(CommonBundleUtils.getActiveBundleId(projectKey));
				}
			}
		}

		jobsDatabaseService.registerScenarioRun(scenarioRun);

		// The via label is added on a second copy after registration, so the registered record
		// keeps the context without it, and the label reads the runId present after
		// registerScenarioRun.
		DSSAuthCtx authCtxWithVia = (DSSAuthCtx) JSON.deepCopy(initialAuthCtxWithVia);
		authCtxWithVia.addVia("scenario-run: scenario=" + scenario.projectKey + "." + scenario.id + " runId=" + scenarioRun.runId);
		scenarioRun.withRunAsUser(authCtxWithVia);

		BuildUtils.JobLocalConfigSnapshot snapshot = null;
		// Job-local config is captured into the run folder inside a read transaction;
		// copyConfigOnDisk runs after that transaction is closed.
		try(Transaction t = transactionService.beginRead()) {
			snapshot = BuildUtils.copyJobLocalConfig(
					runAsUser, scenario.getProjectKey(), ScenarioRunContext.scenarioRunFolder(scenarioRun), scenario.id
			);
		}
		snapshot.copyConfigOnDisk();

		ScenarioThread scenarioThread = new ScenarioThread(scenario, scenarioRun, this, scenarioRunContext);
		scenarioRunsService.onScenarioRunStart(scenarioThread);

		// Runs fired with a "fromJob" trigger parameter publish no RUNNING event; endScenarioRun
		// applies the same rule to the final event.
		if (triggerFire.getParams() == null || !triggerFire.getParams().has("fromJob")) {
			pubSub.publish(new ScenarioStateChangeEvent(scenario.getProjectKey(), scenario.getId(), scenarioRun.runId, ScenarioStateChangeEvent.State.RUNNING, identifiers, scenario.getName()));
		}

		return futureService.runFuture(scenarioThread, 0L, new TypeToken<FutureResponse<ReportItem>>() {
		});
	}

	/**
	 * Does nothing unless syncUserOnScenarioRun is set. On a sync failure, ABORT throws a
	 * CodedException that stops the run, WARN logs and continues, and any other action continues
	 * silently. Only a successful sync refreshes the auth context; otherwise the original context
	 * is returned.
	 */
	private DSSAuthCtx syncUserBeforeRunningScenario(DSSAuthCtx runAsUser) throws IOException, DKUSecurityException, CodedException {
		GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
		if(gs.scenarioSecuritySettings.syncUserOnScenarioRun) {
			logger.info("Syncing user '" + runAsUser.getAssociatedDSSUser() + "' before running scenario");

			boolean isSynced = false;
			try {
				userAuthenticationService.syncUserBeforeAction(runAsUser.getAssociatedDSSUser());
				isSynced = true;
			} catch (Exception e) {
				switch(gs.scenarioSecuritySettings.userSyncFailureAction) {
				case ABORT:
					logger.errorV(e, "Failed to sync user '%s', aborting scenario run", runAsUser.getAssociatedDSSUser());
					throw new CodedException(
							SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_FAILED,
							"Failed to sync user '" + runAsUser.getAssociatedDSSUser() + "', aborting scenario run",
							e
					);
				case WARN:
					logger.warnV(e, "Failed to sync user '%s', running scenario nonetheless", runAsUser.getAssociatedDSSUser());
					break;
				default :
					// Nothing to do
				}
			}

			if(isSynced) {
				// Refresh the auth context after the sync
				runAsUser = runAsUser.refresh();
			}
		}
		return runAsUser;
	}

	/**
	 * Records the end time, lets the runs service complete the run, then publishes the final
	 * state. FAILED, ABORTED and WARNING map to their own states, and every other outcome to DONE.
	 * The outcome is read from getResult(), so the run must already carry a result.
	 */
	public void endScenarioRun(ScenarioRun scenarioRun) throws Exception {
		long endTimestamp = DateTime.now().getMillis();
		jobsDatabaseService.updateScenarioRun(scenarioRun.withEnd(endTimestamp));
		scenarioRunsService.onScenarioRunCompleteGetQueuedTriggers(scenarioRun);

		ScenarioStateChangeEvent.State eventState;
		eventState = ScenarioStateChangeEvent.State.DONE; // default expected state
		if (scenarioRun.getResult().getOutcome() == ReportItem.Outcome.FAILED) {
			eventState = ScenarioStateChangeEvent.State.FAILED;
		} else if (scenarioRun.getResult().getOutcome() == ReportItem.Outcome.ABORTED) {
			eventState = ScenarioStateChangeEvent.State.ABORTED;
		} else if (scenarioRun.getResult().getOutcome() == ReportItem.Outcome.WARNING) {
			eventState = ScenarioStateChangeEvent.State.DONE_WITH_WARNING;
		}

		Scenario scenario = scenarioRun.getScenario();
		// A run with no trigger, or with trigger params lacking "fromJob", gets the event;
		// initiators are built as in startScenarioRun, from the stored run-as user and the trigger
		// user.
		if (scenarioRun.getTrigger() == null || scenarioRun.getTrigger().getParams() == null || (!scenarioRun.getTrigger().getParams().has("fromJob"))) {
			Set<String> initiators = new HashSet<>(Collections.singletonList(scenarioRun.runAsUser.getIdentifier()));
			if (scenarioRun.getTrigger() != null && scenarioRun.getTrigger().triggerAuthCtx != null) {
				initiators.add(scenarioRun.getTrigger().triggerAuthCtx.getIdentifier());
			}
			ScenarioParams params = scenario.getParams();
			HashMap<String, Object> extraData = getExtraData(params, scenario);

			pubSub.publish(new ScenarioStateChangeEvent(scenario.getProjectKey(), scenario.getId(), scenarioRun.runId, eventState, initiators, scenario.getName(), extraData));
		}
	}

	/**
	 * Collects dashboards refreshed by enabled refresh-chart-cache steps into one entry keyed
	 * "dashboards-reload-needed". The first matching step stores a fresh params object through
	 * putIfAbsent; later steps get that same object back from getOrDefault and add to its set in
	 * place. Two such steps listing dashboards A and B therefore give one entry holding both.
	 * Scenarios without such steps give an empty map.
	 */
	static private HashMap<String, Object> getExtraData(ScenarioParams params, Scenario scenario) {
		HashMap<String, Object> extraData = new HashMap<>();
		if (params instanceof StepBasedScenarioRunner.StepBasedScenarioParams) {
			for (Step step : ((StepBasedScenarioRunner.StepBasedScenarioParams) params).getSteps()) {
				if (!step.enabled) continue;
				if (!Objects.equals(step.type, RefreshChartCacheStepRunner.META.getType())) continue;
				List<AnyLoc> dashboards = step.getParamsAs(RefreshChartCacheStepParams.class).dashboards
						.stream()
						.map(dashboardItem -> new AnyLoc(scenario.getProjectKey(),dashboardItem.smartName))
						.collect(Collectors.toList());
				DashboardsReloadNeeded.DashboardsReloadNeededParams value = (DashboardsReloadNeeded.DashboardsReloadNeededParams)
						extraData.getOrDefault(
								"dashboards-reload-needed",
								new DashboardsReloadNeeded.DashboardsReloadNeededParams(new HashSet<>())
						);
				value.dashboards.addAll(dashboards);
				extraData.putIfAbsent("dashboards-reload-needed", value);
			}
		}
		return extraData;
	}

	/**
	 * The run is marked done for its thread before delayed triggers are fired for the scenario.
	 */
	public void runScenarioRunPostTriggerActions(ScenarioRun scenarioRun, String threadId) throws Exception {
		scenariosTriggerService.markRunAsDone(scenarioRun.getScenario(), threadId);
		scenariosTriggerService.fireDelayedTriggers(scenarioRun.getScenario());
	}

	public void runScenarioRunPostActions(ScenarioRun scenarioRun) {
		postScenarioActionsHandler.onEndOfScenario(scenarioRun);
	}

	/**
	 * Finds clusters whose origin is this exact run, matching run id, scenario id and project key.
	 * Clusters marked as not owned by the scenario survive, and clusters the run-as user cannot
	 * UPDATE are only logged. The rest are torn down by a synthetic "finally" step run through
	 * runStep, so cleanup gets its own step record. With nothing to tear down, no step is
	 * recorded.
	 */
	public void cleanupScenarioRun(ScenarioRun scenarioRun) throws Exception {
		FinallyStepParams params = new FinallyStepParams();
		AuthCtx authCtx = scenarioRun.getRunAsUser();

		// The cluster list is read in a read transaction that closes before the cleanup step runs.
		try (Transaction t = transactionService.beginRead()) {
			for (Cluster cluster : clustersDAO.listUnsafe()) {
				if (cluster.origin == null ||
						cluster.origin.type != ClusterOriginType.SCENARIO ||
						!StringUtils.equals(scenarioRun.getRunId(), cluster.origin.scenarioRunId) ||
						!StringUtils.equals(scenarioRun.getScenario().getId(), cluster.origin.scenarioId) ||
						!StringUtils.equals(scenarioRun.getScenario().getProjectKey(), cluster.origin.scenarioProjectKey)
				) {
					continue;
				}
				if (!cluster.origin.ownedByScenario) {
					logger.info("Cluster " + cluster.id
							+ " was started by the scenario but was set to survive the scenario run. Not tearing down");
					continue;
				}
				if (permissionsService.hasClusterPrivilege(authCtx, cluster.id, Privileges.ClusterLevelPrivilegeType.UPDATE)) {
					params.clusterIds.add(cluster.id);
				} else {
					logger.warn("Unexpected situation : cluster " + cluster.id
							+ " was started by the scenario, but the user cannot update it"
							+ " (its settings may have been modified during the scenario run)");
				}
			}
		}
		
		if (params.clusterIds.isEmpty()) {
			return;
		}
		
		logger.info("Cleanuping " + params.clusterIds.size() + " clusters");
		
		Step step = new Step()
				.withType(FinallyStepRunner.META.getType())
				.withId("finally")
				.withName("Cleanup")
				.withDescription("Automatic cleanup of resources allocated by the scenario");
		step.withParams(params);

		runStep(scenarioRun.getScenario(), scenarioRun, step);
	}

	/**
	 * Registers the step run with its start time before the runner executes, so a step appears in
	 * the database while still running.
	 */
	private StepRun startStepRun(ScenarioRun scenarioRun, Step step) throws SQLException {
		long startTimestamp = DateTime.now().getMillis();
		StepRun stepRun = new StepRun()
				.withScenarioRun(scenarioRun)
				.withStep(step)
				.withStart(startTimestamp);
		jobsDatabaseService.registerStepRun(stepRun);
		return stepRun;
	}

	/**
	 * Passes 0 remaining retries, so the retry index equals the step's maxRetriesOnFail, 0 for a
	 * step with no retries, and the non-fatal rule applies immediately.
	 */
	public StepRun runStep(Scenario scenario, ScenarioRun scenarioRun, Step step) throws SQLException  {
		return runStep(scenario, scenarioRun, step, 0);
	}

	/**
	 * Runs one attempt of a step and always returns the step run without throwing from the runner;
	 * only the final database update can raise SQLException. Retry index is max retries minus
	 * remaining: with maxRetriesOnFail 3, a call with 3 remaining is attempt 0 and one with 0
	 * remaining is attempt 3. Retries themselves are left to the caller, which sees a FAILED
	 * result.
	 */
	public StepRun runStep(Scenario scenario, ScenarioRun scenarioRun, Step step, int remainingStepRetries) throws SQLException  {
		StepRun stepRun = startStepRun(scenarioRun, step);
		ReportTargetItem stepItemTarget = new ScenarioStepItem(stepRun);
		ReportItem.StepDone reportItem = new ReportItem.StepDone(stepItemTarget);
		long started = DateTime.now().getMillis();
		AutoCloseable stepRunLogContext = null;
		try {
			logger.info("Step run initiated");
			StepRunner stepRunner = StepRegistry.buildRunner(scenario, step);
			stepRunLogContext = this.scenarioRunContext.setStepRun(stepRun);

			// Retry support
			int retryIndex = step.getMaxRetriesOnFail() - remainingStepRetries;
			stepRun.withRetryIndex(retryIndex);
			if (retryIndex > 0) {
				logger.info("Retry #" + retryIndex);
			}

			stepRunner.run(stepRun, reportItem);

			// A runner that sets no outcome gets one derived from the step's logged messages.
			if (reportItem.getOutcome() == null) {
				reportItem.withOutcome(computeStepOutcomeFromChildrenItems(stepRun));
			}
			// Support non-fatal steps
			if(remainingStepRetries <= 0 && step.getParams() instanceof NonFatalStepParams && reportItem.getOutcome() == ReportItem.Outcome.FAILED) {
				NonFatalStepParams npp = (NonFatalStepParams) step.getParams();
				if(npp.shouldProceedOnFailure()) {
					// Warn instead of reporting failure
					if(retryIndex > 0) {
						logger.warnV("The step failed its %d allowed attempts, but was marked as non-fatal for the scenario. Continuing run", retryIndex + 1);
					} else {
						logger.warn("The step failed, but was marked as non-fatal for the scenario. Continuing run");
					}
					reportItem.withOutcome(ReportItem.Outcome.WARNING);
				}
			}

			// checkInterrupt can throw InterruptedException, which lands in the ABORTED branch
			// below even after a successful runner.
			FutureProgressState.checkInterrupt();
			
			logger.info("Step run finished without exception");

			if(remainingStepRetries > 0 && reportItem.getOutcome() == ReportItem.Outcome.FAILED) {
				logger.info("Will retry the step " + step.name);
			}

			reportItem.withStart(started).withEnd(DateTime.now().getMillis());
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			logger.error("Step run interrupted", ex);
			reportItem.withThrown(ex)
					.withStart(started)
					.withEnd(DateTime.now().getMillis())
					.withOutcome(ReportItem.Outcome.ABORTED);
			return stepRun; // We absorbed and reported the exception we're done here
		} catch (Throwable ex) {
			logger.error("Step run hard failure", ex);
			reportItem.withThrown(ex)
					.withStart(started)
					.withEnd(DateTime.now().getMillis())
					.withOutcome(ReportItem.Outcome.FAILED);
			return stepRun; // We absorbed and reported the exception we're done here
		} finally {
			stepRun.withResult(reportItem);
			stepRun.withEnd(reportItem.getEnd());

			this.scenarioRunContext.clearStepRun(stepRunLogContext);
			jobsDatabaseService.updateStepRun(stepRun);
		}

		return stepRun;
	}

	/**
	 * Records a step that was not executed: a step run with zero duration and a WARNING outcome
	 * carrying the exception, so it shows in history without running.
	 */
	public void dontRunStep(Scenario scenario, ScenarioRun scenarioRun, Step step, Exception e) throws SQLException {
		StepRun stepRun = startStepRun(scenarioRun, step);
		ReportTargetItem stepItemTarget = new ScenarioStepItem(stepRun);
		ReportItem.StepDone reportItem = new ReportItem.StepDone(stepItemTarget);
		long started = DateTime.now().getMillis();
		
		reportItem.withThrown(e)
			.withStart(started)
			.withEnd(started)
			.withOutcome(ReportItem.Outcome.WARNING);
	
		stepRun.withResult(reportItem).withEnd(started);
		jobsDatabaseService.updateStepRun(stepRun);
	}

	/**
	 * Counts the step's logged messages by outcome; only presence matters. Precedence is FAILED,
	 * then ABORTED, then WARNING, else SUCCESS. Three success messages and one warning give
	 * WARNING. No messages, or a database error reading them (logged), give SUCCESS.
	 */
	private ReportItem.Outcome computeStepOutcomeFromChildrenItems(StepRun stepRun) {
		ReportItem.Outcome outcome = ReportItem.Outcome.SUCCESS;

		Map<ReportItem.Outcome, Integer> counts = Maps.newHashMap();
		try {
			// Group log messages
			ScenarioRun scenarioRun = stepRun.getScenarioRun();
			Scenario scenario = scenarioRun.getScenario();
			for (ReportItem message : jobsDatabaseService.getStepRunMessages(scenario.getProjectKey(),
					scenario.getId(), scenarioRun.getRunId(), stepRun.getStep().getId(), stepRun.getRunId())) {
				int count = counts.containsKey(message.getOutcome()) ? counts.get(message.getOutcome()) : 0;
				counts.put(message.getOutcome(), count + 1);
			}
		} catch (SQLException e) {
			logger.warn("Failed to retrieve messages of step run", e);
		}

		// Decide for an outcome
		if (counts.containsKey(ReportItem.Outcome.FAILED)) {
			outcome = ReportItem.Outcome.FAILED;
		} else if (counts.containsKey(ReportItem.Outcome.ABORTED)) {
			outcome = ReportItem.Outcome.ABORTED;
		} else if (counts.containsKey(ReportItem.Outcome.WARNING)) {
			outcome = ReportItem.Outcome.WARNING;
		}
		return outcome;
	}

	/**
	 * Loads the scenario with the unsafe lookup and asks for runs with the full scenario attached.
	 */
	public List<ScenarioRun> getLastRuns(String projectKey, String scenarioId, int limit, boolean onlyFinishedRuns)
			throws SQLException, IOException {
		Scenario scenario = dao.getMandatoryUnsafe(projectKey, scenarioId);
		return getLastRuns(scenario, limit, onlyFinishedRuns, true);
	}
	
	public List<ScenarioRun> getLastRuns(Scenario scenario, int limit, boolean onlyFinishedRuns,
			boolean withFullScenario) throws SQLException {
		return jobsDatabaseService.getLastRuns(scenario, limit, onlyFinishedRuns, withFullScenario);
	}

	public Map<String, ScenarioLastRun> getProjectCompletedRuns(String projectKey) throws SQLException {
		return  jobsDatabaseService.getProjectCompletedRuns(projectKey);
	}

	/**
	 * Date bounds are converted to epoch milliseconds for the database query.
	 */
	public List<ScenarioRun> getRunsByDate(String projectKey, String scenarioId, DateTime fromDate, DateTime toDate)
			throws SQLException {
		return jobsDatabaseService.getRuns(projectKey, scenarioId, fromDate.getMillis(), toDate.getMillis(), false);
	}

	public List<StepRun> getStepRunsOfRun(ScenarioRun scenarioRun)
			throws SQLException {
		return jobsDatabaseService.getStepRuns(scenarioRun.getScenario().getProjectKey(), scenarioRun.getScenario().getId(),  scenarioRun.getRunId(), scenarioRun);
	}

	/**
	 * Scenarios are listed inside a read transaction, reusing an attached one, that ends before
	 * any abort. Only each scenario's most recent run is examined, and its thread is aborted only
	 * when it exists, is alive and is not already aborted.
	 */
	public void abortRunningScenarios(String projectKey, String abortMessage) throws IOException, SQLException {
		List<Scenario> scenarios;
		try(Transaction t = transactionService.retrieveOrBeginRead()) {
			scenarios = list(projectKey, true);
		}
		for (Scenario scenario : scenarios) {
			for (ScenarioRun scenarioRun : getLastRuns(scenario, 1, false, false)) {
				ScenarioThread st = scenarioRunsService.getScenarioThread(scenarioRun);
				if (st != null && st.isAlive() && !st.isAborted()) {
					st.abort(abortMessage);
				}
			}
		}
	}

	private List<StepRun> getStepRunsOfRun(String projectKey, String scenarioId,  String runId)
			throws SQLException {
		return jobsDatabaseService.getStepRuns(projectKey, scenarioId, runId, null);
	}

	/**
	 * On an automation node, a bundleId other than the active one means scenarios are read from
	 * that bundle's archive. The bundle must first be found among the imported bundles, or
	 * IllegalArgumentException is thrown. In every other case, including a design node or a null
	 * bundleId, the project's current scenarios are returned and bundleId plays no part.
	 */
	private List<Scenario> getScenariosForProjectAndBundle(String projectKey, @Nullable String bundleId)
			throws IOException {
		List<Scenario> scenarios;
		try(Transaction t = transactionService.retrieveOrBeginRead()) {
			if(ApplicationConfigurator.getNodeType() == DSSNodeType.AUTOMATION && bundleId != null && !CommonBundleUtils.getActiveBundleId(projectKey).equals(bundleId)) {
				// If on the automation node and the bundleId != active bundle ID, fetch scenarios from archive
				var ib = automationBundleService.listImported(projectKey);

				// Fails if no bundle with the provided bundleId was found
				ib.bundles
						.stream()
						.filter(b -> StringUtils.equals(b.bundleId, bundleId))
						.findFirst()
						.orElseThrow(() -> new IllegalArgumentException(
								String.format("Cannot find the bundle %s for project %s",bundleId,projectKey))
						);

				scenarios = CommonBundleUtils.getScenariosFromArchive(
						automationBundleService.getBundleArchive(projectKey, bundleId)
				);
			} else {
				scenarios = list(projectKey);
			}
		}
		return scenarios;
	}
	/**
	 * One DTO per marked-as-test scenario, from its latest completed test run for the bundle. A
	 * scenario never run gives a DTO with null run id, zero start and end, null outcome and no
	 * steps. The source list is filtered in place with removeIf.
	 */
	public List<TestScenarioRunDTO> getTestScenarioRunDTOs(String projectKey, @Nullable String bundleId)
			throws SQLException, IOException {
		List<TestScenarioRunDTO> ret = new ArrayList<>();
		List<Scenario> scenarios = getScenariosForProjectAndBundle(projectKey, bundleId);
		if (scenarios.isEmpty()) {
			return ret;
		}

		scenarios.removeIf(p -> !p.markedAsTest);
		for (Scenario scenario : scenarios) {
			ScenarioRun latestScenarioRun = jobsDatabaseService.getLatestTestCompletedRun(scenario, bundleId);
			TestScenarioRunDTO dto;
			if ( latestScenarioRun == null) {
				dto = new TestScenarioRunDTO(
						scenario.getId(),null,
						scenario.getName(), 0L, 0L, null, new ArrayList<>());
			} else {
				dto = getScenarioRunDTO(latestScenarioRun);
			}
			ret.add(dto);
		}
		return ret;
	}

	/**
	 * Counts DTOs per outcome. Scenarios never run have a null outcome and fall in no bucket, so
	 * five test scenarios with one never run give counts summing to four.
	 */
	public TestingStatus getTestingStatus(String projectKey, @Nullable String bundleId)
			throws SQLException, IOException {
		List<TestScenarioRunDTO> scenarioRuns = getTestScenarioRunDTOs(projectKey, bundleId);
		long nbSuccess = scenarioRuns.stream()
				.filter(scenarioRun -> Outcome.SUCCESS.equals(scenarioRun.outcome))
				.count();
		long nbWarnings = scenarioRuns.stream()
				.filter(scenarioRun -> Outcome.WARNING.equals(scenarioRun.outcome))
				.count();
		long nbFailures = scenarioRuns.stream()
				.filter(scenarioRun -> Outcome.FAILED.equals(scenarioRun.outcome))
				.count();
		long nbAborted = scenarioRuns.stream()
				.filter(scenarioRun -> Outcome.ABORTED.equals(scenarioRun.outcome))
				.count();
		return new TestingStatus(nbSuccess, nbWarnings, nbFailures, nbAborted);
	}

	/**
	 * Must be called with no transaction attached; a read transaction is opened only to list the
	 * test scenarios. Each scenario then runs to completion one after the other, and an exception
	 * while running or waiting is counted as a failure rather than stopping the loop.
	 */
	public TestingStatus runTestScenarios_NT(@NonNull DSSAuthCtx authCtx, @NonNull String projectKey) throws Exception {
		TransactionContext.assertNoAttachedTransaction();
		List<Scenario> testScenarios;
		try(Transaction t = transactionService.beginRead()) {
			testScenarios = list(projectKey).stream()
					.filter(Scenario::isMarkedAsTest)
					.toList();
		}
		int nSuccess = 0;
		int nWarning = 0;
		int nFailure = 0;
		int nAborted = 0;
		for (Scenario scenario : testScenarios) {
			Outcome outcome;
			try {
				outcome = runBlocking(authCtx, scenario);
			} catch (Exception e) {
				logger.warnV("Failed to run test scenario %s: %s", scenario.getId(), e.getMessage());
				outcome = Outcome.FAILED;
			}
			switch(outcome) {
				case SUCCESS -> nSuccess++;
				case WARNING -> nWarning++;
				case FAILED -> nFailure++;
				case ABORTED -> nAborted++;
				default -> throw ErrorContext.isef("Invalid outcome: %", outcome);
			}
		}
		return new TestingStatus(nSuccess, nWarning, nFailure, nAborted);
	}

	/**
	 * Fires a manual trigger, looks up the scenario's latest thread id, and blocks until the
	 * future service has a final response. A missing thread id or a response without result
	 * throws, which runTestScenarios_NT counts as FAILED.
	 */
	@VisibleForTesting
	Outcome runBlocking(DSSAuthCtx authCtx, Scenario scenario) throws Exception {
		TriggerFire triggerFire = scenariosTriggerService.manualRun(authCtx, scenario, "API run", new JsonObject());
		String threadId = scenariosTriggerService.getLastScenarioThreadId(scenario);
		if (null == threadId) {
			throw ErrorContext.isef("Could not retrieve a thread ID for run %s of scenario %s", triggerFire.getRunId(), scenario.getId());
		}
		FutureResponse<ScenarioDone> futureResponse = futureService.waitForFinalResponse(threadId);
		if (!futureResponse.hasResult) {
			throw ErrorContext.isef("Running scenario %s yielded no result", scenario.getId());
		}
		return futureResponse.result.getOutcome();
	}

	/**
	 * Step runs without a result are skipped. A step is flagged as having a test report only when
	 * its additional items include a Python unit test item with a non-empty run report. The run's
	 * outcome comes from getCurrentOutcome.
	 */
	public TestScenarioRunDTO getScenarioRunDTO(ScenarioRun scenarioRun) throws SQLException {
		List<StepRun> stepRuns =
				getStepRunsOfRun(scenarioRun.getScenario().getProjectKey(),
						scenarioRun.getScenario().getId(), scenarioRun.getRunId());
		List<TestScenarioRunDTO.StepRunDTO> stepRunDTOs = new ArrayList<>();
		for (StepRun stepRun : stepRuns) {
			Step step = stepRun.getStep();
			if (stepRun.getResult() == null)
				continue;
			Optional<ReportItem.RanPythonUnitTest> ranPythonUnitTestItem =
					findRanPythonUnitTestItem(stepRun.getAdditionalReportItems());
			boolean wasTestReportGenerated = ranPythonUnitTestItem.isPresent() &&
					!StringUtils.isEmpty(ranPythonUnitTestItem.get().getRunReport());
			stepRunDTOs.add(new TestScenarioRunDTO.StepRunDTO(step.getId(), stepRun.getRunId(),
					step.getType(), step.getName(), stepRun.getStart(),
					stepRun.getEnd(), stepRun.getResult().outcome, wasTestReportGenerated));
		}
		return new TestScenarioRunDTO(
				scenarioRun.getScenario().getId(), scenarioRun.getRunId(),
				scenarioRun.getScenario().getName(), scenarioRun.getStart(),
				scenarioRun.getEnd(), scenarioRun.getCurrentOutcome(), stepRunDTOs);
	}

	public void createTestScenarioRunsReportFileForBundle(
			String projectKey,
			String bundleId,
			File reportFile
	) throws IOException, SQLException {
		logger.infoV("Creating test scenario JUnitXML report for bundle %s in project %s", bundleId, projectKey);
		// Delegates with the given bundle, so on an automation node a non-active bundle's archived
		// scenarios are used.
		createTestScenarioRunsReportFile(projectKey, bundleId, reportFile);
	}

	public void createTestScenarioRunsReportFileForProject(
			String projectKey,
			File reportFile
	) throws IOException, SQLException {
		logger.infoV("Creating test scenario JUnitXML report for project %s", projectKey);
		// A null bundle means the project's current scenarios and runs without bundle filtering.
		createTestScenarioRunsReportFile(projectKey, null, reportFile);
	}

	public void createTestScenarioRunsHTMLReportFile(
			String projectKey,
			String bundleId,
			String nodeId,
			@Nullable String userName,
			File reportFile
	) throws IOException, SQLException, TemplateException {

		// Scenario run info is gathered the same way as for getTestScenarioRunDTOs, so never-run
		// test scenarios appear with empty results.
		TestScenarioRunHTMLReportGenerator.Model model = new TestScenarioRunHTMLReportGenerator.Model()
				.withScenarioRunsInfo(getTestScenarioRunDTOs(projectKey, bundleId))
				.withGenerationInfo(projectKey, userName)
				.withInstanceInfo(nodeId);

		if (bundleId != null) {
			String activatedOn = null;
			String activatedBy = null;
			// Activation date and author are known only for the active bundle; any other bundle is
			// reported with both left null.
			if(CommonBundleUtils.getActiveBundleId(projectKey).equals(bundleId)) {
				// If bundleId == active bundle ID, read info from active bundle state
				ActiveBundleState abs = CommonBundleUtils.getActiveBundleState(projectKey);
				activatedOn = abs.activatedOn;
				activatedBy = abs.activatedBy;
			}

			model = model.withBundleInfo(bundleId, activatedOn, activatedBy);

			logger.infoV("Creating test scenario HTML report for bundle %s in project %s",bundleId, projectKey);
		} else {
			logger.infoV("Creating test scenario HTML report for project %s",projectKey);
		}

		TestScenarioRunHTMLReportGenerator.buildHTMLReport(model, reportFile);
	}

	/**
	 * One test suite per scenario that has a latest completed test run for the bundle; scenarios
	 * without one are skipped, not reported as empty suites. With no such scenario, a report with
	 * no suites is still written.
	 */
	private void createTestScenarioRunsReportFile(
			String projectKey,
			@Nullable String bundleId,
			File reportFile
	) throws IOException, SQLException {
		List<Scenario> scenarios = getScenariosForProjectAndBundle(projectKey,bundleId);

		List<JunitXmlReport.TestSuite> tSuites = Lists.newArrayList();
		for (Scenario scenario : scenarios) {
			ScenarioRun lastCompletedTestRun = jobsDatabaseService.getLatestTestCompletedRun(scenario, bundleId);
			if (lastCompletedTestRun == null) {
				continue;
			}

			List<StepRun> stepRuns = getStepRunsOfRun(projectKey, scenario.getId(), lastCompletedTestRun.getRunId());
			tSuites.add(TestScenarioRunReportGenerator.buildScenarioRunTestSuite(lastCompletedTestRun, stepRuns));
		}
		JunitXmlReport.TestSuites testSuites = new JunitXmlReport.TestSuites(tSuites);
		TestScenarioRunReportGenerator.writeReportToFile(testSuites, reportFile);
	}

	/**
	 * Same report format as the project report, but for one run whose step runs the caller
	 * supplies.
	 */
	public void createTestScenarioRunReportFile(ScenarioRun scenarioRun, List<StepRun> stepRuns, File reportFile) throws IOException {
		logger.infoV("Creating JUnitXML report file for scenario run %s of scenario %s",
				scenarioRun.getRunId(), scenarioRun.getScenario().getId());
		JunitXmlReport.TestSuite testSuite = TestScenarioRunReportGenerator.buildScenarioRunTestSuite(scenarioRun, stepRuns);
		JunitXmlReport.TestSuites testSuites = new JunitXmlReport.TestSuites(List.of(testSuite));
		TestScenarioRunReportGenerator.writeReportToFile(testSuites, reportFile);
	}

	/**
	 * Returns the first RAN_PYTHON_UNIT_TEST item; the cast relies on items of that type being
	 * RanPythonUnitTest instances.
	 */
	public Optional<ReportItem.RanPythonUnitTest> findRanPythonUnitTestItem(List<ReportItem> additionalReportItems) {
		return additionalReportItems.stream()
				.filter(reportItem -> ReportItemType.RAN_PYTHON_UNIT_TEST.equals(reportItem.getType()))
				.map(reportItem -> (ReportItem.RanPythonUnitTest) reportItem)
				.findFirst();
	}

	/**
	 * Result holder: scenarioRun is null when the run file could not be read, and stepRuns comes
	 * from the jobs database.
	 */
	public static class ScenarioRunDetails {
		public ScenarioRun scenarioRun;
		public List<StepRun> stepRuns;
	}

	/**
	 * The run is read from its JSON file in the run folder, and its scenario's project key and id
	 * are overwritten with the arguments. A missing file is logged briefly; other errors with
	 * their stack. Step runs are always fetched. Without includeCallstacksAndLogs, log tails and
	 * stack traces are stripped from the whole result.
	 */
	public ScenarioRunDetails getScenarioRunDetails(String projectKey, String scenarioId, String runId,
			boolean includeCallstacksAndLogs) throws SQLException {
		ScenarioRunDetails ret = new ScenarioRunDetails();
		try {
			ret.scenarioRun = JSON.parseFile(
					ScenarioRunContext.getScenarioRunFile(projectKey, scenarioId, runId),
					ScenarioRun.class,
					false
			);
			ret.scenarioRun.scenario.projectKey = projectKey;
			ret.scenarioRun.scenario.id = scenarioId;
		} catch (FileNotFoundException e) {
			logger.warnV("Failed to parse scenario run file: %s", ExceptionUtils.getMessageWithCauses(e));
		} catch (Exception e) {
			logger.warn("Failed to parse scenario run file", e);
		}
		ret.stepRuns = jobsDatabaseService.getStepRuns(projectKey, scenarioId, runId, null);

		if(!includeCallstacksAndLogs) {
			// Remove callstacks and logs from everywhere in report
			redactLogsAndCallstacks(ret);
		}

		return ret;
	}

	/**
	 * Only the run is filled; stepRuns stays null.
	 */
	public ScenarioRunDetails getScenarioRunStartedByTriggerFire(String projectKey, String scenarioId, String triggerId, String triggerRunId)
			throws SQLException {
		ScenarioRunDetails ret = new ScenarioRunDetails();
		ret.scenarioRun = jobsDatabaseService.getScenarioRunOfTriggerFire(projectKey, scenarioId, triggerId, triggerRunId);
		return ret;
	}

	/**
	 * Writes a synthetic run history without executing anything. dateStr is parsed as an ISO
	 * date-time in UTC and outcomeStr must name an Outcome. The trigger is a random existing
	 * trigger or a synthetic "manual" one. Steps of a step-based scenario get two-minute slots,
	 * and the run ends when the last recorded step does. The run file is also written to disk.
	 */
	public void fakeRun(DSSAuthCtx liu, String projectKey, String scenarioId, String dateStr, String outcomeStr)
			throws IOException, SQLException {
		Scenario scenario = dao.getMandatory(projectKey, scenarioId);
		DateTime date = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC).parseDateTime(dateStr);
		long timestamp = date.getMillis();
		long scenarioStart = timestamp;

		Outcome outcome = Outcome.valueOf(outcomeStr);
		Random random = new Random();

		Trigger trigger;
		if (scenario.getTriggers().size() > 0) {
			trigger = scenario.getTriggers().get(random.nextInt(scenario.getTriggers().size()));
		} else {
			trigger = new Trigger().withId("manual").withType("manual").withName("fake manual run");
		}

		TriggerFire triggerFire = new TriggerFire()
				.withProjectKey(projectKey)
				.withScenarioId(scenarioId)
				.withTrigger(trigger)
				.withTimestamp(scenarioStart);
		jobsDatabaseService.saveTriggerFire(triggerFire);

		ScenarioRun scenarioRun = (ScenarioRun) new ScenarioRun()
				.withTrigger(triggerFire)
				.withStart(scenarioStart)
				.withRunAsUser(liu)
				.withScenario(scenario);
		jobsDatabaseService.registerScenarioRun(scenarioRun);

		if (scenario.getType().equals(StepBasedScenarioRunner.META.getType())) {
			StepBasedScenarioParams params = scenario.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class);
			// For FAILED or ABORTED, countdown successful steps precede one step with the target
			// outcome and the loop then stops. With three steps and countdown 1, step 1 succeeds,
			// step 2 fails, and step 3 is not recorded. A step-based scenario with no steps makes
			// nextInt(0) throw here. Other outcomes use every step.
			int countdown;
			if (outcome == Outcome.FAILED || outcome == Outcome.ABORTED) {
				countdown = random.nextInt(params.steps.size());
			} else {
				countdown = params.steps.size();
			}
			logger.info("fake run will do " + countdown + " steps out of " + params.steps.size());
			for (Step step : params.getSteps()) {
				long stepStart = timestamp;
				StepRun stepRun = new StepRun()
						.withScenarioRun(scenarioRun)
						.withStep(step)
						.withStart(stepStart);
				jobsDatabaseService.registerStepRun(stepRun);

				timestamp += 1000 * 120;

				Outcome stepOutcome = outcome;
				if (stepOutcome == Outcome.FAILED || stepOutcome == Outcome.ABORTED) {
					if (countdown > 0) {
						//don't fail early steps
						stepOutcome = Outcome.SUCCESS;
					}
				} else if (stepOutcome == Outcome.WARNING) {
					// With a WARNING outcome each step is downgraded to SUCCESS when Math.random()
					// exceeds 0.1, so about one step in ten keeps the warning.
					if (Math.random() > 0.1) {
						stepOutcome = Outcome.SUCCESS;
					}
				}

				stepRun.withEnd(timestamp).withResult(new ReportItem.StepDone(new ScenarioStepItem(stepRun)).withOutcome(stepOutcome).withStart(stepStart)
						.withEnd(timestamp));
				jobsDatabaseService.updateStepRun(stepRun);

				if (countdown > 0) {
					countdown--;
				} else {
					break;
				}
			}
		}

		scenarioRun
				.withEnd(timestamp)
				.withResult(new ReportItem.ScenarioDone(new ScenarioItem(scenarioRun)).withOutcome(outcome).withStart(scenarioStart)
						.withEnd(timestamp));

		jobsDatabaseService.updateScenarioRun(scenarioRun);
		JSON.prettyToFile(scenarioRun, ScenarioRunContext.getScenarioRunFile(scenarioRun));
	}

	/**
	 * Returns the project shared by every ref. A null ref or blank project key fails a
	 * precondition, and refs from two projects throw IllegalArgumentException. An empty list would
	 * give null, but addToScenario rejects that first.
	 */
	private String getProjectKey(List<TaggableObjectRef> refs) throws IllegalArgumentException {
		String projectKey = null;
		for (TaggableObjectRef ref : refs) {
			Preconditions.checkNotNull(ref, "Null element to add to the dashboard");
			Preconditions.checkArgument(StringUtils.isNotBlank(ref.projectKey), "Empty projectKey");

			if (projectKey == null) {
				projectKey = ref.projectKey;
			} else {
				if (!projectKey.equals(ref.projectKey)) {
					throw new IllegalArgumentException("All items should be in the same project to be added to a scenario.");
				}
			}
		}
		return projectKey;
	}

	/**
	 * Appends one step of the requested type listing every ref, optionally creating the step-based
	 * scenario first through the full create path. The step is attached to the params before it is
	 * configured, which works because it is then filled in place. Its id is the meta's id made
	 * unique against existing step ids. The write goes directly to the DAO after the policy hook,
	 * with no license gating, tagging update or change event.
	 */
	public void addToScenario(AuthCtx authCtx, List<TaggableObjectRef> refs, AddToScenarioOptions options) throws Exception {
		Preconditions.checkArgument(StringUtils.isNotBlank(options.action), "No action specified for scenario");

		Preconditions.checkArgument(!refs.isEmpty(), "No items to add to the scenario");
		String projectKey = getProjectKey(refs);

		// Create scenario if asked
		if (options.creation) {
			createScenario(authCtx, projectKey, options);
		}

		Scenario sc = dao.getMandatory(projectKey, options.scenarioId);
		if (!StepBasedScenarioRunner.META.getType().equals(sc.getType())) {
			throw ErrorContext.iaef("Scenario %s is not step-based, cannot add items", sc.getFullId());
		}

		StringTransmogrifier transmogrifier = new StringTransmogrifier();
		for(Step existingSteps : sc.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class).getSteps()) {
			transmogrifier.addAlreadyTransmogrified(existingSteps.id);
		}

		Step step = new Step().withType(options.action);
		sc.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class).addSteps(step);
		// Create the step
		if (options.action.equals(BuildFlowItemStepRunner.META.getType())) {
			// Build steps added this way always use a recursive build job type.
			BuildFlowItemStepParams stepParams = (BuildFlowItemStepParams) new BuildFlowItemStepParams.Builder()
					.withJobType(JobDef.JobType.RECURSIVE_BUILD)
					.build();
			for (TaggableObjectRef ref : refs) {
				stepParams.builds.add(FlowComputableSpecification.make(sc.getProjectKey(), ref));
			}
			
			step.params = stepParams;
			
			step.withName(BuildFlowItemStepRunner.META.buildName(step));
			step.withId(transmogrifier.transmogrify(BuildFlowItemStepRunner.META.buildId(step)));
		} else if (options.action.equals(ClearItemsStepRunner.META.getType())) {
			ClearItemsStepParams stepParams = new ClearItemsStepParams();
			for (TaggableObjectRef ref : refs) {
				stepParams.clears.add(FlowComputableSpecification.make(sc.getProjectKey(), ref));
			}
			step.params = stepParams;
			step.withName(ClearItemsStepRunner.META.buildName(step));
			step.withId(transmogrifier.transmogrify(ClearItemsStepRunner.META.buildId(step)));
		} else if (options.action.equals(CheckDatasetStepRunner.META.getType())) {
			CheckDatasetStepParams stepParams = new CheckDatasetStepParams();
			for (TaggableObjectRef ref : refs) {
				stepParams.checks.add(FlowComputableSpecification.make(sc.getProjectKey(), ref));
			}
			step.params = stepParams;
			step.withName(CheckDatasetStepRunner.META.buildName(step));
			step.withId(transmogrifier.transmogrify(CheckDatasetStepRunner.META.buildId(step)));
		} else if (options.action.equals(ComputeMetricsStepRunner.META.getType())) {
			ComputeMetricsStepParams stepParams = new ComputeMetricsStepParams();
			for (TaggableObjectRef ref : refs) {
				stepParams.computes.add(FlowComputableSpecification.make(sc.getProjectKey(), ref));
			}
			step.params = stepParams;
			step.withName(ComputeMetricsStepRunner.META.buildName(step));
			step.withId(transmogrifier.transmogrify(ComputeMetricsStepRunner.META.buildId(step)));
		} else if (options.action.equals(SynchronizeHiveStepRunner.META.getType())) {
			SynchronizeHiveStepParams stepParams = new SynchronizeHiveStepParams();
			for (TaggableObjectRef ref : refs) {
				stepParams.syncs.add(FlowComputableSpecification.make(sc.getProjectKey(), ref));
			}
			step.params = stepParams;
			step.withName(SynchronizeHiveStepRunner.META.buildName(step));
			step.withId(transmogrifier.transmogrify(SynchronizeHiveStepRunner.META.buildId(step)));
		} else if (options.action.equals(UpdateDatasetFromHiveStepRunner.META.getType())) {
			UpdateDatasetFromHiveStepParams stepParams = new UpdateDatasetFromHiveStepParams();
			for (TaggableObjectRef ref : refs) {
				stepParams.syncs.add(FlowComputableSpecification.make(sc.getProjectKey(), ref));
			}
			step.params = stepParams;
			step.withName(UpdateDatasetFromHiveStepRunner.META.buildName(step));
			step.withId(transmogrifier.transmogrify(UpdateDatasetFromHiveStepRunner.META.buildId(step)));
		} else {
			// An unsupported action throws after the bare step was attached in memory, but before
			// anything is written.
			throw ErrorContext.iae("Action not supported to add to scenario: " + options.action);
		}

		customPolicyHooksRegistry.onPreObjectSave(TransactionContext.retrieveWrite().getUser(),
				dao.getOrNull(sc.getProjectKey(), sc.getId()), sc);
		
		dao.save(sc.getProjectKey(), sc.getId(), sc);
	}

	/**
	 * Gives a partition spec keyword for a dataset or managed folder partitioned on exactly one
	 * dimension that is a time dimension: HOUR, DAY, MONTH and YEAR map to CURRENT_HOUR,
	 * CURRENT_DAY, CURRENT_MONTH and CURRENT_YEAR. Any other period, item type or partitioning, or
	 * an item not found, gives null.
	 */
	private String getPartitionsSpec(TaggableObjectRef ref) throws IOException {
		final TimeDimension timeDim;
		if (ref.type == TaggableType.DATASET) {
			SerializedDataset ds = datasetsDAO.getOrNullUnsafe(ref.projectKey, ref.id);
			if (ds != null && ds.partitioning.isPartitioned() && ds.partitioning.getDimensionNamesSet().size() == 1) {
				timeDim = ds.partitioning.getSingleTimeDimension();
			} else {
				timeDim = null;
			}
		} else if (ref.type == TaggableType.MANAGED_FOLDER) {
			ManagedFolder mf = managedFolderDAO.getOrNullUnsafe(ref.projectKey, ref.id);
			if (mf != null && mf.partitioning != null && mf.partitioning.isPartitioned()
					&& mf.partitioning.getDimensionNamesSet().size() == 1) {
				timeDim = mf.partitioning.getSingleTimeDimension();
			} else {
				timeDim = null;
			}
		} else {
			timeDim = null;
		}

		if (timeDim != null) {
			switch (timeDim.mappedPeriod) {
			case HOUR:
				return "CURRENT_HOUR";
			case DAY:
				return "CURRENT_DAY";
			case MONTH:
				return "CURRENT_MONTH";
			case YEAR:
				return "CURRENT_YEAR";
			default:
			}
		}

		return null;
	}

	/**
	 * Builds an empty step-based scenario from the options, so the caller can then add its step. A
	 * blank scenarioName fails a precondition.
	 */
	private void createScenario(AuthCtx authCtx, String projectKey, AddToScenarioOptions options) throws Exception {
		Preconditions.checkArgument(StringUtils.isNotBlank(options.scenarioName), "New scenario name not provided");
		Scenario scenario = new Scenario();
		scenario.name = options.scenarioName;
		scenario.id = options.scenarioId;
		scenario.projectKey = projectKey;
		scenario.type = StepBasedScenarioRunner.META.getType();
		scenario.params = new StepBasedScenarioParams();
		
		create(authCtx, projectKey, scenario);
	}

	/**
	 * Request for addToScenario. action must be a supported step type; scenarioId names the target
	 * scenario, and scenarioName is used only when creation is true.
	 */
	public static class AddToScenarioOptions {
		/**
		 * Type of the step to add
		 */
		public String action;
		/**
		 * Should the scenario be created ?
		 */
		public boolean creation;
		/**
		 * Scenario id
		 */
		public String scenarioId;
		/**
		 * Scenario name if it is created
		 */
		public String scenarioName;
	}

	/**
	 * Streams a zip of the run folder plus the folder of each job referenced by JobExecuted items,
	 * all under a root named after project, scenario and run: project P, scenario S, run R give
	 * "dss-scenario-diag-P-S-R.zip". Directories are keyed by zip path, so a job listed by several
	 * steps is zipped once.
	 */
	public void sendScenarioDiagnostic(
			AuthCtx authCtx, HttpServletResponse resp, ScenarioRunDetails scenarioRunDetails) throws IOException {
		final ScenarioRun scenarioRun = scenarioRunDetails.scenarioRun;
		final String projectKey = scenarioRun.getScenario().getProjectKey();
		final String scenarioId = scenarioRun.getScenario().getId();
		final String runId = scenarioRun.getRunId();

		File runDir = ScenarioRunContext.scenarioRunFolder(projectKey, scenarioId, runId);

		final String id = "dss-scenario-diag"+"-"+projectKey+"-"+scenarioId+"-"+runId;

		final Map<String /*path*/, File> directoriesToZip = Maps.newHashMap();
		directoriesToZip.put(id, runDir);        // scenario-level logs and data
		if (scenarioRunDetails != null && scenarioRunDetails.stepRuns != null) {
			for (StepRun stepRun : scenarioRunDetails.stepRuns) {
				if (stepRun.additionalReportItems != null) {
					for (ReportItem reportItem : stepRun.additionalReportItems) {
						if (reportItem instanceof ReportItem.JobExecuted) {
							ReportItem.JobExecuted job = (ReportItem.JobExecuted) reportItem;
							if (StringUtils.isNotBlank(job.jobId)) {

								// Stack dumps are requested for jobs still running before their
								// folders are collected.
								flowExecutionService.dumpStacksIfStillRunning_NT(projectKey, job.jobId);

								File jobFolder = FlowJobUtils.jobFolder(false, projectKey, job.jobId);
								if (jobFolder.exists() && jobFolder.isDirectory()) {
									directoriesToZip.put(id + "/" + job.jobId + "/", jobFolder);
								}
							}
						}
					}
				}
			}
		}

		// Headers and status are set before the output stream is opened. Without a run folder the
		// client gets 404 with a plain message, even if job folders were found.
		if (runDir.exists()) {
			resp.setContentType("application/zip");
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + id + ".zip\"");
			resp.setStatus(HttpServletResponse.SC_OK);
			try (ZipWriteFS zipFs = new ZipWriteFS(resp.getOutputStream(), Deflater.BEST_SPEED)) {
				for (Map.Entry<String, File> entry : directoriesToZip.entrySet()) {
					zipFs.makeDirectory(entry.getKey());
					// Each directory is copied through the diag redaction utility with the
					// requester's auth context; the run details JSON is written last at the root.
					DiagConfigRedactionUtils.buildJobDiag(
							entry.getValue(),
							zipFs.directoryView(entry.getKey()),
							authCtx
					);
				}

				zipFs.writeObjectNoMkdir(new RelFile(id, "scenario-run-details.json"), scenarioRunDetails);
			}
		} else {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			resp.getWriter().write("run logs dir not found");
		}
	}
	
	/**
	 * True as soon as one step reports deleted plugin components or one trigger resolves to the
	 * deleted-Python-plugin meta. It uses the same checks as getUnavailableSteps and
	 * getUnavailableTriggers, but stops at the first hit.
	 */
	public boolean isUnavailable(Scenario sc) {
		if (sc.params instanceof StepBasedScenarioParams) {
			StepBasedScenarioParams sbsParams = (StepBasedScenarioParams) sc.params;
			for (Step curStep : sbsParams.steps) {
				StepMeta stepMeta = StepRegistry.getMeta(curStep);

				// Compute unavailable step info to tell if there's a deleted python plugin
				UnavailableStepInfo unavailableStepInfo = stepMeta.checkStepForDeletedPluginComponents(
						sc.projectKey, curStep, this.pluginUsagesInspector);
				if (null != unavailableStepInfo) {
					return true;
				}
			}
		}

		for (Trigger curTrig : sc.triggers) {
			TriggerMeta triggerMeta = TriggerRegistry.getMeta(curTrig);
			if (triggerMeta instanceof DeletedPythonPluginTriggerMeta) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the run as user of a scenario.
	 */
	public String computeRunAsUser(Scenario scenario) {
		return scenariosBaseService.computeRunAsUser(scenario);
	}

	/**
	 * Get a list of unavailable steps for a scenario (if any).
	 */
	public List<UnavailableStepInfo> getUnavailableSteps(Scenario sc) {
		List<UnavailableStepInfo> ret = new ArrayList<>();
		if (sc.params instanceof StepBasedScenarioParams) {
			StepBasedScenarioParams sbsParams = (StepBasedScenarioParams) sc.params;
			for (Step curStep : sbsParams.steps) {
				StepMeta stepMeta = StepRegistry.getMeta(curStep);

				// Compute unavailable step info to tell if there's a deleted python plugin
				UnavailableStepInfo unavailableStepInfo = stepMeta.checkStepForDeletedPluginComponents(
						sc.projectKey, curStep, this.pluginUsagesInspector);
				if (null != unavailableStepInfo) {
					ret.add(unavailableStepInfo);
				}
			}
		}

		return ret;
	}

	/**
	 * Get a list of unavailable triggers for a scenario (if any).
	 */
	public List<String> getUnavailableTriggers(Scenario sc) {
		List<String> ret = new ArrayList<>();
		for (Trigger curTrig : sc.triggers) {
			TriggerMeta triggerMeta = TriggerRegistry.getMeta(curTrig);
			if (triggerMeta instanceof DeletedPythonPluginTriggerMeta) {
				ret.add(curTrig.id);
			}
		}
		return ret;
	}

	/**
	 * Written by both create overloads as the "py" payload of every new custom Python scenario.
	 */
	public static final String DEFAULT_CODE = 
			"# This sample code helps you get started with the custom scenario API.\n" + 
			"#For more details and samples, please see our Documentation\n" + 
			"from daltetra.scenario import Scenario\n" + 
			"\n" + 
			"# The Scenario object is the main handle from which you initiate steps\n" + 
			"scenario = Scenario()\n" + 
			"\n" + 
			"# A few example steps follow\n" + 
			"\n" + 
			"# Building a dataset\n" + 
			"scenario.build_dataset(\"customers_prepared\", partitions=\"2015-01-03\")\n" +
			"\n" +
			"# Controlling the train of a dataset\n" +
			"train_ret = scenario.train_model(\"uSEkldfsm\")\n" +
			"trained_model = train_ret.get_trained_model()\n" +
			"performance = trained_model.get_new_version_metrics().get_performance_values()\n" +
			"if performance[\"AUC\"] > 0.85:\n" +
			"    trained_model.activate_new_version()\n" +
			"\n" + 
			"# Sending custom reports\n" + 
			"sender = scenario.get_message_sender(\"mail-scenario\", \"local-mail\") # A messaging channel\n" + 
			"sender.set_params(sender=\"dss@company.com\", recipient=\"data-scientists@company.com\")\n" + 
			"\n" + 
			"sender.send(subject=\"The scenario is doing well\", message=\"All is good\")\n" + 
			"";

	/**
	 * Redaction covers the run's result and, for each step run, its run, its result and every
	 * additional report item. The log tail is replaced by a restricted tail and stack traces are
	 * dropped, while the thrown object and its other fields are kept.
	 */
	private static void redactLogsAndCallstacks(ScenarioRunDetails scenarioRunDetails) {
		redactLogsAndCallstacks(scenarioRunDetails.scenarioRun);
		if(scenarioRunDetails.stepRuns != null) {
			for(StepRun stepRun : scenarioRunDetails.stepRuns) {
				redactLogsAndCallstacks(stepRun.scenarioRun);
				redactLogsAndCallstacks(stepRun.result);
				if(stepRun.additionalReportItems != null) {
					for(ReportItem reportItem : stepRun.additionalReportItems) {
						redactLogsAndCallstacks(reportItem);
					}
				}
			}
		}
	}

	private static void redactLogsAndCallstacks(ScenarioRun scenarioRun) {
		if(scenarioRun != null) {
			redactLogsAndCallstacks(scenarioRun.result);
		}
	}

	private static void redactLogsAndCallstacks(ReportItem result) {
		if(result != null) {
			result.logTail = SmartLogTail.restrictedLogTail();
			if(result.thrown != null) {
				result.thrown.stack = null;
			}
		}
	}

	/**
	 * Shared by all methods of the service, under the "dip.scenarios.service" logger name.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dip.scenarios.service");

	
	/**
	 * Same removal as the AuthCtx overload, but saved scenarios go through save(projectKey,
	 * scenario), which takes the user from the attached write transaction.
	 */
	public void deleteStepsForSource(String sourceProjectKey, TaggableType sourceType, String sourceId) throws Exception {
		if (sourceType == TaggableType.DATASET) {
			for (Scenario scenario : list(sourceProjectKey)) {
				boolean dirty = false;
				if (scenario.getType().equals(StepBasedScenarioRunner.META.getType())) {
					StepBasedScenarioParams params = scenario.getParamsAs(StepBasedScenarioParams.class);
					for (Step step : params.getSteps()) {
						if (step.getType().equals(BuildFlowItemStepRunner.META.getType())) {
							BuildFlowItemStepParams stepParams = (BuildFlowItemStepParams) step.getParams();
							Iterator<FlowComputableSpecification> itemIterator = stepParams.builds.iterator();
							while (itemIterator.hasNext()) {
								FlowComputableSpecification itemSpecification = itemIterator.next();
								if (itemSpecification.type.equals(FlowComputable.FCType.DATASET) && itemSpecification.itemId.equals(sourceId)) {
                                	itemIterator.remove();
                                	dirty = true;
								}
							}
						}
					}
				}
				if (dirty) {
					save(scenario.projectKey, scenario);
				}
			}
		} else {
			throw new NotImplementedException("No source listing logic for " + sourceType);
		}
	}
	
	/**
	 * Variant that takes the user from the attached write transaction. Unlike the AuthCtx overload
	 * it stamps creationTag with the user's identifier and does not call
	 * taggableObjectsService.handleCreate. Id generation, uniqueness and default payload follow
	 * the same rules.
	 */
	public Scenario create(String projectKey, Scenario scenario) throws Exception {
		RWTransactionRef t = TransactionContext.retrieveWrite();
		
		Preconditions.checkNotNull(scenario.getParams(), "Null params");
		if(scenario.getType() == null) {
			throw new IllegalArgumentException("Scenario has no type");
		}
		if (StringUtils.isBlank(scenario.getId())) {
		    if (StringUtils.isBlank(scenario.getName())) {
		        //Random Identifier
				scenario = scenario.withId(SecretKeyGenerator.generate(8));
		    } else {
		      //Use transmogrification to avoid collisions
	            String slug = scenario.getName().replaceAll("[^A-Za-z0-9\\-_\\.]", "_");
		        StringTransmogrifier transmogrifier = new StringTransmogrifier();
	            for (Scenario existing : list(projectKey)) {
	            	transmogrifier.addAlreadyTransmogrified(existing.getId());
	            }
	            String transmogrified = transmogrifier.transmogrify(slug);

	            scenario = scenario.withId(transmogrified);
		    }
		}
		for (Scenario existing : list(projectKey)) {
			if (existing.getId().equals(scenario.getId())) {
				throw new IllegalArgumentException("Scenario id '" + scenario.getId() + "' is not unique.");
			}
		}
		
		logger.info("Creating a scenario nodeType=" + ApplicationConfigurator.getNodeType());

		if (ApplicationConfigurator.getNodeType() == DSSNodeType.AUTOMATION) {
			logger.info("SET AL");
			scenario.automationLocal = true;
		}
		
		scenario.creationTag = new VersionTag(t.getUser().getIdentifier());
		
		customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(scenario);
		
		//Save default code
		if (CustomPythonScenarioRunner.META.getType().equals(scenario.getType())) {
			savePayload(projectKey, scenario.getId(), "py", DEFAULT_CODE);
		}
		
		return save(t.getUser(), projectKey, scenario, true);
	}

	/**
	 * Same license gating as the AuthCtx save, except that without advanced steps only
	 * build-flow-item steps are accepted; tool-inference-recipe steps are rejected too. The user
	 * comes from the attached write transaction.
	 */
	public Scenario save(String projectKey, Scenario scenario) throws Exception {
		if(scenario.getType() == null) {
			throw new IllegalArgumentException("Scenario has no type");
		}
		
		LicensingStatus licenseStatus = licenseStatusService.getLicensingStatus();
		AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus features = licenseEnforcementService.getFeaturesStatus();

		//Check if scenario access is possible depending on license
		boolean advancedSteps = features.advancedScenarioStepsAllowed || licenseStatus.ceEntrepriseTrial;
		if (!advancedSteps) {
			if(CustomPythonScenarioRunner.META.getType().equals(scenario.getType())) {
				throw new LicenseRestrictionException("Python scenarios are not available in your license");
			}
			//Only build steps are allowed
			StepBasedScenarioParams sbsp = scenario.getParamsAs(StepBasedScenarioParams.class);
			if (sbsp != null && sbsp.steps != null) {
				for (Step step: sbsp.steps) {
					if (!BuildFlowItemStepRunner.META.getType().equals(step.type)) {
						throw new LicenseRestrictionException("Scenario steps of type " + step.type + " are not available in your license");
					}
				}
			}
		}
		
		// Temporal triggers OK depending on other license capabilities
		boolean temporalTrigger = features.temporalTriggerAllowed || licenseStatus.ceEntrepriseTrial;
		// Other Triggers OK depending on other license capabilities
		boolean otherTriggers = features.allScenarioTriggersAllowed || licenseStatus.ceEntrepriseTrial;
		for (Trigger t : scenario.getTriggers()) {
			if (TemporalTriggerRunner.META.getType().equals(t.getType())) {
				if (!temporalTrigger) {
					throw new LicenseRestrictionException("Triggers of type " + t.getType() + " are not available in your license");
				}
			} else {
				if (!otherTriggers) {
					throw new LicenseRestrictionException("Triggers of type " + t.getType() + " are not available in your license");
				}
			}
		}
		
		// Reporters OK depending on other license capabilities
		boolean reporters = features.allScenarioReportersAllowed || licenseStatus.ceEntrepriseTrial ;
		
		if (!reporters && scenario.getReporters().size() > 0) {
			throw new LicenseRestrictionException("Reporters are not available in your license");
		}

		return save(TransactionContext.retrieveWrite().getUser(), projectKey, scenario, false);
	}

	/**
	 * Variant without redaction. All parse errors are logged the same way, and the possibly null
	 * run is passed to the step-run query.
	 */
	public ScenarioRunDetails getScenarioRunDetails(String projectKey, String scenarioId, String runId) throws SQLException {
		ScenarioRunDetails ret = new ScenarioRunDetails();
		try {
			ret.scenarioRun = JSON.parseFile(ScenarioRunContext.getScenarioRunFile(projectKey, scenarioId, runId), ScenarioRun.class);
			ret.scenarioRun.scenario.projectKey = projectKey;
			ret.scenarioRun.scenario.id = scenarioId;
		} catch (Exception e) {
			logger.warn("Failed to parse scenario run file", e);
		}
		ret.stepRuns = jobsDatabaseService.getStepRuns(projectKey, scenarioId, runId, ret.scenarioRun);
		return ret;
	}
}
