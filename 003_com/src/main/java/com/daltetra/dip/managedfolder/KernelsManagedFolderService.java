/*
 * Handles managed-folder requests: lookup, listing, single-file and whole-folder download,
 * background zip preparation, upload, clearing, deletion, decompression, partition path reporting
 * and direct root access. Most entry points read the folder definition from the DAO inside a short
 * read transaction and close it. They then build a ManagedFolderHandler with the caller's AuthCtx
 * and do the filesystem work outside any transaction, which is what the
 * assertNoAttachedTransaction calls demand of their callers. The listing overloads all end in
 * handler.listFS, with partitions resolved from the folder's stored selection or from a path
 * identifier. Downloads stream through the two sendFileAsUrl overloads, while zip preparation and
 * deletion run as futures through FutureService and report progress per item.
 */
package com.daltetra.dip.managedfolder;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper.LocationInfo;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper.LocationInfoType;
import com.daltetra.dip.datasets.LatestPartitionsSelector;
import com.daltetra.dip.datasets.fs.FSDatasetUtils;
import com.daltetra.dip.datasets.fs.LocalFSProvider;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.export.output.ExportToStream;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.fs.FSProvider.FSBrowseStrategy;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.managedfolder.ManagedFolderHandler.ManagedFolderListing;
import com.daltetra.dip.managedfolder.ManagedFolderHandler.ManagedFolderListingItem;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KernelsManagedFolderService {
    /**
     * Static, so one logger under this category is shared by every instance of the service.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.managedfolders.kernels");

    /**
     * Injected by Spring; runs the background zip and delete jobs and returns their FutureResponse
     * handles.
     */
    @Autowired private FutureService futureService;
    @Autowired private ManagedFolderDAO dao;
    @Autowired private TransactionService transactionService;
    @Autowired private IImpersonationResolverService impersonationResolverService;

    public ManagedFolder getOrNull(String pjName, String mfId) throws IOException {
        return dao.getOrNull(pjName, mfId);
    }

    public ManagedFolder getMandatory(String pjName, String mfId) throws IOException {
        return dao.getMandatory(pjName, mfId);
    }

    /**
     * Tries the argument as an id first, then falls back to a case-sensitive match on each
     * folder's display name in DAO list order, so the first folder with that name wins when names
     * repeat. Throws NotFoundException when neither lookup matches.
     */
    public ManagedFolder lookupMandatoryUnsafe(String pjName, String name) throws IOException {
        ManagedFolder ret = dao.getOrNullUnsafe(pjName, name);
        if (ret != null) {
            return ret;
        }
        for (ManagedFolder mf : dao.listUnsafe(pjName)) {
            if (mf.name.equals(name)) {
                return mf;
            }
        }
        throw new NotFoundException("Managed folder name not found: " + name + " in " + pjName);
    }

    public List<ManagedFolder> list(String pjName) throws IOException {
        return dao.list(pjName);
    }

    /**
     * The read transaction only covers loading the definition and is closed before delegating, so
     * the listing runs with no attached transaction, as the delegate's own assertion requires.
     */
    public ManagedFolderHandler.ManagedFolderListing handleListFSRequest_NT(final AuthCtx authCtx, String projectKey, String id, String path, boolean withChildViews) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        ManagedFolder odb;
        try (Transaction t = transactionService.beginRead()) {
            odb = dao.getMandatoryUnsafe(projectKey, id);
        }
        return handleListFSRequest_NT(authCtx, odb, path, withChildViews);
    }
    /**
     * Shorthand with a null enumeration limit, which the downstream overloads treat as unlimited.
     */
    public ManagedFolderListing handleListFSRequest_NT(AuthCtx authCtx, String projectKey, String id) throws Exception {
        return handleListFSRequest_NT(authCtx, projectKey, id, null);
    }

    public ManagedFolderListing handleListFSRequest_NT(AuthCtx authCtx, String projectKey, String id, Integer enumerationLimit) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        ManagedFolder odb;
        try (Transaction t = transactionService.beginRead()) {
            odb = dao.getMandatoryUnsafe(projectKey, id);
        }
        return handleListFSRequest_NT(authCtx, odb, enumerationLimit);

    }


    /**
     * Chooses what to list from the folder's stored selection. A missing selection is treated as
     * all partitions, and an unpartitioned folder is listed with a null partition. Child views are
     * never requested on this path.
     */
    private ManagedFolderListing handleListFSRequest_NT(AuthCtx authCtx, ManagedFolder odb, Integer enumerationLimit) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        PartitioningScheme partitioningScheme = odb.getPartitioningSchema();
        if (partitioningScheme.isPartitioned()) {
            ManagedFolderSelection selection = odb.selection;
            if (selection == null)
                selection = ManagedFolderSelection.newAll();

            switch(selection.partitionSelectionMethod) {
            case ALL:
                return handleListFSRequest_NT(authCtx, odb, Partition.newALL(partitioningScheme), false, enumerationLimit);
            case LATEST_N:
                // LatestPartitionsSelector decides which partitions count as the latest
                // latestPartitionsN for this folder.
                return handleListFSRequest_NT(authCtx, odb, LatestPartitionsSelector.select(authCtx, odb, selection.latestPartitionsN), false, enumerationLimit);
            case SELECTED:
                List<String> selectedPartitions = selection.selectedPartitions;
                // A null list becomes empty, so the List overload's loop never runs and an empty
                // listing comes back with folderPath unset.
                if (selectedPartitions == null) {
                    selectedPartitions = Lists.newArrayList();
                }
                final List<Partition> partitions = Lists.newArrayList();
                for(String partitionId: selectedPartitions) {
                    partitions.add(PartitionFactory.fromIdentifier(partitioningScheme, partitionId));
                }
                return handleListFSRequest_NT(authCtx, odb, partitions, false, enumerationLimit);
            // Reached only if the enum gains a value this switch does not handle.
            default:
                throw new NotImplementedException("Unknown partition selection type");
            }
        } else {
            // The cast picks the single-Partition overload; a bare null would be ambiguous between
            // Partition and List<Partition> and would not compile.
            return handleListFSRequest_NT(authCtx, odb, (Partition)null, false, enumerationLimit);
        }
    }


    public ManagedFolderListing handleListFSRequest_NT(AuthCtx authCtx, ManagedFolder odb, final Partition partition, final boolean withChildViews) throws Exception {
        return handleListFSRequest_NT(authCtx, odb, partition, withChildViews, null);
    }
    /**
     * The handler is closed by try-with-resources as soon as listFS returns, so the listing must
     * not depend on it afterwards.
     */
    public ManagedFolderListing handleListFSRequest_NT(AuthCtx authCtx, ManagedFolder odb, final Partition partition, final boolean withChildViews, Integer enumerationLimit) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        try (ManagedFolderHandler fh = (ManagedFolderHandler) odb.buildHandler(authCtx)) {
            return fh.listFS(partition, true, withChildViews, enumerationLimit);
        }
    }

    /**
     * Here the path is read as a partition identifier, and only when the folder is partitioned and
     * the path is not blank. In every other case, including a partitioned folder with a blank
     * path, the non-partitioned partition is listed.
     */
    public ManagedFolderListing handleListFSRequest_NT(AuthCtx authCtx, ManagedFolder odb, String path, final boolean withChildViews) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        Partition resolvedPartition;
        if (odb.getPartitioningSchema().isPartitioned() && StringUtils.isNotBlank(path)) {
            resolvedPartition = PartitionFactory.fromIdentifier(odb.getPartitioningSchema(), path);
        } else {
            resolvedPartition = Partition.newNP();
        }

        try (ManagedFolderHandler fh = (ManagedFolderHandler) odb.buildHandler(authCtx)) {
            return fh.listFS(resolvedPartition, true, withChildViews);
        }
    }

    public ManagedFolderListing handleListFSRequest_NT(AuthCtx authCtx, ManagedFolder odb, final List<Partition> partitions, final boolean withChildViews) throws Exception {
        return handleListFSRequest_NT(authCtx, odb, partitions, withChildViews, null);
    }

    /**
     * Merges the listings of several partitions into one while capping the total item count. For
     * example, with a limit of 10 where the first partition returns 7 items, the second call asks
     * for 3. After it, remaining is max(0, 10 - 10) = 0 and the loop stops before any third
     * partition.
     */
    public ManagedFolderListing handleListFSRequest_NT(AuthCtx authCtx, ManagedFolder odb, final List<Partition> partitions, final boolean withChildViews, Integer enumerationLimit) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        try (ManagedFolderHandler fh = (ManagedFolderHandler) odb.buildHandler(authCtx)) {
            ManagedFolderListing listing = new ManagedFolderListing();
            // A negative limit clamps to 0, so nothing is listed. A null limit means no cap.
            int remainingItems = (enumerationLimit == null) ? Integer.MAX_VALUE : Math.max(0, enumerationLimit);
            for (Partition partition : partitions) {
                if (remainingItems == 0) {
                    break;
                }
                // Only a remaining count is passed when a limit was given; null keeps the call
                // unlimited.
                ManagedFolderListing partitionListing = fh.listFS(partition, true, withChildViews, enumerationLimit == null ? null : remainingItems);
                // Overwritten on every pass, so the result carries the folderPath of the last
                // partition listed.
                listing.folderPath = partitionListing.folderPath;
                listing.items.addAll(partitionListing.items);
                if (enumerationLimit != null) {
                    // Recomputed from the merged total, and clamped so it stays at 0 if a
                    // partition returned more than it was asked for.
                    remainingItems = Math.max(0, enumerationLimit - listing.items.size());
                }
            }
            return listing;
        }
    }

    /**
     * Zips everything under path into a temporary archive, then sends it as an attachment. A
     * security failure in the access check is rewrapped as IOException, so it reaches the catch
     * below and becomes a 404 text response rather than propagating.
     */
    public void handleDownloadFolderRequest_NT(final String projectKey, final String obdId, final String path,
            final HttpServletResponse resp, AuthCtx authCtx) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        ManagedFolder odb;
        try (Transaction t = transactionService.beginRead()) {
            odb = dao.getMandatoryUnsafe(projectKey, obdId);
        }
        try (ManagedFolderHandler handler = (ManagedFolderHandler) odb.buildHandler(authCtx)) {
            try {
                handler.getAccessInfo(false);
            } catch (DKUSecurityException e1) {
                throw new IOException("Fail to get folder backend specifics", e1);
            }
            logger.info("Download all  from " + projectKey + "." + obdId);

            // An empty folder name falls back to "folder" for the temp file name. The archive
            // resource is closed only after sendFileAsUrl returns, so the file stays in place for
            // the whole transfer.
            try (AutoDelete targetArchive = DSSTempUtils.getTempFile("managed-folder-download-multiple", "".equals(odb.name) ? "folder" : odb.name, "zip")) {
                logger.info("Zipping into " + targetArchive);
                // The output stream is closed before sending, so all zip bytes are on disk and
                // file.length() gives the full size for Content-Length.
                try (FileOutputStream fos = new FileOutputStream(targetArchive)) {
                    handler.zipToStream(path, fos);
                }

                sendFileAsUrl(resp, targetArchive);
            }
        } catch (IOException e) {
            logger.error("Failed to send file", e);
            resp.setStatus(404);
            resp.getWriter().write("No such file in this managed folder.");
        }
    }

    /**
     * Streams one file. Only IOExceptions raised while opening or sending the file turn into a 404
     * here. The rewrapped security IOException sits outside that inner try, so it propagates to
     * the caller.
     */
    public void handleDownloadRequest_NT(final String projectKey, final String obdId, final String path,
            final HttpServletResponse resp, AuthCtx authCtx) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        ManagedFolder odb;
        try (Transaction t = transactionService.beginRead()) {
            odb = dao.getMandatoryUnsafe(projectKey, obdId);
        }
        try (ManagedFolderHandler handler = (ManagedFolderHandler) odb.buildHandler(authCtx)) {
            try {
                handler.getAccessInfo(false);
            } catch (DKUSecurityException e1) {
                throw new IOException("Fail to get folder backend specifics", e1);
            }

            try {
                sendFileAsUrl(resp, handler.getInputStream(path));
            } catch (IOException e) {
                logger.error("Failed to send file", e);
                resp.setStatus(404);
                resp.getWriter().write("No such file in this managed folder.");
            }
        }
    }

    /**
     * Builds a zip of the selected files in a background future and returns its export id, which
     * the caller later resolves to the file through getTargetFile with the same project and folder
     * ids. The definition is read in the calling thread, while the handler is built inside compute
     * with the thread's owner.
     */
    public FutureResponse<String> prepareDownloadZip(String projectKey, final String obdId, ManagedFolderSelectedFiles selectedFiles, AuthCtx authCtx) throws Exception {
        ManagedFolder mf;
        try (Transaction t = transactionService.beginRead()) {
            mf = dao.getMandatoryUnsafe(projectKey, obdId);
        }

        return futureService.runFuture(new SimpleFutureThread<String>(authCtx) {

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("download_managed_folder", "Download managed folder");
            }

            @Override
            public String compute() throws Exception {
                logger.info("Start zipping %s from managed folder %s.%s".formatted(selectedFiles.describeForLogging(), projectKey, obdId));
                // A fresh 16-character id per export. getTargetFile rejects any id that is not
                // purely letters and digits.
                String exportId = SecretKeyGenerator.generate(16);
                File targetFile = getTargetFile(projectKey, obdId, exportId);

                // Size cap in megabytes, read from the project bundle export parameter with a
                // default of 20000, and handed to MonitoredOutputStream as its limit.
                long maxFileSizeMB = DKUApp.getParams().getLongParam("dku.exports.projectBundle.maxSizeMB", 20000);
                // Resources close in reverse order: the handler first, then the ZipOutputStream,
                // which writes the zip central directory, and finally the monitored file stream.
                try(
                        ExportToStream.MonitoredOutputStream mos = new ExportToStream.MonitoredOutputStream(Files.newOutputStream(targetFile.toPath()), maxFileSizeMB);
                        ZipOutputStream zout = new ZipOutputStream(mos);
                        ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(owner);
                ) {
                    handler.getAccessInfo(false);

                    FSEnumerationResult result = selectedFiles.listFiles(handler.getProvider());
                    // A failed enumeration becomes an IOException, carrying the underlying error
                    // as its cause when there is one. The catch below then deletes the partial
                    // archive.
                    if (!result.isSuccessful()) {
                        if (result.getError() == null) {
                            throw new IOException("Could not enumerate managed folder paths");
                        } else {
                            throw new IOException("Could not enumerate managed folder paths", result.getError());
                        }
                    }

                    // A null path collection becomes an empty list, which yields a valid zip with
                    // no entries.
                    List<FSPath> fsPaths = result.getPaths() == null ? new ArrayList<>() : Lists.newArrayList(result.getPaths());
                    // The progress total is the file count, and it is advanced to i + 1 after each
                    // entry, so 3 files report 1, 2, then 3.
                    try (FutureProgress.AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Creating download archive", fsPaths.size(), FutureProgressState.StateUnit.FILES)) {
                        byte[] buffer = new byte[4096];
                        for (int i = 0; i < fsPaths.size(); i++) {
                            FSPath path = fsPaths.get(i);
                            // Entry names are the folder paths normalized by PathUtils.slashes, so
                            // the archive mirrors the folder layout.
                            zout.putNextEntry(new ZipEntry(PathUtils.slashes(path.path(), false, null, true, "")));
                            try (InputStream in = handler.getInputStream(path.path()).rawStream()) {
                                // read returns -1 at end of stream, which ends the copy; a
                                // 4096-byte buffer bounds memory per file.
                                for (int length = in.read(buffer); length > 0; length = in.read(buffer)) {
                                    zout.write(buffer, 0, length);
                                }
                                zout.closeEntry();
                            }
                            FutureProgress.updateState(i + 1);
                        }
                    }
                } catch (Exception e) {
                    DKUFileUtils.delete(targetFile);
                    throw e;
                }
                return exportId;
            }
        }, 0, new TypeToken<FutureResponse<String>>() {});

    }

    /**
     * Restricts the id to ASCII letters and digits, so it cannot add path separators or dots to
     * the temp file name; the pattern also accepts an empty id. For project P, folder f1 and id
     * Ab12, the name part is "P-f1-Ab12" with extension zip.
     */
    public static File getTargetFile(String projectKey, String folderId, String exportId) throws IOException {
        if (!Pattern.matches("^[A-Za-z0-9]*$", exportId)) {
            throw new IllegalArgumentException("Invalid export id");
        }
        return DSSTempUtils.getTempFileWithSpecificName(
                "managed-folder-downloadall",
                projectKey + "-" + folderId + "-" + exportId,
                "zip");
    }

    /**
     * Content-Length is sent by default unless this parameter is set to false.
     */
    public static boolean shouldSetContentLengthHeader() {
        boolean defaultVal = true;
        return DKUApp.getParams().getBoolParam("dku.managedfolders.downloads.setContentLengthHeader", defaultVal);
    }

    /**
     * All headers are set before IOUtils.copy, because once body bytes go out the response can be
     * committed. Any exception is caught. If the response is not yet committed it is reset,
     * clearing headers and buffered bytes, and replaced with a 404 message. Otherwise the failure
     * is only logged and the client gets a truncated body.
     */
    public void sendFileAsUrl(HttpServletResponse resp, EnrichedInputStream eis)
            throws IOException, InterruptedException, DKUSecurityException, CodedException {
        try (InputStream in = eis.rawStream()) {
            try (ServletOutputStream os = resp.getOutputStream()) {
                resp.setStatus(HttpServletResponse.SC_OK);
                resp.setContentType(filenameToMime(eis.getFilename()));
                ServletUtils.setContentDispositionHeader(resp, ServletUtils.ContentDispositionType.ATTACHMENT, eis.getFilename());
                if (shouldSetContentLengthHeader()) {
                    // A negative size means the length is unknown, so the header is left out and
                    // the container decides the framing.
                    if (eis.size() >= 0) {
                        resp.setHeader("Content-Length", "" + eis.size());
                    }
                }
                IOUtils.copy(in, os);
            }
        } catch (Exception e) {
            logger.error("Failed to send file", e);
            if (!resp.isCommitted()) {
                resp.reset();
                resp.setStatus(404);
                resp.getWriter().write("No such file in this managed folder.");
            }
        }
    }

    /**
     * File variant: the length always comes from file.length(). Only IOExceptions are caught and
     * turned into a 404 while the response is still uncommitted.
     */
    public void sendFileAsUrl(HttpServletResponse resp, File file)
            throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            try (ServletOutputStream os = resp.getOutputStream()) {
                resp.setStatus(HttpServletResponse.SC_OK);
                resp.setContentType(filenameToMime(file.getName()));
                ServletUtils.setContentDispositionHeader(resp, ServletUtils.ContentDispositionType.ATTACHMENT, file.getName());
                if (shouldSetContentLengthHeader()) {
                    resp.setHeader("Content-Length", "" + file.length());
                }
                IOUtils.copy(in, os);
            }
        } catch (IOException e) {
            logger.error("Failed to send file", e);
            if (!resp.isCommitted()) {
                resp.reset();
                resp.setStatus(404);
                resp.getWriter().write("No such file in this managed folder.");
            }
        }
    }

    /**
     * Writes the upload to path and returns a listing item describing the stored file. The
     * partition folder is ensured with a null partition first. Without force,
     * checkDestPathDoesNotExist is given the current stat of the path so it can reject an existing
     * target before anything is written.
     */
    public ManagedFolderListingItem handleUploadRequest_NT(String projectKey, String obdId,
            final InputStream is, final String path, boolean force, AuthCtx authCtx) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        ManagedFolder odb;
        try (Transaction t = transactionService.beginRead()) {
            odb = dao.getMandatoryUnsafe(projectKey, obdId);
        }
        try (ManagedFolderHandler handler = (ManagedFolderHandler) odb.buildHandler(authCtx)) {

            try {
                handler.getAccessInfo(false);
            } catch (DKUSecurityException e1) {
                throw new IOException("Fail to get folder backend specifics", e1);
            }
            // FilenameUtils.getName keeps only the last path component for the log, e.g.
            // "a/b/c.csv" gives "c.csv".
            logger.info("Upload " + FilenameUtils.getName(path) + " to " + projectKey + "." + obdId + ", path is " + path);
            handler.ensurePartitionFolder(null);

            if (!force) {
                FSDatasetUtils.checkDestPathDoesNotExist(path, handler.getFile(path));
            }

            // The output stream is closed before the stat below, so the reported size and
            // modification time reflect the completed write.
            try (OutputStream os = handler.getOutputStream(path)) {
                IOUtils.copy(is, os);
            }

            FSPath stat = handler.getFile(path);
            // A null stat right after writing means the file cannot be found, which is reported as
            // FileNotFoundException instead of returning an empty item.
            if (stat == null) {
                throw new FileNotFoundException("No file at path " + path);
            }

            ManagedFolderListingItem item = new ManagedFolderListingItem();
            item.path = path;
            item.size = stat.getSize();
            item.lastModified = stat.getLastModified();

            return item;
        }
    }

    /**
     * Plain case-sensitive suffix checks with no dot, so "data.CSV" falls to octet-stream and
     * "data.tsv" maps to text/csv like csv. "data.xlsx" does not end with "xls", so it reaches the
     * xlsx branch.
     */
    static String filenameToMime(String fileName) {
        if (fileName.endsWith("csv")) {
            return "text/csv";
        } else if (fileName.endsWith("xls")) {
            return "application/vnd.ms-excel";
        } else if (fileName.endsWith("xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if (fileName.endsWith("txt")) {
            return "text/plain";
        } else if (fileName.endsWith("tsv")) {
            return "text/csv";
        } else {
            return "application/octet-stream";
        }
    }

    public void clear(AuthCtx authCtx, ManagedFolder odb) throws Exception {
        try (ManagedFolderHandler handler = (ManagedFolderHandler) odb.buildHandler(authCtx)) {
            handler.clear();
        }
    }

    /**
     * Each identifier is parsed against the folder's own partitioning scheme before the partitions
     * are cleared together. An empty id list passes an empty list on.
     */
    public void clear(AuthCtx authCtx, ManagedFolder odb, List<String> partitionIds) throws Exception {
        try (ManagedFolderHandler handler = (ManagedFolderHandler) odb.buildHandler(authCtx)) {
            PartitioningScheme scheme = odb.getPartitioningSchema();
            List<Partition> partitions = Lists.newArrayList();
            for (String id: partitionIds) {
                partitions.add(PartitionFactory.fromIdentifier(scheme, id));
            }
            handler.clearPartitions(partitions);
        }
    }

    /**
     * paths holds only items confirmed gone after deletion. The inherited messages collect a fatal
     * entry for each item that failed.
     */
    public static class FSDeleteResult extends InfoMessages {
        public List<String> paths;
    }

    /**
     * The handler is built in the calling thread under the read transaction, but ownership passes
     * to the future. compute closes it in its finally block, so it stays open until the background
     * deletion ends. A failing item is recorded and the loop moves on to the next one.
     */
    public FutureResponse<FSDeleteResult> handleDeleteItemsRequest(String projectKey, String folderId, final String[] itemPaths, AuthCtx authCtx, FSBrowseStrategy strategy) throws Exception {
        ManagedFolderHandler handler;
        try (Transaction t = transactionService.beginRead()) {
            ManagedFolder odb = dao.getMandatoryUnsafe(projectKey, folderId);
            handler = (ManagedFolderHandler) odb.buildHandler(authCtx);
        }

        SimpleFutureThread<FSDeleteResult> sft = new SimpleFutureThread<>(authCtx) {

            @Override
            protected FSDeleteResult compute() throws Exception {
                FSDeleteResult result = new FSDeleteResult();
                result.paths = new ArrayList<>();
                try (AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Deleting items", itemPaths.length, StateUnit.NONE)) {
                    for(String item: itemPaths) {
                        try {
                            if (strategy == FSBrowseStrategy.FILE_OR_DIRECTORY) {
                                handler.delete(item);
                            } else if (strategy == FSBrowseStrategy.FILE) {
                                handler.deleteFile(item);
                            } else if (strategy == FSBrowseStrategy.DIRECTORY) {
                                handler.deleteDirectory(item);
                            }
                            // Browsing after the delete confirms the outcome: only a null result
                            // or a non-existent path counts the item as deleted.
                            FSBrowsePath browsedPath = handler.browse(item, strategy);
                            if (browsedPath == null || !browsedPath.exists) {
                                result.paths.add(item);
                            }
                        } catch (DKUSecurityException | CodedException e) {
                            // Both exception types are cast to ICodedException so the fatal
                            // message keeps the error code along with the chained messages.
                            result.messages.add(InfoMessage.fatal(((ICodedException) e).getCode(), ExceptionUtils.getMessageWithCauses(e)));
                        } catch (Exception e) {
                            result.messages.add(InfoMessage.fatal(ExceptionUtils.getMessageWithCauses(e)));
                        }
                        // Called after every item, failed ones included, so the summary covers
                        // everything processed so far.
                        result.summarize();
                        // Progress advances once per item whether it succeeded or not, ending at
                        // itemPaths.length.
                        state.increment(1);
                    }
                } finally {
                    // Runs even when the loop throws, releasing the handler built before the
                    // future started.
                    handler.close();
                }
                return result;
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload fp = new FuturePayload();
                fp.action = "managed_folders_delete";
                fp.displayName = "Delete files and folders";
                return fp;
            }
        };

        return futureService.runFuture(sft, 0, new TypeToken<FutureResponse<FSDeleteResult>>() {});
    }

    /**
     * Defaults to FILE_OR_DIRECTORY, which routes each item through handler.delete.
     */
    public FutureResponse<FSDeleteResult> handleDeleteItemsRequest(String projectKey, String folderId, final String[] itemPaths,
            AuthCtx authCtx) throws Exception {
        return handleDeleteItemsRequest(projectKey, folderId, itemPaths, authCtx, FSBrowseStrategy.FILE_OR_DIRECTORY);
    }

    public static enum PreviewType {
        TEXT,
        IMAGE,
        BINARY,
        ARCHIVE
    }

    public static class ItemPreview {
        String itemPath;
        PreviewType type;
        String head;
        String charsetUsed;
        String contentType;
        boolean hasMore;
    }


    /**
     * The handler is built and closed around a single decompress call on itemPath.
     */
    public void handleDecompressRequest_NT(String projectKey, String folderId, final String itemPath, AuthCtx authCtx) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        ManagedFolder odb;
        try (Transaction t = transactionService.beginRead()) {
            odb = dao.getMandatoryUnsafe(projectKey, folderId);
        }

        try (ManagedFolderHandler handler = (ManagedFolderHandler) odb.buildHandler(authCtx)) {
            handler.decompress(itemPath);
        }
    }

    /**
     * Builds a LocationInfo with the folder's projectKey, id and name plus the list of every item
     * path in the resolved partition. The partition is resolved as in the path-based listing: an
     * identifier for a partitioned folder with a non-blank value, otherwise the non-partitioned
     * partition.
     */
    public LocationInfo getPartitionPaths_NT(AuthCtx authCtx, ManagedFolder mf, String partition) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(authCtx)) {
            final Partition p;
            if (mf.getPartitioningSchema().isPartitioned() && StringUtils.isNotBlank(partition)) {
                p = PartitionFactory.fromIdentifier(mf.getPartitioningSchema(), partition);
            } else {
                p = Partition.newNP();
            }
            ManagedFolderHandler.ManagedFolderListing listing = handler.listFS(p, true, false);
            List<String> paths = Lists.newArrayList();
            LocationInfo info = LocationInfo.makeInfo(LocationInfoType.MANAGEDFOLDER, "projectKey", mf.projectKey, "id", mf.id, "name", mf.name);
            // The partition prefix is added under "folder" only when the listing says the
            // partitioning can be represented as a folder.
            if (listing.partitioningSchemeRepresentableAsFolder) {
                info.info.put("folder", listing.partitionPrefix);
            }
            for (ManagedFolderListingItem item : listing.items) {
                paths.add(item.path);
            }
            info.info.put("paths", paths);
            return info;
        }
    }

    /**
     * Returns the local root path of a folder whose provider is a LocalFSProvider; any other
     * provider raises ERR_FOLDER_INVALID_CONFIG. When the impersonation resolver is enabled, full
     * ACLs are granted on the folder before the path is returned.
     */
    public String access(
            AuthCtx authCtx, ManagedFolder mf
    ) throws IOException, DKUSecurityException, CodedException, InterruptedException {
        try (ManagedFolderHandler fh = (ManagedFolderHandler) mf.buildHandler(authCtx)) {
            FSProvider provider = fh.getProvider();
            if (!(provider instanceof LocalFSProvider)) {
                throw new CodedException(ManagedFolderCodes.ERR_FOLDER_INVALID_CONFIG,"Direct access is only available for folders on a filesystem connection");
            }
            String rootPath = ((LocalFSProvider) provider).getRoot();
            if (impersonationResolverService.isEnabled()) {
                fh.grantFullACLs();
            }
            return rootPath;
        }
    }
}
