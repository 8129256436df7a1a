/*
 * Installs or upgrades a business app from a zip archive by filling a temporary staging folder and
 * then moving it into the installed location. prepareInstallation reads the descriptor and export
 * manifest, then extracts the image, the code-env files and a copy of the archive. Once the
 * descriptor and installed version are checked, finalizeInstallation writes the remapped settings,
 * appends to the state history and moves the staging folder into place. On upgrade, the old folder
 * first goes to a BACKUP.-prefixed sibling, which is restored if the move fails.
 */
package com.daltetra.dip.businessapps;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.businessapps.model.BusinessApp;
import com.daltetra.dip.businessapps.model.BusinessAppDescriptor;
import com.daltetra.dip.businessapps.model.BusinessAppSettings;
import com.daltetra.dip.businessapps.model.BusinessAppState;
import com.daltetra.dip.businessapps.model.BusinessAppState.BusinessAppActionRecord;
import com.daltetra.dip.businessapps.model.BusinessAppState.BusinessAppActionType;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.datasets.DatasetConnectionUtils.UsedConnection;
import com.daltetra.dip.projects.importexport.ExportedProject;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings.ConnectionRemapping;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelibpoi.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Handles the logic for installing (or upgrading) a business app.
 */
@Service
public class BusinessAppInstallService {
    /**
     * Prefix of the sibling folder that holds the old installation during an upgrade; for an app
     * folder named foo, the backup is BACKUP.foo.
     */
    public static final String BACKUP_PREFIX = "BACKUP.";
    private static final String DESCRIPTOR_FILENAME = "business-app.json";
    private static final String IMAGE_FILE = "business-app.png";

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private BusinessAppsDAO businessAppsDAO;

    /**
     * Installs or upgrades the business-app in the zip archive.
     *
     * @param archiveFile the zip archive
     * @param installUser the user who submitted the installation
     * @return the business-app ID
     * @throws Exception if the installation failed
     */
    public String installFromZip(File archiveFile, AuthCtx installUser) throws Exception {
        // The staging folder lives only for this block and is closed as an AutoDelete resource
        // whether the install returns or throws.
        try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("business-app-install", archiveFile.getName())) {
            BusinessAppDescriptor desc = prepareInstallation(archiveFile, tmpDir);
            // Each listed descriptor field must be non-blank; a blank id, version, name or
            // webAppId stops the install before anything touches the installed folder.
            checkDescriptorField(desc.id, "id");
            checkDescriptorField(desc.version, "version");
            checkDescriptorField(desc.name, "name");
            checkDescriptorField(desc.webAppId, "webAppId");

            BusinessApp existingApp = businessAppsDAO.getOrNull(desc.id, BusinessAppsDAO.ReadOption.READ_DESCRIPTOR);
            File targetDir = BusinessAppsDAO.getInstalledBusinessAppFolder(desc.id);
            // If the DAO knows no app with this ID but its folder exists, the install stops
            // instead of overwriting that folder.
            if (existingApp == null && targetDir.exists()) {
                throw new IllegalStateException("Business Application directory exists but descriptor is missing.");
            }
            // Only an identical version string is rejected; any other version, including a lower
            // one, proceeds as an upgrade, as does an existing app with no descriptor.
            if (existingApp != null && existingApp.desc != null && desc.version.equals(existingApp.desc.version)) {
                throw new IllegalStateException(String.format("Business Application version %s  is already installed.", desc.version));
            }

            // An app returned by the DAO counts as an upgrade, which makes finalizeInstallation
            // require and extend the existing state file.
            return finalizeInstallation(installUser, existingApp != null, targetDir, tmpDir, desc);
        }

    }

    /**
     * Fills the staging folder with the descriptor, image, code-env files and a copy of the
     * archive. It returns the descriptor enriched with the connections that the export manifest
     * requires.
     */
    private BusinessAppDescriptor prepareInstallation(File archiveFile, AutoDelete tmpDir) throws IOException {
        BusinessAppDescriptor desc;

        try (ZipFile zip = new ZipFile(archiveFile)) {

            ZipEntry descEntry = zip.getEntry("project-resources/" + DESCRIPTOR_FILENAME);
            if (descEntry == null) {
                throw new IOException("Missing descriptor: project-resources/" + DESCRIPTOR_FILENAME + " not found in " + archiveFile.getName());
            }
            // The descriptor entry is capped at 10 MB (10 * 1024 * 1024 = 10485760 bytes) before
            // being read fully into memory; a size of -1, reported when unknown, passes this
            // check.
            if (descEntry.getSize() > 10L * 1024 * 1024) {
                throw new IOException(String.format("Unexpected manifest file size (must be less than 10MB): %d", descEntry.getSize()));
            }

            try (InputStream inputStream = zip.getInputStream(descEntry)) {
                desc = JSON.parse(IOUtils.toByteArray(inputStream), BusinessAppDescriptor.class);
            }

            String businessAppId = desc.id;
            logger.info("Installing Business Application " + businessAppId);

            ZipEntry manifestEntry = zip.getEntry("export-manifest.json");
            if (manifestEntry == null) {
                throw new IOException("Missing manifest: export-manifest.json not found in " + archiveFile.getName());
            }
            ExportedProject manifest;
            try (InputStream inputStream = zip.getInputStream(manifestEntry)) {
                manifest = JSON.parse(IOUtils.toByteArray(inputStream), ExportedProject.class);
            }
            // Required connections are merged into the descriptor by name, each mapped to its
            // type. Entries without a type are skipped, and a name already in the descriptor takes
            // the manifest's type.
            if (manifest.requiredConnections != null && !manifest.requiredConnections.isEmpty()) {
                if (desc.connections == null) {
                    desc.connections = new LinkedHashMap<>();
                }
                for (UsedConnection connection : manifest.requiredConnections.values()) {
                    if (connection.type != null) {
                        desc.connections.put(connection.name, connection.type);
                    }
                }
            }
            // The image is optional, and a missing one only logs a warning.
            ZipEntry imageEntry = zip.getEntry("project-resources/" + IMAGE_FILE);
            if (imageEntry != null) {
                File imageFile = DKUFileUtils.getWithin(tmpDir, IMAGE_FILE);
                try (InputStream inputStream = zip.getInputStream(imageEntry)) {
                    FileUtils.copyToFile(inputStream, imageFile);
                }
            } else {
                logger.warn("Unable to find entry in zip for image: project-resources/" + IMAGE_FILE);
            }

            // Code-env files are extracted only when the descriptor names a code env, and at least
            // one matching entry must then exist.
            if (StringUtils.isNotBlank(desc.codeEnvName)) {
                boolean codeEnvDefined = false;
                final Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
                while (zipFileEntries.hasMoreElements()) {
                    ZipEntry ceEntry = zipFileEntries.nextElement();
                    if (ceEntry.getName().startsWith("project-resources/code-env")) {
                        codeEnvDefined = true;
                        // Stripping the project-resources/ prefix keeps the code-env subtree, so
                        // project-resources/code-env/python/desc.json lands at
                        // code-env/python/desc.json in the staging folder.
                        String substring = ceEntry.getName().substring("project-resources/".length());
                        File destFile = DKUFileUtils.getWithin(tmpDir, substring);
                        if (ceEntry.isDirectory()) {
                            DKUFileUtils.mkdirs(destFile);
                        } else {
                            try (InputStream inputStream = zip.getInputStream(ceEntry)) {
                                FileUtils.copyToFile(inputStream, destFile);
                            }
                        }
                    }
                }
                if (!codeEnvDefined) {
                    throw new IOException(
                            String.format("A code env name is defined (%s) but its definition is missing: No project-resource/code-env directory in %s",
                                    desc.codeEnvName,
                                    archiveFile.getName()
                            )
                    );
                }
            }
        }

        // The enriched descriptor, not the archive's original, is what gets written to the staging
        // folder.
        File businessAppDescriptor = DKUFileUtils.getWithin(tmpDir, DESCRIPTOR_FILENAME);
        JSON.prettyToFile(desc, businessAppDescriptor);

        // Keep a copy of the archive within the installation
        File applicationZipFile = DKUFileUtils.getWithin(tmpDir, "app.zip");
        FileUtils.copyFile(archiveFile, applicationZipFile);

        return desc;
    }

    /**
     * Writes the settings into the staging folder and builds the state with a new action record.
     * It then swaps the staging folder into targetDir, with a backup and rollback on upgrade.
     */
    private String finalizeInstallation(AuthCtx installUser, boolean isUpdate, File targetDir, AutoDelete tmpDir, BusinessAppDescriptor manifest) throws IOException {
        // Settings are read from the currently installed folder, so an upgrade keeps its earlier
        // remappings. They are written into the staging folder that will replace it.
        initializeSettings(targetDir, tmpDir, manifest);

        BusinessAppActionRecord record = new BusinessAppActionRecord();
        record.ts = System.currentTimeMillis();
        record.user = installUser.getIdentifier();
        record.action = isUpdate ? BusinessAppActionType.UPGRADE : BusinessAppActionType.INSTALL;

        // stateFile points into targetDir, so it is read from the old installation here and
        // written again only after the staging folder has been moved there.
        File stateFile = new File(targetDir, "state.json");
        BusinessAppState state;
        if (isUpdate) {
            if (!stateFile.exists()) {
                throw new IOException("Business Application state file does not exist: " + stateFile);
            }
            state = JSON.parseFile(stateFile, BusinessAppState.class);
        } else {
            state = new BusinessAppState();
        }
        // The new record is appended to the history loaded from the old state, so the action list
        // grows with each install or upgrade.
        state.actions.add(record);

        // Handles moving the installation just before having it in place
        File backupDir = new File(targetDir.getParentFile(), BACKUP_PREFIX + targetDir.getName());
        boolean backedUp = false;
        try {
            if (isUpdate) {
                // Backup the existing installation files
                FileUtils.moveDirectory(targetDir, backupDir);
                backedUp = true;
            }

            // targetDir must not exist here: a fresh install was checked for this earlier, and an
            // upgrade has just moved it aside, since moving the staging folder onto an existing
            // directory would fail.
            assert !targetDir.isDirectory();
            try {
                DKUFileUtils.mkdirsParent(targetDir);
                FileUtils.moveDirectory(tmpDir, targetDir);

                // Write the state file directly to the target location
                JSON.prettyToFile(state, stateFile);
            } catch (Exception e) {
                // Installation failed, let's clean things up
                DKUFileUtils.deleteDirectory(targetDir);
                throw e;
            }

            try {
                // Allow deletion of the backup directory to fail.
                DKUFileUtils.deleteDirectory(backupDir);
            } catch (Exception e) {
                // A leftover backup does not fail the install, which is already in place by now.
                logger.info("Failed when deleting the backup directory. Will try again later.", e);
            }

            logger.info("Installation of Business Application " + manifest.id + " done.");
            return manifest.id;

        } catch (Exception ex) {
            // A fresh install has nothing to restore. Its partial folder was already removed by
            // the inner catch. An upgrade whose old folder was never moved aside has nothing to
            // restore either.
            if (backedUp) {
                // Failure occurred, restore the old definition
                logger.error("Failed to install new version of Business Application, rolling back the old files");
                // The partial new folder is removed first so the backup can be moved back under
                // the original name.
                DKUFileUtils.deleteDirectory(targetDir);
                FileUtils.moveDirectory(backupDir, targetDir);
            }
            // The original failure is rethrown after any rollback, but an exception thrown during
            // the rollback itself replaces it.
            throw ex;
        }

    }

    /**
     * Builds settings from the installed settings.json if present, replaces their connection
     * remapping to match the descriptor, and writes the result into the staging folder.
     */
    private void initializeSettings(File targetDir, AutoDelete tmpDir, BusinessAppDescriptor manifest) throws IOException {
        File settingsFile = new File(targetDir, "settings.json");
        BusinessAppSettings settings;
        if (settingsFile.exists()) {
            settings = JSON.parseFile(settingsFile, BusinessAppSettings.class);
        } else {
            settings = new BusinessAppSettings();
        }

        settings.remapping.connections = initializeConnectionsRemapping(manifest, settings.remapping.connections);

        // write settings
        JSON.prettyToFile(settings, new File(tmpDir, "settings.json"));
    }

    /**
     * Produces one remapping per required connection and picks each target in order: an earlier
     * remapping for the same source, then an available connection with the same name and type,
     * then the single unowned connection of that type. If none of these applies, the target stays
     * null.
     */
    private List<ConnectionRemapping> initializeConnectionsRemapping(
        BusinessAppDescriptor manifest,
        List<ConnectionRemapping> remappingList
    ) throws IOException {
        Map<String, DSSConnection> availableConnections = connectionsDAO.listUnsafe();
        // A descriptor without connections yields an empty remapping list, which drops any earlier
        // entries.
        Map<String, String> requiredConnections = Objects.requireNonNullElseGet(manifest.connections, HashMap<String, String>::new);

        List<ConnectionRemapping> result = new ArrayList<>();

        for (String connectionName : requiredConnections.keySet()) {
            String connectionType = requiredConnections.get(connectionName);

            // Only required names are iterated, so remappings for sources no longer required are
            // dropped, and a kept target is not checked against the available connections.
            Optional<ConnectionRemapping> existingRemapping = remappingList.stream().filter(c -> c.source.equals(connectionName)).findFirst();
            // Keep existing mapping if there is one
            String target = existingRemapping.map(connectionRemapping -> connectionRemapping.target).orElse(null);
            // New connection can keep the same name if available with the same type
            DSSConnection matchingConnection = availableConnections.get(connectionName);
            // Accept the same connection
            if (target == null && matchingConnection != null && matchingConnection.type.equals(connectionType)) {
                target = connectionName;
            }
            // Fall back into using the only connection of the right type
            if (target == null) {
                List<DSSConnection> acceptableConnections = availableConnections.values().stream()
                    .filter(connection -> connection.owner == null && connection.type.equals(connectionType))
                    .toList();
                // With zero or several candidates no guess is made; for example, two unowned
                // connections of the required type leave the target null.
                if (acceptableConnections.size() == 1) {
                    target = acceptableConnections.get(0).name;
                }
            }

            ConnectionRemapping e = new ConnectionRemapping();
            e.source = connectionName;
            e.target = target;
            result.add(e);
        }

        return result;
    }

    /**
     * Fails on a null, empty or whitespace-only value; the first parameter is the field's value,
     * and the message names the field and the descriptor file.
     */
    private static void checkDescriptorField(String businessAppDescriptor, String fieldName) {
        if (StringUtils.isBlank(businessAppDescriptor)) {
            throw new IllegalArgumentException(String.format("Missing or empty value for '%s' in %s", fieldName, DESCRIPTOR_FILENAME));
        }
    }

    private static final Logger logger = Logger.getLogger("dku.businessapp.install");
}
