/*
 * Reads and writes one cloud's instance-images JSON. Reading picks the first existing file among
 * three: a user-forced file, an auto-updated file, then the copy shipped with the kit. Updates
 * only ever write the auto-updated file. That file's path includes the product version, so one
 * version does not read another's update. A user-forced file, when present, masks every update.
 */
package com.daltetra.fm.model.settings;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.server.FMApp;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Repository class for instance images settings of a cloud, stored in a json file
 */
public class InstanceImagesSettingsRepository {

	private static final DKULogger logger = DKULogger.getLogger("dku.fm.images");

	/**
	 * Chooses the file name through Cloud.instanceImagesFilename, so each cloud has separate files
	 * in every location.
	 */
	private final FMSettings.Cloud cloud;

	public static InstanceImagesSettingsRepository of(FMSettings.Cloud cloud) {
		return new InstanceImagesSettingsRepository(cloud);
	}

	private InstanceImagesSettingsRepository(FMSettings.Cloud cloud) {
		this.cloud = cloud;
	}

	/**
	 * The old file is copied to a timestamped backup before being overwritten, then the backup is
	 * removed if the new content is byte-identical. Only real changes leave a backup behind.
	 */
	public void update(InstanceImagesSettings instanceImagesSettings) throws IOException {
		File targetFile = getAutoUpdatedInstanceImagesFile();
		DKUFileUtils.mkdirsParent(targetFile);
		File backupFile = null;
		if(targetFile.isFile()) {
			// The file-friendly local timestamp suffix keeps successive backups from overwriting
			// each other.
			backupFile = new File(targetFile.getParent(), targetFile.getName() + "-backup-" + DKUDateUtils.isoFormatFileFriendlyLocalNow());
			FileUtils.copyFile(targetFile, backupFile);
		}
		logger.info("Saving new instance images at " + targetFile);
		DKUFileUtils.writeFileUTF8(targetFile, JSON.pretty(instanceImagesSettings));

		// Comparing after the write is what lets an unchanged update leave no backup.
		if (backupFile != null && FileUtils.contentEquals(targetFile, backupFile)) {
			backupFile.delete();
		} else if (backupFile != null) {
			logger.info("Backed up previous instance images at " + backupFile);	
		}
	}

	/**
	 * Precedence is user file, then auto-updated file, then kit file. Only the kit file is read
	 * without an existence check, so a missing kit file surfaces as a parse or IO error.
	 */
	public InstanceImagesSettings getAll() throws IOException {
		File userFile = DKUApp.getUserResourceFile(cloud.instanceImagesFilename);
		File autoUpdatedFile = getAutoUpdatedInstanceImagesFile();
		File kitFile = DKUApp.getResourceFile(cloud.instanceImagesFilename);

		// Checking the user file first means an administrator's file always wins over anything
		// update writes.
		if(userFile.isFile()) {
			logger.info("Reading instance images from user-forced location: " + userFile);
			return JSON.parseFile(userFile, InstanceImagesSettings.class);
		}else if(autoUpdatedFile.isFile()){
			logger.info("Reading instance images from auto-update location: " + autoUpdatedFile);
			return JSON.parseFile(autoUpdatedFile, InstanceImagesSettings.class);
		}else {
			logger.info("Reading instance images from kit: " + kitFile);
			return JSON.parseFile(kitFile, InstanceImagesSettings.class);
		}
	}

	/**
	 * The path lies under the user resources and includes the running product version, which is
	 * the same location update writes and getAll reads second.
	 */
	private File getAutoUpdatedInstanceImagesFile() {
		return DKUApp.getUserResourceFile("auto-updated-images", "fm-" + FMApp.getDSSVersion().product_version, cloud.instanceImagesFilename);
	}

}
