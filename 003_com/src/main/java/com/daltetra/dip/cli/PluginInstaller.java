/*
 * Installs a plugin into its installed-plugins folder, either from a zip archive that is first
 * extracted into a temporary folder or from a directory given directly. Both entry points delegate
 * to a single private routine that finds the plugin.json descriptor, reads the plugin id and
 * checks whether the target folder exists against the install/update mode. It then moves the
 * plugin files into the target folder and writes state.json there with the appended action record.
 * On an update, the previous folder is set aside first so it can be moved back if anything fails.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.RegularPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginState;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class PluginInstaller {
	/**
	 * @param targetDir the folder to install into, or null to use the default installed plugin folder
	 * @return the id of the installed plugin
	 */
	public static String installFromZip(File archiveFile, AuthCtx installUser, boolean isUpdate, File targetDir) throws Exception {
		// The temporary folder is a try-with-resources resource, so it is closed however install
		// exits; the unzipped files and any old copy saved during an update live under it.
		try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("plugin-install", archiveFile.getName())) {
			File tmpUnzipDir = new File(tmpDir, "unzip");
			ZipUnzipDir.extractFolder(archiveFile, tmpUnzipDir);

			return install(tmpDir, tmpUnzipDir, installUser, isUpdate, targetDir);
		}
	}

	/**
	 * The given directory itself is moved into the target folder, so after a successful call it no
	 * longer exists at its original path.
	 */
	public static String installFromPath(File pluginDir, AuthCtx installUser, boolean isUpdate, File targetDir) throws Exception {
		try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("plugin-install", pluginDir.getName())) {
			return install(tmpDir, pluginDir, installUser, isUpdate, targetDir);
		}
	}

	/**
	 * Steps run in this order: locate the descriptor, validate the id, refuse development plugins,
	 * check the target folder against the mode, build the state, then move the files.
	 */
	private static String install(File tmpDir, File pluginDir, AuthCtx installUser, boolean isUpdate, File targetDir) throws Exception {
		File tmpOldDir = new File(tmpDir, "old");
		File truePluginDir = pluginDir;

		// Handles archives that wrap the plugin in one folder. For example,
		// unzip/myplugin/plugin.json makes unzip/myplugin the plugin root, but two such subfolders
		// throw.
		if (!new File(pluginDir, "plugin.json").exists()){
			//look one level deeper
			//Picks the only subdirectory with a plugin.json in it
			File dirCandidate = null;

			for (File sub : pluginDir.listFiles()) {
				if (!sub.isDirectory() || !new File(sub, "plugin.json").exists())
					continue;

				if (dirCandidate != null)
					throw new Exception("This plugin doesn't contain a plugin.json at top level, but several plugin.json below. Cannot choose the right one.");
				else
					dirCandidate = sub;

			}
			// If no subfolder holds a plugin.json, truePluginDir stays the original folder and the
			// isFile check below reports the missing descriptor.
			if (dirCandidate != null)
				truePluginDir = dirCandidate;
		}

		File pluginJSON = new File(truePluginDir, "plugin.json");
		if (!pluginJSON.isFile()) {
			throw new Exception("Missing descriptor: plugin.json not found in " + truePluginDir);
		}

		PluginDesc pd = JSON.parseFile(pluginJSON, PluginDesc.class);
		if(pd.id == null || pd.id.length() == 0) {
			throw new Exception("Invalid plugin.json in the archive: the identifier field 'id' is not defined");
		}

		// A development copy with the same id blocks both a fresh install and an update; only the
		// error message differs.
		File devDir = RegularPluginsRegistryService.getDevPluginFolder(pd.id);
		if(devDir != null && devDir.exists()) {
			if(!isUpdate) {
				throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_ALLOWED, "Target " + devDir.getAbsolutePath() + " already exists, you cannot upload it again");
			} else {
				throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_ALLOWED, "Target " + devDir.getAbsolutePath() + " is a development plugin, you cannot update it");
			}
		}

		if(targetDir == null) {
			targetDir = RegularPluginsRegistryService.getInstalledPluginFolder(pd.id);
		}
		// An update requires an existing install, and a fresh install requires that none exists,
		// so each mode fails early instead of overwriting or guessing.
		if(isUpdate && !targetDir.exists()) {
			throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED, "Target " + targetDir.getAbsolutePath() + " does not exist, you cannot update it");
		}
		if(!isUpdate && targetDir.exists()) {
			throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_ALLOWED, "Target " + targetDir.getAbsolutePath() + " already exists, you should update it");
		}
		final String pluginId = pd.id;

		System.out.println();
		System.out.println("Installing plugin " + pluginId + " into " + targetDir.getAbsolutePath());
		System.out.println();

		InstalledPluginState.PluginActionRecord record = new InstalledPluginState.PluginActionRecord();
		record.ts = System.currentTimeMillis();
		record.user = installUser.getIdentifier();
		record.action = isUpdate ? InstalledPluginState.PluginActionType.UPGRADE : InstalledPluginState.PluginActionType.INSTALL;

		InstalledPluginState ips = null;
		File stateFile = new File(targetDir, "state.json");
		// For an update, state.json is read before the folder is moved, so earlier action records
		// are kept and the new one is appended to them.
		if(isUpdate) {
			if(!stateFile.exists()) {
				throw new IOException("Plugin state file does not exist: " + stateFile);
			}
			ips = JSON.parseFile(stateFile, InstalledPluginState.class);
		} else {
			ips = new InstalledPluginState();
		}
		ips.actions.add(record);

		try {
			if(isUpdate) {
				// The current install is moved aside rather than deleted so the rollback below can
				// restore it.
				FileUtils.moveDirectory(targetDir, tmpOldDir);
			}
			assert !targetDir.isDirectory();

			try {
				DKUFileUtils.mkdirsParent(targetDir);
				FileUtils.moveDirectory(truePluginDir, targetDir);
				// state.json is written only after the move because stateFile points inside
				// targetDir, which does not hold the new files until then.
				JSON.prettyToFile(ips, stateFile);
			} catch(Exception e) {
				// Removes a half-populated target before rethrowing, so the outer handler starts
				// from an empty location.
				DKUFileUtils.deleteDirectory(targetDir);
				throw e;
			}
		} catch (Exception ex) {
			// Only updates have an old copy to restore; a failed fresh install just leaves the
			// target removed.
			if(isUpdate) {
				System.out.println();
				System.out.println("Failed to install new version of plugin, rolling back the old files");
				System.out.println();

				DKUFileUtils.deleteDirectory(targetDir);
				FileUtils.moveDirectory(tmpOldDir, targetDir);
			}
			throw ex;
		}

		System.out.println();
		System.out.println("Installation of plugin " + pluginId + " done. Restart DSS to use your plugin");
		System.out.println();

		return pd.id;
	}

}
