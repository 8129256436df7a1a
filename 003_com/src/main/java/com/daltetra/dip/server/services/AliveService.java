/*
 * Reports whether the instance, and a given project, should count as alive, using marker files
 * under the run directory as manual not-alive switches. The instance is alive unless its marker
 * file exists. A project is alive only if the instance is alive, the project's own marker is
 * absent, the project exists, and every webapp backend of the project reports ready. All public
 * methods synchronize on the service, so marker changes and checks never interleave, and
 * isProjectAlive keeps that lock while it waits on backends.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.WebAppsService;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AliveService {
    TransactionService transactionService;
    IProjectsService projectsService;
    WebAppsService webAppsService;

    public AliveService(@Autowired TransactionService transactionService, @Autowired IProjectsService projectsService,
                        @Autowired WebAppsService webAppsService) {
        this.transactionService = transactionService;
        this.projectsService = projectsService;
        this.webAppsService = webAppsService;
    }

    /**
     * alive and forcedNotAlive are never both true; both false means not alive for another reason,
     * such as an unknown project or a backend that is not ready.
     */
    public static class AlivenessStatus {
        public boolean alive;
        public boolean forcedNotAlive;
    }

    public synchronized AlivenessStatus isAlive() {
        AlivenessStatus status = new AlivenessStatus();
        // isFile is false for a directory, so a directory at the marker path does not force
        // not-alive.
        boolean forcedNotAlive = getNotAliveFile().isFile();
        if (forcedNotAlive) {
            status.forcedNotAlive = true;
        } else {
            status.alive = true;
        }
        return status;
    }
    /**
     * Creating a marker that already exists changes nothing.
     */
    public synchronized void setNotAlive() throws IOException {
        logger.info("Setting instance as not-alive");
        DKUFileUtils.createIfNotExists(getNotAliveFile());
    }
    public synchronized void setAlive() throws IOException {
        logger.info("Setting instance as alive");
        File notAliveFile = getNotAliveFile();
        if (notAliveFile.isFile()) {
            com.daltetra.dip.utils.DKUFileUtils.forceDelete(notAliveFile);
        }
    }
    private File getNotAliveFile() {
        return DKUApp.getFile("run", "instance-not-alive.txt");
    }


    public synchronized AlivenessStatus isProjectAlive(String projectKey) throws IOException {
        AlivenessStatus instanceAliveness = isAlive();
        // The instance status is returned unchanged, so forcedNotAlive here reflects the instance
        // marker, not the project's.
        if (!instanceAliveness.alive) {
            return instanceAliveness;
        }

        AlivenessStatus status = new AlivenessStatus();
        boolean forcedNotAlive = getProjectNotAliveFile(projectKey).isFile();
        if (forcedNotAlive) {
            status.forcedNotAlive = true;
            return status;
        }

        // Unknown project: reported as not alive, without being forced
        try (Transaction ignored = transactionService.beginRead()) {
            if (projectsService.getOrNullUnsafe(projectKey) == null) {
                return status;
            }
        }

        // Both settings are read on every call, with defaults of 5 threads and 30000 ms.
        int poolSize = DKUApp.getParams().getIntParam("dku.webapp.backendReadiness.threadPoolSize", 5);
        int totalTimeout = DKUApp.getParams().getIntParam("dku.webapp.backendReadiness.totalTimeoutMS", 30000);
        // The executor is created per call and closed by try-with-resources once the statuses are
        // in.
        try(DKUExecutors.DKUExecutor webappBackendStatusExecutor = new DKUExecutors.DKUExecutor(poolSize, "isProjectAliveExecutor", "isProjectAlive-%d", totalTimeout)) {
            List<WebAppsService.BackendInfo> infoList = webAppsService.getBackendInfoListForProject_NT(webappBackendStatusExecutor, projectKey, true, false);
            // Alive only if no backend has a status other than BACKEND_READY; statuses [READY,
            // READY] give true, one non-ready entry gives false, and an empty list gives true.
            status.alive = infoList.stream().filter(s -> !WebAppsService.Status.BACKEND_READY.equals(s.status)).findFirst().isEmpty();
        }

        return status;
    }
    public synchronized void setProjectNotAlive(String projectKey) throws IOException {
        logger.infoV("Setting project %s as not-alive", projectKey);
        DKUFileUtils.createIfNotExists(getProjectNotAliveFile(projectKey));
    }
    public synchronized void setProjectAlive(String projectKey) throws IOException {
        logger.infoV("Setting project %s as alive", projectKey);
        File notAliveFile = getProjectNotAliveFile(projectKey);
        if (notAliveFile.isFile()) {
            com.daltetra.dip.utils.DKUFileUtils.forceDelete(notAliveFile);
        }
    }
    private File getProjectNotAliveFile(String projectKey) {
        // The key goes into the name unchanged: key "ABC" gives project-ABC-not-alive.txt.
        return DKUApp.getFile("run", String.format("project-%s-not-alive.txt", projectKey));
    }

    private static DKULogger logger = DKULogger.getLogger(AliveService.class.getCanonicalName());
}
