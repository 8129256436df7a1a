/*
 * Checks and rewrites the container execution config names that a project's objects use when a
 * bundle is imported. It draws on the remappings in ProjectRemappingSettings and on the configs
 * that the exported project lists as used. The checkRemap entry points read an object's selections
 * and return fatal InfoMessages for names that are missing, not freely usable by the AuthCtx, or
 * of an incompatible workload type, and they change nothing. The remap entry points run similar
 * validation through remap, which throws instead of reporting. When the remapping has a non-empty
 * target, they write the new name into the object's selection, and for trained models into its
 * session JSON files.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.code.CodeEnvUsagesService;
import com.daltetra.dip.code.JupyterCodeEnvUtils;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.containers.exec.ContainerExecUsagesService;
import com.daltetra.dip.containers.exec.UsedContainerExec;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.backend.WebAppBackendInfra;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ContainerExecRemapper {
	@Autowired private CodeEnvUsagesService codeEnvUsagesService;
	@Autowired private ContainerExecUsagesService containerExecUsagesService;
	@Autowired private MLBaseService mLBaseService;

	/**
	 * Identity used to select the global cluster settings and to test whether each resolved config
	 * is freely usable.
	 */
	private final AuthCtx authCtx;
	/**
	 * Maps source config names to targets; a name with no remapping is validated under its own
	 * name on this instance.
	 */
	private final ProjectRemappingSettings settings;
	/**
	 * Supplies usedContainerExecConfs, the source configs with their workload types, which both
	 * validation paths look up by name.
	 */
	private final ExportedProject sourceExportedProject;

	public ContainerExecRemapper(AuthCtx authCtx, ProjectRemappingSettings settings, ExportedProject sourceExportedProject) {
		this.authCtx = authCtx;
		this.settings = settings;
		this.sourceExportedProject = sourceExportedProject;
		// Injects the @Autowired services into this instance; the final fields are set first, and
		// the services stay unset until this call returns.
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * A project can hold several selections, all checked together; the description is built from
	 * the project's taggable type and display name.
	 */
	public List<InfoMessage> checkRemapProject(SerializedProject input) throws IOException {
		return checkRemap(containerExecUsagesService.listProjectContainerExecSelections(input), input);
	}

	public List<InfoMessage> checkRemapRecipe(SerializedRecipe input) throws IOException {
		ParamsWithContainerizable params = containerExecUsagesService.getParamsWithContainerizable(input);
		// A recipe without containerizable params or without a selection yields an empty list,
		// meaning no problems.
		if (params == null || params.getContainerSelection() == null) {
			return List.of();
		}
		ContainerExecSelection containerExecSelection = params.getContainerSelection();
		return checkRemap(containerExecSelection, "recipe " + input.name);
	}
	
	public List<InfoMessage> checkRemapPayloadRecipe(SerializedRecipe input) throws IOException {
		// Same as checkRemapRecipe, but reads the params from the recipe payload and labels
		// messages "recipe payload".
		ParamsWithContainerizable params = containerExecUsagesService.getParamsWithContainerizablePayload(input);
		if (params == null || params.getContainerSelection() == null) {
			return List.of();
		}
		return checkRemap(params.getContainerSelection(), "recipe payload " + input.name);
	}
	
	public List<InfoMessage> checkRemapAnalysis(AnalysisCoreParams input) throws IOException {
		return checkRemap(containerExecUsagesService.listAnalysesContainerExecSelections(input), input);
	}
	
	public List<InfoMessage> checkRemapSavedModels(SavedModel input) throws IOException {
		return checkRemap(containerExecUsagesService.listSavedModelContainerExecSelections(input), input);
	}

	public List<InfoMessage> checkRemapAgentTool(AgentTool input) throws IOException {
		// Agent tools without a selection produce no messages.
		if (input.getContainerSelection() == null) {
			return List.of();
		}
		return checkRemap(input.getContainerSelection(), "agent tool " + input.getDisplayName());
	}
	
	public List<InfoMessage> checkRetrievableKnowledge(RetrievableKnowledge input) throws IOException {
		// The single selection is wrapped in a Set so the collection overload and its taggable
		// description can be reused.
		if (input.containerExecSelection == null) {
			return List.of();
		}
		return checkRemap(Set.of(input.containerExecSelection), input);
	}
	
	public List<InfoMessage> checkRemapNotebooks(JupyterUtils.JupyterNotebookListEntry input, String projectKey) throws IOException {
		// A null selection means the notebook has no container setting to check.
		ContainerExecSelection containerExecSelection = containerExecUsagesService.getNotebookContainerExecSelection(input, projectKey);
		if (containerExecSelection == null) {
			return List.of();
		}
		return checkRemap(Set.of(containerExecSelection), input);
	}

	public List<InfoMessage> checkRemapWebApp(WebApp input) throws IOException {
		// A web app with no selection has nothing to validate.
		ContainerExecSelection containerExecSelection = containerExecUsagesService.getWebAppContainerExecSelection(input);
		if (containerExecSelection == null) {
			return List.of();
		}
		return checkRemap(Set.of(containerExecSelection), input);
	}

	private List<InfoMessage> checkRemap(Collection<ContainerExecSelection> containerExecSelections, TaggableObjectsService.TaggableObject input) throws IOException {
		// Messages name the object by its human-readable taggable type followed by its display
		// name.
		return checkRemap(containerExecSelections,  input.getTaggableType().toHumanReadableString() + " " + input.getDisplayName());
	}

	private List<InfoMessage> checkRemap(Collection<ContainerExecSelection> containerExecSelections, String objectDescription) throws IOException {
		List<InfoMessage> ret = new ArrayList<>();
		// Copying into a HashSet checks selections that are equal under equals only once, so
		// duplicates give one set of messages, not repeats.
		Set<ContainerExecSelection> containerExecSelectionsSet = new HashSet<>(containerExecSelections);
		for (ContainerExecSelection sourceContainerExec : containerExecSelectionsSet) {
			ret.addAll(checkRemap(sourceContainerExec, objectDescription));
		}
		return ret;
	}
	
	/**
	 * Validates one selection and returns at most one fatal message; the first failing condition
	 * in each branch wins.
	 */
	private @NonNull List<InfoMessage> checkRemap(@NonNull ContainerExecSelection containerExecSelection, String objectDescription) throws IOException {
		List<InfoMessage> ret = new ArrayList<>();
		// Non-explicit modes name no config, so there is nothing to remap or validate.
		if (containerExecSelection.containerMode != ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER) {
			logger.infoV("%s doesn't use a named container exec config, skipping", objectDescription);
			return ret;
		}
		String sourceContainerExecName = containerExecSelection.containerConf;
		// A blank name, including whitespace only, is skipped here, while remap only skips an
		// empty one.
		if (StringUtils.isBlank(sourceContainerExecName)) {
			logger.infoV("%s has an empty container exec config name, skipping", objectDescription);
			return ret;
		}

		// The first used config with the same name supplies the workload type the target must
		// support.
		final UsedContainerExec sourceContainerExec = sourceExportedProject.usedContainerExecConfs.stream()
				.filter(c -> sourceContainerExecName.equals(c.name))
				.findFirst()
				.orElse(null);

		// Unlike remap, which carries on without a workload check, the check skips a name the
		// bundle does not list.
		if (sourceContainerExec == null) {
			logger.infoV("source container exec '%s' is not referenced, skipping check", sourceContainerExecName);
			return ret;
		}

		logger.debugV("%s uses source-container-exec '%s'", objectDescription, sourceContainerExecName);
		ProjectRemappingSettings.ContainerExecRemapping remapping = settings.getRemappingForContainerExec(sourceContainerExecName);

		// Without a remapping, the source name itself must resolve on this instance, be freely
		// usable, and support the source workload type, checked in that order.
		if (remapping == null) {
			logger.infoV("source is not remapped, checking it");
			ContainerExecRuntimeConfig unremapped = getContainerExecRuntimeConfig(sourceContainerExecName);
			if (unremapped == null) {
				if (isAllowedMissing(sourceContainerExecName)) {
					logger.infoV(" container-exec '%s' is missing, but allowed to be missing", sourceContainerExecName);
				} else {
					logger.warnV(" container-exec '%s' is missing", sourceContainerExecName);
					ret.add(InfoMessage.fatalV(BundleCodes.ERR_BUNDLE_ACTIVATE_MISSING_CONTAINER_EXEC_CONFIG,
							"Container-exec missing for %s (not remapped): '%s'",
							objectDescription,
							sourceContainerExecName));
				}
			} else if (!unremapped.isFreelyUsableBy(authCtx)) {
				if (isAllowedMissing(sourceContainerExecName)) {
					logger.infoV(" container-exec '%s' is forbidden, but allowed to be missing", sourceContainerExecName);
				} else {
					logger.warnV(" container-exec '%s' is forbidden", sourceContainerExecName);
					ret.add(InfoMessage.fatalV(BundleCodes.ERR_BUNDLE_ACTIVATE_CONTAINER_EXEC_CONFIG_NOT_USABLE,
							"Invalid container exec for %s : '%s' (%s) is not freely usable and needs to be remapped.",
							objectDescription,
							sourceContainerExecName,
							unremapped.type));
				}
			} else if (!unremapped.supportsWorkloadType(sourceContainerExec.workloadType)) {
				logger.warnV(" container-exec '%s' has incompatible workload type. Found %s, expected %s.", sourceContainerExecName, unremapped.workloadType, sourceContainerExec.workloadType);
				ret.add(InfoMessage.fatalV(BundleCodes.ERR_BUNDLE_ACTIVATE_CONTAINER_EXEC_INCOMPATIBLE_WORKLOAD_TYPE,
						"Incompatible workload type for %s: '%s'. Found %s, expected %s.",
						objectDescription,
						sourceContainerExecName,
						unremapped.workloadType,
						sourceContainerExec.workloadType));
			} else {
				logger.debugV("Non-remapped container-exec '%s' is present", sourceContainerExecName);
			}
		} else {
			// With a remapping, the same three tests apply to the target name, but against the
			// source's workload type, since the objects were built for it.
			logger.infoV("Remapped to '%s'", remapping.target);
			ContainerExecRuntimeConfig remapped = getContainerExecRuntimeConfig(remapping.target);
			if (remapped == null) {
				logger.warnV("Container-exec '%s' missing for %s (remapped from '%s')", remapping.target, objectDescription, sourceContainerExecName);
				ret.add(InfoMessage.fatalV(BundleCodes.ERR_BUNDLE_ACTIVATE_MISSING_CONTAINER_EXEC_CONFIG,
						"Container-exec '%s' missing for %s (remapped from '%s')",
						remapping.target,
						objectDescription,
						sourceContainerExecName));
			} else if (!remapped.isFreelyUsableBy(authCtx)) {
				logger.warnV(" container-exec '%s' is forbidden", remapping.target);
				ret.add(InfoMessage.fatalV(BundleCodes.ERR_BUNDLE_ACTIVATE_CONTAINER_EXEC_CONFIG_NOT_USABLE,
						"Invalid container-exec for %s : '%s' is not freely usable, '%s' needs to be mapped to a usable connection.",
						objectDescription,
						remapping.target,
						sourceContainerExecName));
			} else if (!remapped.supportsWorkloadType(sourceContainerExec.workloadType)) {
				logger.warnV(" container-exec '%s' has incompatible workload type. Found %s, expected %s.", remapping.target, remapped.workloadType, sourceContainerExec.workloadType);
				ret.add(InfoMessage.fatalV(BundleCodes.ERR_BUNDLE_ACTIVATE_CONTAINER_EXEC_INCOMPATIBLE_WORKLOAD_TYPE,
						"Incompatible workload type for %s: '%s' (remapped from '%s'). Found %s, expected %s.",
						objectDescription,
						remapping.target,
						sourceContainerExecName,
						remapped.workloadType,
						sourceContainerExec.workloadType));
			} else {
				logger.debugV("Remapped container-exec '%s' is present and authorized", remapping.target);
			}
		}
		return ret;
	}

	/**
	 * Validates the project's default selection and the visual-recipes selection separately;
	 * returns true if either one was rewritten.
	 */
	public boolean remapProject(SerializedProject input) throws IOException {
		boolean remapped = false;

		ContainerExecSelection container = input.settings.container;
		ProjectRemappingSettings.ContainerExecRemapping containerRemapping = remap(container, "project " + input.name, false);
		// A remapping with an empty target leaves the name unchanged and does not count as a
		// rewrite.
		if (containerRemapping != null && StringUtils.isNotEmpty(containerRemapping.target)) {
			input.settings.container.containerConf = containerRemapping.target;
			remapped = true;
		}

		ContainerExecSelection containerForVisualRecipes = input.settings.containerForVisualRecipesWorkloads;
		ProjectRemappingSettings.ContainerExecRemapping containerForVisualRecipesRemapping = remap(containerForVisualRecipes, "project " + input.name, false);
		if (containerForVisualRecipesRemapping != null && StringUtils.isNotEmpty(containerForVisualRecipesRemapping.target)) {
			input.settings.containerForVisualRecipesWorkloads.containerConf = containerForVisualRecipesRemapping.target;
			remapped = true;
		}

		return remapped;
	}

	public boolean remapRecipe(SerializedRecipe input) throws IOException {
		ParamsWithContainerizable params = containerExecUsagesService.getParamsWithContainerizable(input);
		// Reduces the helper's returned params object to whether a rewrite took place.
		return remapRecipeParamsOrPayloadParams(params, "recipe " + input.getDisplayName()) != null;
	}

	/**
	 * Returns the updated params so the caller can store them back in the payload, or null when
	 * nothing changed.
	 */
	public @Nullable Object remapRecipePayload(SerializedRecipe input) throws IOException {
		ParamsWithContainerizable params = containerExecUsagesService.getParamsWithContainerizablePayload(input);
		return remapRecipeParamsOrPayloadParams(params, "recipe payload " + input.getDisplayName());
	}


	/**
	 * Shared by recipes, recipe payloads and agent tools; returns the params object only when its
	 * selection received a new name.
	 */
	private @Nullable Object remapRecipeParamsOrPayloadParams(@Nullable ParamsWithContainerizable params, String objectDescription) throws IOException {
		if (params == null || params.getContainerSelection() == null) {
			return null;
		}
		ContainerExecSelection containerExecSelection = params.getContainerSelection();
		ProjectRemappingSettings.ContainerExecRemapping remapping = remap(containerExecSelection, objectDescription, false);
		if (remapping != null && StringUtils.isNotEmpty(remapping.target)) {
			containerExecSelection.containerConf = remapping.target;
			// Stores the edited selection back into the params through its setter rather than
			// relying on the getter's object alone.
			params.setContainerSelection(containerExecSelection);
			return params;
		}
		return null;
	}

	public boolean remapAnalysis(AnalysisCoreParams acp, MLTask input) throws IOException {
		ContainerExecSelection containerExecSelection = input.containerSelection;
		// The analysis's taggable type and display name label any error thrown during validation.
		ProjectRemappingSettings.ContainerExecRemapping remapping = remap(containerExecSelection, acp.getTaggableType().toHumanReadableString() + " " + acp.getDisplayName(), false);
		if (remapping != null && StringUtils.isNotEmpty(remapping.target)) {
			containerExecSelection.containerConf = remapping.target;
			input.setContainerSelection(containerExecSelection);
			return true;
		} else {
			return false;
		}
	}

	public boolean remapRetrievableKnowledge(RetrievableKnowledge input) throws IOException {
		// Knowledge without a selection is left alone and reports no change.
		if (input.containerExecSelection == null) {
			return false;
		}
		ProjectRemappingSettings.ContainerExecRemapping remapping = remap(input.containerExecSelection, "retrievable knowledge " + input.id, false);
		if (remapping != null && StringUtils.isNotEmpty(remapping.target)) {
			input.containerExecSelection.containerConf = remapping.target;
			return true;
		} else {
			return false;
		}
	}

	public boolean remapWebApp(WebApp input) throws IOException {
		// The backend infra selection is passed to remap, whose parameter is @NonNull, so infra
		// and its selection must be present.
		WebAppBackendInfra webAppBackendInfra = input.params.infra;
		ProjectRemappingSettings.ContainerExecRemapping remapping = remap(webAppBackendInfra.containerSelection, "web app " + input.id, false);
		if (remapping != null && StringUtils.isNotEmpty(remapping.target)) {
			webAppBackendInfra.containerSelection.containerConf = remapping.target;
			return true;
		} else {
			return false;
		}
	}

	public boolean remapTrainedModels(AnalysisCoreParams acp, MLTask mlTask) throws IOException {
		// Locates the task by project key, analysis id and task id in order to list its completed
		// models.
		MLTaskLoc loc = new MLTaskLoc(acp.projectKey, acp.id, mlTask.id);
		boolean remap = false;
		// Every completed model is processed; the loop does not stop at the first rewrite, and it
		// returns true if any model changed.
		for( FullModelId fmi : mLBaseService.listCompletedModelIds(loc) ){
			if(remapFmi(acp, fmi)) {
				remap = true;
			}
		}
		return remap;
	}

	public boolean remapSavedModels(SavedModel sm) throws IOException {
		boolean remap = false;
		// Same pattern for each model id listed for the saved model, each labelled with the saved
		// model's own description.
		for( FullModelId fmi : codeEnvUsagesService.listFmisInSavedModel(sm) ){
			if(remapFmi(sm, fmi)) {
				remap = true;
			}
		}
		return remap;
	}


	public boolean remapNotebook(String name, JsonObject input) throws IOException {
		// A null info means the notebook carries no code env kernel information, so there is no
		// container name to rewrite.
		JupyterCodeEnvUtils.NotebookCodeEnvInfo info = JupyterCodeEnvUtils.getCodeEnvInfoFromNotebook(input);
		if (info == null) {
			return false;
		}

		// A selection is built from the notebook's stored name only to run it through remap; the
		// result is written back into info.
		ProjectRemappingSettings.ContainerExecRemapping remapping = remap(new ContainerExecSelection(info.containerConf), "notebook " + name, false);

		if (remapping != null && StringUtils.isNotEmpty(remapping.target)) {
			info.containerConf = remapping.target;
			// Kernel name and display name both embed the container conf, so both are recomputed
			// from the updated info and written into the notebook JSON.
			JupyterCodeEnvUtils.setKernelNameInNotebook(input, JupyterCodeEnvUtils.getKernelName(info.envLang, info.envName, info.projectKey, info.bundleId, info.containerConf));
			JupyterCodeEnvUtils.setDisplayNameInNotebook(input, JupyterCodeEnvUtils.getDisplayName(info.envLang, info.envName, info.projectKey, info.bundleId, info.containerConf));
			return true;
		} else {
			return false;
		}
	}

	/** 
	 * @return false if FMI doesnt need a remap, true if we remapped it.
	 */
	private boolean remapFmi(TaggableObjectsService.TaggableObject object, FullModelId fmi) throws IOException {
		// A model with no container selection needs no remap.
		ContainerExecSelection usage = fmi.getContainerSelection();

		if( usage == null ) {
			return false;
		} 

		boolean remapped = false;

		ProjectRemappingSettings.ContainerExecRemapping remapping = remap(usage, object.getTaggableType().toHumanReadableString() + " " + object.getDisplayName(), false);
		if (remapping != null && StringUtils.isNotEmpty(remapping.target)) {
			assert !fmi.isExternalMLflowModelVersion() : "External MLflow models are not supposed to contain container exec selection";
			// Agent LLM saved models keep their selection in the agent settings of the active
			// inline version, so the object must be a SavedModel here for the cast to hold.
			if (fmi.isAgentLLMSavedModel()) {
				SavedModel sm = (SavedModel) object;
				SavedModel.SavedModelInlineVersion smiv = sm.getActiveSaveModelInlineVersion();
				// With no active inline version or no agent settings there is nowhere to write the
				// target, so false is reported even though a remapping exists.
				if (smiv == null) {
					return false;
				}
				SavedModel.AgentSettings settings = smiv.getAgentSettings(sm.savedModelType);
				if (settings == null) {
					return false;
				}
				settings.containerExecSelection.containerConf = remapping.target;
				return true;
			}

			// Remap saved model itself 
			ResolvedCoreParams rcp = fmi.getResolvedCoreParams();
			// The resolved core params of the model session carry the selection used at training
			// time.
			ContainerExecSelection containerSelection = rcp.getContainerSelection();
			if( containerSelection != null ) {
				containerSelection.containerConf = remapping.target;
				rcp.setContainerSelection(containerSelection);
				remapped = true;

				// Rewriting core_params.json persists the new name in the session files; changing
				// the object in memory alone would not.
				JSON.prettyToFile(rcp, fmi.getSessionFile("core_params.json"));
			}

			// Analysis models also keep a copy of the task in mltask.json, which must name the
			// same target as core_params.json.
			if( fmi.type == FullModelId.Type.ANALYSIS ) {
				MLTask trainedTask = fmi.parseSessionFile("mltask.json", MLTask.class);
				ContainerExecSelection taskContainerSelection = trainedTask.getContainerSelection();
				if (taskContainerSelection != null) {
					taskContainerSelection.containerConf = remapping.target;

					trainedTask.setContainerSelection(taskContainerSelection);

					JSON.prettyToFile(trainedTask, fmi.getSessionFile("mltask.json"));
					remapped = true;
				}
			}

			// True when at least one of the two session files was rewritten.
			return remapped;
		} else {
			return false;
		}
	}

	/**
	 * An AgentTool is passed directly as the ParamsWithContainerizable, so its own selection is
	 * edited in place.
	 */
	public boolean remapAgentTool(AgentTool input) throws IOException {
		return remapRecipeParamsOrPayloadParams(input, "agent tool " + input.getDisplayName()) != null;
	}

	// Returns null when the selection doesn't name a container exec config or no remapping applies
	private ProjectRemappingSettings.@Nullable ContainerExecRemapping remap(@NonNull ContainerExecSelection containerExecSelection, @NonNull String objectDescription, boolean failIfNoSource) throws IOException {
		String sourceContainerExecName = containerExecSelection.containerConf;
		// Non-explicit modes and empty names need no remapping, so null is returned before any
		// lookup.
		if (containerExecSelection.containerMode != ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER || StringUtils.isEmpty(sourceContainerExecName)) {
			return null;
		}
		logger.infoV("%s uses source-container-exec '%s'", objectDescription, sourceContainerExecName);

		// Finds the source entry whose workload type later constrains the chosen config.
		UsedContainerExec sourceContainerExec = sourceExportedProject.usedContainerExecConfs.stream()
			.filter(c -> sourceContainerExecName.equals(c.name))
			.findFirst()
			.orElse(null);

		// Without the flag, an unreferenced source continues and the workload test is skipped
		// further down.
		if (sourceContainerExec == null && failIfNoSource) {
			throw ErrorContext.iaef("Inconsistent bundle data: container-exec '%s' not referenced", sourceContainerExecName);
		}

		// Unlike the checks, every failure below is thrown as an exception, so the caller's object
		// stays unchanged.
		ProjectRemappingSettings.ContainerExecRemapping remapping = settings.getRemappingForContainerExec(sourceContainerExecName);
		if (remapping == null) {
			logger.infoV("source is not remapped, checking it");
			ContainerExecRuntimeConfig unremapped = getContainerExecRuntimeConfig(sourceContainerExecName);
			if (unremapped == null) {
				if (isAllowedMissing(sourceContainerExecName)) {
					logger.infoV(" container exec '%s' is missing, but allowed to be missing", sourceContainerExecName);
					return null;
				} else {
					logger.warnV(" container exec '%s' is missing", sourceContainerExecName);
					throw ErrorContext.iaef("Missing container exec '%s'", sourceContainerExecName);
				}
			}

			// With no source entry the workload type is unknown, so any type found on the resolved
			// config is accepted and logged.
			if (sourceContainerExec == null) {
				logger.infoV("source container exec workload type unknown, using '%s' of workload type %s", unremapped.name, unremapped.workloadType);
			} else if (!unremapped.supportsWorkloadType(sourceContainerExec.workloadType)) {
				throw ErrorContext.iaef("Invalid workload type for %s: '%s'. Found %s, expected %s.",
					objectDescription,
					sourceContainerExecName,
					unremapped.workloadType,
					sourceContainerExec.workloadType);
			}

			// Here the workload type is tested before usability, the reverse of the order in
			// checkRemap, so with both problems the workload error is the one thrown.
			if (!unremapped.isFreelyUsableBy(authCtx)) {
				if (isAllowedMissing(sourceContainerExecName)) {
					logger.infoV("Container-exec '%s' is forbidden, but allowed to be missing", sourceContainerExecName);
					return null;
				} else {
					throw ErrorContext.iaef("Invalid container exec for %s : '%s' (%s) is not freely usable",
						objectDescription,
						sourceContainerExecName,
						unremapped.type);
				}
			}
		} else {
			// The target must exist on this instance; a missing target always throws.
			ContainerExecRuntimeConfig remapped = getContainerExecRuntimeConfig(remapping.target);
			if (remapped == null) {
				logger.warnV("Container exec '%s' is missing (remapped from '%s')", remapping.target, sourceContainerExecName);
				throw ErrorContext.iaef("Missing container exec '%s' (remapped from '%s')", remapping.target, sourceContainerExecName);
			}

			if (sourceContainerExec == null) {
				logger.infoV("source container exec workload type unknown, using '%s' of workload type %s", remapped.name, remapped.workloadType);
			} else if (!remapped.supportsWorkloadType(sourceContainerExec.workloadType)) {
				throw ErrorContext.iaef("Invalid workload type for %s: '%s' (remapped from '%s'). Found %s, expected %s.",
					objectDescription,
					remapping.target,
					sourceContainerExecName,
					remapped.workloadType,
					sourceContainerExec.workloadType);
			}

			// The target must be usable by the importing user; unlike the unremapped branch, this
			// check has no allowed-missing exception.
			if (!remapped.isFreelyUsableBy(authCtx)) {
				throw ErrorContext.iaef("Invalid container-exec for %s : '%s' is not freely usable, '%s' needs to be mapped to a usable connection.",
					objectDescription,
					remapping.target,
					sourceContainerExecName);
			}
		}
		// In the no-remapping branch this returns null, so callers keep the original name;
		// otherwise callers still test the target for emptiness before writing it.
		return remapping;
	}


	private ContainerExecRuntimeConfig getContainerExecRuntimeConfig(String configName) throws IOException {
		// Global cluster settings are selected for the AuthCtx on each lookup; a name with no
		// matching config gives null.
		ClusterSettings clusterSettings = new ClusterSelector().selectGlobal(authCtx);
		return clusterSettings.getContainerSettings().getExecRuntimeConfigByNameOrNull(configName);
	}

	private boolean isAllowedMissing(String containerExecConfigName) {
		// No container exec config is currently allowed to be missing
		return false;
	}

	/**
	 * Shared by all instances; every validation step logs its outcome to this named logger.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.bundles.container-exec");
}
