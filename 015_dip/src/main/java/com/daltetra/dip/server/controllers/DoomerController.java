/*
 * Provides debug-access HTTP endpoints that act directly on the base data folder: listing, export
 * as a zip or raw file, bulk import from an uploaded zip, bulk delete, and sub-git invalidation.
 * Import runs unzipAsync, which writes small entries on a bounded thread pool and streams large
 * ones inline on the calling thread. It then runs invalidateConfigCache, which asks
 * transactionService to drop cached entries for written paths under config. A listed path is
 * skipped when its direct parent is also listed. Bulk delete feeds its path list to the same
 * invalidation once all deletions are done.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.transactions.git.jgit.MultiRepositoryProjectsGitManager;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DoomerController {
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService metaAuthService;


    /**
     * Creates directory and any missing ancestors, parents first, and appends each directory it
     * actually creates to created. A null directory ends the recursion, and a directory that
     * already exists is left alone. The second isDirectory check, made after the parents exist,
     * covers another unzip task creating the same directory meanwhile, because tasks run
     * concurrently and share created. If makeDirectory returns false, the call fails with
     * IOException.
     */
    private static void makeDirectoryRecursiveAndReturnCreated(final ReadWriteFS dstFS,
                                                               RelFile directory,
                                                               List<RelFile> created) throws IOException {
        if (directory != null && !dstFS.isDirectory(directory)) {
            makeDirectoryRecursiveAndReturnCreated(dstFS, directory.getParent(), created);
            if (dstFS.isDirectory(directory)) return;
            if (!dstFS.makeDirectory(directory))
                throw new IOException("Could not create directory " + directory);
            created.add(directory);
        }
    }

    /**
     * Splits on both / and \ so that a ".." segment is caught whichever separator the entry uses.
     * For example, "a/../b" and "a\..\b" return true, while "a..b" and "..a" do not.
     */
    private static boolean hasParentSegment(String entryName) {
        for (String segment : entryName.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extracts every entry of zis under dstDir. It returns each entry's target path plus every
     * directory created along the way, so a directory entry can appear twice. Reading stays on the
     * calling thread because ZipInputStream is sequential; only writes and directory creation go
     * to the pool.
     */
    public static List<RelFile> unzipAsync(ZipInputStream zis,
                                           ReadWriteFS dstFS,
                                           RelFile dstDir,
                                           int nThreads
                                          ) throws IOException, InterruptedException {
        // The queue holds at most 2 * nThreads tasks. Once it is full, CallerRunsPolicy makes the
        // reading thread run the task itself. This throttles reading and caps how many 2 MiB
        // buffers pending tasks can hold. Exceptions from caller-run tasks are still captured in
        // their Future.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                nThreads, nThreads,
                0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(2 * nThreads), new ThreadPoolExecutor.CallerRunsPolicy());
        // Synchronized because pool tasks append the directories they create while the reading
        // thread appends entry targets.
        List<RelFile> unzippedFiles = Collections.synchronizedList(new ArrayList<>());
        List<Future<?>> futures = new ArrayList<>();

        try {
            byte[] buffer = new byte[2 * 1024 * 1024];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (hasParentSegment(entry.getName())) {
                    throw new IOException("Invalid zip entry name: " + entry.getName());
                }
                RelFile targetFile = dstDir.appendChildPath(entry.getName());
                unzippedFiles.add(targetFile);

                if (entry.isDirectory()) {
                    futures.add(executor.submit(
                            () -> {
                                try {
                                    makeDirectoryRecursiveAndReturnCreated(dstFS, targetFile, unzippedFiles);
                                } catch (IOException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                    ));
                    continue;
                }

                // Fills the buffer until it is full or the entry ends. A read may return fewer
                // bytes than requested, so pos accumulates across calls.
                int pos = 0;
                boolean hasMore = true;
                // read file in buffer
                for (int read; pos < buffer.length; pos += read) {
                    read = zis.read(buffer, pos, buffer.length - pos);
                    if (read == -1) {
                        hasMore = false;
                        break;
                    }
                }
                // hasMore stays true whenever the buffer is filled. That includes an entry of
                // exactly 2,097,152 bytes: it takes this path, and copyLarge then copies nothing
                // more. This path writes synchronously through writeStream and makes no
                // makeDirectory call of its own.
                if (hasMore) {
                    // file does not fit in the buffer, directly stream to output
                    try (OutputStream os = dstFS.writeStream(targetFile)) {
                        os.write(buffer);
                        IOUtils.copyLarge(zis, os);
                    }
                } else {
                    // file fits in the buffer, write it asynchronously and use a fresh buffer for the next entry
                    final byte[] oldBuffer = buffer;
                    final int oldPos = pos;
                    // The submitted task keeps the old buffer, so the next entry cannot overwrite
                    // bytes that are not yet written. For example, a 10 KiB entry leaves oldPos =
                    // 10240, and the task writes exactly those 10240 bytes of oldBuffer.
                    buffer = new byte[oldBuffer.length];
                    futures.add(executor.submit(
                            () -> {
                                try {
                                    makeDirectoryRecursiveAndReturnCreated(dstFS, targetFile.getParent(), unzippedFiles);
                                    try (OutputStream os = dstFS.writeStreamNoMkdir(targetFile)) {
                                        os.write(oldBuffer, 0, oldPos);
                                    }
                                } catch (IOException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                    ));
                }
            }
            // All tasks must finish before their futures are inspected. The loop only logs while
            // waiting on a very long run.
            executor.shutdown();
            while(!executor.awaitTermination(1, TimeUnit.DAYS)) {
                logger.info("Waiting for async unzipper to finish");
            }
            // Task failures surface here. The first failing future in submission order is rethrown
            // as an IOException whose cause is the exception that task threw.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    throw new IOException("Async unzip task failed", e.getCause());
                }
            }
        } finally {
            // This is also reached when the read loop throws, for instance on a ".." entry name,
            // so the pool threads do not outlive the call.
            executor.shutdownNow();
        }
        return unzippedFiles;
    }


    /**
     * Keeps only paths under config, strips that first segment, and invalidates the shortest paths
     * first. A path is skipped when its direct parent is itself in the list. For config/projects
     * and config/projects/P, only projects is invalidated. The return value counts every stripped
     * path, skipped ones included, so that example returns 2.
     */
    private int invalidateConfigCache(List<RelFile> filesInDataDir) {
        List<RelFile> invalidatedFiles = new ArrayList<RelFile>();

        for (RelFile rf : filesInDataDir) {
            if (rf.isChildOf(RelFile.fromPath("config"))) {
                invalidatedFiles.add(rf.skipHead(1));
            }
        }

        // Sorting by length places a parent ahead of its children.
        invalidatedFiles.sort(Comparator.comparing(RelFile::length));

        HashSet<RelFile> alreadyInvalidatedFilesSet = new HashSet<>(invalidatedFiles);

        for (RelFile file : invalidatedFiles) {
            if (!file.isRoot() && alreadyInvalidatedFilesSet.contains(file.getParent()))
                continue;
            alreadyInvalidatedFilesSet.add(file);
            logger.info("INVALIDATED " + file);
            transactionService.invalidateCache(file);
        }

        return invalidatedFiles.size();
    }

    @AuditedCall({
            "msgType", "dump-datadir"
    })
    @RequestMapping({"/api/doomer/list-datadir"})
    @ResponseBody
    public List<RelFile> listDatadir(HttpServletRequest req, final HttpServletResponse resp,
                                        String path) throws Exception {
        // Each endpoint of this controller calls this debug-access check before it touches the
        // data folder.
        metaAuthService.verifyDebugAccess_NT(req, true);

        NativeFS dataDir = new NativeFS(DKUApp.getBaseFolderF());
        return dataDir.listFiles(path);
    }

    @AuditedCall({
            "msgType", "dump-datadir"
    })
    @RequestMapping(value = {"/api/doomer/mass-export"}, method = RequestMethod.GET)
    public void readDatadir(HttpServletRequest req, final HttpServletResponse resp,
                                        String path) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        NativeFS dataDir = new NativeFS(DKUApp.getBaseFolderF());

        // A directory is streamed to the response as a zip, and a single file as raw bytes. Any
        // other path fails with the resolved path in the message.
        if (dataDir.isDirectory(path)) {
            try (ZipWriteFS zip = new ZipWriteFS(resp.getOutputStream(), 1)) {
                FSUtils.newRecursiveCopy().from(dataDir, path).to(zip).run();
            }
        } else if (dataDir.isFile(path)) {
            try (InputStream is = dataDir.readStream(path)) {
                IOUtils.copyLarge(is, resp.getOutputStream());
            }
        } else {
            throw new RuntimeException(dataDir.resolve(RelFile.fromPath(path)) + " does not exist");
        }
    }

    @AuditedCall({
            "msgType", "mass-import"
    })
    @RequestMapping(value = {"/api/doomer/mass-import"}, method = RequestMethod.POST)
    @ResponseBody
    public long patchDatadir(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        try (ZipInputStream zis = new ZipInputStream(req.getInputStream())) {
            NativeFS dataDirFs = new NativeFS(DKUApp.getBaseFolderF(), true, true, false, FileContentFactory.DEFAULT);
            // Entries are extracted relative to the data folder root using four writer threads.
            // The returned count is the size of unzipAsync's list, so created directories are
            // included.
            List<RelFile> unzippedFiles = unzipAsync(zis, dataDirFs, RelFile.fromPath(""), 4);
            int nbInvalidatedFiles = invalidateConfigCache(unzippedFiles);
            logger.info("Imported " + unzippedFiles.size() + " files (invalidated " + nbInvalidatedFiles + " files)");
            return unzippedFiles.size();
        }
    }

    @AuditedCall({
            "msgType", "patch-datadir"
    })
    @RequestMapping(value = {"/api/doomer/mass-delete"}, method = RequestMethod.POST)
    public void massDelete(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam List<RelFile> paths) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        NativeFS dataDir = new NativeFS(DKUApp.getBaseFolderF());

        // Deletions run in parallel. checkedConsumer adapts deleteFileOrDirectory, which declares
        // checked exceptions, to the Consumer that forEach needs.
        paths.parallelStream().forEach(ExceptionUtils.checkedConsumer(dataDir::deleteFileOrDirectory));

        // Deleted config paths are invalidated the same way as imported ones, only after the
        // parallel deletions have finished.
        invalidateConfigCache(paths);
    }

    @AuditedCall({
            "msgType", "fix-subgits"
    })
    @RequestMapping(value = {"/api/doomer/fix-subgits"}, method = RequestMethod.POST)
    public void fixSubgits(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        IGitManager gitManager = transactionService.getGitManager();
        // With any other git manager, this endpoint does nothing.
        if (gitManager instanceof MultiRepositoryProjectsGitManager) {
            ((MultiRepositoryProjectsGitManager)gitManager).invalidateSubGits();
        }
    }

    private final static Logger logger = Logger.getLogger(DoomerController.class);
}
