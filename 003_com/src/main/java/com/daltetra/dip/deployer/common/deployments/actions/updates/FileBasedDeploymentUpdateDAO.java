/*
 * Stores and reads deployment update records on disk, one directory per update under a parent
 * folder chosen by the infra's base type (API or PROJECT) plus the infra and deployment ids. Each
 * update directory is named by its start timestamp and holds update.json, deployment.log and
 * heavy-status.json, and every path method builds on getUpdatesParentDir and then getUpdateDir.
 * Reads go through get, which getMandatory wraps with typed exceptions and getOrNull wraps to
 * return null on any failure. list scans the parent's numeric subdirectories and skips the ones it
 * cannot read. deleteUpdateDir and deleteAllUpdates log I/O errors instead of throwing them.
 */
package com.daltetra.dip.deployer.common.deployments.actions.updates;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentHeavyStatus;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.deployments.actions.DeploymentAction;
import com.daltetra.dip.deployer.common.deployments.actions.DeploymentUpdate;
import com.daltetra.dip.deployer.common.deployments.actions.FullDeploymentUpdate;
import com.daltetra.dip.deployer.common.deployments.actions.updates.exceptions.DeploymentUpdateNotFoundException;
import com.daltetra.dip.deployer.common.deployments.actions.updates.exceptions.DeploymentUpdateReadException;
import com.daltetra.dip.deployer.common.exceptions.DeploymentInfraTypeException;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * Holds no instance state, only the static logger, so every piece of data lives in the files it
 * resolves.
 */
@Service
public class FileBasedDeploymentUpdateDAO {

    /**
     * The folder name is the decimal start timestamp, so 1234 gives a folder "1234"; save, read
     * and delete must use the same timestamp to reach the same folder.
     */
    protected File getUpdateDir(
            @NonNull AbstractDeploymentInfra infra,
            @NonNull AbstractDeployment deployment,
            long startTimestamp
    ) {
        return DKUApp.getFile(
                getUpdatesParentDir(infra, deployment),
                String.valueOf(startTimestamp));
    }

    protected File getUpdateFile(
            @NonNull AbstractDeploymentInfra infra,
            @NonNull AbstractDeployment deployment,
            long startTimestamp
    ) {
        return DKUApp.getFile(
                getUpdateDir(infra, deployment, startTimestamp),
                "update.json");
    }

    /**
     * Locates the file from the update's own infra, deployment and start timestamp, so a saved
     * update is found again by get with those same values.
     */
    protected File getUpdateFile(DeploymentUpdate update) {
        return getUpdateFile(update.getInfra(), update.getDeployment(), update.getStartTimestamp());
    }

    protected File getUpdateLogsFile(
            @NonNull AbstractDeploymentInfra infra,
            @NonNull AbstractDeployment deployment,
            long startTimestamp
    ) {
        return DKUApp.getFile(
                getUpdateDir(infra, deployment, startTimestamp),
                "deployment.log");
    }

    protected File getUpdateHeavyStatusFile(
            @NonNull AbstractDeploymentInfra infra,
            @NonNull AbstractDeployment deployment,
            long startTimestamp
    ) {
        return DKUApp.getFile(
                getUpdateDir(infra, deployment, startTimestamp),
                "heavy-status.json");
    }

    protected File getUpdatesParentDir(
            @NonNull AbstractDeploymentInfra infra,
            @NonNull AbstractDeployment deployment
    ) {
        // Only the API and PROJECT base types have a storage folder; any other base type throws
        // DeploymentInfraTypeException, so path, list and delete calls for such infras fail the
        // same way.
        final AbstractDeploymentInfra.InfraType.BaseType baseInfraType = infra.getInfraType().baseType;
        final String parentDirName;
        if (baseInfraType == AbstractDeploymentInfra.InfraType.BaseType.API) {
            parentDirName = "api-deployer";
        } else if (baseInfraType == AbstractDeploymentInfra.InfraType.BaseType.PROJECT) {
            parentDirName = "project-deployer";
        } else {
            throw new DeploymentInfraTypeException(baseInfraType);
        }
        // Builds segments such as api-deployer/last-updates/<infra id>/<deployment id>, so updates
        // of different deployments stay apart.
        return DKUApp.getFile(
                parentDirName,
                "last-updates",
                infra.id,
                deployment.id
        );
    }

    /**
     * The target file is passed in rather than derived here, and write errors from
     * JSON.prettyToFile propagate as IOException.
     */
    protected void save(DeploymentUpdate update, File updateFile) throws IOException {
        JSON.prettyToFile(update, updateFile);
        logger.infoV("Stored deployment update at '%s'", updateFile.getAbsolutePath());
    }

    /**
     * Parses update.json without checking that it exists, so any failure from JSON.parseFile
     * propagates as IOException for the wrappers to translate.
     */
    private @NonNull DeploymentUpdate get(
            @NonNull AbstractDeploymentInfra infra,
            @NonNull AbstractDeployment deployment,
            long timestamp,
            boolean includesAdminInfo
    ) throws IOException {
        File file = getUpdateFile(infra, deployment, timestamp);
        DeploymentUpdate update = JSON.parseFile(file, DeploymentUpdate.class);
        return includesAdminInfo ? update : update.withoutAdminInfo();
    }

    protected DeploymentUpdate getMandatory(
            @NonNull AbstractDeploymentInfra infra,
            @NonNull AbstractDeployment deployment,
            long timestamp,
            boolean includesAdminInfo
    ) throws DeploymentUpdateNotFoundException, DeploymentUpdateReadException {
        File file = getUpdateFile(infra, deployment, timestamp);

        String path = file.getAbsolutePath();
        // Checking isFile first separates a missing file (DeploymentUpdateNotFoundException) from
        // one that exists but cannot be read (DeploymentUpdateReadException); both extend
        // IOException, so callers may also catch them broadly.
        if (!file.isFile()) {
            throw new DeploymentUpdateNotFoundException("Deployment update file not found: " + path);
        }

        try {
            return get(infra, deployment, timestamp, includesAdminInfo);
        } catch (IOException e) {
            throw new DeploymentUpdateReadException("Unable to read deployment update file: " + path, e);
        }
    }

    private @Nullable DeploymentUpdate getOrNull(
            @NonNull AbstractDeploymentInfra infra,
            @NonNull AbstractDeployment deployment,
            long timestamp,
            boolean includesAdminInfo
    ) {
        // Catches every Exception, not only IOException, so list can drop any folder whose update
        // file is absent or unreadable instead of failing the whole listing.
        try {
            return get(infra, deployment, timestamp, includesAdminInfo);
        } catch (Exception e) {
            return null;
        }
    }

    private List<String> getLogs(AbstractDeploymentInfra infra, AbstractDeployment deployment, long timestamp) throws IOException {
        File logFile = getUpdateLogsFile(infra, deployment, timestamp);
        String path = logFile.getAbsolutePath();
        // A missing log file yields an empty list, but an existing file that fails to read is
        // logged and the error rethrown.
        if (!logFile.isFile()) {
            logger.warnV("Deployment update logs file not found: '%s'", path);
            return Collections.emptyList();
        }
        try {
            List<String> lines = Files.readAllLines(logFile.toPath());
            logger.infoV("Successfully read %d log lines from: '%s'", lines.size(), path);
            return lines;
        } catch (IOException e) {
            logger.warnV(e, "Error reading deployment update logs from: '%s'", path);
            throw e;
        }
    }

    public void saveHeavyStatus(
            AbstractDeploymentInfra infra,
            AbstractDeployment deployment,
            long timestamp,
            AbstractDeploymentHeavyStatus heavyStatus
    ) {
        File file = getUpdateHeavyStatusFile(infra, deployment, timestamp);
        String absPath = file.getAbsolutePath();
        // A null status is logged and nothing is written, so any earlier heavy-status.json for
        // this timestamp stays in place.
        if (heavyStatus == null) {
            logger.warnV("Deployment heavy status is a null and cannot be stored at '%s'", absPath);
            return;
        }
        // Write failures are logged and swallowed, so the caller gets no signal that the status
        // was not stored.
        try {
            JSON.prettyToFile(heavyStatus, file);
            logger.infoV("Successfully stored deployment heavy status at '%s'", absPath);
        } catch (IOException e) {
            logger.warnV(e, "Exception while storing deployment heavy status at '%s'", absPath);
        }
    }

    private @Nullable AbstractDeploymentHeavyStatus getHeavyStatus(AbstractDeploymentInfra infra, AbstractDeployment deployment, long timestamp) throws IOException {
        File statusFile = getUpdateHeavyStatusFile(infra, deployment, timestamp);
        String path = statusFile.getAbsolutePath();
        // Unlike getLogs, a missing file gives null rather than an empty value; read errors are
        // logged and then rethrown.
        if (!statusFile.isFile()) {
            logger.warnV("Deployment update's heavy status file not found: '%s'", path);
            return null;
        }
        try {
            AbstractDeploymentHeavyStatus status = JSON.parseFile(statusFile, AbstractDeploymentHeavyStatus.class);
            logger.infoV("Successfully read heavy status from from: '%s'", path);
            return status;
        } catch (IOException e) {
            logger.warnV(e, "Error reading deployment update's heavy status from '%s'", path);
            throw e;
        }
    }

    /**
     * Combines the update, logs and heavy status from the same timestamp folder; getMandatory's
     * not-found and read exceptions propagate as IOException, while a missing log or status file
     * only yields empty logs or a null status.
     */
    protected FullDeploymentUpdate getFullMandatory(
            AbstractDeploymentInfra infra,
            AbstractDeployment deployment,
            long timestamp,
            boolean includesAdminInfo
    ) throws IOException {
        DeploymentUpdate update = getMandatory(infra, deployment, timestamp, includesAdminInfo);
        if (update == null) return null;
        List<String> logs = getLogs(infra, deployment, timestamp);
        @Nullable AbstractDeploymentHeavyStatus heavyStatus = getHeavyStatus(infra, deployment, timestamp);
        FullDeploymentUpdate heavyUpdate = new FullDeploymentUpdate(update, logs, heavyStatus);
        // When includesAdminInfo is false, the combined object is stripped through its own
        // withoutAdminInfo as well.
        return includesAdminInfo ? heavyUpdate : heavyUpdate.withoutAdminInfo();
    }

    protected @Nullable List<File> listDirs(File parentDir) {
        // Returns null rather than an empty list when the parent is missing or listFiles fails;
        // list turns that null into an empty result.
        if (!parentDir.isDirectory()) {
            logger.warnV("Last deployment updates parent directory doesn't exist: '%s'", parentDir.getAbsolutePath());
            return null;
        }
        File[] subDirs = parentDir.listFiles(File::isDirectory);
        if (subDirs == null) return null;
        // The sort compares names as text, so "100" comes before "99"; list re-sorts by timestamp
        // afterwards, so this order does not reach its result.
        Arrays.sort(subDirs, Comparator.comparing(File::getName));
        return List.of(subDirs);
    }

    protected @Nullable List<File> listDirs(
            AbstractDeploymentInfra infra,
            AbstractDeployment deployment
    ) {
        File parentDir = getUpdatesParentDir(infra, deployment);
        return listDirs(parentDir);
    }

    public List<DeploymentUpdate> list(
            AbstractDeploymentInfra infra,
            AbstractDeployment deployment,
            boolean includesAdminInfo
    ) {
        List<File> files = listDirs(infra, deployment);
        if (files == null) return List.of();
        // Only all-digit folder names are parsed as timestamps, so "1234" is kept and "tmp" is
        // skipped; folders whose update.json cannot be read are dropped through getOrNull and the
        // null filter. The final order is newest first by the start timestamp stored in each
        // update, e.g. 300, 200, 100.
        return files.stream()
                .map(File::getName)
                .filter(s -> s.matches("\\d+"))
                .map(Long::parseLong)
                .map(id -> getOrNull(infra, deployment, id, includesAdminInfo))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingLong(DeploymentAction::getStartTimestamp).reversed())
                .toList();
    }

    public List<DeploymentUpdate.Head> listHeads(
            AbstractDeploymentInfra infra,
            AbstractDeployment deployment
    ) {
        // Heads are always built from admin-stripped updates, because list is called with
        // includesAdminInfo set to false.
        return list(infra, deployment, false).stream().map(DeploymentUpdate::asHead).toList();
    }

    protected void deleteParentDir(
            AbstractDeploymentInfra infra,
            AbstractDeployment deployment
    ) throws IOException {
        File lastUpdatesDir = getUpdatesParentDir(infra, deployment);
        // The exists check makes deleting an absent parent a no-op; errors from forceDelete reach
        // the caller.
        if (lastUpdatesDir.exists()) {
            DKUFileUtils.forceDelete(lastUpdatesDir);
        }
    }

    protected void deleteUpdateDir(
            @NonNull AbstractDeploymentInfra infra,
            @NonNull AbstractDeployment deployment,
            long startTimestamp
    ) {
        File updateDir = getUpdateDir(infra, deployment, startTimestamp);
        deleteUpdateDir(updateDir);
    }

    protected void deleteUpdateDir(
            @NonNull File updateDir
    ) {
        String absPath = updateDir.getAbsolutePath();
        // A missing directory is only logged at debug level, so deleting an update that was never
        // stored or was already removed returns quietly.
        if (!updateDir.isDirectory()) {
            logger.debugV("No update directory to delete at '%s'", absPath);
            return;
        }
        try {
            DKUFileUtils.deleteDirectory(updateDir);
            logger.infoV("Deleted deployment update directory at '%s'", absPath);
        } catch (IOException e) {
            logger.warnV(e, "Exception while deleting deployment update at '%s'", absPath);
        }
    }

    protected void deleteAllUpdates(
            @NonNull AbstractDeploymentInfra infra,
            @NonNull AbstractDeployment deployment
    ) {
        // The path is computed before deletion only for the log messages;
        // DeploymentInfraTypeException from getUpdatesParentDir is unchecked and is not caught
        // here.
        String absPath = getUpdatesParentDir(infra, deployment).getAbsolutePath();
        try {
            deleteParentDir(infra, deployment);
            logger.infoV("Deleted all deployment update directories at '%s'", absPath);
        } catch (IOException e) {
            logger.warnV(e, "Exception while deleting all deployment update directories at '%s'", absPath);
        }
    }

    /**
     * A single static logger is shared by every instance and is initialised at class load, before
     * any method runs.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.updates.dao");
}
