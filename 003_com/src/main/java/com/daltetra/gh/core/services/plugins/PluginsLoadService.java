/*
 * Loads plugin descriptors from the installed plugins directory into the shared registry and runs
 * their install scripts. Each plugin subdirectory is read from plugin.json, the optional
 * install-setup/install-setup.json and the JSON files under provided-elements, then validated and
 * registered under its directory name. A full load clears the registry first and reports each
 * plugin's failures as info messages instead of throwing. It then runs install scripts only for
 * plugins whose last run is missing, failed or was for another version. Full loads, reloads,
 * deletes and the copy-and-register part of uploads each run inside synchronized(this), so they do
 * not interleave with one another.
 */
package com.daltetra.gh.core.services.plugins;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.import_export.MultiExportContainer;
import com.daltetra.gh.core.models.plugins.InstalledPluginDesc;
import com.daltetra.gh.core.models.plugins.PluginComponent;
import com.daltetra.gh.core.models.plugins.PluginDesc;
import com.daltetra.gh.core.models.plugins.PluginStateInfo;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptRun;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScripts;
import com.daltetra.gh.core.services.import_export.IAdminMultiExportedEntitiesService;
import com.daltetra.gh.core.services.roles.IGovernPermissionsService;
import com.daltetra.gh.core.services.validation.IInstalledPluginDescValidationService;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PluginsLoadService implements IPluginsLoadService {

	/**
	 * Root of all installed plugins, resolved once at class load; uploadPlugin, reloadPlugin and
	 * deletePlugin resolve the same place through DKUApp.getFile("plugins", "installed", id), and
	 * each subdirectory name is taken as a plugin id.
	 */
	private static final File baseDir = DKUApp.getFile("plugins", "installed");

	@Autowired private IPluginsRegistryService pluginsRegistryService;
	@Autowired private IGovernPermissionsService checkPermissionsService;
	@Autowired private IPluginsInstallScriptRunService installScriptRunService;
	@Autowired private IAdminMultiExportedEntitiesService multiExportedEntitiesService;
	@Autowired private IInstalledPluginDescValidationService installedPluginDescValidationService;

	@Override
	public void autoLoad() {
		// The licence check happens before the lock is taken, so when it fails nothing is loaded
		// and the registry is left as it was.
		if (!checkPermissionsService.isGovernBlueprintDesignerAllowed()) {
			logger.info("Skipping plugins load because licence does not allow plugins");
			return;
		}
		synchronized (this) {
			logger.info("Init plugins load service");

			// NB Do not remove this context!
			// Plugins can have install scripts, that must be registered just as if someone called
			// runInstallScript.
			try (GovernActionContext.ContextContainer $ = GovernActionContext.attachReuseCurrentContextOrCreateIfNone(
					ActionType.PLUGIN_INSTALL_SCRIPT_RUN, null)) {
				// A null AuthCtx with checkAuth false means startup install scripts run without a
				// caller identity and without permission checks.
				loadAllDirectories(null, false); // => will run installScriptRunService which needs actionId and stuff,
													// hence
													// context
				logger.debug("Done init plugins load service");
			} catch (Exception e) {
				// Only exceptions that escape the load, such as failing to attach the context,
				// reach here; the per-plugin messages returned by loadAllDirectories are discarded
				// at startup, so they appear only in the logs.
				logger.error("Failed to load plugins", e);
			}
		}
	}

	@Override
	public InfoMessage.InfoMessages reloadAllPlugins(AuthCtx authCtx) {
		synchronized (this) {
			// Unlike startup, a manual reload passes the caller and checkAuth true, and hands the
			// collected success and failure messages back to the caller.
			return loadAllDirectories(authCtx, true);
		}
	}

	@Override
	public void uploadPlugin(AuthCtx authCtx, File tmpDir)
			throws IOException, PluginLoadException {
		File rootLevelDirectory = getAndValidateRootLevelDirectory(tmpDir);

		// The plugin is fully parsed and validated from the temporary copy before anything under
		// installed is deleted, so an invalid upload leaves the current install in place.
		buildInstalledPluginDesc(rootLevelDirectory); // Check that the plugin is valid
		String pluginId = rootLevelDirectory.getName();
		synchronized (this) {
			File targetPath = DKUApp.getFile("plugins", "installed", pluginId);
			// The old directory is removed rather than overwritten, so files dropped from the new
			// version do not linger.
			if (targetPath.exists()) {
				DKUFileUtils.deleteDirectory(targetPath);
			}
			DKUFileUtils.copyDirectory(tmpDir, DKUApp.getFile("plugins", "installed"));

			// The registry entry is replaced only after the copy; if reading the copied plugin
			// fails, the new files stay on disk but the previous registry entry remains.
			reloadPlugin(pluginId);
			PluginStateInfo pluginStateInfo = pluginsRegistryService
					.getPluginStateInfo(pluginId);
			// Unlike a full load, an upload runs install scripts whenever the plugin declares any,
			// regardless of earlier runs for the same version.
			runInstallScripts(authCtx, pluginStateInfo.capabilities, true);
		}
	}

	/**
	 * Requires tmpDir to be a directory holding exactly one entry, itself a directory. For
	 * example, a tmpDir with "my-plugin/" and "README" has two entries and is rejected; an
	 * unreadable tmpDir yields null from listFiles and is reported as empty.
	 */
	private static @NonNull File getAndValidateRootLevelDirectory(File tmpDir)
			throws IOException {
		String pluginZipId = tmpDir.getName();
		if (!tmpDir.isDirectory()) {
			throw new IOException(String.format("Plugin zip %s is not a directory", pluginZipId));
		}

		File[] rootLevelFiles = tmpDir.listFiles();
		if (rootLevelFiles == null || rootLevelFiles.length == 0) {
			throw new IOException(String.format("Plugin zip %s is empty", pluginZipId));
		}

		File rootLevelDirectory = rootLevelFiles[0];

		if (rootLevelFiles.length > 1 || !rootLevelDirectory.isDirectory()) {
			throw new IOException(
					String.format("Plugin zip %s should contain only one root directory", pluginZipId));
		}
		return rootLevelDirectory;
	}

	// Load failures will be added to infoMessages => no exception will be thrown
	private InfoMessage.InfoMessages loadAllDirectories(AuthCtx authCtx, boolean checkAuth) {
		// Clearing first drops plugins whose directories were removed; registry readers that do
		// not take this lock can briefly see a partial set while the loop below refills it.
		pluginsRegistryService.clearRegistry();

		InfoMessage.InfoMessages im = new InfoMessage.InfoMessages();
		List<InstalledPluginDesc> installedPluginDescs = loadFromDirectory(baseDir, im);
		// Install scripts start only after every directory has been read and registered; a failure
		// for one plugin is recorded as a fatal message and the loop continues with the next.
		for (InstalledPluginDesc desc : installedPluginDescs) {
			try {
				runInstallScriptsIfRequired(authCtx, desc, checkAuth);
			} catch (Exception e) { // don't raise to not block other plugins
				logger.error("Failed to run install scripts '" + desc.desc.id + "'", e);
				im.withFatal(PluginCodes.ERR_PLUGIN_LOAD_INSTALL_SCRIPTS_FAILED,
						"Failed to run install scripts '" + desc.desc.id + "' : "
								+ ExceptionUtils.getMessageWithCauses(e));
			}
		}
		return im;
	}

	private void runInstallScripts(AuthCtx authCtx, InstalledPluginDesc desc, boolean checkAuth)
			throws IOException {
		if (desc.requireInstallSetup()) {
			installScriptRunService.runInstallScript(authCtx, desc, true, checkAuth);
		}
	}

	private void runInstallScriptsIfRequired(AuthCtx authCtx, InstalledPluginDesc desc, boolean checkAuth)
			throws IOException {
		if (!desc.requireInstallSetup()) {
			return; // nothing to run
		}

		String pluginId = desc.desc.id;
		String pluginVersion = desc.desc.version;
		PluginInstallScriptRun latestRunForPlugin = this.installScriptRunService.getLatestRunForPlugin_NoCheck(
				pluginId);
		// Scripts rerun when there is no earlier run, the last run had errors, or it was for
		// another version. For example, a plugin now at 1.2.0 whose last clean run was for 1.1.0
		// reruns, while a clean run for 1.2.0 is skipped; Objects.equals treats two null versions
		// as equal.
		if (latestRunForPlugin == null
				|| latestRunForPlugin.hasErrors()
				|| !Objects.equals(pluginVersion, latestRunForPlugin.id.pluginVersion)) {
			installScriptRunService.runInstallScript(authCtx, desc, true, checkAuth);
		}
	}

	@Override
	public void reloadPlugin(String pluginId) throws IOException, PluginLoadException {
		synchronized (this) {
			File pluginDir = DKUApp.getFile("plugins", "installed", pluginId);
			if (pluginDir.isDirectory()) {
				InstalledPluginDesc installedPluginDesc = buildInstalledPluginDesc(pluginDir);
				pluginsRegistryService.register(pluginId,
						new PluginStateInfo(pluginId, installedPluginDesc));
			}

		}

	}

	@Override
	public void deletePlugin(String pluginId) throws IOException {
		// The registry entry is removed only when the directory existed; no uninstall scripts are
		// run here.
		synchronized (this) {
			File pluginDir = DKUApp.getFile("plugins", "installed", pluginId);
			if (pluginDir.isDirectory()) {
				DKUFileUtils.deleteDirectory(pluginDir);
				pluginsRegistryService.unregisterPlugin(pluginId);
			}
		}
	}

	private List<InstalledPluginDesc> loadFromDirectory(File dir, InfoMessage.InfoMessages infoMessages) {
		List<InstalledPluginDesc> installedPluginDescs = new ArrayList<>();
		if (dir.isDirectory()) {
			// requireNonNull throws NullPointerException when the directory cannot be listed, and
			// since this is outside the per-plugin try, it aborts the whole load.
			for (File pluginDir : Objects.requireNonNull(dir.listFiles())) {
				if (pluginDir.isDirectory()) {
					try {
						InstalledPluginDesc installedPluginDesc = buildInstalledPluginDesc(pluginDir);
						installedPluginDescs.add(installedPluginDesc);

						// Registered under the directory name, which buildInstalledPluginDesc has
						// already checked equals the id in plugin.json.
						String pluginId = pluginDir.getName();
						pluginsRegistryService.register(pluginId,
								new PluginStateInfo(pluginId, installedPluginDesc));

						infoMessages.addMessage(
								InfoMessage.info(PluginCodes.SUCCESS_PLUGIN_LOAD,
										"Plugin loaded successfully " + pluginId));
					} catch (Exception e) { // don't raise in order to include all messages in errors
						logger.error("Failed loading plugin " + pluginDir, e);
						infoMessages.addMessage(
								InfoMessage.fatal(PluginCodes.ERR_PLUGIN_LOAD_FAILED,
										"Failed loading plugin " + pluginDir + ". "
												+ ExceptionUtils.getMessageWithCauses(e)));
					} catch (UnsupportedClassVersionError e) {
						logger.warn(
								"Failed loading plugin " + pluginDir + ". Upgrade your version of Java to use it.",
								e
						);
						infoMessages.addMessage(InfoMessage.fatal(PluginCodes.ERR_PLUGIN_LOAD_FAILED_JAVA_ERROR,
								"Failed loading plugin " + pluginDir + ". "
										+ "Upgrade your version of Java to use it. "
										+ ExceptionUtils.getMessageWithCauses(e)));
					}
				}
			}
		}

		return installedPluginDescs;
	}

	private InstalledPluginDesc buildInstalledPluginDesc(File pluginDir)
			throws IOException, PluginLoadException {
		logger.info("Loading plugin from " + pluginDir);

		String pluginId = pluginDir.getName();

		InstalledPluginDesc installedPluginDesc = new InstalledPluginDesc();
		installedPluginDesc.desc = buildPluginDesc(pluginDir);
		// The directory name must equal the id in plugin.json; for example, a directory
		// "my-plugin" holding id "myPlugin" fails here.
		ValidatorUtils.validateThat(pluginId.equals(installedPluginDesc.desc.id),
				"Plugin directory name %s doesn't match plugin.json id %s", pluginId,
				installedPluginDesc.desc.id);

		// The order matters: the validation service below sees the descriptor only once the
		// description, install scripts and provided elements are all filled in.
		buildInstallScriptsIntoDesc(pluginDir, pluginId, installedPluginDesc);

		loadProvidedElements(pluginDir, installedPluginDesc);

		installedPluginDescValidationService.validateInstalledPluginDesc(installedPluginDesc);

		return installedPluginDesc;
	}

	private PluginDesc buildPluginDesc(File pluginDir) throws IOException {
		File file = new File(pluginDir, "plugin.json");
		if (file.isFile()) {
			return JSON.parseFile(file, PluginDesc.class);
		} else {
			throw new IOException(
					String.format("Plugin description file %s not found", file.getAbsolutePath()));
		}
	}

	private void buildInstallScriptsIntoDesc(File pluginDir, String pluginId,
			InstalledPluginDesc desc) throws PluginLoadException {
		// A missing install-setup directory or metadata file is not an error; installScripts is
		// then left unset.
		File installScriptDirectory = new File(pluginDir, "install-setup");
		if (!installScriptDirectory.isDirectory()) {
			return;
		}

		File installScriptMeta = new File(installScriptDirectory, "install-setup.json");
		if (!installScriptMeta.isFile()) {
			return;
		}

		logger.trace(() -> String.format("Loading plugin install script %s",
				installScriptMeta.getAbsolutePath()));
		// Each non-null phase list is replaced by a new list in which every script has been passed
		// through a fresh PluginInstallScriptResolver rooted at install-setup, and the resolver's
		// resolvedScript is kept. Any failure here, including invalid JSON, is rethrown as
		// PluginLoadException; toList makes the stored lists unmodifiable.
		try {
			desc.installScripts = JSON.parseFile(installScriptMeta, PluginInstallScripts.class);
			if (desc.installScripts.preinstall != null) {
				desc.installScripts.preinstall = desc.installScripts.preinstall.stream()
						.map(pluginInstallScript -> {
							PluginInstallScriptResolver pluginInstallScriptResolver = new PluginInstallScriptResolver(
									installScriptDirectory, pluginId);
							pluginInstallScript.accept(pluginInstallScriptResolver);
							return pluginInstallScriptResolver.resolvedScript;
						})
						.toList();
			}
			if (desc.installScripts.install != null) {
				desc.installScripts.install = desc.installScripts.install.stream()
						.map(pluginInstallScript -> {
							PluginInstallScriptResolver pluginInstallScriptResolver = new PluginInstallScriptResolver(
									installScriptDirectory, pluginId);
							pluginInstallScript.accept(pluginInstallScriptResolver);
							return pluginInstallScriptResolver.resolvedScript;
						})
						.toList();
			}
			if (desc.installScripts.postinstall != null) {
				desc.installScripts.postinstall = desc.installScripts.postinstall.stream()
						.map(pluginInstallScript -> {
							PluginInstallScriptResolver pluginInstallScriptResolver = new PluginInstallScriptResolver(
									installScriptDirectory, pluginId);
							pluginInstallScript.accept(pluginInstallScriptResolver);
							return pluginInstallScriptResolver.resolvedScript;
						})
						.toList();
			}
			if (desc.installScripts.uninstall != null) {
				desc.installScripts.uninstall = desc.installScripts.uninstall.stream()
						.map(pluginInstallScript -> {
							PluginInstallScriptResolver pluginInstallScriptResolver = new PluginInstallScriptResolver(
									installScriptDirectory, pluginId);
							pluginInstallScript.accept(pluginInstallScriptResolver);
							return pluginInstallScriptResolver.resolvedScript;
						})
						.toList();
			}
		} catch (Exception e) {
			throw new PluginLoadException("Failed to load plugin " + pluginDir, e);
		}

	}

	private void loadProvidedElements(File pluginDir, InstalledPluginDesc desc) throws IOException {
		// NB do not use `provided-elements.json`

		File dir = new File(pluginDir, "provided-elements");
		if (dir.isDirectory()) {
			// NB: recursively list all json files
			List<File> jsonFiles = DKUFileUtils.recursiveListFiles(dir,
					f -> f.getName().endsWith(".json") && !f.getName().equals("provided-elements.json"));
			for (File jsonFile : jsonFiles) {
				JsonObject jsonObject = JSON.parseFile(jsonFile, JsonObject.class);
				MultiExportContainer multiExportContainer =
						multiExportedEntitiesService.parseAndMigrateMultiExportContainer(jsonObject);
				// The component name is the path relative to provided-elements; for example,
				// provided-elements/a/b.json becomes "a/b.json", using the platform's path
				// separator.
				Path displayableFilePath = dir.toPath().relativize(jsonFile.toPath());
				desc.providedElements.add(new PluginComponent(displayableFilePath.toString(), multiExportContainer));
			}
		}

	}

	private static DKULogger logger = DKULogger.getLogger("gh.plugins.plugins-load-service");

}
