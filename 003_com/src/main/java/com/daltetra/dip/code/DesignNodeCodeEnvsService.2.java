package com.daltetra.dip.code;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.DesignNewPythonEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.DesignNewREnvSpec;
import com.daltetra.dip.code.CodeEnvModel.DesignUIPythonEnv;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvSpecData;
import com.daltetra.dip.code.CodeEnvModel.EnvUpdateResult;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.code.DesignNodeCodeEnvPackagePresets.CodeEnvPackagePreset;
import com.daltetra.dip.dataflow.cde.ICDEImageBuilderService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DesignNodeCodeEnvsService {

	@Autowired
	private FutureService futureService;

	@Autowired
	private DesignNodeCodeEnvsAccessService accessService;

	@Autowired
	private AvailablePythonInterpretersService availablePythonInterpretersService;

	@Autowired
	private IPluginsRegistryService pluginsRegistryService;

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private ICDEImageBuilderService cdeImageBuilderService;

	private final File logsRootDir = ApplicationConfigurator.getFile("code-envs", "logs");

	private static DKULogger logger = DKULogger.getLogger("dku.code.envs");

	/****************************************** IMPORT ENV **************************************/

	private FutureResponse<EnvCreationResult> importREnv(AuthCtx authCtx, String owner, CodeEnvDeploymentMode mode, String envName, EnvLang envLang, File envFolder,
			File envFolderCleanup) throws Exception {
		// Created outside the thread so getLog can return the tail while compute is still running.
		SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();
		File descFile = new File(envFolder, "desc.json");
		REnvDesc envDesc = JSON.parseFile(descFile, REnvDesc.class);
		// JSON round trip copies the fields the R desc shares with the creation spec.
		DesignNewREnvSpec spec = JSON.parse(JSON.json(envDesc), DesignNewREnvSpec.class);
		spec.envName = envName;
		spec.deploymentMode = mode;
		spec.owner = owner;
		// Imported envs ignore the source permissions: they become usable by all, with no explicit
		// grants.
		spec.usableByAll = true;
		spec.permissions.clear();

		logger.info("Importing env with spec " + JSON.log(spec));
		return futureService.runFuture(new SimpleFutureThread<EnvCreationResult>(authCtx) {

			@Override
			protected EnvCreationResult compute() throws Exception {
				EnvCreationResult ret = new EnvCreationResult(spec.envName);
				try {
					File log = ApplicationConfigurator.getFile(logsRootDir, EnvLang.R.getFolderName(), spec.envName, "createREnv.log");
					createREnv(authCtx, spec, logTailBuilder, log, ret);
					importSpecToDirectory(authCtx, EnvLang.R, spec.envName, envFolder);
					DKUFileUtils.mkdirsParent(log);

					// R envs are reinstalled from the spec only for plugin- and
					// business-app-managed modes. Python below also covers DSS_INTERNAL and
					// DESIGN_MANAGED.
					if (mode == CodeEnvDeploymentMode.PLUGIN_MANAGED || mode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED) {
						updateEnvAccordingToSpec(authCtx, EnvLang.R, spec.envName, new CodeEnvUpdateSettings(), logTailBuilder, log);
					}
					buildEnvDockerImageAndWait(authCtx, spec, envLang, envName, logTailBuilder, log, ret.messages, false);
					ret.messages.withInfo(CodeEnvCodes.INFO_CODEENV_IMPORT_OK, "Imported " + envFolder.getName() + " as code env " + spec.envName);
				} catch (Exception e) {
					logger.error("Env creation failed", e);
					ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
				}

				// Runs after success or failure alike, since every exception above is caught.
				if (envFolderCleanup != null) {
					DKUFileUtils.forceDelete(envFolderCleanup);
				}

				return ret;
			}

			@Override
			public FuturePayload getPayload() {
				return FuturePayload.newSimple("import_env", "Import env: " + spec.envName);
			}

			@Override
			public SmartLogTail getLog() {
				return logTailBuilder.get();
			}
		}, 0, new TypeToken<FutureResponse<EnvCreationResult>>() {
		});
	}

	private FutureResponse<EnvCreationResult> importPythonEnv(AuthCtx authCtx, String owner, CodeEnvDeploymentMode mode, String envName, EnvLang envLang, File envFolder,
			File envFolderCleanup, CodeEnvUpdateSettings updateSettings, String pluginId, boolean associateToPlugin)
			throws Exception {
		SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();
		File descFile = new File(envFolder, "desc.json");
		DesignNewPythonEnvSpec spec = JSON.parseFile(descFile, DesignNewPythonEnvSpec.class);
		spec.envName = envName;
		spec.deploymentMode = mode;
		spec.owner = owner;
		spec.usableByAll = true;
		spec.permissions.clear();

		logger.info("Importing env with spec " + JSON.log(spec));
		return futureService.runFuture(new SimpleFutureThread<EnvCreationResult>(authCtx) {

			@Override
			protected EnvCreationResult compute() throws Exception {
				EnvCreationResult ret = new EnvCreationResult(spec.envName);
				try {
					File log = ApplicationConfigurator.getFile(logsRootDir, EnvLang.PYTHON.getFolderName(), spec.envName, "createPythonEnv.log");
					createPythonEnv(authCtx, spec, logTailBuilder, log, ret);
					importSpecToDirectory(authCtx, EnvLang.PYTHON, spec.envName, envFolder);
					DKUFileUtils.mkdirsParent(log);

					if (mode == CodeEnvDeploymentMode.PLUGIN_MANAGED || mode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED || mode == CodeEnvDeploymentMode.DSS_INTERNAL || mode == CodeEnvDeploymentMode.DESIGN_MANAGED) {
						updateEnvAccordingToSpec(authCtx, EnvLang.PYTHON, spec.envName, updateSettings, logTailBuilder, log);
					}
					EnvSpecData<PythonEnvDesc> specData = getEnvSpecData(EnvLang.PYTHON, spec.envName);
					// The resources init script runs only for managed modes, when core packages
					// are installed and the update settings ask for resources.
					if ((mode == CodeEnvDeploymentMode.PLUGIN_MANAGED || mode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED || mode == CodeEnvDeploymentMode.DSS_INTERNAL)
							&& specData.desc.installCorePackages && updateSettings.updateResources) {
						File descFolder = ApplicationConfigurator.getFile("code-envs", "desc", envLang.getFolderName(), envName);
						// This local envFolder is the installed env directory and hides the
						// imported source folder only inside this block. The import message
						// further down still names the source folder.
						File envFolder = ApplicationConfigurator.getFile("code-envs", envLang.getFolderName(), envName);
						File resourcesFolder = new File(getResourcesPath(envLang, envName));
						boolean successfulRun = PythonCodeEnvUtils.maybeRunResourcesInitScript(authCtx, specData.resourcesInitScript, envName, descFolder, envFolder, resourcesFolder, logTailBuilder,
								log,
								ret.messages);
						if (successfulRun) {
							// The snapshot is refreshed only when the script reports a successful
							// run.
							updateEnvSnapshotFromActualData(authCtx, envLang, envName, "After resources init script", logTailBuilder, log);
						}
						addResourcesEnvVariablesToJupyterKernel(envLang, envName, logTailBuilder, log, false);
					}

					if (StringUtils.isNotBlank(pluginId) && associateToPlugin) {
						String oldEnvName = null;
						// The plugin's env name is swapped in one write transaction; the previous
						// name is kept for the comparison below.
						try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
							PluginSettings settings = pluginsRegistryService.getSettings(pluginId);
							oldEnvName = settings.codeEnvName;
							settings.codeEnvName = envName;
							pluginsRegistryService.setSettings(pluginId, settings);
							t.commit("Changed code env on plugin " + pluginId);
						}
						// The plugin image is rebuilt only when the plugin actually moved to a
						// different env.
						if (StringUtils.isNotBlank(pluginId) && !StringUtils.equals(oldEnvName, envName)) {
							cdeImageBuilderService.buildIfNeededOnPluginCodeEnvChange(authCtx, pluginId, logTailBuilder, ret.messages);
						}
					}
					// Built from the stored desc, which reflects any update above, rather than
					// from the imported spec.
					buildEnvDockerImageAndWait(authCtx, specData.desc, envLang, envName, logTailBuilder, log, ret.messages, false);
					// A deprecated interpreter is a warning; the import still succeeds.
					if (specData.desc.pythonInterpreter.isDeprecated()) {
						ret.messages.withWarning(CodeEnvCodes.WARN_CODEENV_PYTHON_DEPRECATED,
								"Python interpreter: '" + specData.desc.pythonInterpreter + "' is deprecated.");
					}
					ret.messages.withInfo(CodeEnvCodes.INFO_CODEENV_IMPORT_OK, "Imported " + envFolder.getName() + " as code env " + envName);
				} catch (Exception e) {
					logger.error("Env creation failed", e);
					ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
				}

				if (envFolderCleanup != null) {
					DKUFileUtils.forceDelete(envFolderCleanup);
				}

				return ret;
			}

			@Override
			public FuturePayload getPayload() {
				return FuturePayload.newSimple("import_env", "Import env: " + spec.envName);
			}

			@Override
			public SmartLogTail getLog() {
				return logTailBuilder.get();
			}
		}, 0, new TypeToken<FutureResponse<EnvCreationResult>>() {
		});
	}

	/****************************** AUTOMATED CODE ENV CREATION FROM PRESET *****************************/

	private enum CodeEnvFromPresetAction {
		CREATE,
		UPDATE,
		/**
		 * Also reported when no env name was chosen or the update failed.
		 */
		NONE
	}

	public static class CodeEnvFromPresetResult {
		String envName;
		CodeEnvFromPresetAction action;
		String reason;
	}

	public FutureResponse<CodeEnvFromPresetResult> handlePythonCodeEnvFromPreset(final AuthCtx authCtx, final DesignNewPythonEnvSpec envSpec, String presetName, boolean allowUpdate, StandardPythonInterpreter interpreter, String customName) throws Exception {
		// sanitizing input: letters digits underscore or dash
		if (customName != null && !customName.matches("[\\w-]{1,50}")) {
			throw new IllegalArgumentException("Prefix may only contain letters, digits, underscores, and dashes.");
		}
		StandardPythonInterpreter defaultInterpreter = interpreter;

		List<StandardPythonInterpreter> acceptedPythonInterpreters = new ArrayList<>(StandardPythonInterpreter.getAcceptedPythonInterpreters());
		// A missing or no-longer-accepted interpreter is replaced by the default among those
		// installed.
		if (defaultInterpreter == null || !acceptedPythonInterpreters.contains(defaultInterpreter)) {
			List<StandardPythonInterpreter> availablePythonInterpreters = availablePythonInterpretersService.getAvailablePythonInterpreters();
			defaultInterpreter = CodeEnvUtilsBase.getDefaultInterpreter(availablePythonInterpreters, acceptedPythonInterpreters);
		}
		envSpec.pythonInterpreter = defaultInterpreter;
		// Must run after the interpreter is set, because the preset lookup below is keyed on the
		// resulting core package set.
		envSpec.initializeCorePackageSetBasedOnInterpreter();

		CodeEnvPackagePreset selectedPreset = getPresetFromPresetName(defaultInterpreter, presetName, envSpec.corePackagesSet.name());
		if (selectedPreset == null) {
			throw new IllegalArgumentException("Could not find preset " + presetName);
		}

		// Versioned name prefix. For example, presetName "automl" with major 3 and minor 9 gives
		// "automl_py39_v", which codeEnvHasMatchingPrefix compares against.
		String prefix = (customName != null ? customName : presetName) + "_py" + defaultInterpreter.getMajor() + defaultInterpreter.getMinor() + "_v";

		envSpec.envName = getCodeEnvNameToUpdateFromPreset(selectedPreset, defaultInterpreter, prefix, allowUpdate);

		logger.info("Setting up code env " + envSpec.envName);

		SimpleFutureThread<CodeEnvFromPresetResult> ft = new SimpleFutureThread<CodeEnvFromPresetResult>(authCtx) {

			@Override
			public FuturePayload getPayload() {
				return FuturePayload.newSimple("update-python-code-env-presets", "Update Python Code Env Presets");
			}

			@Override
			protected CodeEnvFromPresetResult compute() throws Exception {
				CodeEnvFromPresetResult result = new CodeEnvFromPresetResult();
				result.action = CodeEnvFromPresetAction.NONE;

				// A null name leaves action NONE and envName null in the result, without creating
				// or updating anything.
				if (envSpec.envName != null) {
					boolean createNewCodeEnv = !accessService.doesEnvExist(EnvLang.PYTHON, envSpec.envName);

					if(createNewCodeEnv) {
						logger.info("Creating new code env " + envSpec.envName);
						envSpec.installCorePackages = true;
						envSpec.installJupyterSupport = true;
						envSpec.upstreamPreset = selectedPreset;

						// create env
						FutureResponse<EnvCreationResult> frCreate = startCreatePythonEnv(authCtx, envSpec);
						frCreate = futureService.waitForFinalResponse(frCreate);

						// A failed creation is only logged. The save and update below still run
						// against the name.
						if (!frCreate.hasResult) {
							logger.error("Code env " + envSpec.envName + " failed during creation.");
						}
					}

					DesignUIPythonEnv currentEnv = getPythonEnvForUI(envSpec.envName, false);
					currentEnv.specPackageList = String.join("\n", selectedPreset.packages);
					currentEnv.upstreamPreset = selectedPreset;
					logger.info("Saving code env " + envSpec.envName);
					saveEnvForUI(authCtx, currentEnv.envLang, currentEnv.envName, currentEnv, false);

					CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
					// An existing env is force-rebuilt so the preset packages replace its previous
					// install. A fresh env is updated in place.
					updateSettings.forceRebuildEnv = !createNewCodeEnv;

					logger.info("Installing packages via update on code env " + envSpec.envName);
					FutureResponse<EnvUpdateResult> frUpdate = startUpdateEnvAccordingToSpec(authCtx, EnvLang.PYTHON, envSpec.envName, updateSettings);
					frUpdate = futureService.waitForFinalResponse(frUpdate);

					if (frUpdate.hasResult) {
						// The action is set only when the update returns a result; otherwise the
						// caller sees NONE.
						result.action = createNewCodeEnv ? CodeEnvFromPresetAction.CREATE :  CodeEnvFromPresetAction.UPDATE;
						logger.info("Update complete on code env " + envSpec.envName);
					} else {
						logger.error("Code env " + envSpec.envName + " failed during update");
					}
				}

				result.envName = envSpec.envName;
				return result;
			}
		};

		return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<CodeEnvFromPresetResult>>() {
		});

	}

	private CodeEnvPackagePreset getPresetFromPresetName(StandardPythonInterpreter interpreter, String presetName, String corePackageSet) throws Exception {
		// Collectors.toMap throws IllegalStateException if two presets share an id.
		Map<String, CodeEnvPackagePreset> presetMap = DesignNodeCodeEnvPackagePresets.forPython(interpreter, false, corePackageSet).stream()
				.collect(Collectors.toMap(CodeEnvPackagePreset::getId, Function.identity()));
		CodeEnvPackagePreset preset = null;

		// Only "automl" and "automl_gpu" are recognised. Any other name yields null, which the
		// caller turns into IllegalArgumentException.
		if (presetName.equals("automl")) {
			preset = presetMap.get(DesignNodeCodeEnvPackagePresets.CodeEnvPreset.DOCTOR.name());
		} else if (presetName.equals("automl_gpu")) {
			preset = presetMap.get(DesignNodeCodeEnvPackagePresets.CodeEnvPreset.DOCTOR_TIMESERIES_GPU_CUDA_LATEST.name());
		}

		return preset;
	}

	private List<CodeEnvListItem> getExistingCodeEnvsFromPreset(StandardPythonInterpreter interpreter, String presetId, String prefix) throws Exception {
		// An env counts as from this preset only if its preset id, interpreter and versioned
		// prefix all match.
		return listCodeEnvs().stream()
				.filter(codeEnv -> (codeEnv.upstreamPreset != null
						&& codeEnv.upstreamPreset.id.equals(presetId)
						&& codeEnv.pythonInterpreter == interpreter
						&& codeEnvHasMatchingPrefix(codeEnv.envName, prefix)))
				.collect(Collectors.toList());
	}

	private boolean codeEnvHasMatchingPrefix(String codeEnvName, String prefix) {
		// Keeps everything up to and including the last "v". For example, "automl_py39_v3" gives
		// "automl_py39_v". A name with no "v" gives the empty string, which never equals a built
		// prefix.
		return codeEnvName.substring(0, codeEnvName.lastIndexOf("v") + 1).equals(prefix);
	}
}
