/*
 * Spring service that saves, reads, lists, prunes and compares deployment updates, leaving file
 * layout and serialization to FileBasedDeploymentUpdateDAO. Each update is addressed by its start
 * timestamp under the deployment's updates directory, and the latest or an earlier one is located
 * with DKUFileUtils.highestFileNumber on that directory. An in-memory set records which
 * deployments had an update saved since startup. Reads and head listings use that set to tell a
 * genuinely running update from one left in progress by a crash. Settings diffs serialize the
 * deployment and infra of two consecutive updates to pretty JSON and compare them through the git
 * service.
 */
package com.daltetra.dip.deployer.common.deployments.actions.updates;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentHeavyStatus;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.deployments.actions.DeploymentUpdate;
import com.daltetra.dip.deployer.common.deployments.actions.FullDeploymentUpdate;
import com.daltetra.dip.deployer.common.deployments.actions.updates.exceptions.DeploymentUpdateNotFoundException;
import com.daltetra.dip.deployer.common.deployments.actions.updates.exceptions.DeploymentUpdateReadException;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.jgit.GlobalObjectsJGitService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeploymentUpdateService {
    private final FileBasedDeploymentUpdateDAO dao;
    private final GlobalObjectsJGitService globalGitService;
    /* IDs of the deployments for which an update has been saved during the
    current DSS session (i.e. since the last startup) */
    private final Set<String> deploymentIdsWithUpdateSavedThisDssSession = ConcurrentHashMap.newKeySet();
    /**
     * Default cap on stored update directories per deployment; the
     * dku.deployer.storedUpdateEntriesMaxCount parameter overrides it in deleteUpdatesBeyondLimit.
     */
    private static final int STORED_ENTRIES_MAX_COUNT = 100;

    @Autowired
    public DeploymentUpdateService(FileBasedDeploymentUpdateDAO dao, GlobalObjectsJGitService globalGitService) {
        this.dao = dao;
        this.globalGitService = globalGitService;
    }

    /**
     * A negative result from highestFileNumber is turned into null, meaning the directory holds no
     * update entry.
     */
    public @Nullable Long getLastTimestamp(File parentDir) {
        long timestamp = DKUFileUtils.highestFileNumber(parentDir, "");
        return timestamp < 0 ? null : timestamp;
    }

    /**
     * The timestamp is passed as an extra bound to highestFileNumber; this is how
     * getPreviousUpdate and getLastSuccessfulUpdate step back through older updates. A negative
     * result again maps to null.
     */
    protected @Nullable Long getPreviousTimestamp(File parentDir, long timestamp) {
        long previousTimestamp = DKUFileUtils.highestFileNumber(parentDir, "", Long.valueOf(timestamp));
        return previousTimestamp < 0 ? null : previousTimestamp;
    }

    /* If the first deployment update in the list is in progress, and no update was saved during the current
    DSS session, then it means that the DSS instance has crashed, and that the status of the deployment update
    given in the response must be set to 'UNKNOWN'
    */
    private List<DeploymentUpdate.Head> markRunningHeadsAsUnknown(List<DeploymentUpdate.Head> heads, AbstractDeployment deployment) {
        String deploymentKey = deployment.getKey();
        // Index 0 is the only head that can keep RUNNING, and only if this deployment saved an
        // update this session. Example: heads [RUNNING, RUNNING] become [RUNNING, UNKNOWN] after a
        // save this session, and [UNKNOWN, UNKNOWN] otherwise.
        for (int i = 0; i < heads.size(); i++) {
            DeploymentUpdate.Head head = heads.get(i);
            if (i == 0 && deploymentIdsWithUpdateSavedThisDssSession.contains(deploymentKey)) {
                continue;
            }
            head.markAsUnknownIfRunning();
        }
        return heads;
    }

    public List<DeploymentUpdate.Head> listLastUpdatesHeads(@NonNull AbstractDeploymentInfra infra, @NonNull AbstractDeployment deployment) {
        // Heads come straight from the DAO and are then adjusted in place before being returned.
        var heads = dao.listHeads(infra, deployment);
        return markRunningHeadsAsUnknown(heads, deployment);
    }

    public @Nullable File getLastUpdateLogsFile(AbstractDeploymentInfra infra, AbstractDeployment deployment) {
        // Returns null when no update exists; the logs file for the latest timestamp is returned
        // without checking that it exists.
        var lastTimestamp = getLastTimestamp(dao.getUpdatesParentDir(infra, deployment));
        return lastTimestamp == null ? null : dao.getUpdateLogsFile(infra, deployment, lastTimestamp);
    }

    public File getUpdateLogsFile(AbstractDeploymentInfra infra, AbstractDeployment deployment, long startTimestamp) {
        return dao.getUpdateLogsFile(infra, deployment, startTimestamp);
    }

    public @Nullable DeploymentUpdate getUpdate(AbstractDeploymentInfra infra, AbstractDeployment deployment, long timestamp, boolean includesAdminInfo) {
        // Both exception types are swallowed here: a missing update is logged as a warning, a read
        // failure as an error, and either way the caller only sees null.
        try {
            return dao.getMandatory(infra, deployment, timestamp, includesAdminInfo);
        } catch (DeploymentUpdateNotFoundException e) {
            logger.warnV(e, "No update found for deployment: %s", deployment.id);
        } catch (DeploymentUpdateReadException e) {
            logger.errorV(e, "Error reading update for deployment: %s", deployment.id);
        }
        return null;
    }

    /**
     * Unlike getUpdate, read failures propagate to the caller as IOException.
     */
    public @Nullable FullDeploymentUpdate getFullUpdate(AbstractDeploymentInfra infra, AbstractDeployment deployment, long timestamp, boolean includesAdminInfo) throws IOException {
        return dao.getFullMandatory(infra, deployment, timestamp, includesAdminInfo);
    }

    public @Nullable DeploymentUpdate getLastSuccessfulUpdate(AbstractDeploymentInfra infra, AbstractDeployment deployment, boolean includesAdminInfo) {
        var update = getLastUpdate(infra, deployment, includesAdminInfo);
        // Walks backwards one stored update at a time until one has status SUCCESS; WARNING, INFO
        // and null statuses are skipped. If a read fails, getUpdate yields null and the walk stops
        // with null even if older successful updates exist.
        while (update != null && !InfoMessage.Severity.SUCCESS.equals(update.getStatus())) {
            update = getPreviousUpdate(infra, deployment, update.getStartTimestamp(), includesAdminInfo);
        }
        return update;
    }

    public @Nullable DeploymentUpdate getLastUpdate(AbstractDeploymentInfra infra, AbstractDeployment deployment, boolean includesAdminInfo) {
        File parentDir = dao.getUpdatesParentDir(infra, deployment);
        Long lastTimestamp = getLastTimestamp(parentDir);
        return retrieveUpdate(infra, deployment, includesAdminInfo, lastTimestamp);
    }

    public @Nullable DeploymentUpdate getPreviousUpdate(AbstractDeploymentInfra infra, AbstractDeployment deployment, long timestamp, boolean includesAdminInfo) {
        File parentDir = dao.getUpdatesParentDir(infra, deployment);
        Long lastTimestamp = getPreviousTimestamp(parentDir, timestamp);
        return retrieveUpdate(infra, deployment, includesAdminInfo, lastTimestamp);
    }

    /**
     * Shared by getLastUpdate and getPreviousUpdate; a null timestamp means no matching entry was
     * found.
     */
    private @Nullable DeploymentUpdate retrieveUpdate(AbstractDeploymentInfra infra, AbstractDeployment deployment, boolean includesAdminInfo, Long lastTimestamp) {
        if (lastTimestamp == null) {
            return null;
        }
        @Nullable DeploymentUpdate update = getUpdate(infra, deployment, lastTimestamp, includesAdminInfo);
        if (update != null) {
            // An update still marked in progress that was not saved during this session cannot be
            // running, so only the returned object is flipped to not in progress; the change is
            // not written back here.
            if (update.isInProgress() && !deploymentIdsWithUpdateSavedThisDssSession.contains(deployment.getKey())) {
                update.setInProgress(false);
            }
        }
        return update;
    }

    public void saveUpdate(DeploymentUpdate update) {
        File updateFile = dao.getUpdateFile(update);
        String absPath = updateFile.getAbsolutePath();
        try {
            dao.save(update, updateFile);
            // The deployment key is recorded only after a successful save, so a failed write never
            // makes a stale in-progress update look live.
            deploymentIdsWithUpdateSavedThisDssSession.add(update.getDeployment().getKey());
        } catch (IOException e) {
            // The IOException is logged and not rethrown, so callers cannot tell that the save
            // failed.
            logger.errorV(e, "Exception while storing deployment update at '%s'", absPath);
            return;
        }
    }

    public void deleteUpdate(@NonNull AbstractDeploymentInfra infra, @NonNull AbstractDeployment deployment, long startTimestamp) {
        dao.deleteUpdateDir(infra, deployment, startTimestamp);
    }

    public void deleteAllUpdates(@NonNull AbstractDeploymentInfra infra, @NonNull AbstractDeployment deployment) {
        dao.deleteAllUpdates(infra, deployment);
    }

    /**
     * Deletes the first dirs.size() - maxCount entries in the order listDirs returns them.
     * Example: 105 directories with a limit of 100 deletes the directories at indexes 0 to 4. A
     * null list or a count at or under the limit deletes nothing.
     */
    public void deleteUpdatesBeyondLimit(AbstractDeploymentInfra infra, AbstractDeployment deployment) {
        @Nullable List<File> dirs = dao.listDirs(infra, deployment);
        var maxCount = DKUApp.getParams().getIntParam(
                "dku.deployer.storedUpdateEntriesMaxCount",
                STORED_ENTRIES_MAX_COUNT);
        if (dirs == null || dirs.size() <= maxCount) {
            return;
        }
        var dirsToDeleteCount = dirs.size() - maxCount;
        logger.infoV("Deleting %d directories to maintain the limit of %d stored deployment update entries.", dirsToDeleteCount, maxCount);
        for (var i = 0; i < dirsToDeleteCount; i++) {
            File dirToDelete = dirs.get(i);
            dao.deleteUpdateDir(dirToDelete);
        }
    }

    /**
     * Clears the tag fields in place on the object passed in and returns that same object, so tags
     * do not appear as differences in the JSON diff.
     */
    private AbstractDeployment stripTags(AbstractDeployment deployment) {
        deployment.deploymentTag = null;
        deployment.creationTag = null;
        deployment.versionTag = null;
        return deployment;
    }

    private AbstractDeploymentInfra stripTags(AbstractDeploymentInfra infra) {
        infra.creationTag = null;
        infra.versionTag = null;
        return infra;
    }

    /**
     * Returns a DeploymentUpdateDiff containing the differences in the settings
     * of the two last DeploymentActions of type Update (the one saved at the
     * given timestamp and the one saved at the previous-highest timestamp)
     */
    public @NonNull DeploymentUpdateDiff getUpdateSettingsDiff(AbstractDeploymentInfra infra, AbstractDeployment deployment, long timestamp, boolean includesInfraDiff) throws IOException {
        String updatePath = dao.getUpdateDir(infra, deployment, timestamp).getAbsolutePath();
        logger.infoV("Calculating settings diff for update at '%s'", updatePath);
        // This empty diff is what every early return hands back, so callers always get a non-null
        // result.
        DeploymentUpdateDiff diff = new DeploymentUpdateDiff(false, new ArrayList<>());

        // Both updates are read with admin info requested so that their infra can be compared.
        // Infra may still be null, which is handled below.
        DeploymentUpdate currentUpdate = getUpdate(infra, deployment, timestamp, true);
        if (currentUpdate == null) {
            logger.warnV("Could not retrieve current update for '%s'; returning empty diff", updatePath);
            return diff;
        }
        DeploymentUpdate previousUpdate = getPreviousUpdate(infra, deployment, timestamp, true);
        if (previousUpdate == null) {
            logger.warnV("Could not retrieve previous update for '%s'; returning empty diff", updatePath);
            return diff;
        }

        String previousDeploymentJson = JSON.pretty(stripTags(previousUpdate.getDeployment()));
        String currentDeploymentJson = JSON.pretty(stripTags(currentUpdate.getDeployment()));
        GitModel.FileChange deploymentDiff = this.globalGitService.getStringDiff(previousDeploymentJson, currentDeploymentJson);
        // The deployment item is added even when the two JSON strings are identical.
        diff.items.add(new DeploymentUpdateDiff.Item("Deployment", deploymentDiff));

        // If either update lacks infra, hasInfraChange stays false and no infrastructure item is
        // added.
        if (currentUpdate.getInfra() == null) {
            logger.warnV("Current deployment update's infra is null for '%s'; returning diff without infra", updatePath);
            return diff;
        }

        if (previousUpdate.getInfra() == null) {
            logger.warnV("Previous deployment update's infra is null for '%s'; returning diff without infra", updatePath);
            return diff;
        }
        String previousInfraJson = JSON.pretty(stripTags(previousUpdate.getInfra()));
        String currentInfraJson = JSON.pretty(stripTags(currentUpdate.getInfra()));
        GitModel.FileChange infraDiff = this.globalGitService.getStringDiff(previousInfraJson, currentInfraJson);
        // A non-empty infra diff always raises the flag, but the full infrastructure item is
        // attached only when the caller asked for it.
        if (!infraDiff.isEmpty()) {
            diff.setHasInfraChange(true);
            if (includesInfraDiff) {
                diff.items.add(new DeploymentUpdateDiff.Item("Infrastructure", infraDiff));
            }
        }
        logger.infoV("Successfully calculated settings diff for update at '%s'", updatePath);
        return diff;
    }

    /**
     * Mutates the given status in place: for API service statuses, it nulls API keys on published
     * packages and test queries on endpoints. Other types are returned untouched, and null falls
     * through the instanceof check and is returned as null.
     */
    public AbstractDeploymentHeavyStatus trimHeavyStatus(@Nullable AbstractDeploymentHeavyStatus heavyStatus) {
        if (heavyStatus instanceof APIServiceDeploymentHeavyStatus apiHeavyStatus) {
            if (apiHeavyStatus.packages != null) {
                apiHeavyStatus.packages.forEach(p -> {
                    if (p instanceof PublishedApiServicePackageInfo apiPackage) {
                        apiPackage.apiKeys = null;
                    }
                });
            }

            if (apiHeavyStatus.endpoints != null) {
                apiHeavyStatus.endpoints.forEach(e -> e.testQueries = null);
            }
            return heavyStatus;
        } else {
            return heavyStatus;
        }
    }

    /**
     * The heavy status is trimmed before it is handed to the DAO, so the stored copy never
     * contains the cleared fields.
     */
    public void saveTrimmedHeavyStatus(long timestamp, AbstractDeploymentInfra infra, AbstractDeployment deployment, @Nullable AbstractDeploymentHeavyStatus heavyStatus) {
        this.dao.saveHeavyStatus(infra, deployment, timestamp, trimHeavyStatus(heavyStatus));
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.updates.service");
}
