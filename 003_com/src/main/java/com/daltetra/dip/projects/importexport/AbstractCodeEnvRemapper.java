/*
 * Checks and applies code environment remapping for objects of an imported project bundle.
 * checkRemap gathers the environment refs an object uses and returns one fatal message per env
 * that is missing or not usable, without changing anything. The remap methods gather refs the same
 * way and pass them to the private remap, which builds a map from each source ref to its
 * replacement and throws when an env cannot be used. They then write the replacements into project
 * settings, recipe params, ML tasks, trained model session files, saved model versions or notebook
 * metadata. Both paths consult the remapping settings, the source project's referenced and
 * allowed-missing env sets, the permissions service and the subclass's hasCodeEnv.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.common.stereotype.MustOnlyBeCalledBy;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUsage;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvUsage;
import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelection.EnvMode;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.code.CodeEnvUsagesService;
import com.daltetra.dip.code.JupyterCodeEnvUtils;
import com.daltetra.dip.code.JupyterCodeEnvUtils.NotebookCodeEnvInfo;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings.CodeEnvRemapping;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnvContainerPayload;
import com.daltetra.dip.recipes.ParamsWithFixedCodeEnv;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.SelectableCodeEnvContainer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/*
 * The big problem here is that we can have a non-existing code env for an object, and we need to clear it out appropriately
 * However we don't know the object until much too late, so we cannot raise if a code env is not defined.
 * Therefore, we have to do logging withing the code objects iteration.
 * 
 * We assume that per-python / per-r settings stay consistent. No big surprise.
 * 
 * TODO @perms How to handle code env permissions for saved models etc ?
 * Need to migrate AnalysisCoreParams to SavedModelLocation to fix it ?
 */
public abstract class AbstractCodeEnvRemapper {

	/**
	 * Supplies the per-object usage lists and params holders that every check and remap method
	 * starts from.
	 */
	@Autowired private CodeEnvUsagesService codeEnvUsagesService;
	/**
	 * Decides whether the importing user may use an env; asked both for kept source envs and for
	 * remapping targets.
	 */
	@Autowired private IPermissionsService permissionsService;
	/**
	 * Used only by remapTrainedModels, to list the completed model ids of an ML task.
	 */
	@Autowired private MLBaseService mLBaseService;
	
	private static DKULogger logger = DKULogger.getLogger("dku.bundles.codeenvs");
	
	/**
	 * Per-env remapping: a null remapping keeps the source env, a blank target means switch to
	 * built-in, and a named target must exist and be usable.
	 */
	protected final ProjectRemappingSettings settings;
	/**
	 * usedCodeEnvRefs lists the envs the source project referenced; allowedMissingCodeEnvs lists
	 * envs that may be absent or forbidden without failing.
	 */
	protected final ExportedProject sourceExportedProject;
	/**
	 * Identity passed to every permission check.
	 */
	protected final AuthCtx authCtx;
	
	public AbstractCodeEnvRemapper(AuthCtx authCtx, ProjectRemappingSettings settings, ExportedProject sourceExportedProject) {
		this.authCtx = authCtx;
		this.settings = settings;
		this.sourceExportedProject = sourceExportedProject;
		// The remapper is built with new, so this call fills the @Autowired fields; without it
		// every service call would throw NullPointerException.
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * Builds one set of refs from the object's two usage listings, so an env that appears in both
	 * is checked once. Any exception is turned into a single warning message, so a problem while
	 * checking code envs does not block the import.
	 */
	@MustOnlyBeCalledBy("com.daltetra.dip.projects.importexport.ProjectImporter")
	public List<InfoMessage> checkRemap(TaggableObject input) throws IOException, DKUSecurityException {
		Set<UsedCodeEnvRef> codeEnvs = Sets.newHashSet();
		try {
			for (CodeEnvUsage usage: codeEnvUsagesService.listTOUsages_T(input)) {
				codeEnvs.add(new UsedCodeEnvRef(usage.envLang, usage.envName));
			}
			// The second listing runs with slow-code marking inhibited; try-with-resources
			// restores marking even if the listing throws.
			try (AutoCloseable __ = PerfUtils.slowCodeMarkInhibited())  {
				for (CodeEnvUsage usage: codeEnvUsagesService.listTOUsages_NT(input)) {
					codeEnvs.add(new UsedCodeEnvRef(usage.envLang, usage.envName));
				}				
			}

			// The description reads like the object type followed by its display name. Passing
			// false makes envs that the source never referenced be skipped instead of throwing.
			return checkRemap(codeEnvs, input.getTaggableType().toHumanReadableString() + " " + input.getDisplayName(), false);
		} catch(Exception e) { // Let's not prevent importing if exceptions handling codeenvs
			List<InfoMessage> ret = new ArrayList<>();
			ret.add(InfoMessage.warning("Error while checking if a code environment remapping if needed for " + input.getDisplayName(), ExceptionUtils.getMessageWithCauses(e)));
			return ret;
		}
	}
	
	/**
	 * Returns true for a built-in env (blank name), and for an env missing from the source's
	 * referenced set when failIfNotFound is false. With failIfNotFound true, an unreferenced env
	 * throws instead. Example: (PYTHON, "") is skipped as built-in; (R, "x") absent from
	 * usedCodeEnvRefs is skipped, or throws when failIfNotFound is set.
	 */
	private boolean shouldSkip(UsedCodeEnvRef codeEnv, String objectDescription, boolean failIfNotFound) {
		if (StringUtils.isBlank(codeEnv.envName)) {
			logger.infoV("%s uses builtin %s code env, skipping", objectDescription, codeEnv.envLang.name());
			return true;
		}
		if (!sourceExportedProject.usedCodeEnvRefs.contains(codeEnv)) {
			if (!failIfNotFound) {
				logger.infoV("source %s code env %s is not referenced, skipping check", codeEnv.envLang.name(), codeEnv.envName);
				return true;
			} else {
				throw ErrorContext.iaef("Inconsistent bundle data: %s code env %s not referenced", codeEnv.envLang.name(), codeEnv.envName);				
			}
		}
		return false;
	}

	/**
	 * Linear scan with equals; an empty allowed-missing list always yields false.
	 */
	private boolean isAllowedMissing(UsedCodeEnvRef toCheck) {
		for (UsedCodeEnvRef ignorable : sourceExportedProject.allowedMissingCodeEnvs) {
			if (ignorable.equals(toCheck)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * For each env that is not skipped, there are three cases. With no remapping, the env must
	 * exist and be accessible unless it is allowed to be missing. With a blank target nothing is
	 * checked, since built-in needs no env. With a named target, the target must exist and be
	 * accessible, and allowed-missing is not consulted. An empty result means every env passed.
	 */
	private List<InfoMessage> checkRemap(Set<UsedCodeEnvRef> codeEnvs, String objectDescription, boolean failIfNotFound) throws IOException, DKUSecurityException {
		List<InfoMessage> ret = new ArrayList<>();
		for (UsedCodeEnvRef codeEnv : codeEnvs) {
			if (shouldSkip(codeEnv, objectDescription, failIfNotFound)) continue;
			
			logger.debugV("checkRemap: %s used code env %s at source", objectDescription, codeEnv);
			CodeEnvRemapping remapping = settings.getRemappingForCodeEnv(codeEnv);
			if (remapping == null) {
				logger.debug(" code env is not remapped, checking if it exists");
				
				// Access is checked only after the env is known to exist, so a missing env gets
				// the missing message rather than the forbidden one.
				if (!hasCodeEnv(codeEnv)) {
					// Here an allowed-missing env is simply accepted; the private remap instead
					// rewrites a forbidden allowed-missing env to a prefixed name.
					if (isAllowedMissing(codeEnv)) {
						logger.infoV(" code env %s is missing, but allowed to be missing", codeEnv);					
						continue;
					}
					
					logger.warnV(" code env %s is missing", codeEnv);
					ret.add(InfoMessage.fatalV(BundleCodes.ERR_BUNDLE_ACTIVATE_MISSING_CODE_ENV, "%s code env missing for %s (not remapped): %s ", codeEnv.envLang.name(), objectDescription, codeEnv.envName));
					continue;
				} else {
					if (!permissionsService.hasAnyCodeEnvAccess(authCtx, codeEnv.envLang, codeEnv.envName)) {
						if (isAllowedMissing(codeEnv)) {
							logger.infoV(" code env %s is forbidden, but allowed to be missing", codeEnv);					
							continue;
						}					
						
						logger.warnV(" code env %s is forbidden", codeEnv);
						ret.add(InfoMessage.fatalV(BundleCodes.ERR_BUNDLE_ACTIVATE_CODE_ENV_NOT_USABLE, "%s code env not usable for %s (not remapped): %s ", codeEnv.envLang.name(), objectDescription, codeEnv.envName));
						continue;				
					}
					
					logger.debugV(" non-remapped code env %s is present", codeEnv);
				}
			} else {
				logger.debugV(" codeEnv is remapped to %s", StringUtils.defaultIfBlank(remapping.target,"Built-in"));				
				// A blank target means built-in, so it falls through with no message and no
				// checks.
				if (StringUtils.isNotBlank(remapping.target)) {
					UsedCodeEnvRef remappedEnv = new UsedCodeEnvRef(codeEnv.envLang, remapping.target);
					if (!hasCodeEnv(remappedEnv)) {
						logger.warnV(" remapped env %s is missing", remappedEnv);
						ret.add(InfoMessage.fatalV(BundleCodes.ERR_BUNDLE_ACTIVATE_MISSING_CODE_ENV, "%s code env missing for %s (remapped): %s ", codeEnv.envLang.name(), objectDescription, remappedEnv.envName));
						continue;
					} 
					
					else if (!permissionsService.hasAnyCodeEnvAccess(authCtx, codeEnv.envLang, remapping.target)) {
						logger.warnV(" remapped env %s is forbidden", remappedEnv);
						ret.add(InfoMessage.fatalV(BundleCodes.ERR_BUNDLE_ACTIVATE_CODE_ENV_NOT_USABLE, "%s code env not usable for %s : %s ", codeEnv.envLang.name(),objectDescription,remapping.target));
						continue;				
					}
					
					logger.debugV(" remapped code env %s is present and authorized", remappedEnv);
				}
			}
		}
		return ret;
	}
		
	/**
	 * Only the project-level Python and R defaults are considered; a null default means that
	 * language has none and is left alone. Each default that has a replacement becomes an explicit
	 * env with the new name, or built-in mode when the replacement name is blank. Returns true
	 * when at least one replacement was produced.
	 */
	public boolean remapProject(SerializedProject input) throws IOException, DKUSecurityException {
		UsedCodeEnvRef pythonEnv = null, rEnv = null;
		Set<UsedCodeEnvRef> codeEnvs = Sets.newHashSet();
		// Only remap project default code envs.
		String pythonProjectDefault  = new CodeEnvSelector().getProjectDefault(EnvLang.PYTHON, input.settings.codeEnvs);
		if  (pythonProjectDefault != null) {
			pythonEnv = new UsedCodeEnvRef(EnvLang.PYTHON,pythonProjectDefault);
			codeEnvs.add(pythonEnv);
		}
		String rProjectDefault       = new CodeEnvSelector().getProjectDefault(EnvLang.R,      input.settings.codeEnvs);
		if  (rProjectDefault != null) {
			rEnv = new UsedCodeEnvRef(EnvLang.R,rProjectDefault);
			codeEnvs.add(rEnv);
		}

		
		Map<UsedCodeEnvRef, UsedCodeEnvRef> replacements = remap(codeEnvs, "project " + input.name, false);
		
		// A non-empty map does not mean both languages were replaced; the per-language lookups
		// below leave untouched any language without an entry.
		if (replacements.size() > 0) {
			// Maybe not all replacements, but at least one. Fix it
			if (pythonEnv != null) {
				UsedCodeEnvRef pythonCodeEnvReplacement = replacements.get(pythonEnv);
				if (null!=pythonCodeEnvReplacement) {				
					if (StringUtils.isNotBlank(pythonCodeEnvReplacement.envName)) {
						input.settings.codeEnvs.python.mode = EnvMode.EXPLICIT_ENV;
						input.settings.codeEnvs.python.envName = pythonCodeEnvReplacement.envName;
					} else {
						// Switches only the mode to built-in; the previous envName stays in the
						// settings.
						input.settings.codeEnvs.python.mode = EnvMode.USE_BUILTIN_MODE;				
					}
				} 
			}
			if (rEnv != null) {
				UsedCodeEnvRef rCodeEnvReplacement = replacements.get(rEnv);
				if (null!=rCodeEnvReplacement) {				
					if (StringUtils.isNotBlank(rCodeEnvReplacement.envName)) {
						input.settings.codeEnvs.r.mode = EnvMode.EXPLICIT_ENV;
						input.settings.codeEnvs.r.envName = rCodeEnvReplacement.envName;
					} else {
						input.settings.codeEnvs.r.mode = EnvMode.USE_BUILTIN_MODE;
					}
				} 
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Makes two passes over the same params list, first to collect refs and then to apply
	 * replacements. Only the first usage of each holder selects its replacement; other usages are
	 * checked by remap but are not rewritten here. Returns true only if at least one holder's
	 * selection was changed.
	 */
	public boolean remap(TaggableObject input) throws IOException, DKUSecurityException {
		List<ParamsWithSelectableCodeEnv> paramsList = codeEnvUsagesService.listParamsWithSelectableCodeEnv(input);
		Set<UsedCodeEnvRef> codeEnvs = Sets.newHashSet();
		for (ParamsWithSelectableCodeEnv params: paramsList){
			for (CodeEnvUsage usage : params.collectCodeEnvUsage(input)) {
				codeEnvs.add(new UsedCodeEnvRef(usage.envLang, usage.envName));
			}
		}
		Map<UsedCodeEnvRef, UsedCodeEnvRef> replacements = remap(codeEnvs, input.getTaggableType().toHumanReadableString() + " " + input.getDisplayName(), false);
		boolean changed = false;
		if (replacements.size() > 0) {
			for (ParamsWithSelectableCodeEnv params: paramsList){ 
				List<CodeEnvUsage> usages = params.collectCodeEnvUsage(input);
				// A holder that reports no usage cannot be matched to a replacement, so it is
				// logged and left unchanged.
				if (usages.isEmpty()) {
					logger.warn("Params with selectable code env but has no usage, skipping");
				} else {
					CodeEnvUsage usage = usages.get(0); // Probably one usage per IParamsWithCodeEnv except for scenarios
					UsedCodeEnvRef oldEnv = new UsedCodeEnvRef(usage.envLang, usage.envName);
					UsedCodeEnvRef newEnv = replacements.get(oldEnv);
					// Envs with no map entry, either kept as they are or missing but allowed,
					// leave the holder untouched.
					if (newEnv == null) continue;
					CodeEnvSelection envSelection = params.getCodeEnvSelection();
					// The selection is edited in place, then handed back through the setter.
					changeEnvName(envSelection, newEnv.envName);
					params.setCodeEnvSelection(envSelection);
					changed = true;
				}
			}
		}
		return changed;
	}
	
	/**
	 * The recipe meta type chooses between two branches. Container payloads remap the selectable
	 * selection of each user inside each container. Other recipes remap fixed env params by name.
	 * Returns the object to persist, or null when there was nothing to replace.
	 */
	public Object remapPayload(SerializedRecipe input) throws IOException, DKUSecurityException {
		RecipeMeta recipeMeta = RecipeRegistry.getMeta(input);
		// Only recipes whose meta has a selectable code env container go through this branch; all
		// others fall through to the fixed-env handling below.
		if (recipeMeta instanceof MetaWithSelectableCodeEnvContainerPayload) {
		List<SelectableCodeEnvContainer> paramsList = codeEnvUsagesService.listParamsWithSelectableCodeEnvContainer(input);
			Set<UsedCodeEnvRef> codeEnvs = Sets.newHashSet();
			for (SelectableCodeEnvContainer params: paramsList) {
				for (ParamsWithSelectableCodeEnv user : params.collectCodeEnvUsers()) {
					for (CodeEnvUsage usage : user.collectCodeEnvUsage(input)) {
						codeEnvs.add(new UsedCodeEnvRef(usage.envLang, usage.envName));
					}
				}
			}
			Map<UsedCodeEnvRef, UsedCodeEnvRef> replacements = remap(codeEnvs, input.getTaggableType().toHumanReadableString() + " " + input.getDisplayName(), false);
			Object changed = null;
			if (replacements.size() > 0) {
				for (SelectableCodeEnvContainer params: paramsList){ 
					for (ParamsWithSelectableCodeEnv user : params.collectCodeEnvUsers()) {
						List<CodeEnvUsage> usages = user.collectCodeEnvUsage(input);
						if (usages.isEmpty()) {
							logger.warn("Params with selectable code env but has no usage, skipping");
						} else {
							CodeEnvUsage usage = usages.get(0); // Probably one usage per IParamsWithCodeEnv except for scenarios
							UsedCodeEnvRef oldEnv = new UsedCodeEnvRef(usage.envLang, usage.envName);
							UsedCodeEnvRef newEnv = replacements.get(oldEnv);
							if (newEnv == null) continue;
							CodeEnvSelection envSelection = user.getCodeEnvSelection();
							changeEnvName(envSelection, newEnv.envName);
							user.setCodeEnvSelection(envSelection);
						}
					}
					// Set for every container once any replacement exists, so the value returned
					// is the last container in the list, whether or not that container's own users
					// changed.
					changed = params;
				}
			}
			return changed;
		}
		
		List<ParamsWithFixedCodeEnv> paramsList = codeEnvUsagesService.listParamsWithFixedCodeEnv(input);
		Set<UsedCodeEnvRef> codeEnvs = Sets.newHashSet();
		for (ParamsWithFixedCodeEnv params: paramsList){
			for (CodeEnvUsage usage : params.collectCodeEnvUsage(input)) {
				codeEnvs.add(new UsedCodeEnvRef(usage.envLang, usage.envName));
			}
		}
		Map<UsedCodeEnvRef, UsedCodeEnvRef> replacements = remap(codeEnvs, input.getTaggableType().toHumanReadableString() + " " + input.getDisplayName(), false);
		Object changed = null;
		if (replacements.size() > 0) {
			for (ParamsWithFixedCodeEnv params: paramsList){ 
				List<CodeEnvUsage> usages = params.collectCodeEnvUsage(input);
				if (usages.isEmpty()) {
					logger.warn("Params with selectable code env but has no usage, skipping");
				} else {
					CodeEnvUsage usage = usages.get(0); // Probably one usage per IParamsWithCodeEnv except for scenarios
					UsedCodeEnvRef oldEnv = new UsedCodeEnvRef(usage.envLang, usage.envName);
					UsedCodeEnvRef newEnv = replacements.get(oldEnv);
					if (newEnv == null) continue;
					// Fixed params take the name directly, with no built-in mode switch. A
					// built-in replacement therefore stores its null name, and a forbidden
					// allowed-missing one stores the prefixed name.
					params.setCodeEnvName(newEnv.envName);
					changed = params;
				}
			}
		}
		return changed;
	}
	
	/**
	 * Collects the task's usages for the given analysis and rewrites its selection from the first
	 * usage's replacement. Returns true when the map is non-empty and the task reports at least
	 * one usage.
	 */
	public boolean remap(AnalysisCoreParams acp, MLTask input) throws IOException, DKUSecurityException {
		Set<UsedCodeEnvRef> codeEnvs = Sets.newHashSet();
		for (CodeEnvUsage usage : input.collectCodeEnvUsage(acp)) { // simple collect as for training we don't have a scope 
			codeEnvs.add(new UsedCodeEnvRef(usage.envLang, usage.envName));
		}
		Map<UsedCodeEnvRef, UsedCodeEnvRef> replacements = remap(codeEnvs, acp.getTaggableType().toHumanReadableString() + " " + acp.getDisplayName(), false);
		boolean changed = false;
		if (replacements.size() > 0) {
			// Usages are collected again rather than reused from the first loop, in the same way
			// as the params-based remap methods above.
			List<CodeEnvUsage> usages = input.collectCodeEnvUsage(acp);
			if (!usages.isEmpty()) {
				CodeEnvUsage usage = usages.get(0); // Probably one usage per IParamsWithCodeEnv except for scenarios
				UsedCodeEnvRef oldEnv = new UsedCodeEnvRef(usage.envLang, usage.envName);
				UsedCodeEnvRef newEnv = replacements.get(oldEnv);
				CodeEnvSelection envSelection = input.getCodeEnvSelection();
				changeEnvName(envSelection, newEnv.envName);
				input.setCodeEnvSelection(envSelection);
				changed = true;
			}
		}
		return changed;
	}
	
	/**
	 * The task is located by project key, analysis id and task id. Every completed model is
	 * visited even after one changes, because the flag is only set and never used to stop the
	 * loop.
	 */
	public boolean remapTrainedModels(AnalysisCoreParams acp, MLTask mlTask) throws IOException, DKUSecurityException {
		MLTaskLoc loc = new MLTaskLoc(acp.projectKey, acp.id, mlTask.id);
		boolean remap = false;
		for (FullModelId fmi : mLBaseService.listCompletedModelIds(loc)) {
			if (remapFmi(acp, fmi)) {
				remap = true;
			}
		}	
		return remap;
	}
	
	/**
	 * Applies remapFmi to each model id that belongs to the saved model, and returns true if any
	 * of them changed.
	 */
	public boolean remapSavedModels(SavedModel sm) throws IOException, DKUSecurityException {
		boolean remap = false;
		for (FullModelId fmi : codeEnvUsagesService.listFmisInSavedModel(sm)) {
			if (remapFmi(sm, fmi)) {
				remap = true;
			}
		}
		return remap;
	}	
	
	/**
	 * Collects the MODEL usages of one trained model, then writes the replacements to one of three
	 * stores. External model versions store the change in their imported metadata. Agent saved
	 * models store it in each inline version's settings. Any other model stores it in its
	 * core_params.json session file, and analysis models also in mltask.json. Returns true
	 * whenever the map is non-empty, even if the agent loops rewrite nothing.
	 */
	private boolean remapFmi(TaggableObject object, FullModelId fmi) throws IOException, DKUSecurityException {
		Set<UsedCodeEnvRef> codeEnvs = Sets.newHashSet();
		for (CodeEnvUsage usage : fmi.collectCodeEnvUsage(EnvUsage.MODEL)) { // simple collect as for training we don't have a scope 
			codeEnvs.add(new UsedCodeEnvRef(usage.envLang, usage.envName));
		}
		Map<UsedCodeEnvRef, UsedCodeEnvRef> replacements = remap(codeEnvs, object.getTaggableType().toHumanReadableString() + " " + object.getDisplayName(), false);
		boolean changed = false;
		if (replacements.size() > 0) {
			changed = true;
			
			// Now we know that if we use a code env ref, if will exist or be empty
			
			if (fmi.isExternalMLflowModelVersion()) {
				MLFlowModelVersionInfo mim = fmi.getMLflowImportedModelMetadata();
				UsedCodeEnvRef oldEnv = new UsedCodeEnvRef(EnvLang.PYTHON, mim.pythonCodeEnvName);
				UsedCodeEnvRef newEnv = replacements.get(oldEnv);
				// The rewritten metadata is persisted at once through the fmi.
				mim.pythonCodeEnvName = newEnv.envName;
				fmi.writeMLflowImportedModelMetadata(mim);
			} else if (fmi.isAgentLLMSavedModel()) {
				// This branch treats the object as a SavedModel and uses its type to choose which
				// agent settings hold the selection.
				SavedModel sm = (SavedModel) object;
				switch (sm.savedModelType) {
					case PYTHON_AGENT: {
						for (SavedModelInlineVersion version : sm.inlineVersions) {
							// Only explicit selections carry a name to look up; versions with any
							// other mode are left as they are.
							if (version.pythonAgentSettings.codeEnvSelection.envMode != EnvMode.EXPLICIT_ENV)  continue;
							UsedCodeEnvRef oldEnv = new UsedCodeEnvRef(EnvLang.PYTHON, version.pythonAgentSettings.codeEnvSelection.envName);
							UsedCodeEnvRef newEnv = replacements.get(oldEnv);
							if (newEnv == null) continue;
							// A blank replacement swaps in a fresh built-in selection instead of
							// clearing the name inside the existing one.
							if (StringUtils.isBlank(newEnv.envName)) {
								version.pythonAgentSettings.codeEnvSelection = CodeEnvSelection.builtInEnvSelection();
							} else {
								version.pythonAgentSettings.codeEnvSelection.envName = newEnv.envName;
							}
						}
						break;
					}
					case STRUCTURED_AGENT: {
						for (SavedModelInlineVersion version : sm.inlineVersions) {
							CodeEnvSelection selection = version.structuredAgentSettings.codeEnvSelection;
							// Structured agent versions may have no selection at all; those
							// versions are skipped.
							if (selection == null) continue;
							if (selection.envMode != EnvMode.EXPLICIT_ENV) continue;
							UsedCodeEnvRef oldEnv = new UsedCodeEnvRef(EnvLang.PYTHON, selection.envName);
							UsedCodeEnvRef newEnv = replacements.get(oldEnv);
							if (newEnv == null) continue;
							if (StringUtils.isBlank(newEnv.envName)) {
								version.structuredAgentSettings.codeEnvSelection = CodeEnvSelection.builtInEnvSelection();
							} else {
								selection.envName = newEnv.envName;
							}
						}
						break;
					}
					default: break;
				}
			} else {
				ResolvedCoreParams rcp = fmi.getResolvedCoreParams();
				// The lookup key is always built as PYTHON, so it matches a collected ref only
				// when the model's usage was a Python env with this same name.
				UsedCodeEnvRef oldEnv = new UsedCodeEnvRef(EnvLang.PYTHON, rcp.executionParams.envName);
				UsedCodeEnvRef newEnv = replacements.get(oldEnv);
				
				// The flat envName is always overwritten, but the selection's name only in
				// explicit mode, so a selection in any other mode keeps its mode and name.
				rcp.executionParams.envName = newEnv.envName;
				if (EnvMode.EXPLICIT_ENV.equals(rcp.executionParams.envSelection.envMode)) {
					rcp.executionParams.envSelection.envName = newEnv.envName;
				}
				// Persisted to the model's session directory, so the stored core params reflect
				// the new env.
				JSON.prettyToFile(rcp, fmi.getSessionFile("core_params.json"));
	
				// Analysis models also keep a copy of the task in their session, and that copy is
				// updated the same way.
				if (fmi.type == FullModelId.Type.ANALYSIS) {
					// Also remap the code env of the trained ML task
					MLTask trainedTask = fmi.parseSessionFile("mltask.json", MLTask.class);
					if (EnvMode.EXPLICIT_ENV.equals(trainedTask.envSelection.envMode)) {
						trainedTask.envSelection.envName = newEnv.envName;
					}
					JSON.prettyToFile(trainedTask, fmi.getSessionFile("mltask.json"));
				}
			}
		}
		return changed;
	}
		
	/**
	 * A non-blank name replaces the selection's name and leaves its mode unchanged. A blank name
	 * switches the mode to built-in and keeps the old name. Example: EXPLICIT_ENV "py36" with ""
	 * becomes USE_BUILTIN_MODE, still named "py36".
	 */
	private void changeEnvName(CodeEnvSelection selection, String envName) {
		if (StringUtils.isNotBlank(envName)) {
			selection.envName = envName;		
		} else {
			selection.envMode = EnvMode.USE_BUILTIN_MODE;	
		}
	}

	/**
	 * A notebook with no kernel info, or with no language, gives an empty set; remap then returns
	 * an empty map and the method returns false. Otherwise the kernel name and display name are
	 * rebuilt from the replacement and the notebook's own project key, bundle id and container
	 * settings. A blank replacement clears the kernel name and sets a fixed display name.
	 */
	public boolean remapNotebook(String name, JsonObject input) throws IOException, DKUSecurityException {
		UsedCodeEnvRef env = null;
		JupyterCodeEnvUtils.NotebookCodeEnvInfo kernelInfo = JupyterCodeEnvUtils.getCodeEnvInfoFromNotebook(input);
		if (kernelInfo != null && kernelInfo.envLang != null) {
			env = new UsedCodeEnvRef(kernelInfo.envLang, kernelInfo.envName);
		}
		Set<UsedCodeEnvRef> codeEnvs = Sets.newHashSet();
		if (env != null) {
			codeEnvs.add(env);
		}
		Map<UsedCodeEnvRef, UsedCodeEnvRef> replacements = remap(codeEnvs, "notebook " + name, false);
		if (replacements.size() > 0) {
			UsedCodeEnvRef nEnv = replacements.get(env);
			if (StringUtils.isNotBlank(nEnv.envName)) {
				// The info is read again from the notebook to get the fields besides language and
				// name that the kernel and display names are built from.
				NotebookCodeEnvInfo info = JupyterCodeEnvUtils.getCodeEnvInfoFromNotebook(input);
				info.envLang = nEnv.envLang;
				info.envName = nEnv.envName;
				JupyterCodeEnvUtils.setKernelNameInNotebook  (input, JupyterCodeEnvUtils.getKernelName (info.envLang, info.envName, info.projectKey, info.bundleId, info.containerConf));
				JupyterCodeEnvUtils.setDisplayNameInNotebook(input, JupyterCodeEnvUtils.getDisplayName(info.envLang, info.envName, info.projectKey, info.bundleId, info.containerConf));
			} else {
                JupyterCodeEnvUtils.setKernelNameInNotebook(input, "");
				JupyterCodeEnvUtils.setDisplayNameInNotebook(input, "Python 2");
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Applies the same rules as the checking pass, but throws on the first unusable env, and any
	 * replacements built so far are lost. A named target maps to that target. A blank target maps
	 * to a ref with a null name, which callers read as built-in. A forbidden allowed-missing env
	 * maps to a prefixed name. An env that is kept, or missing but allowed, gets no entry.
	 * Example: (PYTHON, "a") remapped to an existing, accessible "b" gives {a→b}.
	 */
	private Map<UsedCodeEnvRef, UsedCodeEnvRef> remap(Set<UsedCodeEnvRef> codeEnvs, String objectDescription, boolean failIfNoSource) throws IOException, DKUSecurityException {
		Map<UsedCodeEnvRef, UsedCodeEnvRef> replacements = new HashMap<>();
		for (UsedCodeEnvRef codeEnv: codeEnvs) {
			if (StringUtils.isBlank(codeEnv.envName)) {
				logger.infoV("%s uses builtin %s code env, skipping", objectDescription, codeEnv.envLang.name());
				continue;
			}
			// Used only for the failIfNoSource check. Every caller in this class passes false, so
			// unreferenced envs still go through the remapping lookup instead of being skipped as
			// in checkRemap.
			UsedCodeEnvRef source = sourceExportedProject.usedCodeEnvRefs.contains(codeEnv) ? codeEnv : null;
			if (source == null && failIfNoSource) {
				throw ErrorContext.iaef("Inconsistent bundle data: %s code env %s not referenced", codeEnv.envLang.name(), codeEnv.envName);				
			}
			logger.infoV("%s uses source %s code env %s", objectDescription, codeEnv.envLang.name(), codeEnv.envName);
			
			CodeEnvRemapping remapping = settings.getRemappingForCodeEnv(codeEnv);
			if (remapping == null) {
				logger.infoV("source is not remapped, checking it");
				if (!hasCodeEnv(codeEnv)) {
					if (isAllowedMissing(codeEnv)) {
						logger.infoV(" code env %s is missing, but allowed to be missing", codeEnv);					
						continue;
					}					
					logger.warnV(" code env %s is missing", codeEnv);
					throw ErrorContext.iaef("No %s code env for %s", codeEnv.envLang ,codeEnv.envName);
				} else {
					if (!permissionsService.hasAnyCodeEnvAccess(authCtx, codeEnv.envLang, codeEnv.envName)) {
						if (isAllowedMissing(codeEnv)) {
							// We allow if code env missing or forbidden
							logger.infoV(" code env %s is forbidden, but allowed to be missing => remap to non existing", codeEnv);							
							// The object keeps a non-empty name that differs from the forbidden
							// env, and the log calls this a remap to a non-existing env. A missing
							// allowed env, by contrast, just keeps its name.
							replacements.put(codeEnv, new UsedCodeEnvRef(codeEnv.envLang, "__dku_forbidden__" + codeEnv.envName));							
							continue;
						}
						logger.warnV(" code env %s is forbidden", codeEnv);
						throw ErrorContext.iaef("%s code env %s is not usable", codeEnv.envLang, codeEnv.envName);				
					}
					logger.infoV("Using %s code env %s", codeEnv.envLang, codeEnv.envName);
				}
			} else {
				logger.infoV("Remapped to %s", StringUtils.defaultIfBlank(remapping.target,"Built-in"));
				if (StringUtils.isBlank(remapping.target)) { // Replace by builtin
					// The null name makes the callers' blank checks switch the object to built-in
					// mode.
					replacements.put(codeEnv, new UsedCodeEnvRef(codeEnv.envLang, null));
				} else {
					UsedCodeEnvRef remappedEnv = new UsedCodeEnvRef(codeEnv.envLang, remapping.target);
					if (!hasCodeEnv(remappedEnv)) {
						throw ErrorContext.iaef("No %s code env %s for remapping %s", codeEnv.envLang, remapping.target, codeEnv.envName);
					}
					if (!permissionsService.hasAnyCodeEnvAccess(authCtx, codeEnv.envLang, remapping.target)) {
						throw ErrorContext.iaef("%s code env %s is not usable for remapping %s", codeEnv.envLang, remapping.target, codeEnv.envName);				
					}
					
					logger.infoV("Remapping %s code env %s to %s", codeEnv.envLang, codeEnv.envName, remapping.target);
					replacements.put(codeEnv, remappedEnv);
				}
			}
		}
		return replacements;
	}
	
	/**
	 * Decides whether an env exists on the import target. It is called for the source env when it
	 * is not remapped, and for the target when it is.
	 */
	protected abstract boolean hasCodeEnv(UsedCodeEnvRef codeEnv) throws IOException;
}
