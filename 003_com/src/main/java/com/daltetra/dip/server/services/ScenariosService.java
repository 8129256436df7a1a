/*
 * Manages a project's scenarios: it stores and edits their definitions, starts and records their
 * runs, and serves run history and diagnostics. Every edit path ends in the protected
 * save(projectKey, scenario, creation), which enforces run-as and code rules, fills in missing
 * trigger and reporter ids, writes through the DAO and queues a change event for after the
 * transaction. startScenarioRun registers a run in the jobs database and hands a ScenarioThread,
 * built with this service, to the future service. runStep, endScenarioRun,
 * runScenarioRunPostActions and cleanupScenarioRun work on a run registered that way and persist
 * step and run results. Mutating methods read the acting user from the write transaction held by
 * TransactionContext.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicationConfigurator.DSSNodeType;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.Cluster.ClusterOriginType;
import com.daltetra.dip.code.CodeEnvPermissionsService;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.ClustersDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowComputable.FCType;
import com.daltetra.dip.dataflow.kernel.master.BuildUtils;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.export.ZipUnzipDir;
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
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportItem.Outcome;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.reports.ScenarioReporter;
import com.daltetra.dip.scheduler.scenarios.CustomPythonScenarioRunner;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.Scenario.ReporterDigestItem;
import com.daltetra.dip.scheduler.scenarios.Scenario.ReporterType;
import com.daltetra.dip.scheduler.scenarios.ScenarioRegistry;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunKey;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner.StepBasedScenarioParams;
import com.daltetra.dip.scheduler.steps.BuildFlowItemStepRunner;
import com.daltetra.dip.scheduler.steps.BuildFlowItemStepRunner.BuildFlowItemStepParams;
import com.daltetra.dip.scheduler.steps.CheckDatasetStepRunner;
import com.daltetra.dip.scheduler.steps.ClearItemsStepRunner;
import com.daltetra.dip.scheduler.steps.ComputeMetricsStepRunner;
import com.daltetra.dip.scheduler.steps.FinallyStepRunner;
import com.daltetra.dip.scheduler.steps.FinallyStepRunner.FinallyStepParams;
import com.daltetra.dip.scheduler.steps.FlowComputableSpecification;
import com.daltetra.dip.scheduler.steps.NonFatalStepParams;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.steps.StepMeta;
import com.daltetra.dip.scheduler.steps.StepParamsWithComputables;
import com.daltetra.dip.scheduler.steps.StepRegistry;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.scheduler.steps.StepRunner;
import com.daltetra.dip.scheduler.steps.SynchronizeHiveStepRunner;
import com.daltetra.dip.scheduler.steps.UpdateDatasetFromHiveStepRunner;
import com.daltetra.dip.scheduler.steps.UpdateDatasetFromHiveStepRunner.UpdateDatasetFromHiveStepParams;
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
import com.daltetra.dip.server.notifications.backend.ScenarioStateChangeEvent;
import com.daltetra.dip.server.notifications.backend.ScenarioStateChangeEvent.State;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScenariosService {
    @Autowired
    private ScenariosDAO dao;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private ClustersDAO clustersDAO;

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private ScenariosTriggerService scenariosTriggerService;

    @Autowired
    private ScenarioRunsService scenarioRunsService;

    /**
     * Holds the step run in progress: runStep sets it before a runner starts and clears it in its
     * finally block.
     */
    @Autowired
    private ScenarioRunContext scenarioRunContext;

    /**
     * Stores scenario runs, step runs, trigger fires and step messages; the run-tracking methods
     * below read and update their records here.
     */
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private LicenseStatusService licenseStatusService;
    
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    
    @Autowired
    private TaggingService taggingService;

    @Autowired
    private ScenariosBaseService scenariosBaseService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private CodeEnvPermissionsService codeEnvPermissionsService;

	@Autowired
	private ScenarioReportsService scenarioReportsService;

	@Autowired
	private GeneralSettingsDAO generalSettingsDAO;

	/**
	 * Passed to each reporter's messaging hook when a scenario is saved, together with the general
	 * security settings.
	 */
	@Autowired
	private PasswordEncryptionService symetricCryptoService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    @Autowired
    private CustomFieldsService customFieldsService;

    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;

    @Autowired
    private TaggableObjectsService taggableObjectsService;

    @Autowired
    private PluginUsagesInspector pluginUsagesInspector;

    @Autowired
    private FlowExecutionService2 flowExecutionService;

	public List<Scenario> list(String projectKey) throws IOException {
		return dao.list(projectKey);
	}
	
	public List<Scenario> listUnsafe(String projectKey) throws IOException {
        return dao.listUnsafe(projectKey);
    }
	
	/**
	 * The flag picks between the DAO's plain and "unsafe" listings; listForSource forwards its
	 * noPerm argument here.
	 */
	public List<Scenario> list(String projectKey, boolean unsafe) throws IOException {
	    return unsafe ? listUnsafe(projectKey) : list(projectKey);
	}
	
	/**
	 * Returns null when the scenario is absent; save relies on this on creation to reject an id
	 * that is already taken.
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
	 * Payloads are keyed by extension; create writes a "py" payload and delete removes the "py"
	 * payload.
	 */
	public String getPayload(String projectKey, String scenarioId, String extension) throws IOException {
		return dao.getPayload(projectKey, scenarioId, extension);
	}
	
	public void savePayload(String projectKey, String scenarioId, String extension, String scriptData) throws IOException {
		dao.savePayload(projectKey, scenarioId, extension, scriptData);
	}
	
	public int approximateCount(String projectKey) throws IOException {
	    return dao.approximateCount(projectKey);
	}
	
	/**
	 * Goes through the plain list(projectKey), because noPerm is false.
	 */
	public List<Scenario> listForSource(String sourceProjectKey, TaggableType sourceType, String sourceId) throws IOException {
	    return listForSource(sourceProjectKey, sourceType, sourceId, false);
	}
	
	/**
	 * Finds the step-based scenarios that have at least one step whose computables match the given
	 * source type and id. Non-step-based scenarios are skipped, and steps whose params do not
	 * carry computables are ignored.
	 */
	public List<Scenario> listForSource(String sourceProjectKey, TaggableType sourceType, String sourceId, boolean noPerm) throws IOException {
		List<Scenario> scenarios = new ArrayList<Scenario>();
		if (FCType.isFlowComputable(sourceType)) {
            // The label lets a match jump straight to the next scenario, so each scenario is added
            // at most once even when several steps or items name the source.
            l1: for (Scenario scenario : list(sourceProjectKey, noPerm)) {
                if (scenario.getType().equals(StepBasedScenarioRunner.META.getType())) {
                    StepBasedScenarioRunner.StepBasedScenarioParams params = scenario.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class);
                    for (Step step : params.getSteps()) {
                        if (step.params instanceof StepParamsWithComputables) {
                            StepParamsWithComputables stepParams = (StepParamsWithComputables) step.getParams();
                            for (FlowComputableSpecification item : stepParams.getComputablesSpec()) {
                                // The taggable type is converted to a flow computable type before
                                // the comparison; only the type and the item id are compared.
                                if (item.type.equals(FCType.fromTaggableType(sourceType)) && item.itemId.equals(sourceId)) {
                                    scenarios.add(scenario);
                                    continue l1;
                                }
                            }
                        }
                    }
                }
            }
		} else {
			// Types that are not flow computables get an empty list, with an info log instead of
			// an error.
			logger.info("Cannot list related scenarios for taggable type: " + sourceType);
		}
		return scenarios;
	}
	
	/**
	 * Removes a deleted dataset from the build lists of build steps in every scenario of the
	 * project. A step whose only build was that dataset stays in place with an empty build list.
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
                            // Removing through the iterator allows items to be dropped while the
                            // list is being walked.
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
				// Only scenarios that actually changed are written back, through the
				// license-checked save, so a scenario that no longer passes those checks makes
				// this method throw.
				if (dirty) {
					save(scenario.projectKey, scenario);
				}
			}
		} else {
            // Only datasets are handled; any other source type raises NotImplementedException.
            throw new NotImplementedException("No source listing logic for " + sourceType);
		}
	}
	
	/**
	 * Starter script that create stores as the "py" payload of each new custom Python scenario.
	 */
	public static final String DEFAULT_CODE = "# This sample code helps you get started with the custom scenario API.\n"+
			"#For more details and samples, please see our Documentation\n" +
			"from daltetra.scenario import Scenario\n\n" +
			"# The Scenario object is the main handle from which you initiate steps\n" +
			"scenario = Scenario()\n\n" +
			"# A few example steps follow\n\n" +
			"# Building a dataset\n" +
			"scenario.build_dataset(\"customers_prepared\", partitions=\"2015-01-03\")\n\n" +
			"# Controlling the train of a dataset\n" +
			"train_ret = scenario.train_model(\"uSEkldfsm\")\n" +
			"trained_model = train_ret.get_trained_model()\n" +
			"performance = trained_model.get_new_version_metrics().get_performance_values()\n" +
			"if performance[\"AUC\"] > 0.85:\n    trained_model.activate_new_version()\n\n" +
			"# Sending custom reports\n" +
			"sender = scenario.get_message_sender(\"mail-scenario\", \"local-mail\") # A messaging channel\n" +
			"sender.set_params(sender=\"dss@company.com\", recipient=\"data-scientists@company.com\")\n\n" +
			"sender.send(subject=\"The scenario is doing well\", message=\"All is good\")\n";
	
	/**
	 * Validates a new scenario, gives it an id when it has none, stamps its creator, and then
	 * persists it with creation=true.
	 */
	public Scenario create(String projectKey, Scenario scenario) throws Exception {
		RWTransactionRef t = TransactionContext.retrieveWrite();
		
		// Params and type are both required before any id is derived or anything is written.
		Preconditions.checkNotNull(scenario.getParams(), "Null params");
		if(scenario.getType() == null) {
			throw new IllegalArgumentException("Scenario has no type");
		}
		// With no id and no name, a random key from SecretKeyGenerator becomes the id. With a
		// name, a slug is built from it and deduplicated against the existing ids of the project.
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
		// A second pass is needed because a caller-supplied id bypasses the generation above; a
		// clash throws before anything is saved.
		for (Scenario existing : list(projectKey)) {
			if (existing.getId().equals(scenario.getId())) {
				throw new IllegalArgumentException("Scenario id '" + scenario.getId() + "' is not unique.");
			}
		}
		
		logger.info("Creating a scenario nodeType=" + ApplicationConfigurator.getNodeType());

		// On an automation node, new scenarios are flagged automationLocal.
		if (ApplicationConfigurator.getNodeType() == DSSNodeType.AUTOMATION) {
			logger.info("SET AL");
			scenario.automationLocal = true;
		}
		
		scenario.creationTag = new VersionTag(t.getUser().getIdentifier());
		
		// Default custom fields are filled in before the payload and the definition are written.
		customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(scenario);
		
		//Save default code
		if (CustomPythonScenarioRunner.META.getType().equals(scenario.getType())) {
			// The payload is written before the definition. The call then goes straight to the
			// protected save, so the license checks in the two-argument save are not run on
			// creation.
			savePayload(projectKey, scenario.getId(), "py", DEFAULT_CODE);
		}
		
		return save(projectKey, scenario, true);
	}

	/**
	 * Applies the license restrictions to an existing scenario and then saves it as an update, so
	 * the scenario must already be stored.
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
		// Temporal triggers and all other trigger types are licensed separately; the first
		// unlicensed trigger throws.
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
		
		// Without the reporters feature, a scenario passes only if its reporter list is empty.
		if (!reporters && scenario.getReporters().size() > 0) {
			throw new LicenseRestrictionException("Reporters are not available in your license");
		}

		return save(projectKey, scenario, false);
	}

	/**
	 * Save only scenario parameters listed in "fieldsToSave"
	 */
	public Scenario saveNoParams(String projectKey, Scenario scenario, List<String> fieldsToSave) throws Exception {
		// Copies only the named fields from the incoming scenario onto the stored one, then saves
		// the stored copy. For example, ["active","tags"] updates those two and leaves steps and
		// triggers as stored.
		Preconditions.checkArgument(fieldsToSave != null && !fieldsToSave.isEmpty(), "Missing fields to save");
		Scenario oldScenario = getMandatory(projectKey, scenario.getId());

		for (String fieldName: fieldsToSave) {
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
					// An unknown field name throws inside the loop, before save is reached, so
					// nothing is written.
					throw new IllegalArgumentException("Field " + fieldName + " cannot be updated with saveNoParams");
			}
		}
		// Uses the license-checked save, so a stored scenario that breaks the current license
		// cannot be updated even through these fields.
		return save(projectKey, oldScenario, false);
	}

	/**
	 * Save a reporter state into the scenario
	 */
	public Scenario saveReporterState(String projectKey, String scenarioId, ReporterDigestItem reporter) throws Exception {
		// An empty reporter id is rejected before the scenario is loaded.
		if (reporter.id.isEmpty()) {
			throw new IllegalArgumentException("Reporter ID cannot be null");
		}
		Scenario oldScenario = getMandatory(projectKey, scenarioId);
		// reporterType is matched against the enum names. REPORTER toggles a scenario reporter,
		// STEP enables or disables a step's run, and any other value throws.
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
			throw new IllegalArgumentException ("Unknown reporter type " + reporter.reporterType);
		}
		return save(projectKey, oldScenario, false);
	}

	/**
	 * Delete a reporter (or reporting step) from the scenario
	 */
	public Scenario deleteReporter(String projectKey, String scenarioId, ReporterDigestItem reporter) throws Exception {
		if (reporter.id.isEmpty()) {
			throw new IllegalArgumentException("Reporter ID cannot be null");
		}
		Scenario oldScenario = getMandatory(projectKey, scenarioId);
		if (reporter.reporterType.equals(ReporterType.REPORTER.toString())) {
			ScenarioReporter oldReporter = getNonNullReporter(oldScenario, reporter.id);
			oldScenario.reporters.remove(oldReporter);
		} else if (reporter.reporterType.equals(ReporterType.STEP.toString())) {
			Step stepReporter = getNonNullStep(oldScenario, reporter.id);
			StepBasedScenarioParams stepParams = oldScenario.getParamsAs(StepBasedScenarioParams.class);
			// STEP reporters live in the step-based params, so the step is removed from that list
			// rather than from the reporters.
			stepParams.steps.remove(stepReporter);
		} else {
			throw new IllegalArgumentException ("Unknown reporter type " + reporter.reporterType);
		}
		return save(projectKey, oldScenario, false);
	}

	/**
	 * Turns a missing reporter into IllegalArgumentException, so callers never handle null.
	 */
	private ScenarioReporter getNonNullReporter(Scenario scenario, String reporterId) {
		ScenarioReporter oldReporter = scenario.getReporter(reporterId);
		if (oldReporter == null) {
			throw new IllegalArgumentException ("Reporter not found with ID " + reporterId);
		}
		return oldReporter;
	}

	/**
	 * Same contract as getNonNullReporter, for steps.
	 */
	private Step getNonNullStep(Scenario scenario, String stepId) {
		Step stepReporter = scenario.getStep(stepId);
		if (stepReporter == null) {
			throw new IllegalArgumentException ("Step not found with ID " + stepId);
		}
		return stepReporter;

	}

	/**
	 * Single write path for scenarios. On creation the id must be free; otherwise the stored copy
	 * must exist and is used as the previous version. Every check that can throw runs before
	 * dao.save, so a rejected scenario is not written.
	 */
	protected Scenario save(String projectKey, Scenario scenario, boolean creation) throws Exception {
		RWTransactionRef t = TransactionContext.retrieveWrite();

		Scenario oldScenario = null;
		if (creation) {
		    oldScenario = getOrNull(projectKey, scenario.getId());
			if (oldScenario != null) {
				throw new IllegalArgumentException("Scenario already exists:" + scenario.getFullId());
			}
		} else {
			oldScenario = getMandatory(projectKey, scenario.getId());
		}

		// The previous version may be null here, which only happens on creation.
		taggableObjectsService.handleCreationVersionTagOnObjectUpdateNullAllowed(scenario, oldScenario);
		
		// A run-as user can be set or changed only to the acting user or by an administrator. A
		// blank value and an unchanged value always pass. For example, a non-admin saving a new
		// scenario with run-as set to another user gets SecurityException.
		if (!StringUtils.isBlank(scenario.getRunAsUser())
				&& (oldScenario == null || !scenario.getRunAsUser().equals(oldScenario.getRunAsUser())) 
				&& !t.getUser().getIdentifier().equals(scenario.getRunAsUser())
				&& !permissionsService.isAdmin(t.getUser())) {
			throw new SecurityException("Only an administrator may set the 'Run as user' to another user");
		}

		// prepareForSave may return a different instance, so the result replaces the scenario
		// before the security check and all later steps use it.
		scenario = ScenarioRegistry.getMeta(scenario).prepareForSave(scenario);
		ScenarioRegistry.getMeta(scenario).checkSaveSecurity(scenario, oldScenario, codeEnvPermissionsService, t.getUser());

        // Each trigger's params are checked against the code environments the user may use.
        for (Trigger trigger: scenario.getTriggers()){
            codeEnvPermissionsService.failIfCodeEnvNotUsable(scenario.getProjectKey(), TriggerRegistry.getMeta(trigger.getType()), trigger.getParams(), null, t.getUser());
        }

		// A non-blank variables script on any reporter requires the user to be allowed unsafe
		// code.
		for(ScenarioReporter reporter: scenario.getReporters()) {
			if(StringUtils.isNotBlank(reporter.variablesCode)) {
				t.getUser().failIfNoUnsafeCode("save reporter custom variable code");
			}
		}

		for (Trigger trigger: scenario.getTriggers()) {

			// Missing trigger ids are generated here, so stored triggers always have an id.
			if (trigger.getId() == null || trigger.getId().length() == 0) {
				trigger.withId(SecretKeyGenerator.generate(8));
			}

			trigger.notifyUpdate();
		}

		for (ScenarioReporter reporter: scenario.getReporters()) {

			if (reporter.getId() == null || reporter.getId().length() == 0) {
				reporter.withId(SecretKeyGenerator.generate(8));
			}

			// Messaging hooks are prepared for storage with the crypto service and the current
			// security settings before the DAO write.
			IntegrationHook hook = reporter.getMessaging();

			if(hook != null){
				IntegrationHooksRegistry.getMeta(hook).prepareForSave(hook, symetricCryptoService, generalSettingsDAO.getUnsafe().security);
			}
		}
		// The policy hook gets the stored version re-read from the DAO, or null on creation,
		// alongside the version about to be written.
		customPolicyHooksRegistry.onPreObjectSave(TransactionContext.retrieveWrite().getUser(), dao.getOrNull(scenario.getProjectKey(), scenario.getId()), scenario);

		dao.save(projectKey, scenario.getId(), scenario);
		
		taggingService.onObjectSaved(scenario.projectKey, scenario.tags);

		// The event action is CREATE on creation, RENAME when the name changed (with the old and
		// new names as details), and EDIT otherwise.
		JsonObject details = new JsonObject();
		TaggableObjectChangedEvent.ActionType action;
		if (creation) {
			action = TaggableObjectChangedEvent.ActionType.SCENARIO_CREATE;
		} else {
			if(oldScenario != null && !StringUtils.equals(oldScenario.name, scenario.name)) {
				details.addProperty("oldName", oldScenario.name);
				details.addProperty("newName", scenario.name);
				action = TaggableObjectChangedEvent.ActionType.SCENARIO_RENAME;
			} else {
				action = TaggableObjectChangedEvent.ActionType.SCENARIO_EDIT;
			}
		}
		// Publication waits for the transaction, so listeners do not see a change that is later
		// rolled back.
		pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.SCENARIO, projectKey, scenario.getId(), t.getUser(), action).withDetails(details));
		
		// Report cache invalidation is best effort: a failure is logged and the saved scenario is
		// still returned.
		try {
			scenarioReportsService.invalidateCachedReports(scenario);
		} catch (Exception e) {
			logger.warn("Failed to invalidate scenario reports", e);
		}

		return scenario;
	}

	/**
	 * Deletes the definition and its "py" payload, then queues a delete event. The policy hook is
	 * asked first; a CodedException from it, or from the lookup, stops the deletion.
	 */
	public void delete(String projectKey, String id) throws Exception {
		RWTransactionRef t = TransactionContext.retrieveWrite();
		JsonObject details = new JsonObject();
		try {
			Scenario sc = dao.getOrNull(projectKey, id);
	        customPolicyHooksRegistry.onPreObjectDelete(t.getUser(), sc);
			if(sc != null) {
				details.addProperty("objectDisplayName", sc.name);
			}
		} catch (CodedException e) {
			throw e;
		} catch (Exception e) {
			logger.warn("Error when getting Scenario", e);
		}
		dao.delete(projectKey, id);
		dao.deletePayload(projectKey, id, "py");
		pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.SCENARIO, projectKey, id, t.getUser(), TaggableObjectChangedEvent.ActionType.SCENARIO_DELETE).withDetails(details));
	}

	/**
	 * Starts a run asynchronously and returns its future. It resolves the run-as identity,
	 * registers the run, snapshots the job configuration to the run folder, and then submits a
	 * ScenarioThread.
	 */
	public FutureResponse<ReportItem> startScenarioRun(Scenario scenario, TriggerFire triggerFire, JsonObject initialVariables, DSSAuthCtx propagatedRunAsUser) throws Exception {
		DSSAuthCtx liu;
		
		// A propagated identity wins; otherwise the scenario's run-as user is resolved inside a
		// short read transaction.
		if (propagatedRunAsUser != null) {
			liu = propagatedRunAsUser;
		} else {
			try (Transaction t = transactionService.beginRead()) {
				liu = scenariosBaseService.getRunAsUser(scenario);
			}
		}
		long startTimestamp = DateTime.now().getMillis();

		ScenarioRun scenarioRun = (ScenarioRun) new ScenarioRun()
			.withTrigger(triggerFire)
			.withStart(startTimestamp)
			.withScenario(scenario);

		// Initial variables are deep-copied so the run does not share the caller's object.
		if (initialVariables != null) {
			scenarioRun.withVariables((JsonObject) JSON.deepCopy(initialVariables));
		}
		
		// A copy is taken so that adding the trigger's identity as a parent does not change the
		// resolved user object.
		DSSAuthCtx initialAuthCtxWithVia = (DSSAuthCtx) JSON.deepCopy(liu);

		if (triggerFire.triggerAuthCtx != null) {
			initialAuthCtxWithVia.addParent(triggerFire.triggerAuthCtx);
		}
		
		scenarioRun.withRunAsUser(initialAuthCtxWithVia);

		// The run is registered with the trigger chain only. runId is read only after this call,
		// where it is added to the via entry, and the run then carries that extended identity.
		jobsDatabaseService.registerScenarioRun(scenarioRun);

		DSSAuthCtx authCtxWithVia = (DSSAuthCtx) JSON.deepCopy(initialAuthCtxWithVia);
		// For example, project "PROJ" and scenario "daily" give "scenario-run: scenario=PROJ.daily
		// runId=" followed by the run id.
		authCtxWithVia.addVia("scenario-run: scenario=" + scenario.projectKey + "." + scenario.id + " runId=" + scenarioRun.runId);

		scenarioRun.withRunAsUser(authCtxWithVia);
		
		BuildUtils.JobLocalConfigSnapshot snapshot;
		// The configuration snapshot is taken under a read transaction, but written to disk after
		// the transaction closes.
		try (Transaction t = transactionService.beginRead()) {
			snapshot = BuildUtils.copyJobLocalConfig(
				liu,
				scenario.getProjectKey(),
				ScenarioRunContext.scenarioRunFolder(scenarioRun),
				scenario.id);
		}
		snapshot.copyConfigOnDisk();

		ScenarioThread scenarioThread = new ScenarioThread(scenario, scenarioRun, this, scenarioRunContext);
		// The run service is told about the thread before the RUNNING event goes out and before
		// the future is submitted.
		scenarioRunsService.onScenarioRunStart(scenarioThread);

		// Runs whose trigger params contain "fromJob" publish no RUNNING event; endScenarioRun
		// applies the same rule to the final event.
		if (triggerFire.getParams() == null
			|| !triggerFire.getParams().has("fromJob")
		) {
			pubSub.publish(new ScenarioStateChangeEvent(
				scenario.getProjectKey(),
				scenario.getId(),
				scenarioRun.runId,
				ScenarioStateChangeEvent.State.RUNNING,
				liu.getIdentifier(),
				scenario.getName()));
		}
		return futureService.runFuture(scenarioThread, 0, new TypeToken<FutureResponse<ReportItem>>() {});
	}

	/**
	 * Stamps the end time, persists the run, and notifies the run service. It then publishes a
	 * final state derived from the run's result, which must already be set.
	 */
	public void endScenarioRun(ScenarioRun scenarioRun) throws Exception {
		long endTimestamp = DateTime.now().getMillis();
		jobsDatabaseService.updateScenarioRun(scenarioRun.withEnd(endTimestamp));
		scenarioRunsService.onScenarioRunCompleteGetQueuedTriggers(scenarioRun);
		// FAILED and ABORTED map to their own states; every other outcome, including WARNING, is
		// reported as DONE.
		State eventState = ScenarioStateChangeEvent.State.DONE;
		if (scenarioRun.getResult().getOutcome() == Outcome.FAILED) {
			eventState = ScenarioStateChangeEvent.State.FAILED;
		} else if (scenarioRun.getResult().getOutcome() == Outcome.ABORTED) {
			eventState = ScenarioStateChangeEvent.State.ABORTED;
		}
		Scenario scenario = scenarioRun.scenario;
		// A run with no trigger or no trigger params still publishes; only a "fromJob" marker
		// suppresses the event.
		if (scenarioRun.getTrigger() == null
			|| scenarioRun.getTrigger().getParams() == null
			|| !scenarioRun.getTrigger().getParams().has("fromJob")
		) {
			pubSub.publish(new ScenarioStateChangeEvent(
				scenario.getProjectKey(),
				scenario.getId(),
				scenarioRun.runId,
				eventState,
				scenarioRun.runAsUser.getIdentifier(),
				scenario.getName()));
		}
	}

	public void runScenarioRunPostActions(ScenarioRun scenarioRun, String threadId) throws Exception {
		// The run is marked done before delayed triggers fire, so those triggers see the scenario
		// as no longer running.
		scenariosTriggerService.markRunAsDone(scenarioRun.getScenario(), threadId);
		scenariosTriggerService.fireDelayedTriggers(scenarioRun.getScenario());
	}

	/**
	 * Tears down clusters that this run started and owns by running a synthetic "finally" step. A
	 * cluster counts when its origin is SCENARIO and its run id, scenario id and project key all
	 * match this run.
	 */
	public void cleanupScenarioRun(ScenarioRun scenarioRun) throws Exception {
		FinallyStepParams params = new FinallyStepParams();

		AuthCtx authCtx = scenarioRun.getRunAsUser();
		try (Transaction t = transactionService.beginRead()) {
			for (Cluster cluster : clustersDAO.listUnsafe()) {
				if (cluster.origin != null && cluster.origin.type == ClusterOriginType.SCENARIO) {
					if (StringUtils.equals(scenarioRun.getRunId(), cluster.origin.scenarioRunId)
						&& StringUtils.equals(scenarioRun.getScenario().getId(), cluster.origin.scenarioId)
						&& StringUtils.equals(scenarioRun.getScenario().getProjectKey(), cluster.origin.scenarioProjectKey)) {
						// Clusters set to outlive the run are kept. Owned clusters are torn down
						// only when the run-as user holds UPDATE on them; otherwise a warning is
						// logged.
						if (!cluster.origin.ownedByScenario) {
							logger.info("Cluster " + cluster.id + " was started by the scenario but was set to survive the scenario run. Not tearing down");
						} else if (permissionsService.hasClusterPrivilege(authCtx, cluster.id, Privileges.ClusterLevelPrivilegeType.UPDATE)) {
							params.clusterIds.add(cluster.id);
						} else {
							logger.warn("Unexpected situation : cluster " + cluster.id + " was started by the scenario, but the user cannot update it (its settings may have been modified during the scenario run)");
						}
					}
				}
			}
		}

		// When no cluster qualifies, no step is created and nothing is recorded.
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

		// Going through runStep records the cleanup as an ordinary step run with its own result.
		runStep(scenarioRun.getScenario(), scenarioRun, step);
	}

	/**
	 * Registers the step run with its start time before the runner executes, so a crash still
	 * leaves a started record.
	 */
	private StepRun startStepRun(ScenarioRun scenarioRun, Step step) throws SQLException {
		long startTimestamp = DateTime.now().getMillis();

		StepRun stepRun = new StepRun().withScenarioRun(scenarioRun).withStep(step).withStart(startTimestamp);
		jobsDatabaseService.registerStepRun(stepRun);
		return stepRun;
	}

	/**
	 * Runs a step with no retries left, which makes the non-fatal rule apply to this attempt.
	 */
	public StepRun runStep(Scenario scenario, ScenarioRun scenarioRun, Step step) throws SQLException {
		return runStep(scenario, scenarioRun, step, 0);
	}


	
	/**
	 * Runs one attempt of a step and returns its step run with the result stored. The caller
	 * decides whether to retry; this method only logs that a retry will follow.
	 */
	public StepRun runStep(Scenario scenario, ScenarioRun scenarioRun, Step step, int remainingStepRetries) throws SQLException {
		StepRun stepRun = startStepRun(scenarioRun, step);

		ReportTargetItem stepItemTarget = new ReportTargetItem.ScenarioStepItem(stepRun);
		ReportItem.StepDone reportItem = new ReportItem.StepDone(stepItemTarget);
		
		long started = DateTime.now().getMillis();
		
		try {
			logger.info("Step run initiated");
			StepRunner stepRunner = StepRegistry.buildRunner(scenario, step);
			scenarioRunContext.setStepRun(stepRun);
			// The attempt number comes from the remaining retries: with a maximum of 3 retries,
			// remaining 3 gives index 0 (the first attempt) and remaining 1 gives index 2.
			int retryIndex = step.getMaxRetriesOnFail() - remainingStepRetries;
			stepRun.withRetryIndex(retryIndex);
			if(retryIndex > 0) {
				logger.info("Retry #"+retryIndex);
			}
			stepRunner.run(stepRun, reportItem);
			
			// Runners that set no outcome get one derived from the messages the step recorded.
			if(reportItem.getOutcome() == null) {
				reportItem.withOutcome(computeStepOutcomeFromChildrenItems(stepRun));
			}
			
			// The non-fatal rule applies only to the last attempt: a FAILED outcome becomes
			// WARNING when the params allow proceeding. The log counts attempts as retryIndex+1.
			if(remainingStepRetries <= 0 && step.getParams() instanceof NonFatalStepParams && reportItem.getOutcome() == Outcome.FAILED) {
				if(((NonFatalStepParams) step.getParams()).shouldProceedOnFailure()) {
					if(retryIndex > 0) logger.warnV("The step failed its %d allowed attempts, but was marked as non-fatal for the scenario. Continuing run", retryIndex+1);
					else logger.warn("The step failed, but was marked as non-fatal for the scenario. Continuing run");
					reportItem.withOutcome(Outcome.WARNING);
				}
			}
			
			// A pending interrupt ends the step here; the InterruptedException catch below records
			// it as ABORTED.
			FutureProgressState.checkInterrupt();
			logger.info("Step run finished without exception");

			if(remainingStepRetries > 0 && reportItem.getOutcome() == Outcome.FAILED) {
				logger.info("Will retry the step "+step.name);
			}
			reportItem.withStart(started).withEnd(DateTime.now().getMillis());
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			logger.error("Step run interrupted", ex);
			reportItem.withThrown(ex)
			.withStart(started).withEnd(DateTime.now().getMillis())
			.withOutcome(Outcome.ABORTED);
			return stepRun;
		} catch (Throwable ex) {
			logger.error("Step run hard failure", ex);
			reportItem.withThrown(ex)
			.withStart(started).withEnd(DateTime.now().getMillis())
			.withOutcome(Outcome.FAILED);
			return stepRun;
		} finally {
			// save everything to database
			stepRun.withResult(reportItem);
			stepRun.withEnd(reportItem.getEnd());
			scenarioRunContext.clearStepRun();
			jobsDatabaseService.updateStepRun(stepRun);
		}
		
		return stepRun;
	}
	
	/**
	 * Derives an outcome from the severities of the messages stored for this step run: FAILED
	 * outranks ABORTED, which outranks WARNING, and anything else yields SUCCESS. For example,
	 * messages SUCCESS, WARNING and FAILED give FAILED.
	 */
	private Outcome computeStepOutcomeFromChildrenItems(StepRun stepRun) {
		Outcome outcome = Outcome.SUCCESS;
		Map<Outcome, Integer> counts = Maps.newHashMap();
		
		try {
			ScenarioRun scenarioRun = stepRun.getScenarioRun();
			Scenario scenario = scenarioRun.getScenario();
			for(ReportItem item : jobsDatabaseService.getStepRunMessages(scenario.getProjectKey(), scenario.getId(), scenarioRun.getRunId(), stepRun.getStep().getId(), stepRun.getRunId())) {
				int count = counts.containsKey(item.getOutcome()) ? counts.get(item.getOutcome()) : 0;
				counts.put(item.getOutcome(), count + 1);
			}
		} catch (SQLException e) {
			logger.warn("Failed to retrieve messages of step run", e);
		}
		
		if(counts.containsKey(Outcome.FAILED)) {
			outcome = Outcome.FAILED;
		} else if(counts.containsKey(Outcome.ABORTED)) {
			outcome = Outcome.ABORTED;
		} else if(counts.containsKey(Outcome.WARNING)) {
			outcome = Outcome.WARNING;
		}
		
		return outcome;
	}

	/**
	 * Loads the scenario with the DAO's unsafe getter and asks for full scenarios on each run.
	 */
	public List<ScenarioRun> getLastRuns(String projectKey, String scenarioId, int limit, boolean onlyFinishedRuns) throws SQLException, IOException {
		Scenario scenario = dao.getMandatoryUnsafe(projectKey, scenarioId);
		return getLastRuns(scenario, limit, onlyFinishedRuns, true);

	}

	/**
	 * Get the last runs of a scenario.
	 *
	 * @param limit limit of items to be returned.
	 * @param onlyFinishedRuns determines whether to only return finished runs.
	 * @param withFullScenario whether to fill the <code>scenario</code> field of each <code>ScenarioRun</code> instance.
	 */
	public List<ScenarioRun> getLastRuns(final Scenario scenario, int limit, boolean onlyFinishedRuns,
										 boolean withFullScenario) throws SQLException {

		return jobsDatabaseService.getLastRuns(scenario, limit, onlyFinishedRuns, withFullScenario);
	}


	/**
	 * The dates are passed as epoch milliseconds.
	 */
	public List<ScenarioRun> getRunsByDate(String projectKey, String scenarioId, DateTime fromDate, DateTime toDate) throws SQLException {
		return jobsDatabaseService.getRuns(projectKey, scenarioId, fromDate.getMillis(), toDate.getMillis(), false);
	}

	public List<StepRun> getStepRunsOfRun(ScenarioRunKey scenarioRun) throws SQLException {
		return getStepRunsOfRun(scenarioRun.getScenario().getProjectKey(), scenarioRun.getScenario().getId(), scenarioRun.getRunId());
	}

	private List<StepRun> getStepRunsOfRun(String projectKey, String scenarioId, String runId) throws SQLException {
		return jobsDatabaseService.getStepRuns(projectKey, scenarioId, runId);
	}

	/**
	 * Holder returned to callers. stepRuns stays null when the details come from
	 * getScenarioRunStartedByTriggerFire.
	 */
	public static class ScenarioRunDetails {
		public ScenarioRun scenarioRun;
		public List<StepRun> stepRuns;
	}

	/**
	 * The run is read from its JSON file in the run folder, and its project key and id are
	 * overwritten with the arguments. A parse failure leaves scenarioRun null, but step runs are
	 * still loaded from the database.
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
		ret.stepRuns = jobsDatabaseService.getStepRuns(projectKey, scenarioId, runId);
		return ret;
	}

	public ScenarioRunDetails getScenarioRunStartedByTriggerFire(String projectKey, String scenarioId, String triggerId, String triggerRunId) throws SQLException {
		ScenarioRunDetails ret = new ScenarioRunDetails();
		ret.scenarioRun = jobsDatabaseService.getScenarioRunOfTriggerFire(projectKey, scenarioId, triggerId, triggerRunId);
		return ret;
	}

	/**
	 * Writes a synthetic run, with its trigger fire, step runs and run file, without executing
	 * anything. dateStr must be an ISO date-time and is read in UTC, and outcomeStr must name an
	 * Outcome constant.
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
		// A trigger is chosen at random from the scenario; a scenario with none gets a made-up
		// manual trigger.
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
			StepBasedScenarioParams params = scenario.getParamsAs(StepBasedScenarioParams.class);

			// For FAILED or ABORTED, the number of steps that succeed before the failing one is
			// drawn in [0, steps); with no steps, nextInt(0) throws IllegalArgumentException.
			// Other outcomes let every step run.
			int countdown;
			if (outcome == Outcome.FAILED || outcome == Outcome.ABORTED) {
				countdown = random.nextInt(params.steps.size()); // randomize failure
			} else {
				countdown = params.steps.size();
			}
			logger.info("fake run will do " + countdown + " steps out of " + params.steps.size());
			for (Step step : params.getSteps()) {
				long stepStart = timestamp;
				StepRun stepRun = new StepRun().withScenarioRun(scenarioRun).withStep(step).withStart(stepStart);
				jobsDatabaseService.registerStepRun(stepRun);

				// Each fake step lasts two minutes, that is 120000 ms.
				timestamp += 2 * 60 * 1000;
				Outcome stepOutcome = outcome;

				// Failing outcomes become SUCCESS while the countdown is positive. The step where
				// it reaches 0 keeps the failing outcome and the loop stops. For example, with 4
				// steps, FAILED and countdown 2, steps 1 and 2 succeed, step 3 fails, and step 4
				// is not recorded.
				if (stepOutcome == Outcome.FAILED || stepOutcome == Outcome.ABORTED) {
					if (countdown > 0) {
						stepOutcome = Outcome.SUCCESS;
					}
				} else if (stepOutcome == Outcome.WARNING) {
					if (Math.random() > 0.1) {
						stepOutcome = Outcome.SUCCESS;
					}
				}

				stepRun.withEnd(timestamp);
				stepRun.withResult(new ReportItem.StepDone(new ReportTargetItem.ScenarioStepItem(stepRun)).withOutcome(stepOutcome)
						.withStart(stepStart).withEnd(timestamp));
				jobsDatabaseService.updateStepRun(stepRun);

				if (countdown <= 0) {
					break;
				}
				countdown--;
			}
		}
		// The run ends at the last step's end; a non-step-based scenario gets equal start and end.
		scenarioRun.withEnd(timestamp);
		scenarioRun.withResult(new ReportItem.ScenarioDone(new ReportTargetItem.ScenarioItem(scenarioRun)).withOutcome(outcome)
				.withStart(scenarioStart).withEnd(timestamp));
		jobsDatabaseService.updateScenarioRun(scenarioRun);

		// The run file is written so that getScenarioRunDetails can read this run like a real one.
		JSON.prettyToFile(scenarioRun, ScenarioRunContext.getScenarioRunFile(scenarioRun));
	}

	/**
	 * Returns the single project shared by all refs, and throws on a null ref, a blank key or
	 * mixed projects. An empty list gives null, which addToScenario rules out beforehand.
	 */
	private String getProjectKey(List<TaggableObjectRef> refs) throws IllegalArgumentException {
		String projectKey = null;
		for (TaggableObjectRef ref: refs) {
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
	 * Appends one step of the chosen type covering all the refs to a step-based scenario, first
	 * creating the scenario when options.creation is set.
	 */
	public void addToScenario(List<TaggableObjectRef> refs, AddToScenarioOptions options) throws Exception {
		Preconditions.checkArgument(StringUtils.isNotBlank(options.action), "No action specified for scenario");
		Preconditions.checkArgument(!refs.isEmpty(), "No items to add to the scenario");
		
		String projectKey = getProjectKey(refs);

		if (options.creation) {
			createScenario(projectKey, options);
		}
		
		Scenario sc = dao.getMandatory(projectKey, options.scenarioId);
		if (!StepBasedScenarioRunner.META.getType().equals(sc.getType())) {
			throw ErrorContext.iaef("Scenario %s is not step-based, cannot add items", sc.getFullId());
		}
		
		// The generator is seeded with the existing step ids, so the new step's id cannot collide
		// with them.
		StringTransmogrifier transmogrifier = new StringTransmogrifier();
		for (Step existingSteps: sc.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class).getSteps()) {
			transmogrifier.addAlreadyTransmogrified(existingSteps.id);
		}
		
		// The step is appended first and filled in afterwards; it is the same object, so the
		// appended entry receives the params, name and id.
		Step step = new Step().withType(options.action);
		
		sc.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class).addSteps(step);
		
		if (options.action.equals(BuildFlowItemStepRunner.META.getType())) {
			// Build steps use a recursive build job type; the other step types below only collect
			// the items.
			BuildFlowItemStepRunner.BuildFlowItemStepParams stepParams = new BuildFlowItemStepRunner.BuildFlowItemStepParams().withJobType(JobDef.JobType.RECURSIVE_BUILD);
			for (TaggableObjectRef ref: refs) {
				stepParams.builds.add(FlowComputableSpecification.make(sc.getProjectKey(), ref));
			}
			step.params = stepParams;
			step.withName(BuildFlowItemStepRunner.META.buildName(step));
			step.withId(transmogrifier.transmogrify(BuildFlowItemStepRunner.META.buildId(step)));
		} else if (options.action.equals(ClearItemsStepRunner.META.getType())) {
			ClearItemsStepRunner.ClearItemsStepParams stepParams = new ClearItemsStepRunner.ClearItemsStepParams();
			for (TaggableObjectRef ref: refs) {
				stepParams.clears.add(FlowComputableSpecification.make(sc.getProjectKey(), ref));
			}
			step.params = stepParams;
			step.withName(ClearItemsStepRunner.META.buildName(step));
			step.withId(transmogrifier.transmogrify(ClearItemsStepRunner.META.buildId(step)));
		} else if (options.action.equals(CheckDatasetStepRunner.META.getType())) {
			CheckDatasetStepRunner.CheckDatasetStepParams stepParams = new CheckDatasetStepRunner.CheckDatasetStepParams();
			for (TaggableObjectRef ref: refs) {
				stepParams.checks.add(FlowComputableSpecification.make(sc.getProjectKey(), ref));
			}
			step.params = stepParams;
			step.withName(CheckDatasetStepRunner.META.buildName(step));
			step.withId(transmogrifier.transmogrify(CheckDatasetStepRunner.META.buildId(step)));
		} else if (options.action.equals(ComputeMetricsStepRunner.META.getType())) {
			ComputeMetricsStepRunner.ComputeMetricsStepParams stepParams = new ComputeMetricsStepRunner.ComputeMetricsStepParams();
			for (TaggableObjectRef ref: refs) {
				stepParams.computes.add(FlowComputableSpecification.make(sc.getProjectKey(), ref));
			}
			step.params = stepParams;
			step.withName(ComputeMetricsStepRunner.META.buildName(step));
			step.withId(transmogrifier.transmogrify(ComputeMetricsStepRunner.META.buildId(step)));
		} else if (options.action.equals(SynchronizeHiveStepRunner.META.getType())) {
			SynchronizeHiveStepRunner.SynchronizeHiveStepParams stepParams = new SynchronizeHiveStepRunner.SynchronizeHiveStepParams();
			for (TaggableObjectRef ref: refs) {
				stepParams.syncs.add(FlowComputableSpecification.make(sc.getProjectKey(), ref));
			}
			step.params = stepParams;
			step.withName(SynchronizeHiveStepRunner.META.buildName(step));
			step.withId(transmogrifier.transmogrify(SynchronizeHiveStepRunner.META.buildId(step)));
		} else if (options.action.equals(UpdateDatasetFromHiveStepRunner.META.getType())) {
			UpdateDatasetFromHiveStepParams stepParams = new UpdateDatasetFromHiveStepRunner.UpdateDatasetFromHiveStepParams();
			for (TaggableObjectRef ref: refs) {
				stepParams.syncs.add(FlowComputableSpecification.make(sc.getProjectKey(), ref));
			}
			step.params = stepParams;
			step.withName(UpdateDatasetFromHiveStepRunner.META.buildName(step));
			step.withId(transmogrifier.transmogrify(UpdateDatasetFromHiveStepRunner.META.buildId(step)));
		} else {
			// An unsupported action throws before the DAO write, so the stored scenario is
			// unchanged.
			throw ErrorContext.iae("Action not supported to add to scenario: " + options.action);
		}

        // Persists through the policy hook and the DAO directly, so the checks, id assignment and
        // change event of save are not applied here.
        customPolicyHooksRegistry.onPreObjectSave(TransactionContext.retrieveWrite().getUser(), dao.getOrNull(sc.getProjectKey(), sc.getId()), sc);
		dao.save(sc.getProjectKey(), sc.getId(), sc);
		
	}

	@SuppressWarnings("unused")
	private String getPartitionsSpec(TaggableObjectRef ref) throws IOException {
		TimeDimension timeDim = null;
		if (ref.type == TaggableType.DATASET) {
			SerializedDataset ds = datasetsDAO.getOrNullUnsafe(ref.projectKey, ref.id);
			if (ds != null && ds.partitioning.isPartitioned() && ds.partitioning.getDimensionNamesSet().size() == 1) {
				timeDim = ds.partitioning.getSingleTimeDimension();
			}
		} else if (ref.type == TaggableType.MANAGED_FOLDER) {
			ManagedFolder mf = managedFolderDAO.getOrNullUnsafe(ref.projectKey, ref.id);
			if (mf != null && mf.partitioning != null && mf.partitioning.isPartitioned() && mf.partitioning.getDimensionNamesSet().size() == 1) {
				timeDim = mf.partitioning.getSingleTimeDimension();
			}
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
					break;
			}
		}
		return null;
	}

	/**
	 * Builds an empty step-based scenario from the options and goes through create, which enforces
	 * a unique id and writes the definition.
	 */
	private void createScenario(String projectKey, AddToScenarioOptions options) throws Exception {
		Preconditions.checkArgument(StringUtils.isNotBlank(options.scenarioName), "New scenario name not provided");
		Scenario scenario = new Scenario();
		scenario.name = options.scenarioName;
		scenario.id = options.scenarioId;
		scenario.projectKey = projectKey;
		scenario.type =  StepBasedScenarioRunner.META.getType();
		scenario.params = new StepBasedScenarioParams();
		create(projectKey, scenario);
	}


	/**
	 * Input of addToScenario: action is a step type; scenarioId, and scenarioName when creation is
	 * set, select or describe the target scenario.
	 */
	public static class AddToScenarioOptions {
		public String action;
		
		//Create scenario params
		public boolean creation;
		public String scenarioId;
		public String scenarioName;
	}


	/**
	 * Streams a zip of the run folder plus the folders of jobs that the run's steps executed, with
	 * user data and configuration filtered by the caller's identity. Each entry lives under a
	 * "dss-scenario-diag-<project>-<scenario>-<run>/" prefix.
	 */
	public void sendScenarioDiagnostic(AuthCtx authCtx, HttpServletResponse resp, ScenarioRunDetails scenarioRunDetails) throws IOException {

		ScenarioRun scenarioRun = scenarioRunDetails.scenarioRun;
		String projectKey = scenarioRun.getScenario().getProjectKey();
		String scenarioId = scenarioRun.getScenario().getId();
		String runId = scenarioRun.getRunId();

		File runDir = ScenarioRunContext.scenarioRunFolder(projectKey, scenarioId, runId);
		String id ="dss-scenario-diag-" + projectKey + "-" + scenarioId + "-" + runId;

		Map<String, File> directoriesToZip = Maps.newHashMap();
		directoriesToZip.put(id + "/", runDir);

		if (scenarioRunDetails != null && scenarioRunDetails.stepRuns != null) {
			for (StepRun stepRun : scenarioRunDetails.stepRuns) {
				if (stepRun.additionalReportItems != null) {
					for (ReportItem reportItem : stepRun.additionalReportItems) {
						if (reportItem instanceof ReportItem.JobExecuted) {
							ReportItem.JobExecuted job = (ReportItem.JobExecuted) reportItem;
							if (StringUtils.isNotBlank(job.jobId)) {
								// Stacks of a still-running job are dumped before its folder is
								// added; job folders that are missing are skipped.
								flowExecutionService.dumpStacksIfStillRunning_NT(projectKey, job.jobId);
								File jobFolder = FlowJobUtils.jobFolder(false, projectKey, job.jobId);
								if (jobFolder.exists() && jobFolder.isDirectory()) {
									// Entries are keyed by path, so a job that appears in several
									// report items is zipped once.
									directoriesToZip.put(id + "/" + job.jobId + "/", jobFolder);
								}
							}
						}
					}
				}
			}
		}

		// Without the run folder, the response is a 404 with a short text, even if job folders
		// were found.
		if (runDir.exists()) {
			resp.setContentType("application/zip");
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + id + ".zip\"");
			resp.setStatus(HttpServletResponse.SC_OK);
			try (BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream())) {
				ZipUnzipDir.zipDirectoriesToStream(
					directoriesToZip,
					bos,
					DiagConfigRedactionUtils.userDataExcludePredicate(authCtx),
					DiagConfigRedactionUtils.configFilesExclude,
					new DiagConfigRedactionUtils.DiagFileRedacterInputStreamProvider(authCtx)
				);
			}
		} else {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			resp.getWriter().write("run logs dir not found");
		}
	}
	
	/**
	 * True as soon as one step uses deleted plugin components or one trigger resolves to the
	 * deleted-Python-plugin meta; params that are not step-based skip the step check.
	 */
	public boolean isUnavailable(Scenario sc) {
		if (sc.params instanceof StepBasedScenarioParams) {
			StepBasedScenarioParams sbsParams = (StepBasedScenarioParams) sc.params;
			for (Step curStep: sbsParams.steps) {
				StepMeta stepMeta = StepRegistry.getMeta(curStep);
				StepMeta.UnavailableStepInfo unavailableStepInfo = stepMeta.checkStepForDeletedPluginComponents(sc, curStep, pluginUsagesInspector);
				if (null != unavailableStepInfo) return true;
			}
		}
		for (Trigger curTrig : sc.triggers) {
			TriggerMeta triggerMeta = TriggerRegistry.getMeta(curTrig);
			if (triggerMeta instanceof DeletedPythonPluginTriggerMeta) return true;
		}

		return false;
	}


	/**
	 * Collects the unavailability details of each affected step, in step order; params that are
	 * not step-based give an empty list.
	 */
	public List<StepMeta.UnavailableStepInfo> getUnavailableSteps(Scenario sc) {
		List<StepMeta.UnavailableStepInfo> ret = new ArrayList<>();
		if (sc.params instanceof StepBasedScenarioParams) {
			StepBasedScenarioParams sbsParams = (StepBasedScenarioParams) sc.params;
			for (Step curStep : sbsParams.steps) {
				StepMeta stepMeta = StepRegistry.getMeta(curStep);
				StepMeta.UnavailableStepInfo unavailableStepInfo = stepMeta.checkStepForDeletedPluginComponents(sc, curStep, pluginUsagesInspector);
				if (null != unavailableStepInfo) ret.add(unavailableStepInfo);
			}
		}
		return ret;
	}


	/**
	 * Returns the ids of triggers whose meta is the deleted-Python-plugin kind, in trigger order.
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

	private static DKULogger logger = DKULogger.getLogger("dip.scenarios.service");
}
