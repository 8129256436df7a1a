/*
 * Checks scenarios that Cobuild creates or patches. It validates each step's params and permission
 * category, requires a messaging type on every reporter, and checks graphics export steps against
 * the instance setting. For a new scenario, validate rejects any graphics export step when exports
 * are disabled. For a patch, validatePatch rejects only graphics export steps that were not
 * already in the previous version, matching them by id and type with multiplicity. The general
 * settings are read only when a graphics export step is present or added, and the static overloads
 * take the setting as a boolean instead.
 */
package com.daltetra.dip.server.cobuild.tools.scenarios;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.scheduler.reports.ScenarioReporter;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionsService;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Shared validation rules for Cobuild scenario construction and patching. */
@Service
public class CobuildScenarioValidator {
	/**
	 * Step types that count as graphics exports for the instance-level setting check.
	 */
	private static final Set<String> GRAPHICS_EXPORT_STEP_TYPES = Set.of(
			"create_dashboard_export",
			"create_wiki_export",
			"create_saved_model_documentation_export",
			"create_analysis_model_documentation_export",
			"create_flow_documentation_export"
	);

	@Autowired
	private CobuildPermissionsService cobuildPermissionsService;

	@Autowired
	private GeneralSettingsDAO generalSettingsDAO;

	/** Validates new Cobuild scenario content, including capabilities not available on the current instance. */
	public void validate(AuthCtx authCtx, Scenario scenario) throws IOException {
		// Configuration and permission errors are raised before the graphics export check, which
		// may read the general settings.
		validateScenarioConfiguration(authCtx, scenario);
		validateGraphicsExportAvailability(getSteps(scenario));
	}

	/** Validates a Cobuild-authored scenario patch, preserving graphics export steps that were already present. */
	public void validatePatch(AuthCtx authCtx, Scenario previousScenario, Scenario patchedScenario) throws IOException {
		validateScenarioConfiguration(authCtx, patchedScenario);
		validateGraphicsExportAdditions(getSteps(previousScenario), getSteps(patchedScenario));
	}

	private void validateScenarioConfiguration(AuthCtx authCtx, Scenario scenario) {
		// Scenarios that are not step-based, or that have a null step list, skip the step checks
		// but still have their reporters checked.
		if (scenario.getParams() instanceof StepBasedScenarioRunner.StepBasedScenarioParams stepParams && stepParams.getSteps() != null) {
			Set<CobuildPermissionCategory> allowedCategories = cobuildPermissionsService.getAllowedCobuildCategories(authCtx);
			validateSteps(stepParams.getSteps(), allowedCategories);
		}
		if (scenario.getReporters() != null) {
			validateReporters(scenario.getReporters());
		}
	}

	/**
	 * Returning an empty list makes both graphics export checks pass for scenarios that are not
	 * step-based.
	 */
	private static List<Step> getSteps(Scenario scenario) {
		if (scenario.getParams() instanceof StepBasedScenarioRunner.StepBasedScenarioParams stepParams && stepParams.getSteps() != null) {
			return stepParams.getSteps();
		}
		return List.of();
	}

	static void validateSteps(List<Step> steps, Set<CobuildPermissionCategory> allowedCategories) {
		validateStepConfiguration(steps);
		CobuildScenarioStepCategoryGuards.validateStepCategoryPermissions(steps, allowedCategories);
	}

	static void validateReporters(List<ScenarioReporter> reporters) {
		// Unlike null steps, which are skipped, a null reporter entry is rejected, and the error
		// reports its index.
		for (int reporterIndex = 0; reporterIndex < reporters.size(); reporterIndex++) {
			ScenarioReporter reporter = reporters.get(reporterIndex);
			if (reporter == null || reporter.messaging == null || StringUtils.isBlank(reporter.messaging.type)) {
				throw new CobuildToolValidationException("Invalid reporter at index %d: messaging.type is required.".formatted(reporterIndex));
			}
		}
	}

	private void validateGraphicsExportAvailability(List<Step> steps) throws IOException {
		boolean requiresGraphicsExports = steps.stream()
				.filter(step -> step != null && step.getType() != null)
				.anyMatch(step -> GRAPHICS_EXPORT_STEP_TYPES.contains(step.getType()));
		if (requiresGraphicsExports) {
			// The general settings are read only when at least one graphics export step is
			// present.
			validateGraphicsExportAvailability(steps, generalSettingsDAO.getUnsafeAutoTXN().graphicsExportsEnabled);
		}
	}

	private void validateGraphicsExportAdditions(List<Step> previousSteps, List<Step> patchedSteps) throws IOException {
		// The settings are read only when the patch adds a graphics export step, and the static
		// overload then repeats the search with the flag.
		if (findGraphicsExportAddition(previousSteps, patchedSteps) != null) {
			validateGraphicsExportAdditions(previousSteps, patchedSteps, generalSettingsDAO.getUnsafeAutoTXN().graphicsExportsEnabled);
		}
	}

	static void validateGraphicsExportAvailability(List<Step> steps, boolean graphicsExportsEnabled) {
		// With exports enabled, nothing is checked. With them disabled, the first graphics export
		// step in list order throws.
		if (graphicsExportsEnabled) {
			return;
		}
		for (Step step : steps) {
			if (step != null && step.getType() != null && GRAPHICS_EXPORT_STEP_TYPES.contains(step.getType())) {
				throw new CobuildToolValidationException("The %s step requires graphics exports to be enabled on this DSS instance.".formatted(step.getType()));
			}
		}
	}

	static void validateGraphicsExportAdditions(List<Step> previousSteps, List<Step> patchedSteps, boolean graphicsExportsEnabled) {
		if (graphicsExportsEnabled) {
			return;
		}
		Step addedStep = findGraphicsExportAddition(previousSteps, patchedSteps);
		if (addedStep != null) {
			throw new CobuildToolValidationException("The %s step cannot be added because graphics exports are not enabled on this DSS instance.".formatted(addedStep.getType()));
		}
	}

	/**
	 * Treats the previous graphics export steps as a multiset keyed by id and type and consumes
	 * one match per patched step. Example: previous [(s1, create_wiki_export)] and patched [(s1,
	 * create_wiki_export), (s1, create_wiki_export)] give a count of 1 that drops to 0 on the
	 * first step, so the second step is returned. Changing the id or the type of an existing
	 * export step also counts as an addition. Removing steps never does.
	 */
	private static Step findGraphicsExportAddition(List<Step> previousSteps, List<Step> patchedSteps) {
		Map<GraphicsExportStepIdentity, Integer> previousStepCounts = graphicsExportStepCounts(previousSteps);
		for (Step step : patchedSteps) {
			if (step != null && step.getType() != null && GRAPHICS_EXPORT_STEP_TYPES.contains(step.getType())) {
				GraphicsExportStepIdentity identity = new GraphicsExportStepIdentity(step.getId(), step.getType());
				int previousCount = previousStepCounts.getOrDefault(identity, 0);
				if (previousCount == 0) {
					return step;
				}
				previousStepCounts.put(identity, previousCount - 1);
			}
		}
		return null;
	}

	private static Map<GraphicsExportStepIdentity, Integer> graphicsExportStepCounts(List<Step> steps) {
		Map<GraphicsExportStepIdentity, Integer> counts = new HashMap<>();
		for (Step step : steps) {
			if (step != null && step.getType() != null && GRAPHICS_EXPORT_STEP_TYPES.contains(step.getType())) {
				GraphicsExportStepIdentity identity = new GraphicsExportStepIdentity(step.getId(), step.getType());
				counts.merge(identity, 1, Integer::sum);
			}
		}
		return counts;
	}

	/**
	 * Record equality and hash cover both id and type, so two steps count as the same export only
	 * if both match; a null id is a valid key part.
	 */
	private record GraphicsExportStepIdentity(String id, String type) {}

	private static void validateStepConfiguration(List<Step> steps) {
		for (int stepIndex = 0; stepIndex < steps.size(); stepIndex++) {
			Step step = steps.get(stepIndex);
			if (step == null) {
				continue;
			}
			// Null params are rejected only for clear_items steps; for other step types the params
			// check is skipped.
			if (step.getParams() == null) {
				// Missing params are only rejected for clear_items steps
				if ("clear_items".equals(step.getType())) {
					throw new CobuildToolValidationException("Invalid clear_items step at index %d: params is required.".formatted(stepIndex));
				}
				continue;
			}
			try {
				// Only IllegalConfigurationException is rewrapped with the step type and index,
				// and any other exception from validate propagates unchanged.
				step.getParams().validate();
			} catch (IllegalConfigurationException e) {
				throw new CobuildToolValidationException("Invalid %s step at index %d: %s".formatted(step.getType(), stepIndex, e.getMessage()), e);
			}
		}
	}
}
