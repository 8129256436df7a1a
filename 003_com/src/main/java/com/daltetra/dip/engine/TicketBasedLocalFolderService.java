/*
 * Hands each API ticket a private scratch folder under the app's tmp/ticket-folders directory and
 * deletes those folders once they are no longer needed. getTicketFolder creates a ticket's folder
 * lazily and records it in a shared synchronized map. Two paths remove folders: a pubsub event
 * when a ticket expires, and a single background thread that also clears folders that were
 * recently untouched or are untracked. Every create and delete for one ticket runs under the same
 * named lock, so a folder is not deleted while it is being set up or touched.
 * schedulePeriodicCleanup must run before any other method, because it rebuilds the base folder
 * and starts both cleanup paths.
 */
package com.daltetra.dip.engine;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.BackendAPITicketExpiredEvent;
import com.daltetra.dip.server.services.IPubSubService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TicketBasedLocalFolderService {
    @Autowired
    private IPubSubService pubSubService;

    private final File baseFolder;
    /**
     * Maps each ticket to its folder; the map is the only record of which folders on disk are
     * live. It is a synchronized map, but iterating its views still needs a block synchronized on
     * the map, as the reclaim methods do.
     */
    private final Map<APITicketService.Ticket, File> ticketFolders;
    /**
     * Uses one thread, so two periodic cleanups never overlap each other.
     */
    private final ScheduledExecutorService periodicExecutor;

    private static final DKULogger logger = DKULogger.getLogger("dku.engine.ticketFolders");

    public TicketBasedLocalFolderService() {
        this.baseFolder = DKUApp.getFile("tmp", "ticket-folders");
        this.ticketFolders = Collections.synchronizedMap(new HashMap<>());
        this.periodicExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
            .setNameFormat("TicketFolderCleaner").build());
    }

    @PostConstruct
    public void schedulePeriodicCleanup() throws IOException {
        // Folders from an earlier run are not in the new, empty map, so the whole base folder is
        // wiped at startup. The restrictive ACL mask is removed first so that the delete can reach
        // files granted to other users.
        if (DKUFileUtils.exists(baseFolder)) {
            FilesystemACLUtils.removeACLRestrictiveMask(baseFolder);
            DKUFileUtils.deleteDirectory(baseFolder);
        }
        DKUFileUtils.mkdirs711(baseFolder);

        pubSubService.subscribe("backend-api-ticket-expired", e -> {
            BackendAPITicketExpiredEvent evt = (BackendAPITicketExpiredEvent) e;
            // Passes false so that an expired ticket's folder is deleted even if its keep file was
            // touched a moment ago.
            reclaimFolder(evt.getTicket(), false);
        });

        int cleanupPeriod = DKUApp.getParams().getIntParam("dku.engine.ticketFolders.cleanupPeriodInMinutes", 5);
        logger.infoV("Scheduling periodic cleanup of unused ticket folders every %d minutes, starting in %d minutes", cleanupPeriod, cleanupPeriod);
        // The first run waits one full period; with the default of 5 the first cleanup is at 5
        // minutes, then 5 minutes after each run ends.
        periodicExecutor.scheduleWithFixedDelay(this::reclaimFolders, cleanupPeriod, cleanupPeriod, TimeUnit.MINUTES);
    }

    @PreDestroy
    public void shutdownExecutor() {
        periodicExecutor.shutdownNow();
    }

    /**
     * This name is shared with reclaimFolder, so creating, touching and deleting one ticket's
     * folder are serialized, while different tickets do not block each other.
     */
    private static String ticketLockName(APITicketService.Ticket ticket) {
        return String.format("dku.ticket-folder.%s", ticket.getId());
    }

    private static File keepFileFor(File folder) {
        return DKUApp.getFile(folder, "keep.txt");
    }

    /**
     * The name is random, so a folder path cannot be derived from the ticket.
     */
    private File newTicketFolder() {
        String name = "ticket-folder_" + SecretKeyGenerator.generate(16);
        return DKUApp.getFile(baseFolder, name);
    }

    public String getTicketFolder(APITicketService.Ticket ticket, String projectKey) throws IOException, DKUSecurityException, InterruptedException {
        String lockName = ticketLockName(ticket);
        try (AutoCloseableLock lock = NamedLock.acquire(lockName)) {
            // The map entry is added before the directory exists. A folder found on disk by
            // reclaimUntrackedFolders is therefore already tracked.
            File folder = ticketFolders.computeIfAbsent(ticket, t -> newTicketFolder());
            if (DKUFileUtils.exists(folder)) {
                // Touching keep.txt refreshes its modification time, which is the only thing
                // wasRecentlyTouched checks.
                FileUtils.touch(keepFileFor(folder));
            } else {
                logger.info(String.format("Initialize ticket folder %s", folder.getAbsolutePath()));
                // The folder is created with owner-only permissions, and then the ticket's auth
                // context gets full ACLs on it for the given project.
                DKUFileUtils.mkdirs700(folder);
                FileUtils.touch(keepFileFor(folder));
                AuthCtx authCtx = ticket.getViaAuthCtx();
                FilesystemACLUtils.grantFSFullACLs(authCtx, projectKey, folder);
            }
            return folder.getAbsolutePath();
        }
    }

    private void reclaimFolder(APITicketService.Ticket ticket, boolean unlessRecentlyTouched) {
        String lockName = ticketLockName(ticket);
        try (AutoCloseableLock lock = NamedLock.acquire(lockName)) {
            File folder = ticketFolders.get(ticket);
            if (folder == null) {
                return;
            }
            // Used by the periodic pass so that a folder in active use is kept until the next run.
            if (unlessRecentlyTouched && wasRecentlyTouched(folder)) {
                return;
            }
            deleteFolder(folder);
            // deleteFolder logs its own IOException and does not rethrow it, so the entry is
            // removed even if the delete fails.
            ticketFolders.remove(ticket);
        } catch (Exception e) {
            logger.error(String.format("Cannot reclaim ticket folder for ticket: %s", ticket.getId()), e);
        }
    }

    private void reclaimFolders() {
        try {
            // Untouched folders go first, so any folder reclaimed here is also gone from the map
            // by the time untracked folders are scanned.
            reclaimUntouchedFolders();
            reclaimUntrackedFolders();
        } catch (Exception e) {
            logger.error("Cannot reclaim ticket folders", e);
        }
    }

    private void reclaimUntouchedFolders() {
        Set<APITicketService.Ticket> tickets;
        synchronized (ticketFolders) {
            // The keys are copied under the map's monitor and the locks are taken outside it, so
            // this method never holds both the map and a ticket lock.
            tickets = new HashSet<>(ticketFolders.keySet());
        }
        for (APITicketService.Ticket ticket : tickets) {
            reclaimFolder(ticket, true);
        }
    }

    private void reclaimUntrackedFolders() {
        // The directory is listed before the map is copied. Because getTicketFolder adds to the
        // map before mkdirs, a folder created during the scan is either missing from the listing
        // or present in the copy.
        File[] folders = baseFolder.listFiles();
        if (folders == null) {
            return;
        }

        Set<File> trackedFolders;
        synchronized (ticketFolders) {
            trackedFolders = new HashSet<>(ticketFolders.values());
        }

        Set<String> trackedPaths = trackedFolders.stream().map(File::getAbsolutePath).collect(Collectors.toSet());
        for (File folder : folders) {
            if (!trackedPaths.contains(folder.getAbsolutePath())) {
                if (folder.isDirectory()) {
                    logger.info(String.format("Deleting untracked folder: %s", folder.getAbsolutePath()));
                    deleteFolder(folder);
                } else {
                    logger.warn(String.format("Deleting unexpected untracked file in ticket folder: %s", folder.getAbsolutePath()));
                    try {
                        DKUFileUtils.delete(folder);
                    } catch(IOException e) {
                        logger.error(String.format("Cannot delete file: %s", folder.getAbsolutePath()), e);
                    }
                }
            }
        }
    }

    private static boolean wasRecentlyTouched(File folder) {
        File keepFile = keepFileFor(folder);
        BasicFileAttributes attrs = DKUFileUtils.getAttributesNoFollowLinksOrNull(keepFile);
        if (attrs == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        long lastModified = attrs.lastModifiedTime().toMillis();
        long delay = DKUApp.getParams().getLongParam("dku.engine.ticketFolders.reclaimAfterDelayInSeconds", 60L);
        // The delay is never shorter than 60 seconds. For example, a setting of 30 becomes 60, and
        // a keep file modified 45 s ago gives 45000 < 60000, so the folder is kept.
        delay = Math.max(delay, 60L);
        return now - lastModified < delay * 1000L;
    }

    private static void deleteFolder(File folder) {
        try {
            if (DKUFileUtils.exists(folder)) {
                // The ACL mask is cleared before the recursive delete, as at startup.
                FilesystemACLUtils.removeACLRestrictiveMask(folder);
                DKUFileUtils.deleteDirectory(folder);
                logger.info(String.format("Reclaimed ticket folder: %s", folder.getAbsolutePath()));
            }
        } catch (IOException e) {
            logger.error(String.format("Cannot reclaim ticket folder: %s", folder.getAbsolutePath()), e);
        }
    }
}
