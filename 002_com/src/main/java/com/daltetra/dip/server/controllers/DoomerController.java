/*
 * Debug endpoints under /api/doomer that list, export, overwrite and delete files in the
 * application's base folder, and that create or remove discussions in bulk. Each handler first
 * calls verifyDebugAccess_NT on the request before touching anything. Import streams a zip from
 * the request body into the base folder through unzipAsync, which hands small entries to a thread
 * pool. The written paths then go to invalidateConfigCache so cached configuration under config is
 * reloaded, and mass delete reuses the same invalidation. The discussion endpoints work on both
 * the internal database and the discussions cache; creation writes the database first and the
 * cache second.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.DiscussionsCacheService;
import com.daltetra.dip.discussions.DiscussionsInternalDB;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.transactions.git.jgit.MultiRepositoryProjectsGitManager;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class DoomerController {
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService metaAuthService;
    @Autowired private DiscussionsService discussionsService;
    @Autowired private DiscussionsInternalDB discussionsInternalDB;
    @Autowired private DiscussionsCacheService discussionsCacheService;

    /**
     * Creates directory and any missing ancestors, parents first through the recursion, and
     * appends each directory it actually creates to created; existing directories are not added.
     * After the ancestors are made it checks again, so a directory that now exists is neither
     * created nor listed. It throws when makeDirectory reports failure.
     */
    private static void makeDirectoryRecursiveAndReturnCreated(ReadWriteFS dstFS, RelFile directory, List<RelFile> created) throws IOException {
        // Recursion stops at a null parent or at the first directory that already exists.
        if (directory == null || dstFS.isDirectory(directory)) return;
        makeDirectoryRecursiveAndReturnCreated(dstFS, directory.getParent(), created);
        if (!dstFS.isDirectory(directory)) {
            if (!dstFS.makeDirectory(directory)) {
                throw new IOException("Could not create directory " + directory);
            }
            created.add(directory);
        }
    }

    /**
     * Splits on both / and \ so a .. element is rejected whichever separator the archive uses. For
     * example, a/../b and a\..\b both throw, while a/..b passes because only whole elements are
     * compared.
     */
    private static void checkZipEntryName(String name) throws IOException {
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                throw new IOException("Invalid zip entry name: " + name);
            }
        }
    }

    /**
     * Extracts every entry under dstDir and returns the target path of each entry plus each
     * directory created along the way, so a directory entry that gets created appears twice. Only
     * the reading thread touches zis; file bytes reach a task only after they are fully read.
     */
    public static List<RelFile> unzipAsync(ZipInputStream zis, ReadWriteFS dstFS, RelFile dstDir, int nThreads) throws IOException, InterruptedException {
        // Fixed pool of nThreads with a queue of 2 * nThreads. When the queue is full,
        // CallerRunsPolicy runs the task on the reading thread, which pauses reading. With
        // nThreads 4, at most 4 running and 8 queued file tasks each hold a 2 MiB buffer, about 24
        // MiB besides the one being filled.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(nThreads, nThreads, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2 * nThreads), new ThreadPoolExecutor.CallerRunsPolicy());

        // Synchronized because pool tasks append created directories while this thread appends
        // entry targets.
        List<RelFile> unzippedFiles = Collections.synchronizedList(new ArrayList<>());
        List<Future<?>> futures = new ArrayList<>();
        try {
            // 2 MiB: entries that fit are written by a pool task, larger ones on this thread.
            byte[] buffer = new byte[2 * 1024 * 1024];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Checked before the path is built, so one name with a .. element aborts the whole
                // import with an IOException.
                checkZipEntryName(entry.getName());
                RelFile targetFile = dstDir.appendChildPath(entry.getName());
                unzippedFiles.add(targetFile);
                if (entry.isDirectory()) {
                    futures.add(executor.submit(() -> {
                        try {
                            makeDirectoryRecursiveAndReturnCreated(dstFS, targetFile, unzippedFiles);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }));
                    continue;
                }
                // Try to get the whole file into the buffer, since zip doesn't
                // always return as much as it can on each call
                int pos = 0;
                boolean hasMore = true;
                // hasMore stays true only when the buffer filled without reaching the entry's end.
                // An entry of exactly 2 MiB also takes that path, and the follow-up copy then
                // moves zero bytes.
                while (pos < buffer.length) {
                    int read = zis.read(buffer, pos, buffer.length - pos);
                    if (read == -1) {
                        hasMore = false;
                        break;
                    }
                    pos += read;
                }
                if (hasMore) {
                    // Buffer is full: write it and stream the rest of the entry synchronously
                    try(OutputStream os = dstFS.writeStream(targetFile)) {
                        // The full buffer goes out first, then the remainder straight from zis;
                        // this stays on the reading thread because the stream can't be shared with
                        // a task.
                        os.write(buffer);
                        IOUtils.copyLarge(zis, os);
                    }
                } else {
                    // The filled buffer is handed to the task and a fresh one allocated, so the
                    // next entry can't overwrite bytes the task has yet to write.
                    final byte[] oldBuffer =  buffer;
                    final int oldPos = pos;
                    buffer = new byte[buffer.length];
                    futures.add(executor.submit(() -> {
                        try {
                            // The parent is made first so writeStreamNoMkdir can open the file;
                            // parents created here are recorded in the result.
                            makeDirectoryRecursiveAndReturnCreated(dstFS, targetFile.getParent(), unzippedFiles);
                            try(OutputStream os = dstFS.writeStreamNoMkdir(targetFile)) {
                                os.write(oldBuffer, 0, oldPos);
                            } catch (IOException e) {
                                // Checked exceptions are wrapped because the lambda can't throw
                                // them; they surface later through Future.get.
                                throw new RuntimeException(e);
                            }
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }));

                }
            }
            // No more tasks are accepted, but queued ones still run.
            executor.shutdown();
            // Not using normal awaitTermination because we log inside while waiting
            while (!executor.awaitTermination(1, TimeUnit.DAYS)) {
                logger.info("Waiting for async unzipper to finish");
            }
            // Failures are checked only after every task has finished. The first failed future in
            // submission order is rethrown as an IOException whose cause is the wrapping
            // RuntimeException.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    throw new IOException("Async unzip task failed", e.getCause());
                }
            }
        } finally {
            // After a normal run the pool has already terminated and this does nothing; after an
            // exception it interrupts running tasks and drops queued ones.
            executor.shutdownNow(); // do not wait for current task
        }
        return unzippedFiles;
    }

    /**
     * Keeps only paths under config and drops the leading config element. It then invalidates the
     * transaction cache for each remaining path whose direct parent isn't already in the set. For
     * example, receiving config/projects/A and config/projects/A/params.json invalidates only
     * projects/A. The return value counts every config path found, skipped ones included.
     */
    private int invalidateConfigCache(List<RelFile> filesInDataDir) {
        List<RelFile> invalidatedFiles = new ArrayList<>();
        // Add all the config files affected
        for (RelFile rf : filesInDataDir) {
            if (rf.isChildOf(RelFile.fromPath("config"))) {
                invalidatedFiles.add(rf.skipHead(1));
            }
        }
        // Sort elements by their path lengths
        invalidatedFiles.sort(Comparator.comparing(RelFile::length));
        // Minimize subset of invalided config paths that aren't children of currently invalidated paths
        HashSet<RelFile> alreadyInvalidatedFilesSet = new HashSet<>(invalidatedFiles);
        for (RelFile file : invalidatedFiles) {
            // Only the direct parent is checked: given projects/A and projects/A/x/y.json but no
            // projects/A/x, both are invalidated. The set holds every config path from the start,
            // so a skipped path still counts as present for its children.
            if (!file.isRoot() && alreadyInvalidatedFilesSet.contains(file.getParent())) continue;
            alreadyInvalidatedFilesSet.add(file);
            logger.info("INVALIDATED " + file);
            transactionService.invalidateCache(file);
        }
        return invalidatedFiles.size();
    }

    /**
     * Lists entries under path, taken from the request and relative to the base folder, returned
     * as JSON.
     */
    @AuditedCall({"msgType", "dump-datadir"})
    @RequestMapping("/api/doomer/list-datadir")
    public @ResponseBody List<RelFile> listDatadir(HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        NativeFS dataDir = NativeFS.from(DKUApp.getBaseFolderF()).build();
        return dataDir.listFiles(path);
    }

    @AuditedCall({"msgType", "dump-datadir"})
    @RequestMapping(value = {"/api/doomer/mass-export"}, method = RequestMethod.GET)
    public void readDatadir(HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        NativeFS dataDir = NativeFS.from(DKUApp.getBaseFolderF()).build();
        // A directory is streamed as a zip built on the fly with the fastest compression; a single
        // file is copied raw. Anything else fails with the resolved path in the message.
        if (dataDir.isDirectory(path)) {
            try(ZipWriteFS zip = new ZipWriteFS(resp.getOutputStream(), Deflater.BEST_SPEED)) {
                FSUtils.newRecursiveCopy().from(dataDir, path).to(zip).run();
            }
        } else if(dataDir.isFile(path)) {
            try(InputStream is = dataDir.readStream(path)) {
                IOUtils.copyLarge(is, resp.getOutputStream());
            }
        } else {
            throw new RuntimeException(dataDir.resolve(RelFile.fromPath(path)) + " does not exist");
        }
    }

    /**
     * Returns the count from unzipAsync, which includes directories created for the entries and
     * not only the entries themselves.
     */
    @AuditedCall({"msgType", "mass-import"})
    @RequestMapping(value = {"/api/doomer/mass-import"}, method = RequestMethod.POST)
    public @ResponseBody long patchDatadir(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        try (ZipInputStream zis = new ZipInputStream(req.getInputStream())) {
            // Allow writing anything, and don't do atomicWrite, since the config cache is invalidated afterwards
            ReadWriteFS dataDirFs = NativeFS.from(DKUApp.getBaseFolderF()).skipFileTypeCheck(true).atomicWrite(false).rejectSymlinks(false).build();
            // Entry names are taken relative to the base folder root, with 4 worker threads.
            List<RelFile> unzippedFiles = unzipAsync(zis, dataDirFs, RelFile.fromPath(""), 4);
            int nbInvalidatedFiles = invalidateConfigCache(unzippedFiles);
            logger.info("Imported " + unzippedFiles.size() + " files (invalidated " + nbInvalidatedFiles + " files)");
            return unzippedFiles.size();
        }
    }

    @AuditedCall({"msgType", "patch-datadir"})
    @RequestMapping(value = {"/api/doomer/mass-delete"}, method = RequestMethod.POST)
    public void massDelete(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<RelFile> paths) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        ReadWriteFS dataDir = NativeFS.from(DKUApp.getBaseFolderF()).build();
        // Paths are deleted in parallel. The same requested paths, not what was found on disk,
        // then drive cache invalidation.
        paths.parallelStream().forEach(ExceptionUtils.checkedConsumer(file -> {
            dataDir.deleteFileOrDirectory(file);
        }));
        invalidateConfigCache(paths);
    }

    @AuditedCall({"msgType", "fix-subgits"})
    @RequestMapping(value = {"/api/doomer/fix-subgits"}, method = RequestMethod.POST)
    public void fixSubgits(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);
        // Only the multi-repository git manager has sub-repositories to invalidate; with any other
        // manager the call does nothing.
        IGitManager gitManager = transactionService.getGitManager();
        if (gitManager instanceof MultiRepositoryProjectsGitManager) {
            ((MultiRepositoryProjectsGitManager) gitManager).invalidateSubGits();
        }
    }

    @AuditedCall({"msgType", "delete-discussions"})
    @RequestMapping(value = "api/doomer/delete-discussions", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteDiscussions(HttpServletRequest req) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);
        var discussions = discussionsService.getAllDiscussions();
        for (Map.Entry<TaggableObjectsService.TaggableObjectRef, List<Discussion>> entry : discussions.entrySet()) {
            String projectKey = entry.getKey().projectKey;
            // Clone projects are matched by the DOOMER_CLONE_ prefix, and discussions without a
            // project key are left alone. Cache entries are removed one by one first, then the
            // database rows in a single call using the % pattern.
            if (projectKey != null && projectKey.startsWith("DOOMER_CLONE_")) {
                for (Discussion discu : entry.getValue())
                    discussionsCacheService.deleteDiscussion(entry.getKey(), discu.id, false);
            }
        }
        discussionsInternalDB.deleteDiscussionsForProject("DOOMER_CLONE_%");
    }

    @AuditedCall({"msgType", "create-discussion"})
    @RequestMapping(value = "api/doomer/create-discussions", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void createDiscussions(HttpServletRequest req, @RequestParam List<String> projectKeys, @RequestParam int datasetCount, @RequestParam int discussionCount)
        throws Exception {
        var authCtx = metaAuthService.verifyDebugAccess_NT(req, true);

        List<Discussion> discussions = new ArrayList<>();

        // Builds projectKeys × datasetCount × discussionCount discussions, each with one reply
        // from the caller. For example, 2 projects, 3 datasets and 5 discussions give 30, on
        // objects fake_dataset_copy_0 to fake_dataset_copy_2 with topics Topic number 0 to Topic
        // number 4.
        for (String projectKey : projectKeys) {
            // Loop on the datasets for this project
            for (int i = 0; i < datasetCount; ++i) {
                // Create the discussions
                for (int j = 0; j < discussionCount; ++j) {
                    Discussion discussion = new Discussion(SecretKeyGenerator.generate(8), projectKey, null, "fake_dataset_copy_%d".formatted(i), ITaggingService.TaggableType.DATASET, "Topic number %d".formatted(j), 0L, null, 0L);

                    Discussion.DiscussionReply reply = new Discussion.DiscussionReply(SecretKeyGenerator.generate(8), "Bla bla bla %d".formatted(j), authCtx.getIdentifier(), System.currentTimeMillis(), 0L);

                    discussion.addReply(reply);
                    discussions.add(discussion);
                }

            }
        }


        // Flush to db
        discussionsInternalDB.massImportDiscussions(discussions);
        // Import into the cache without events
        for (Discussion discussion : discussions) {
            // Runs only after the whole batch is in the database, so a failed database import
            // leaves the cache unchanged.
            discussionsCacheService.importDiscussion_NoEvent(discussion);
        }
    }

    private static final Logger logger = Logger.getLogger(DoomerController.class);
}
