/*
 * Reads and writes installed business applications, each stored as one folder named after its id
 * under the business-apps directory. A folder counts as an app only when it contains
 * business-app.json and its name does not start with BACKUP.; settings.json, state.json and
 * app.zip sit beside that file. getOrNull assembles a BusinessApp from the parts chosen by
 * ReadOption, and list and getMandatory are built on it. At startup, leftover BACKUP. folders are
 * deleted, and file paths are built through DKUFileUtils.getWithin against the base directory.
 */
package com.daltetra.dip.businessapps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.businessapps.model.BusinessApp;
import com.daltetra.dip.businessapps.model.BusinessAppDescriptor;
import com.daltetra.dip.businessapps.model.BusinessAppSettings;
import com.daltetra.dip.businessapps.model.BusinessAppState;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class BusinessAppsDAO {

    /**
     * Selects which parts getOrNull loads. Passing no option at all loads every part.
     */
    public enum ReadOption {
        READ_DESCRIPTOR, READ_SETTINGS, READ_STATE, READ_CODEENV
    }

    /**
     * Runs once after the bean is constructed, so dangling backups are removed before any listing.
     */
    @PostConstruct
    public void init() {
        deleteDanglingBackups();
    }

    /**
     * listFiles returns null when the base directory is missing or unreadable, and that case
     * yields an empty list.
     */
    public List<String> listIds() {
        File[] subDirs = baseDir.listFiles();
        if (subDirs != null) {
            return Arrays.stream(subDirs)
                    .filter(File::isDirectory)
                    .filter(subDir -> !subDir.getName().startsWith("BACKUP."))
                    .filter(subDir -> new File(subDir, "business-app.json").exists())
                    .map(File::getName)
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * An app that throws while being read is logged and skipped, so one broken folder does not
     * fail the whole enumeration. Apps for which getOrNull returns null are dropped as well.
     */
    public List<BusinessApp> list(ReadOption... options) throws IOException, CodedException {
        return listIds().stream().map(businessAppId -> {
            try {
                return this.getOrNull(businessAppId, options);
            } catch (Exception e) {
                logger.error(String.format("Unable to read Business Application '%s' while enumerating applications. Ignoring it.", businessAppId), e);
            }
            return null;
        }).filter(Objects::nonNull).toList();
    }

    /**
     * A blank id gives null. With no options, all four flags start true; otherwise only the listed
     * parts are read. For example, getOrNull("X", READ_SETTINGS) reads settings only and leaves
     * desc, state and the code env fields unset.
     */
    public BusinessApp getOrNull(String businessAppId, ReadOption... options) throws IOException, CodedException {
        if (StringUtils.isBlank(businessAppId)) {
            return null;
        }
        boolean readDescriptor = options.length == 0;
        boolean readSettings   = options.length == 0;
        boolean readState      = options.length == 0;
        boolean readCodeEnv    = options.length == 0;
        for (ReadOption opt : options) {
            switch (opt) {
                case READ_DESCRIPTOR:
                    readDescriptor = true;
                    break;
                case READ_SETTINGS:
                    readSettings = true;
                    break;
                case READ_STATE:
                    readState = true;
                    break;
                case READ_CODEENV:
                    readCodeEnv = true;
                    break;
            }
        }

        File descriptorFile = getInstalledBusinessAppDescriptorFile(businessAppId);
        // The descriptor file must exist even when the descriptor itself is not requested; without
        // it the app is treated as absent.
        if (!descriptorFile.isFile()) {
            return null;
        }

        BusinessApp app = new BusinessApp();
        if (readDescriptor) {
            try (InputStream is = new FileInputStream(descriptorFile)) {
                app.desc = JSON.parse(is, BusinessAppDescriptor.class);
            }
            // A descriptor without an id is rejected with a coded error instead of returning a
            // partial app.
            if (StringUtils.isBlank(app.desc.id)) {
                throw new CodedException(BusinessAppCodes.ERR_BUSINESS_APP_INVALID_DEFINITION, String.format("Business Application: '%s' has no 'id' field in its descriptor (business-app.json)", businessAppId));
            }
        }
        if (readSettings) {
            // When settings.json is absent, a fresh default BusinessAppSettings is kept rather
            // than null. The same applies to state below.
            app.settings = new BusinessAppSettings();
            File settingsFile = getInstalledBusinessAppSettingsFile(businessAppId);
            if (settingsFile.isFile()) {
                try (InputStream is = new FileInputStream(settingsFile)) {
                    app.settings = JSON.parse(is, BusinessAppSettings.class);
                }
            }
        }
        if (readState) {
            app.state = new BusinessAppState();
            File stateFile = getInstalledBusinessAppStateFile(businessAppId);
            if (stateFile.isFile()) {
                try (InputStream is = new FileInputStream(stateFile)) {
                    app.state = JSON.parse(is, BusinessAppState.class);
                }
            }
        }
        // The folder and the env lookup use the descriptor's id and codeEnvName.
        if (readCodeEnv) {
            File businessAppDir = getInstalledBusinessAppFolder(app.desc.id);
            app.codeEnvLang = BusinessAppCodeEnvUtils.getCodeEnvLang(businessAppDir);
            app.codeEnvSpec = BusinessAppCodeEnvUtils.getCodeEnvDesc(businessAppDir);
            CodeEnvModel.CodeEnvListItem codeEnv = BusinessAppCodeEnvUtils.getCodeEnv(app.desc.id, app.codeEnvLang, app.desc.codeEnvName);
            // All three derived flags are false when no matching code env is found. The
            // missing-images flag is true only when CONTAINER_IMAGES is among the env's outdated
            // items.
            app.codeEnvExist = codeEnv != null;
            app.codeEnvUpToDate = codeEnv != null && codeEnv.isUptodate;
            app.codeEnvMissingContainerImages = codeEnv != null && codeEnv.outdatedItems.contains(CodeEnvModel.CodeEnvListItem.OutdatedItem.CONTAINER_IMAGES);
        }
        return app;
    }

    /**
     * The same as getOrNull, except that a missing app raises NotFoundException.
     */
    public BusinessApp getMandatory(String businessAppId, ReadOption... options) throws IOException, CodedException {
        BusinessApp app = getOrNull(businessAppId, options);
        if (app == null) {
            throw new NotFoundException("Business Application does not exist: " + businessAppId);
        }
        return app;
    }

    /**
     * Only builds the path to the app's archive; the file's existence is not checked here.
     */
    public File getArchive(String businessAppId) {
        return new File(getInstalledBusinessAppFolder(businessAppId), "app.zip");
    }

    /**
     * The app folder must already exist, so saving settings never creates a folder for an unknown
     * id. Any existing settings.json is overwritten.
     */
    public void saveSettings(String businessAppId, BusinessAppSettings settings) throws IOException {
        if (!getInstalledBusinessAppFolder(businessAppId).isDirectory()) {
            // Don't create useless folder; business application must exist on disk
            throw new NotFoundException("Business Application does not exist: " + businessAppId);
        }
        File settingsFile = getInstalledBusinessAppSettingsFile(businessAppId);
        JSON.prettyToFile(settings, settingsFile);
    }

    /**
     * Every entry in the base directory whose name starts with BACKUP. is deleted. A failed
     * deletion is only logged, so startup continues.
     */
    private static void deleteDanglingBackups() {
        File[] subDirs = baseDir.listFiles();
        if (subDirs != null) {
            Arrays.stream(subDirs)
                    .filter(subDir -> subDir.getName().startsWith("BACKUP."))
                    .forEach(subDir -> {
                        logger.warn("Found dangling Business Application backup directory. Deleting it: " + subDir);
                        try {
                            DKUFileUtils.deleteDirectory(subDir);
                        } catch (IOException e) {
                            logger.warn("Failed to delete directory " + subDir, e);
                        }
                    });
        }
    }

    /**
     * Public so that other code can resolve an app's folder through the same getWithin path rule.
     */
    public static File getInstalledBusinessAppFolder(String businessAppId) {
        return DKUFileUtils.getWithin(baseDir, businessAppId);
    }

    // Private methods to ensure safe paths

    private static File getInstalledBusinessAppDescriptorFile(String businessAppId) {
        return DKUFileUtils.getWithin(baseDir, businessAppId, "business-app.json");
    }

    private static File getInstalledBusinessAppSettingsFile(String businessAppId) {
        return DKUFileUtils.getWithin(baseDir, businessAppId, "settings.json");
    }

    private static File getInstalledBusinessAppStateFile(String businessAppId) {
        return DKUFileUtils.getWithin(baseDir, businessAppId, "state.json");
    }

    /**
     * Resolved once, when the class is loaded.
     */
    private static final File baseDir = ApplicationConfigurator.getFile("business-apps");

    private static final DKULogger logger = DKULogger.getLogger("dku.businessapps.dao");
}
