/*
 * Gives a file-editor view over a folder held in a transaction: it lists trees, reads files as
 * UTF-8 or base64 text, streams raw files or zipped folders, and creates, writes, renames, moves,
 * copies, deletes, uploads and decompresses entries. Almost every public method first calls
 * ensureFolderExists, then turns the caller's path into a RelFile with appendChildPath and checks
 * through canonical paths that the result stays under the base folder. Methods that change files
 * take a read-write transaction and then call publishLibChangedEvent. That method derives a
 * project or global library event from the base folder's path and hands it to the pub-sub service
 * with a debounce key. The private zip helpers recurse through listFiles and build entry names
 * from each file's path relative to the root, optionally renamed by prefixes or per-path mappings.
 */
package com.daltetra.dip.plugins.dev;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.ProjectLibPathHelper;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.integrations.AttachmentService;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.server.api.PublicAPICodes;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.backend.GlobalLibsChangedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectLibsChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.AcceptAllFilter;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.com.google.common.io.BaseEncoding;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.CloseShieldInputStream;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.internet.ContentDisposition;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Singleton Spring service whose only instance state is the injected pub-sub service, so
 * concurrent calls share nothing else.
 */
@Service
public class FolderEditorService {
    /*
     * ================================ STRUCTS MANAGEMENT ====================================
     */
    @Autowired
    private PubSubService pubSubService;

    /**
     * One node returned to callers: path is relative to the base folder, and children is a list
     * for folders (empty when not recursed into) and null for files.
     */
    public static class FolderContent {
        public String name;

        public String path;
        public String mimeType;
        /**
         * Stays 0 for folders, because getLength is only called when isFile is true.
         */
        long size;
        public List<FolderContent> children;
        /**
         * Filled in the requested encoding only when hasData is true; otherwise it stays null.
         */
        public String data;
        public boolean hasData;
        long lastModified;
        /**
         * Collects sentences explaining why data was withheld, for example "The file is too large.
         * ".
         */
        String reason;
    }

    /**
     * Returned by removeFolderContent so the caller knows which kind of entry was deleted.
     */
    public enum FileType {
        FILE, FOLDER
    }

    /**
     * Creates the base folder when missing, but only if the transaction is writable; a read-only
     * transaction just logs, and later reads then see a missing folder. Throws IOException when
     * the path exists but is not a directory.
     */
    private void ensureFolderExists(RelFile baseFolder, TransactionRef t) throws IOException {
        if (!t.exists(baseFolder)) {
            // The parameter type is TransactionRef, and makeDirectory is only reached through the
            // RWTransaction cast.
            if (t instanceof RWTransaction) {
                ((RWTransaction) t).makeDirectory(baseFolder);
            } else {
                logger.info("Cannot create directory (not a write transaction), will do later");
            }
            // A folder that was just created, or could not be created, skips the directory check.
            return;
        }
        if (!t.isDirectory(baseFolder)) {
            throw new IOException("The path " + baseFolder.getFullPath() + " is not a folder");
        }
    }

    /**
     * Resolves both paths and canonicalizes them, so ".." segments and symlinks are resolved
     * before comparing. Path.startsWith compares whole name elements, so "/x/lib2" is not treated
     * as inside "/x/lib". An escape raises DKUSecurityException with the path-escape code.
     */
    private void checkFileWithinFolder(RelFile baseFolder, RelFile file, TransactionRef t) throws IOException,
            DKUSecurityException {
        Path baseFolderPath = t.resolve(baseFolder).getCanonicalFile().toPath();
        Path filePath = t.resolve(file).getCanonicalFile().toPath();
        if (!filePath.startsWith(baseFolderPath)) {
            throw new DKUSecurityException("File " + filePath + " refers to a location outside of the folder "
                    + baseFolderPath).withCode(SecurityCodes.ERR_SECURITY_PATH_ESCAPE);
        }
    }

    /*
     * ================================ DATA RETRIEVAL SERVICES ====================================
     */
    public List<FolderContent> getFolderContent(RelFile baseFolder, TransactionRef t) throws Exception {
        // Builds a top-level list whose folder nodes carry their nested children, filled by the
        // mutual recursion between populateContents and getSimpleContentForFile.
        ensureFolderExists(baseFolder, t);

        List<FolderContent> contents = Lists.newArrayList();
        populateContents(baseFolder, baseFolder, contents, t);

        return contents;
    }

    private void populateContents(RelFile baseFolder, RelFile folder, List<FolderContent> contents, TransactionRef t)
            throws IOException, DKUSecurityException {
        // A missing folder yields an empty list; this is what a read-only transaction sees when
        // ensureFolderExists could not create the base folder.
        if (!t.exists(folder)) {
            return;
        }
        // Runs for every folder visited during recursion, so a subfolder whose canonical path
        // leads outside the base aborts the whole listing with a security exception.
        checkFileWithinFolder(baseFolder, folder, t);
        for (RelFile file : t.listFiles(folder)) {
            // Hides every name starting with ".git" (which covers .git, .gitignore and
            // .gitattributes), compiled .pyc files and __pycache__ folders.
            if (file.getLeafName().startsWith(".git") || file.getLeafName().endsWith(".pyc")
                    || file.getLeafName().endsWith("__pycache__")) {
                continue;
            }
            // recurse is true, so each subfolder is expanded by calling back into
            // populateContents.
            FolderContent content = getSimpleContentForFile(baseFolder, file, true, t);
            contents.add(content);
        }
    }

    /**
     * Builds a node by stripping the base path and a slash from the file's full path. For example,
     * base "projects/P/lib" becomes "projects/P/lib/" (15 characters), so
     * "projects/P/lib/python/a.py" gives the path "python/a.py". An empty base path gets no slash,
     * and the full path is kept as is.
     */
    private FolderContent getSimpleContentForFile(RelFile baseFolder, RelFile file, boolean recurse, TransactionRef t) throws IOException,
            DKUSecurityException {
        FolderContent content = new FolderContent();
        content.name = file.getLeafName();
        String baseFolderFullPath = baseFolder.getFullPath();
        if (baseFolderFullPath.length() > 0 && !baseFolderFullPath.endsWith("/")) {
            baseFolderFullPath = baseFolderFullPath + "/";
        }
        content.path = file.getFullPath().substring(baseFolderFullPath.length());
        content.size = t.isFile(file) ? t.getLength(file) : 0;
        // Directories always get a non-null list, even without recursion, so callers can tell
        // folders from files by whether children is null.
        if (t.isDirectory(file)) {
            content.children = Lists.newArrayList();
            if (recurse) {
                populateContents(baseFolder, file, content.children, t);
            }
        } else if (t.isFile(file)) {
            content.lastModified = t.getLastModified(file);
            content.children = null;
            content.mimeType = DKUtils.probeContentTypeWithFallback(t.resolve(file));
        }
        return content;
    }

    /**
     * 64 MiB, i.e. 67,108,864 bytes; the property below overrides it at each call.
     */
    private static final int DEFAULT_MAX_PREVIEW_LENGTH = 1024 * 1024 * 64;
    private static final String FOLDER_EDITOR_PROPERTY_MAX_PREVIEW_LENGTH_BYTES = "dku.folder.editor.max.preview.length.bytes";

    /**
     * Returns one entry with its content unless the content is withheld; sendAnyway bypasses both
     * the text check and the size check. A path that is not a regular file reports size 0, and
     * that size never exceeds the limit.
     */
    public FolderContent getFolderContent(RelFile baseFolder, String path, boolean sendAnyway, @Nullable String dataEncoding, Transaction t) throws Exception {
        ensureFolderExists(baseFolder, t);

        RelFile file = baseFolder.appendChildPath(path);
        checkFileWithinFolder(baseFolder, file, t);

        FolderContent content = new FolderContent();
        content.name = file.getLeafName();
        content.path = path;
        content.size = t.isFile(file) ? t.getLength(file) : 0;
        content.mimeType = DKUtils.probeContentTypeWithFallback(t.resolve(file));
        content.hasData = true;
        content.reason = "";
        int maxPreviewLength = DKUApp.getProperty(FOLDER_EDITOR_PROPERTY_MAX_PREVIEW_LENGTH_BYTES, DEFAULT_MAX_PREVIEW_LENGTH);

        // The text check comes first and the size check is an else-if, so a large binary file only
        // reports "The file may not be text. ".
        if (!sendAnyway) {
            if (!DKUtils.isTextLikeMimeType(content.mimeType)) {
                content.hasData = false;
                content.reason += "The file may not be text. ";
            } else if (content.size > maxPreviewLength) {
                content.hasData = false;
                content.reason += "The file is too large. ";
            }
        }

        if (content.hasData) {
            // A null, blank, "utf8" or "utf-8" encoding returns the file decoded as UTF-8 text;
            // "base64" or "base-64" returns the raw bytes in standard base64.
            if (StringUtils.isBlank(dataEncoding) || "utf8".equalsIgnoreCase(dataEncoding)
                    || "utf-8".equalsIgnoreCase(dataEncoding)) {
                content.data = t.readStringUTF8(file);
            } else if ("base64".equalsIgnoreCase(dataEncoding) || "base-64".equalsIgnoreCase(dataEncoding)) {
                content.data = BaseEncoding.base64().encode(t.readBytes(file));
            } else {
                // An unknown encoding is only rejected when data would actually be sent; a
                // withheld file returns normally.
                throw new IllegalArgumentException("Invalid dataEncoding value: " + dataEncoding
                        + ". Valid values are: '' (empty string), 'utf8', 'base64'.");
            }
        }

        if (t.isFile(file)) {
            content.lastModified = t.getLastModified(file);
        }
        return content;
    }

    /**
     * Returns the whole file as a byte array after the same base-folder and escape checks, with
     * none of the text or size checks that getFolderContent applies.
     */
    public byte[] previewImageStream(RelFile baseFolder, String path, Transaction t) throws Exception {
        ensureFolderExists(baseFolder, t);

        RelFile file = baseFolder.appendChildPath(path);
        checkFileWithinFolder(baseFolder, file, t);
        return t.readBytes(file);
    }

    /**
     * Writes directly to the servlet response. A missing path and a folder both get 404 with a
     * short text body; a file is sent as an attachment with its probed content type, its exact
     * length and its leaf name as the filename.
     */
    public void getRawFolderContent(HttpServletResponse resp, RelFile baseFolder, String path, Transaction t) throws Exception {
        ensureFolderExists(baseFolder, t);

        RelFile file = baseFolder.appendChildPath(path);
        checkFileWithinFolder(baseFolder, file, t);
        if (!t.exists(file)) {
            resp.setStatus(404);
            resp.getWriter().write("The requested path is not a file.");
        } else if (t.isDirectory(file)) {
            resp.setStatus(404);
            resp.getWriter().write("The requested path is a folder.");
        } else {
            resp.setStatus(200);
            resp.setContentType(DKUtils.probeContentTypeWithFallback(t.resolve(file)));
            // javax.mail's ContentDisposition formats the header value from the disposition type
            // and the filename parameter.
            ContentDisposition contentDisposition = new ContentDisposition();
            contentDisposition.setDisposition("attachment");
            contentDisposition.setParameter("filename", file.getLeafName());
            resp.setHeader("Content-Disposition", contentDisposition.toString());
            // The length comes from the transaction, so the client learns the size before the body
            // is copied.
            resp.setContentLengthLong(t.getLength(file));
            try (InputStream is = t.readStream(file)) {
                IOUtils.copy(is, resp.getOutputStream());
            }
        }
    }

    /**
     * Metadata only: the MIME type is guessed from the extension rather than probed from the file
     * as elsewhere, hasData is false and data stays null. A folder is rejected with the public API
     * invalid-parameter code.
     */
    public FolderContent getFileDetails(RelFile baseFolder, String path, Transaction t) throws Exception {
        ensureFolderExists(baseFolder, t);

        RelFile file = baseFolder.appendChildPath(path);
        checkFileWithinFolder(baseFolder, file, t);
        if (t.isDirectory(file)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "The requested path is a folder: " + path);
        } else {
            FolderContent content = new FolderContent();
            content.name = file.getLeafName();
            content.path = path;
            content.size = t.getLength(file);
            content.mimeType = DKUtils.guessMimeTypeFromExtension(file.getLeafName());
            content.lastModified = t.getLastModified(file);
            content.hasData = false;
            content.children = null;
            return content;
        }
    }

    /*
     * ================================ DATA MODIFICATION SERVICES ====================================
     */
    public boolean existsFolderContent(RelFile baseFolder, String path, RWTransactionRef t) throws Exception {
        // On a read-write transaction this also creates the base folder when it is missing, before
        // existence is reported.
        ensureFolderExists(baseFolder, t);

        RelFile file = baseFolder.appendChildPath(path);
        return t.exists(file);
    }

    public void setFolderContent(RelFile baseFolder, String path, String data, RWTransactionRef t) throws Exception {
        // checkChanges is false, so the file is always rewritten and an event is always published.
        setFolderContent(baseFolder, path, data, t, false);
    }

    /**
     * Only updates files that already exist, and checks existence before the escape check. With
     * checkChanges, identical content returns false with no write and no event; otherwise it
     * writes UTF-8, publishes and returns true.
     */
    public boolean setFolderContent(RelFile baseFolder, String path, String data, RWTransactionRef t, boolean checkChanges) throws Exception {
        ensureFolderExists(baseFolder, t);

        RelFile file = baseFolder.appendChildPath(path);
        if (!t.exists(file)) {
            throw new IllegalArgumentException("File " + path + " does not exist");
        }
        checkFileWithinFolder(baseFolder, file, t);
        // hasSameContent treats a read failure as different, so an unreadable file gets rewritten.
        if (checkChanges && hasSameContent(data, file, t)) {
            return false;
        } else {
            t.writeStringUTF8(file, data);
            publishLibChangedEvent(baseFolder, t);
            return true;
        }
    }

    /**
     * Picks an event from the base folder's path elements. For example, "projects/ABC/lib/python"
     * gives ["projects","ABC",...], which yields ProjectLibsChangedEvent("ABC") with the key
     * "ProjectLibsChangedEvent-ABC". The global event needs zero elements and a base that resolves
     * to the global lib path; any other folder publishes nothing.
     */
    private void publishLibChangedEvent(RelFile baseFolder, RWTransactionRef t) {
        DSSEvent event;
        String key;
        String[] elements = baseFolder.getElements();
        if (elements.length > 1 && "projects".equals(elements[0])) {
            String projectKey = elements[1];
            event = new ProjectLibsChangedEvent(projectKey);
            key = "ProjectLibsChangedEvent-" + projectKey;
        }
        else if (elements.length == 0 && ProjectLibPathHelper.getGlobalLibPath().equals(t.resolve(baseFolder))) {
            event = new GlobalLibsChangedEvent();
            key = "GlobalLibsChangedEvent";
        } else {
            return;
        }

        // The interval defaults to 30,000 ms and is passed with the key, so the pub-sub service
        // can debounce events that share a key (one per project, or the single global key).
        int interval = DKUApp.getProperty("dku.docportal.indexingDebounceIntervalMs", 30000);
        pubSubService.publishAfterTransactionWithDebounce(key, event, interval);
    }

    /**
     * Writes even when the file does not exist yet, creating it; there is no existence check, only
     * the escape check, and an event is always published.
     */
    public void setOrAddFolderContent(RelFile baseFolder, String path, String data, RWTransaction t) throws Exception {
        ensureFolderExists(baseFolder, t);

        RelFile file = baseFolder.appendChildPath(path);
        checkFileWithinFolder(baseFolder, file, t);
        t.writeStringUTF8(file, data);
        publishLibChangedEvent(baseFolder, t);
    }

    public void setFolderContentList(RelFile baseFolder, Map<String, String> fileMap, RWTransaction t) throws Exception {
        // checkChanges is false, so every listed file is rewritten.
        setFolderContentList(baseFolder, fileMap, t, false);
    }

    /**
     * Writes each mapped file in map iteration order. A missing path throws in mid-loop, after
     * earlier entries have already been written in the transaction. One event is published after
     * the loop whether or not anything changed; the return value is true when at least one file
     * was written.
     */
    public boolean setFolderContentList(RelFile baseFolder, Map<String, String> fileMap, RWTransaction t, boolean checkChanges) throws Exception {
        boolean hasChanges = false;
        ensureFolderExists(baseFolder, t);
        for (Map.Entry<String, String> pathToData : fileMap.entrySet()) {
            String path = pathToData.getKey();
            String data = pathToData.getValue();
            RelFile file = baseFolder.appendChildPath(path);
            if (!t.exists(file)) {
                throw new IllegalArgumentException("File " + path + " does not exist");
            }
            checkFileWithinFolder(baseFolder, file, t);
            if (checkChanges && hasSameContent(data, file, t)) {
                // Only the write is skipped; the event after the loop is still published.
                continue;
            } else {
                t.writeStringUTF8(file, data);
                hasChanges = true;
            }
        }
        publishLibChangedEvent(baseFolder, t);
        return hasChanges;
    }


    /**
     * Refuses existing paths, then creates either a directory or an empty UTF-8 file.
     */
    public void addFolderContent(RelFile baseFolder, String path, boolean isFolder, RWTransactionRef t) throws Exception {
        ensureFolderExists(baseFolder, t);

        RelFile file = baseFolder.appendChildPath(path);
        if (t.exists(file)) {
            throw new IllegalArgumentException("File " + path + " already exists");
        }
        checkFileWithinFolder(baseFolder, file, t);
        if (isFolder) {
            t.makeDirectory(file);
        } else {
            t.writeStringUTF8(file, "");
        }
        publishLibChangedEvent(baseFolder, t);
    }

    /**
     * Deletes a folder with deleteDirectory or a file with deleteFile, publishes in either case,
     * and tells the caller which kind was removed.
     */
    public FileType removeFolderContent(RelFile baseFolder, String path, RWTransaction t) throws Exception {
        ensureFolderExists(baseFolder, t);

        RelFile file = baseFolder.appendChildPath(path);
        if (!t.exists(file)) {
            throw new IllegalArgumentException("File " + path + " does not exists");
        }
        checkFileWithinFolder(baseFolder, file, t);
        if (t.isDirectory(file)) {
            t.deleteDirectory(file);
            publishLibChangedEvent(baseFolder, t);
            return FileType.FOLDER;
        } else {
            t.deleteFile(file);
            publishLibChangedEvent(baseFolder, t);
            return FileType.FILE;
        }
    }

    /**
     * Chooses the format from the lowercased name. Archives (zip, tar, tar.gz, tgz, tar.bz2) go in
     * o and extract into a new folder; single-file compressed data (gz, bz2) goes in stream and
     * becomes one file. The destination is the sibling named by removing the suffix: "data.tar.gz"
     * gives the folder "data", and "notes.txt.gz" gives the file "notes.txt".
     */
    public void decompressFolderContent(RelFile baseFolder, String path, RWTransaction t) throws Exception {
        ensureFolderExists(baseFolder, t);

        RelFile file = baseFolder.appendChildPath(path);
        if (!t.exists(file)) {
            throw new IllegalArgumentException("File " + path + " does not exists");
        }
        checkFileWithinFolder(baseFolder, file, t);
        if (t.isDirectory(file)) {
            throw new IllegalArgumentException("File " + path + " is a folder");
        }

        Object o = null;
        InputStream stream = null;
        try {
            String fileName = file.getLeafName();
            // Locale.ROOT keeps the suffix match from depending on the server's default locale.
            String fileNameLowerCase = fileName.toLowerCase(Locale.ROOT);
            String suffix;
            if (fileNameLowerCase.endsWith(".zip")) {
                suffix = ".zip";
                o = new ZipArchiveInputStream(new FileInputStream(t.resolve(file)));
            } else if (fileNameLowerCase.endsWith(".tar")) {
                suffix = ".tar";
                o = new TarArchiveInputStream(new FileInputStream(t.resolve(file)));
            } else if (fileNameLowerCase.endsWith(".tar.gz")) {
                suffix = ".tar.gz";
                o = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(t.resolve(file))));
            } else if (fileNameLowerCase.endsWith(".tgz")) {
                suffix = ".tgz";
                o = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(t.resolve(file))));
            } else if (fileNameLowerCase.endsWith(".tar.bz2")) {
                suffix = ".tar.bz2";
                o = new TarArchiveInputStream(new BZip2CompressorInputStream(new FileInputStream(t.resolve(file))));
            } else if (fileNameLowerCase.endsWith(".gz")) {
                suffix = ".gz";
                stream = new GzipCompressorInputStream(new FileInputStream(t.resolve(file)));
            } else if (fileNameLowerCase.endsWith(".bz2")) {
                suffix = ".bz2";
                stream = new BZip2CompressorInputStream(new FileInputStream(t.resolve(file)));
            } else {
                throw new IllegalArgumentException("Doesn't know how to decompress " + fileName);
            }

            // The suffix length comes from the lowercase match but is cut from the original name,
            // so "Data.ZIP" gives "Data".
            RelFile decompressedFile = new RelFile(file.getParent(), fileName.substring(0, fileName.length()
                    - suffix.length()));

            // Refuses an existing destination, so extraction never merges into an existing folder
            // or replaces a file.
            if (t.exists(decompressedFile)) {
                throw new Exception("Destination " + decompressedFile.getFullPath() + " already exist");
            }

            if (stream != null) {
                logger.info("Decompress single-file archive to " + decompressedFile.getFullPath());
                // The whole decompressed content is buffered in memory before being written as one
                // byte array.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                IOUtils.copy(stream, baos);
                t.writeBytes(decompressedFile, baos.toByteArray());

            } else if (o != null) {
                logger.info("Decompress multi-file archive to " + decompressedFile.getFullPath());
                // Directory entries are skipped; folders come into being through the paths of the
                // file entries under the destination.
                ArchiveEntry entry = ((ArchiveInputStream) o).getNextEntry();
                while (entry != null) {
                    if (!entry.isDirectory()) {
                        RelFile entryFile = decompressedFile.appendChildPath(entry.getName());
                        logger.info("Process enty " + entryFile.getFullPath());
                        // Each entry must be new and must resolve inside the base folder; an entry
                        // name leading outside raises a security exception partway through
                        // extraction.
                        if (t.exists(entryFile)) {
                            throw new IllegalArgumentException("File " + entryFile.getFullPath() + " exists");
                        }
                        checkFileWithinFolder(baseFolder, entryFile, t);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Reading the archive stream returns only the current entry's bytes. The
                        // close shield keeps the archive stream open so getNextEntry can continue.
                        IOUtils.copy(new CloseShieldInputStream((InputStream) o), baos);
                        t.writeBytes(entryFile, baos.toByteArray());
                    }
                    entry = ((ArchiveInputStream) o).getNextEntry();
                }
            } else {
                throw new Error("Unreachable");
            }

        } finally {
            // Closing the outer archive or compressor stream also closes the FileInputStream it
            // wraps.
            if (o != null) {
                ((ArchiveInputStream) o).close();
            }
            if (stream != null) {
                ((CompressorInputStream) stream).close();
            }
        }

        // Published only after every entry has been written without an exception.
        publishLibChangedEvent(baseFolder, t);
    }

    /**
     * A folder is sent as a zip named after its leaf name plus ".zip"; a file is copied raw with
     * its probed type, or "application/x-binary" when that is blank. A missing path raises
     * FileNotFoundException before anything is written to the response.
     */
    public void streamContent(RelFile baseFolder, String path, HttpServletResponse resp, Transaction t) throws IOException {
        ensureFolderExists(baseFolder, t);

        RelFile file = baseFolder.appendChildPath(path);
        if (!t.exists(file)) {
            throw new FileNotFoundException("No file at " + file.toString());
        }

        if (t.isDirectory(file)) {
            resp.setContentType("application/zip");
            ServletUtils.setContentDispositionHeader(resp, ServletUtils.ContentDispositionType.ATTACHMENT, file.getLeafName() + ".zip");
            try (ZipOutputStream zos = new ZipOutputStream(resp.getOutputStream())) {
                // Root and source are the same folder, so entry names are built relative to it
                // under the leaf name; the seven-argument overload supplies empty mappings and no
                // folder entries.
                zip(file.getLeafName(), file, file, new AcceptAllFilter(), zos, t, new HashMap<String, String>());
            }
        } else {
            String mimeType = DKUtils.probeContentTypeWithFallback(t.resolve(file));
            resp.setContentType(StringUtils.defaultIfBlank(mimeType, "application/x-binary"));
            ServletUtils.setContentDispositionHeader(resp, ServletUtils.ContentDispositionType.ATTACHMENT, file.getLeafName());
            try (InputStream is = t.readStream(file)) {
                // copyLarge counts with a long, so files larger than 2 GB copy fully.
                IOUtils.copyLarge(is, resp.getOutputStream());
            }
        }
    }

    public void streamFolderContent(RelFile root, String name, RelFileFilter filter, OutputStream os, Transaction t,
            Map<String, String> additionalEntries) throws IOException {
        // Delegates with empty prefixes.
        streamFolderContent(root, name, filter, os, t, additionalEntries, new HashMap<String, String>());
    }

    public void streamFolderContent(RelFile root, String name, RelFileFilter filter, OutputStream os, Transaction t,
            Map<String, String> additionalEntries, Map<String, String> prefixes) throws IOException {
        // Delegates with empty path mappings and without entries for empty folders.
        streamFolderContent(root, name, filter, os, t, additionalEntries, prefixes, new HashMap<String, String>(), false);
    }

    /**
     * Zips the root under the optional top-level name, then appends each additional entry as a
     * UTF-8 text file. Closing the ZipOutputStream also closes the caller's stream os.
     */
    public void streamFolderContent(RelFile root, String name, RelFileFilter filter, OutputStream os, Transaction t,
            Map<String, String> additionalEntries, Map<String, String> prefixes, Map<String, String> pathMappings, boolean includeEmptyFolders) throws IOException {
        ensureFolderExists(root, t);
        try (ZipOutputStream zos = new ZipOutputStream(os)) {
            zip(name, root, root, filter, zos, t, prefixes, pathMappings, includeEmptyFolders);
            if (additionalEntries != null) {
                for (Map.Entry<String, String> e : additionalEntries.entrySet()) {
                    String fullPath = e.getKey();
                    // A key that the transaction reports as existing is skipped with a warning
                    // instead of being added next to the zipped file.
                    if (t.exists(fullPath)) {
                        logger.warn("Additional entry " + fullPath + " already present, skipping");
                    } else {
                        if (StringUtils.isNotBlank(name)) {
                            fullPath = name + File.separator + fullPath;
                        }
                        ZipEntry entry = new ZipEntry(fullPath);
                        zos.putNextEntry(entry);
                        zos.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        }
    }

    private static void zip(String name, RelFile rootDir, RelFile sourceDir, RelFileFilter filter, ZipOutputStream zos,
            Transaction t, Map<String, String> prefixes) throws IOException {
        // Delegates with no path mappings and without folder entries.
        zip(name, rootDir, sourceDir, filter, zos, t, prefixes, new HashMap<String, String>(), false);
    }
    /**
     * Walks sourceDir recursively while rootDir stays fixed, so every file's path is computed
     * relative to the same root.
     */
    private static void zip(String name, RelFile rootDir, RelFile sourceDir, RelFileFilter filter, ZipOutputStream zos,
            Transaction t, Map<String, String> prefixes, Map<String, String> pathMappings, boolean includeEmptyFolder) throws IOException {
        for (RelFile file : t.listFiles(sourceDir, filter)) {
            // Removes the root path, with an optional leading separator, from the start of the
            // source path. For root "projects/P/lib" and source "projects/P/lib/python/pkg" this
            // leaves "/python/pkg"; when source equals root it leaves "".
            String filePath = sourceDir.getFullPath().replaceFirst("^" + File.separator + "?" + Pattern.quote(rootDir.getFullPath()), "");
            String fileName = file.getLeafName();
            String fullPath;
            // Path of the file relative to the root folder
            String relativePath = filePath + File.separator + fileName;
            if (relativePath.startsWith(File.separator)) {
                relativePath = relativePath.substring(1);
            }
            // A mapping applies only to this exact relative path and overrides all prefixes. A
            // mapped folder does not rename its children, because each child looks up its own
            // path.
            String mappedPath = pathMappings.get(relativePath);
            if (prefixes != null && !prefixes.isEmpty() && mappedPath == null) {
                String prefix = prefixes.get(fileName);
                if (prefix != null) {
                    // A prefix ending in "/" puts the file under that prefix, e.g. "v1/" + "a.py"
                    // becomes "v1/a.py"; any other prefix is joined with "_", giving "v1_a.py".
                    if (prefix.endsWith("/")) {
                        fileName = prefix + fileName;
                    } else {
                        fileName = prefix + "_" + fileName;
                    }
                }
                // Each folder segment with a prefix is renamed, so with {"python":"v1"} the path
                // "/python/pkg" becomes "/v1_python/pkg".
                String[] pathPart = filePath.split("/");
                StringBuilder sb = new StringBuilder();
                for (String s : pathPart) {
                    if (!StringUtils.isBlank(s)) {
                        sb.append("/");
                        prefix = prefixes.get(s);
                        if (prefix != null) {
                            sb.append(prefix).append("_").append(s);
                        } else {
                            sb.append(s);
                        }
                    }
                }
                filePath = sb.toString();
            }
            if (mappedPath != null) {
                fullPath = mappedPath;
                if (StringUtils.isNotBlank(name)) {
                    fullPath = name + File.separator + fullPath;
                }
            } else if (StringUtils.isNotBlank(name)) {
                fullPath = name + File.separator + filePath + File.separator + fileName;
            } else {
                fullPath = filePath + File.separator + fileName;
            }
            if (t.isDirectory(file)) {
                // When the flag is set, every folder (not only empty ones) gets an entry whose
                // name ends with a separator, written before its contents.
                if (includeEmptyFolder) {
                    ZipEntry entry = new ZipEntry(fullPath + File.separator);
                    zos.putNextEntry(entry);
                    zos.closeEntry();
                }
                zip(name, rootDir, file, filter, zos, t, prefixes, pathMappings, includeEmptyFolder);
            } else {
                // putNextEntry ends any previous entry. The bytes are read from the resolved file
                // on disk rather than through the transaction's stream methods.
                ZipEntry entry = new ZipEntry(fullPath);
                zos.putNextEntry(entry);
                try (FileInputStream in = new FileInputStream(t.resolve(file))) {
                    IOUtils.copy(in, zos);
                }
            }
        }
    }

    /**
     * newName is appended to the file's parent and checked against the base folder, so it may
     * contain a sub-path. The entry is moved, an event published, and the new node returned
     * without recursing into children.
     */
    public FolderContent renameFolderContent(RelFile baseFolder, String path, String newName, RWTransaction t) throws Exception {
        ensureFolderExists(baseFolder, t);

        RelFile file = baseFolder.appendChildPath(path);
        if (!t.exists(file)) {
            throw new IllegalArgumentException("File " + path + " does not exists");
        }
        checkFileWithinFolder(baseFolder, file, t);

        RelFile newFile = file.getParent().appendChildPath(newName);
        String newPath = newFile.getFullPath();
        if (t.exists(newFile)) {
            throw new IllegalArgumentException("File " + newPath + " already exists");
        } else {
            checkFileWithinFolder(baseFolder, newFile, t);
            t.moveFile(file, newFile);
            publishLibChangedEvent(baseFolder, t);
            return getSimpleContentForFile(baseFolder, newFile, false, t);
        }
    }

    /**
     * A blank toPath means the base folder itself; the destination must be an existing folder
     * inside the base. The leaf name is kept, and an existing entry at the target is refused.
     */
    public FolderContent moveFolderContent(RelFile baseFolder, String path, String toPath, RWTransaction t) throws Exception {
        ensureFolderExists(baseFolder, t);

        RelFile file = baseFolder.appendChildPath(path);
        if (!t.exists(file)) {
            throw new IllegalArgumentException("File " + path + " does not exists");
        }
        checkFileWithinFolder(baseFolder, file, t);

        RelFile toFile = StringUtils.isNotBlank(toPath) ? baseFolder.appendChildPath(toPath) : baseFolder;
        if (!t.exists(toFile)) {
            throw new IllegalArgumentException("Destination folder " + toPath + " does not exists");
        }
        if (!t.isDirectory(toFile)) {
            throw new IllegalArgumentException("Destination folder " + toPath + " is not a folder");
        }
        checkFileWithinFolder(baseFolder, toFile, t);

        RelFile newFile = new RelFile(toFile, file.getLeafName());
        String newPath = newFile.getFullPath();
        if (t.exists(newFile)) {
            throw new IllegalArgumentException("Destination file " + newPath + " already exists");
        } else {
            checkFileWithinFolder(baseFolder, newFile, t);
            t.moveFile(file, newFile);
            publishLibChangedEvent(baseFolder, t);
            return getSimpleContentForFile(baseFolder, newFile, false, t);
        }
    }

    /**
     * Finds a free sibling name: "a.txt" becomes "a_copy.txt", then "a_copy_1.txt", "a_copy_2.txt"
     * and so on. Only the last extension is split off, so "m.tar.gz" gives "m.tar_copy.gz", and a
     * name without a dot gives "lib_copy". The copied node is returned with recursion, so a copied
     * folder includes its children.
     */
    public FolderContent copyFolderContent(RelFile baseFolder, String path, RWTransaction t) throws Exception {
        ensureFolderExists(baseFolder, t);

        RelFile file = baseFolder.appendChildPath(path);
        if (!t.exists(file)) {
            throw new IllegalArgumentException("File " + path + " does not exists");
        }
        checkFileWithinFolder(baseFolder, file, t);

        String extensionFreeName = FilenameUtils.removeExtension(file.getLeafName());
        String extension = FilenameUtils.getExtension(file.getLeafName());
        String copyName = extensionFreeName + "_copy" + (extension.length() > 0 ? "." + extension : "");

        RelFile copyFile = new RelFile(file.getParent(), copyName);
        int copyIndex = 0;
        while (t.exists(copyFile)) {
            copyIndex++;
            copyName = extensionFreeName + "_copy_"+ copyIndex + (extension.length() > 0 ? "." + extension : "");
            copyFile = new RelFile(file.getParent(), copyName);
        }

        t.copyRelFile(file, copyFile);
        publishLibChangedEvent(baseFolder, t);
        return getSimpleContentForFile(baseFolder, copyFile, true, t);
    }

    /**
     * Per-name upload verdict: ok has a null reason and exists false; nok carries the reason and
     * whether the conflict is an existing file.
     */
    public static class UploadFeasability {
        public final boolean canUpload;
        public final boolean exists;
        public final String reason;
        public final String filePath;

        UploadFeasability(String filePath, boolean canUpload, String reason, boolean exists) {
            this.filePath = filePath;
            this.canUpload = canUpload;
            this.reason = reason;
            this.exists = exists;
        }

        static UploadFeasability ok(String filePath) {
            return new UploadFeasability(filePath, true, null, false);
        }

        static UploadFeasability nok(String filePath, String reason, boolean exists) {
            return new UploadFeasability(filePath, false, reason, exists);
        }
    }

    public static class UploadFeasabilities {
        public List<UploadFeasability> feasabilities = Lists.newArrayList();
    }

    /**
     * The target folder must exist unless it is the base folder itself, which may still be missing
     * under a read-only transaction. Each name is checked without throwing, so an escaping name
     * becomes a nok entry. Results follow the order of filePaths.
     */
    public UploadFeasabilities checkUploadContent(RelFile baseFolder, String path, final List<String> filePaths,
            final Transaction t) throws IOException, DKUSecurityException {
        ensureFolderExists(baseFolder, t);

        RelFile file = baseFolder.appendChildPath(path);
        if (!t.exists(file) && !file.equals(baseFolder)) {
            throw new IllegalArgumentException("File " + path + " does not exists");
        }
        checkFileWithinFolder(baseFolder, file, t);

        UploadFeasabilities feasabilities = new UploadFeasabilities();
        for (String name : filePaths) {
            // Names are appended without the traversal check on purpose, so the canonical
            // comparison on the next line can report an escape as a verdict instead of an
            // exception.
            RelFile f = file.appendPath_withoutDirectoryTraversalCheck(name);
            if (!(t.resolve(f).getCanonicalFile().toPath().startsWith(t.resolve(baseFolder).getCanonicalFile().toPath()))) {
                feasabilities.feasabilities.add(UploadFeasability.nok(name,
                        "Requested file name points to a location outside the folder", false));
            } else if (t.exists(f)) {
                feasabilities.feasabilities.add(UploadFeasability.nok(name, "File " + name
                        + " already exists and would be overwritten.", true));
            } else {
                feasabilities.feasabilities.add(UploadFeasability.ok(name));
            }
        }
        return feasabilities;
    }

    /**
     * Checks the target folder now, but the name check, replacement and write only happen when the
     * returned Callable runs. The caller must therefore call it while t is still usable. The input
     * stream is read but not closed here, so its owner closes it.
     */
    public Callable<FolderContent> uploadContent(final RelFile baseFolder, final String path,
            final InputStream is, final String name, final RWTransaction t) throws IOException, DKUSecurityException {
        ensureFolderExists(baseFolder, t);

        RelFile file = baseFolder.appendChildPath(path);
        if (!t.exists(file)) {
            throw new IllegalArgumentException("File " + path + " does not exists");
        }
        checkFileWithinFolder(baseFolder, file, t);

        return new Callable<FolderContent>() {

            public FolderContent call() throws Exception {
                RelFile f = file.appendPath_withoutDirectoryTraversalCheck(name);
                checkFileWithinFolder(baseFolder, f, t);

                // An existing file with the same name is deleted and replaced, matching the exists
                // verdict from checkUploadContent.
                if (t.exists(f)) {
                    t.deleteFile(f);
                }
                // The buffer is constructed with a limit of 50 * 1024 * 1024 = 52,428,800 bytes,
                // and the whole upload is held in memory before writeBytes.
                AttachmentService.LimitedByteArrayOutputStream baos = new AttachmentService.LimitedByteArrayOutputStream(50 * 1024 * 1024);
                IOUtils.copy(is, baos);
                t.writeBytes(f, baos.toByteArray());
                logger.info("Uploaded a file of size " + baos.size());
                publishLibChangedEvent(baseFolder, t);
                return getSimpleContentForFile(baseFolder, f, false, t);
            }
        };
    }

    /**
     * Compares the new text with the file read as UTF-8. A null read or an IOException (which is
     * logged) counts as different, so the caller goes on to write.
     */
    private static boolean hasSameContent(String data, RelFile file, RWTransactionRef t) {
        try {
            String existingContent = t.readStringUTF8(file);
            return existingContent != null && existingContent.equals(data);
        } catch (IOException e) {
            logger.warn("Unable to read content of file " + file.getFullPath(), e);
            return false;
        }
    }

    /**
     * Static so the static helpers hasSameContent and zip can log too.
     */
    private static final Logger logger = Logger.getLogger("dku.folder.editor");

}
