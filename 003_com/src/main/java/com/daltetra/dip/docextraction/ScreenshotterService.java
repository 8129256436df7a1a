/*
 * Turns documents into page screenshots and keeps a cache of PDF previews built from office
 * documents. Three entry points take a document from a temp upload, a multipart upload or a
 * managed folder and copy it into a temp file. They then dispatch on its extension: PDFs are
 * rendered directly, images become one PNG, and pptx and the other office formats go through
 * LibreOffice to a PDF first, with pptx able to fall back to a POI-based drawer. Pages come back
 * as inline Base64 PNGs, or are written to an output managed folder under a prefix keyed by a
 * digest of file content and storage-impacting settings, and a done.json marker written there is
 * read back as a cache by later calls. The preview cache lives in a temp folder, with entries
 * keyed by folder, path, modification time and size; preview calls share a read lock, a scheduled
 * cleaner takes the write lock, and per-key locks let only one thread convert a given document at
 * a time.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.docextraction.PdfiumBasedRenderer.PdfiumRenderResult;
import com.daltetra.dip.docextraction.Screenshotter.CachedScreenshotterResponse;
import com.daltetra.dip.docextraction.Screenshotter.EnrichedScreenshotterResponseOrError;
import com.daltetra.dip.docextraction.Screenshotter.ScreenshotterResponseOrError;
import com.daltetra.dip.docextraction.Screenshotter.ScreenshotterSettings;
import com.daltetra.dip.docextraction.Screenshotter.ScreenshotterSettings.ScreenshotterEngine;
import com.daltetra.dip.docextraction.Screenshotter.ScreenshotterSettings.StorageImpactingSettings;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.docextraction.common.InputRefs.InlineImagesRef;
import com.daltetra.dip.docextraction.common.InputRefs.ManagedFolderImagesRef;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.codec.binary.Hex;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.ByteStreams;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.UnsupportedMediaTypeStatusException;

/**
 * Spring service whose preview-cache state (cleanup executor, read/write lock and per-key locks)
 * lives in instance fields, so each Spring instance has its own locks and scheduled cleaner.
 */
@Service
public class ScreenshotterService {
    /**
     * Resolves input folders directly and output folders through
     * DocExtractionUtils.getOutputManagedFolder.
     */
    @Autowired
    private ManagedFolderDAO managedFolderDAO;
    /**
     * Used by getManagedFolder to open a read transaction when the calling thread has none
     * attached.
     */
    @Autowired
    private TransactionService transactionService;
    /**
     * Reports whether LibreOffice is installed and runs LibreOffice conversions to PDF, both for
     * previews and for screenshots.
     */
    @Autowired
    private PDFConverterService pdfConverterService;
    /**
     * Applied in extractScreenshotsFromInputStream when settings.pngCompression is null; it is a
     * String because that setting is one.
     */
    public static final String DEFAULT_PDFIUM_PNG_COMPRESSION = "2";
    /**
     * Fallback for dku.docextraction.previewPdfCache.maxDiskUsageMB; eviction multiplies it by
     * 1024 * 1024, so 1024 gives a budget of 1,073,741,824 bytes.
     */
    private static final int DEFAULT_PREVIEW_PDF_CACHE_MAX_DISK_USAGE_MB = 1024;
    /**
     * 24 * 7 = 168 hours, so with the default a cached preview untouched for more than a week is
     * evicted at the next cleanup.
     */
    private static final int DEFAULT_PREVIEW_PDF_CACHE_MAX_AGE_HOURS = 24 * 7;
    /**
     * Used both as the initial delay and as the delay between cleanup runs; a configured value of
     * 0 or less turns the cleaner off.
     */
    private static final int DEFAULT_PREVIEW_PDF_CACHE_CLEANUP_PERIOD_IN_MINUTES = 10;
    /**
     * Size cap for documents sent to preview conversion; the default 10 MB becomes 10,485,760
     * bytes.
     */
    private static final int DEFAULT_PREVIEW_PDF_MAX_INPUT_SIZE_MB = 10;
    /**
     * Used to turn dots per inch into the pixels per millimeter that the standard image metadata
     * tree expects.
     */
    private static final double MILLIMETERS_PER_INCH = 25.4;
    /**
     * Upper bound for JFIF Xdensity/Ydensity, which the JFIF header stores as unsigned 16-bit
     * values.
     */
    private static final int MAX_JFIF_DENSITY = 65535;
    /**
     * Value in seconds, so 3600 is one hour.
     */
    public static final int DEFAULT_PREVIEW_PDF_BROWSER_CACHE_MAX_AGE_SECONDS = 3600;
    /**
     * Marker written in the digest folder by writeDoneFile after the last batch, and looked up by
     * cachedScreenshotterEnrichedResponse to skip regeneration.
     */
    public static final String DONE_FILE_NAME = "done.json";
    /**
     * Runs cleanPreviewPdfCache; scheduled in schedulePreviewPdfCacheCleanup and shut down in
     * shutdownPreviewPdfCacheCleanupExecutor.
     */
    private final ScheduledExecutorService previewPdfCacheCleanupExecutor =
        DKUExecutors.newNamedSingleDaemonThreadExecutor("PreviewPdfCacheCleaner");
    /**
     * Preview lookups and conversions hold the read lock and the cleaner holds the write lock, so
     * eviction never runs while a getOrCreatePdfPreviewFromManagedFolderDocumentRef call is in
     * progress, while preview calls do not block each other.
     */
    private final ReentrantReadWriteLock previewPdfCacheLock = new ReentrantReadWriteLock();
    /**
     * One lock per preview cache key, created on demand in acquirePreviewPdfGenerationLock and
     * dropped in releasePreviewPdfGenerationLock when no other thread is queued on it.
     */
    private final ConcurrentMap<String, ReentrantLock> previewPdfGenerationLocks = new ConcurrentHashMap<>();

    /**
     * Result of a preview lookup: the PDF in the to-pdf-conversion temp folder and the key whose
     * name it carries (the file is cacheKey + ".pdf").
     */
    public static class CachedPdfPreview {
        public File pdfFile;
        public String cacheKey;
    }

    /**
     * Extensions that VLM extraction can consume without conversion; pptx is in this list and in
     * the convertible one.
     */
    private static final String[] DIRECTLY_USABLE_VLM_EXTRACTION_EXTENSIONS = new String[] {
        "pdf", "jpg", "jpeg", "png", "pptx"
    };

    /**
     * Formats handed to LibreOffice for a PDF preview; every entry is lowercase, so callers must
     * lowercase extensions before checking.
     */
    private static final String[] PDF_PREVIEW_CONVERTIBLE_EXTENSIONS = new String[] {
        "odg", "odp", "ppt", "odt",
        "doc", "docx",
        "xls", "xlsx", "xlsb", "xlsm", "ods",
        "pptx"
    };

    /**
     * Union of both lists, in order, keeping the first occurrence of each entry: 5 + 12 entries
     * minus the duplicated pptx gives 16.
     */
    private static final String[] MANAGED_VISUAL_ONLY_EXTENSIONS = Stream.of(
        DIRECTLY_USABLE_VLM_EXTRACTION_EXTENSIONS,
        PDF_PREVIEW_CONVERTIBLE_EXTENSIONS
    ).flatMap(Arrays::stream).distinct().toArray(String[]::new);

    /**
     * Set.of throws on duplicate elements when the class loads, which neither array has; the sets
     * give constant-time lookups.
     */
    private static final Set<String> DIRECTLY_USABLE_VLM_EXTRACTION_EXTENSION_SET = Set.of(
        DIRECTLY_USABLE_VLM_EXTRACTION_EXTENSIONS
    );

    private static final Set<String> PDF_PREVIEW_CONVERTIBLE_EXTENSION_SET = Set.of(PDF_PREVIEW_CONVERTIBLE_EXTENSIONS);

    /**
     * Preview conversion depends only on whether the converter service finds LibreOffice.
     */
    public boolean canConvertManagedFolderDocumentsToPdfPreview() {
        return pdfConverterService.isLibreOfficeInstalled();
    }

    /**
     * Returns a copy so callers cannot alter the shared static array.
     */
    public static String[] getManagedVisualOnlyExtensions() {
        return MANAGED_VISUAL_ONLY_EXTENSIONS.clone();
    }

    /**
     * Returns the shared set directly; Set.of makes it immutable, so callers cannot change it.
     */
    public Set<String> getDocumentPreviewConvertibleExtensions() {
        return PDF_PREVIEW_CONVERTIBLE_EXTENSION_SET;
    }

    /**
     * Turns the MB setting into bytes; the 1024L factors keep the multiplication in long
     * arithmetic.
     */
    public long getDocumentPreviewMaxInputSizeBytes() {
        return DKUApp.getParams().getLongParam(
            "dku.docextraction.previewPdf.maxInputSizeMB",
            DEFAULT_PREVIEW_PDF_MAX_INPUT_SIZE_MB
        ) * 1024L * 1024L;
    }

    private boolean isPdfPreviewConvertibleExtension(String ext) {
        return PDF_PREVIEW_CONVERTIBLE_EXTENSION_SET.contains(ext);
    }

    /**
     * Matching is case-sensitive, so an extension like "PDF" must be lowercased first, as the
     * dispatch in this class does.
     */
    public static boolean isDirectlyUsableVlmExtractionExtension(String ext) {
        return DIRECTLY_USABLE_VLM_EXTRACTION_EXTENSION_SET.contains(ext);
    }

    /**
     * True for the office formats other than pptx; pptx has its own case in
     * extractScreenshotsFromInputStream, with a POI fallback when LibreOffice is missing or fails.
     */
    private boolean requiresLibreOfficeScreenshots(String ext) {
        return isPdfPreviewConvertibleExtension(ext)
            && !Objects.equals(ext, "pptx")
        ;
    }

    /**
     * Returns the cached LibreOffice PDF for a managed-folder document, converting it if needed.
     * It returns null when no PDF is cached and neither convertIfMissing nor forceRefresh is set.
     * Otherwise it converts under the key's lock and rechecks the cache first, so a thread that
     * waited on another's conversion reuses its output. forceRefresh skips both cache checks and
     * overwrites the cached file. A missing path or a directory gives FileNotFoundException, a pdf
     * or unsupported extension gives UnsupportedMediaTypeStatusException, and a file over the size
     * cap gives 413.
     */
    public CachedPdfPreview getOrCreatePdfPreviewFromManagedFolderDocumentRef(
        AuthCtx authCtx,
        String projectKey,
        InputRefs.ManagedFolderDocumentRef documentRef,
        boolean convertIfMissing,
        boolean forceRefresh
    ) throws Exception {
        // Held through the whole call, conversion included, so the cleaner's write lock waits
        // until every active preview call has finished.
        previewPdfCacheLock.readLock().lock();
        try {
            ManagedFolder mf = getManagedFolder(projectKey,  documentRef.managedFolderRef);
            // The same folder that the cleaner scans and that LibreOffice writes into, so the
            // converted file can usually be renamed into its cache name rather than copied.
            File conversionTmpFolder = DSSTempUtils.getTempFolderWithSpecificName("docextraction", "to-pdf-conversion");
            FSPathOrDirectory fileInfo;
            // This handler is closed once the metadata is read; a second one is opened later to
            // read the content.
            try (ManagedFolderHandler handler = mf.buildHandler(authCtx)) {
                fileInfo = handler.getFile(documentRef.filePath);
            }
            if (fileInfo == null || fileInfo.isDirectory) {
                throw new FileNotFoundException("File not found or not a regular file: " + documentRef.filePath);
            }
            // The key includes lastModified and size, so editing the document yields a new key and
            // a new conversion; the old PDF stays until the cleaner evicts it.
            String cacheKey = buildPreviewPdfCacheKey(
                documentRef.managedFolderRef,
                documentRef.filePath,
                fileInfo.getLastModified(),
                fileInfo.getSize()
            );
            File cachedPdfFile = new File(conversionTmpFolder, cacheKey + ".pdf");
            // Fast path that takes no per-key lock. Touching the file moves its lastModified
            // forward, and eviction keeps the newest files and measures age from that time.
            if (cachedPdfFile.exists() && !forceRefresh) {
                touchCachedFile(cachedPdfFile);
                CachedPdfPreview result = new CachedPdfPreview();
                result.pdfFile = cachedPdfFile;
                result.cacheKey = cacheKey;
                return result;
            }
            // Lookup-only mode: nothing is converted and null means no preview is cached yet.
            if (!convertIfMissing && !forceRefresh) {
                return null;
            }
            // Conversions of the same key run one at a time, while different documents can convert
            // in parallel.
            ReentrantLock generationLock = acquirePreviewPdfGenerationLock(cacheKey);
            File tmpInputFile = null;
            try {
                // Second check under the key's lock, because another thread may have finished
                // converting this document while this one waited.
                if (cachedPdfFile.exists() && !forceRefresh) {
                    touchCachedFile(cachedPdfFile);
                    CachedPdfPreview result = new CachedPdfPreview();
                    result.pdfFile = cachedPdfFile;
                    result.cacheKey = cacheKey;
                    return result;
                }
                // Lowercased so that a name such as "Report.DOCX" matches "docx" in the
                // convertible set.
                String ext = FilenameUtils.getExtension(documentRef.filePath).toLowerCase();
                // A PDF needs no conversion; it is rejected here and the message points to the
                // native preview.
                if ("pdf".equals(ext)) {
                    throw new UnsupportedMediaTypeStatusException("Native PDF preview should be used for .pdf files");
                }
                if (!isPdfPreviewConvertibleExtension(ext)) {
                    throw new UnsupportedMediaTypeStatusException(
                        "Cannot convert file:" + documentRef.filePath + " to PDF because conversion for ." + ext + " files is not supported"
                    );
                }
                // Example: with the default 10 MB, a 12,000,000-byte file exceeds 10,485,760 and
                // is refused with 413, and the message reports the 10 MB limit.
                long maxInputSizeBytes = getDocumentPreviewMaxInputSizeBytes();
                if (fileInfo.getSize() > maxInputSizeBytes) {
                    throw new ResponseStatusException(
                        HttpStatus.PAYLOAD_TOO_LARGE,
                        "Cannot compute document preview for " + documentRef.filePath
                            + " because its size exceeds the " + (maxInputSizeBytes / (1024L * 1024L)) + " MB limit"
                    );
                }
                // LibreOffice works on a local path, so the document is streamed into a temp file
                // named "doc" + base name that keeps the original extension.
                try (ManagedFolderHandler handler = mf.buildHandler(authCtx)) {
                    EnrichedInputStream docStream = handler.getInputStream(documentRef.filePath);
                    try (InputStream inputStream = docStream.rawStream()) {
                        String baseName = FilenameUtils.getBaseName(docStream.getFilename());
                        String extension = FilenameUtils.getExtension(docStream.getFilename());
                        File tmpFolder = DSSTempUtils.getTempFolderWithSpecificName("docextraction", "to-pdf-conversion");
                        tmpInputFile = File.createTempFile("doc" + baseName, "." + extension, tmpFolder);
                        FileUtils.copyInputStreamToFile(inputStream, tmpInputFile);
                    }
                }
                // Output goes to conversionTmpFolder, and the results carry the converted file's
                // path.
                PdfConverter.LibreOfficeExecutionResults conversionResults = pdfConverterService.convertFileToPDFWithLibreOffice(
                    tmpInputFile.getPath(),
                    conversionTmpFolder.getAbsolutePath(),
                    documentRef.filePath,
                    authCtx,
                    projectKey
                );
                // The converter's own error is kept as the cause of the IOException.
                if (!conversionResults.ok) {
                    throw new IOException("Failed to convert file to PDF", conversionResults.error);
                }
                // Puts the output at cacheKey.pdf; with forceRefresh it copies the output over any
                // existing file, and it removes the leftover output either way.
                moveConvertedPdfToCacheAndCleanup(conversionResults.outputFile, cachedPdfFile, forceRefresh);
                // Sets the access time even after a fresh conversion, so eviction counts the file
                // as just used.
                touchCachedFile(cachedPdfFile);
                CachedPdfPreview result = new CachedPdfPreview();
                result.pdfFile = cachedPdfFile;
                result.cacheKey = cacheKey;
                return result;
            } finally {
                // Runs on success and failure alike, deleting the copied input; the converted
                // output is handled by moveConvertedPdfToCacheAndCleanup.
                if (tmpInputFile != null) {
                    cleanTmpFile(tmpInputFile);
                }
                // Runs before the outer finally drops the read lock, so the key lock is released
                // while eviction still cannot start.
                releasePreviewPdfGenerationLock(cacheKey, generationLock);
            }
        } finally {
            previewPdfCacheLock.readLock().unlock();
        }
    }

    /**
     * Puts the converted PDF at the cache path and deletes the converted file unless it was
     * renamed into place. Without forceRefresh an existing cache file is kept and the new output
     * is discarded; with forceRefresh the output is copied over it. Null arguments or identical
     * source and target paths do nothing.
     */
    private void moveConvertedPdfToCacheAndCleanup(File convertedFile, File cachedPdfFile, boolean forceRefresh) throws IOException {
        if (convertedFile == null || cachedPdfFile == null) {
            return;
        }
        if (convertedFile.equals(cachedPdfFile)) {
            return;
        }
        // Records whether the source file has become the cache file, so that the finally block
        // does not delete it.
        boolean convertedMovedToCache = false;
        try {
            if (forceRefresh) {
                FileUtils.copyFile(convertedFile, cachedPdfFile);
            } else if (!cachedPdfFile.exists()) {
                // A rename avoids copying, but File.renameTo can fail, for example across file
                // systems, and a copy is then made.
                if (convertedFile.renameTo(cachedPdfFile)) {
                    convertedMovedToCache = true;
                } else {
                    FileUtils.copyFile(convertedFile, cachedPdfFile);
                }
            }
        } finally {
            // Also runs when the copy throws, so a failed move leaves no converted file behind.
            if (!convertedMovedToCache && convertedFile.exists()) {
                cleanTmpFile(convertedFile);
            }
        }
    }

    /**
     * computeIfAbsent gives threads asking for the same key one shared lock instance; lock() then
     * blocks until the thread converting that key is done.
     */
    private ReentrantLock acquirePreviewPdfGenerationLock(String cacheKey) {
        ReentrantLock lock = previewPdfGenerationLocks.computeIfAbsent(cacheKey, key -> new ReentrantLock());
        lock.lock();
        return lock;
    }

    /**
     * Unlocks first, then removes the entry only if no thread is queued and the key still maps to
     * this lock (the two-argument remove), so waiting threads keep sharing the same instance.
     */
    private void releasePreviewPdfGenerationLock(String cacheKey, ReentrantLock lock) {
        try {
            lock.unlock();
        } finally {
            if (!lock.hasQueuedThreads()) {
                previewPdfGenerationLocks.remove(cacheKey, lock);
            }
        }
    }

    /**
     * lastModified doubles as a last-access time, because eviction sorts by it and measures age
     * from it; the boolean result of setLastModified is ignored.
     */
    private void touchCachedFile(File cachedPdfFile) {
        if (cachedPdfFile != null && cachedPdfFile.exists()) {
            cachedPdfFile.setLastModified(System.currentTimeMillis());
        }
    }

    /**
     * Deletes cached PDFs that are too old or that do not fit the disk budget. Files are sorted
     * newest first and kept while their running total stays within the budget. Example with 1024
     * MB: files of 600, 500 and 300 MB, newest first, keep the 600 (total 600), delete the 500
     * (1100 > 1024) and keep the 300 (total 900). protectedPdfFile is never deleted here but still
     * counts toward the total.
     */
    private void evictOldPreviewPdfCacheFiles(File conversionTmpFolder, File protectedPdfFile) {
        long maxDiskUsageBytes = DKUApp.getParams().getLongParam(
            "dku.docextraction.previewPdfCache.maxDiskUsageMB",
            DEFAULT_PREVIEW_PDF_CACHE_MAX_DISK_USAGE_MB
        ) * 1024L * 1024L;
        int maxAgeHours = DKUApp.getParams().getIntParam(
            "dku.docextraction.previewPdfCache.maxAgeHours",
            DEFAULT_PREVIEW_PDF_CACHE_MAX_AGE_HOURS
        );
        // 3600L and 1000L make the product a long; with the default 168 hours the cutoff is
        // 604,800,000 ms before now.
        long oldestAllowedTimestamp = System.currentTimeMillis() - (maxAgeHours * 3600L * 1000L);
        // Only regular top-level files ending in ".pdf" are cache candidates; listFiles returns
        // null when the folder cannot be listed, which is handled below.
        File[] cachedPdfs = conversionTmpFolder.listFiles(f -> f.isFile() && f.getName().endsWith(".pdf"));
        if (cachedPdfs == null || cachedPdfs.length == 0) {
            return;
        }
        long totalDiskUsageBytes = 0;
        // Newest first, so when the budget runs out it is the older files that are deleted.
        Arrays.sort(cachedPdfs, Comparator.comparingLong(File::lastModified).reversed());
        for (File cachedPdf : cachedPdfs) {
            // Compared as absolute files, so a relative and an absolute form of the same path
            // still match.
            if (protectedPdfFile != null && Objects.equals(cachedPdf.getAbsoluteFile(), protectedPdfFile.getAbsoluteFile())) {
                totalDiskUsageBytes += cachedPdf.length();
                continue;
            }
            boolean tooOld = cachedPdf.lastModified() < oldestAllowedTimestamp;
            boolean tooLarge = false;
            long cachedPdfLength = cachedPdf.length();
            // A file bigger than the space left is deleted even though later, smaller files may
            // still fit.
            if (totalDiskUsageBytes + cachedPdfLength > maxDiskUsageBytes) {
                tooLarge = true;
            }
            // Deleted files do not add to the running total, so the space they held goes to older
            // files later in the loop.
            if (tooOld || tooLarge) {
                cleanTmpFile(cachedPdf);
            } else {
                totalDiskUsageBytes += cachedPdfLength;
            }
        }
    }

    /**
     * Runs after injection. The first cleanup starts one period after startup and each next one a
     * full period after the previous run ends, as scheduleWithFixedDelay measures the delay from
     * completion, so runs never overlap.
     */
    @PostConstruct
    public void schedulePreviewPdfCacheCleanup() {
        int cleanupPeriodInMinutes = DKUApp.getParams().getIntParam(
            "dku.docextraction.previewPdfCache.cleanupPeriodInMinutes",
            DEFAULT_PREVIEW_PDF_CACHE_CLEANUP_PERIOD_IN_MINUTES
        );
        // With the cleaner off, preview PDFs are only evicted by whatever other code removes them.
        if (cleanupPeriodInMinutes <= 0) {
            logger.info("Preview PDF cache cleanup disabled because cleanup period is <= 0");
            return;
        }
        logger.infoV(
            "Scheduling periodic preview PDF cache cleanup every %d minutes, starting in %d minutes",
            cleanupPeriodInMinutes,
            cleanupPeriodInMinutes
        );
        previewPdfCacheCleanupExecutor.scheduleWithFixedDelay(
            this::cleanPreviewPdfCache,
            cleanupPeriodInMinutes,
            cleanupPeriodInMinutes,
            TimeUnit.MINUTES
        );
    }

    /**
     * shutdownNow interrupts a cleanup that is running rather than waiting for it to finish.
     */
    @PreDestroy
    public void shutdownPreviewPdfCacheCleanupExecutor() {
        previewPdfCacheCleanupExecutor.shutdownNow();
    }

    /**
     * Takes the write lock, so it waits for preview calls in flight and holds off new ones.
     * Exceptions are logged rather than thrown, because an exception escaping a fixed-delay task
     * cancels its later runs. It passes no protected file, so any cached PDF can be evicted.
     */
    private void cleanPreviewPdfCache() {
        previewPdfCacheLock.writeLock().lock();
        try {
            File conversionTmpFolder = DSSTempUtils.getTempFolderWithSpecificName("docextraction", "to-pdf-conversion");
            evictOldPreviewPdfCacheFiles(conversionTmpFolder, null);
        } catch (Exception e) {
            logger.warn("Failed to run preview PDF cache cleanup", e);
        } finally {
            previewPdfCacheLock.writeLock().unlock();
        }
    }

    /**
     * Extracts screenshots from a file already uploaded to the screenshots-extraction temp folder.
     * The file is kept while more pages remain, so later calls with the same tmpFileName can
     * continue paging. It is deleted, along with any PDF converted from it, only once a call
     * succeeds and reports no further results; failed calls leave it in place.
     */
    public ScreenshotterResponseOrError extractScreenshotsFromTmpDocumentRef(
        AuthCtx authCtx,
        String projectKey,
        InputRefs.TmpDocumentRef documentRef,
        ScreenshotterSettings settings
    ) throws Exception {
        // tmpFileName comes from the request and is joined onto the temp folder path, so it is
        // checked below before the file is opened.
        File tmp = DKUApp.getFile(
            "tmp", "docextraction", "screenshots-extraction", documentRef.tmpFileName
        );
        // Resolving canonical paths rejects a name such as "../x" that points outside the
        // screenshots-extraction folder.
        File tmpBaseFolder = DKUApp.getFile("tmp", "docextraction", "screenshots-extraction");
        if (!isInsideFolder(tmpBaseFolder, tmp)) {
            throw new IOException("Invalid tmp file name: " + documentRef.tmpFileName);
        }
        // The message asks for a new upload because this temp copy is the only source this path
        // reads.
        if (!tmp.exists()) {
            throw new IOException("Cannot retrieve the associated file from tmp file, try to upload the original file again");
        }
        EnrichedScreenshotterResponseOrError res;
        // The stream supplies the content, while the File itself is passed too, because hashing
        // and LibreOffice work from the path.
        try (InputStream fileStream = DKUFileUtils.readWithAutoDecompress(tmp)) {
            res = extractScreenshotsFromInputStream(authCtx, projectKey, tmp, fileStream, documentRef.originalFileName, settings);
        }
        // The ref is echoed back in the response together with the pagination fields.
        res.responseOrError.documentRef = documentRef;
        // we only remove the temp file if there are no other pages
        if (res.responseOrError.ok && !res.responseOrError.hasMoreResults) {
            res.convertedFile.ifPresent(this::cleanTmpFile);
            cleanTmpFile(tmp);
        }
        return res.responseOrError;
    }

    /**
     * Canonical paths resolve "." and ".." segments before the prefix test. Appending the
     * separator keeps a sibling like "/t/s2" from matching base "/t/s", and the base folder itself
     * does not count as inside. Example: base "/t/s" and file "/t/s/../x" resolve to "/t/x", which
     * fails.
     */
    private static boolean isInsideFolder(File baseFolder, File file) throws IOException {
        String basePath = baseFolder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(basePrefix) && filePath.length() > basePrefix.length();
    }

    /**
     * Copies the multipart upload into the screenshots-extraction temp folder and hands over to
     * the tmp-ref path, which also does the cleanup. The generated temp name becomes tmpFileName,
     * and the original name is kept for messages and output paths.
     */
    public ScreenshotterResponseOrError extractScreenshotsFromLocalFileDocumentRef(
        AuthCtx authCtx,
        String projectKey,
        InputRefs.LocalFileDocumentRef document,
        ScreenshotterSettings settings
    ) throws Exception {
        // The extension is taken from the client's file name and reused as the temp file's suffix,
        // because dispatch later reads it from the temp file name.
        String ext = FilenameUtils.getExtension(document.multipartFile.getOriginalFilename());
        File docFile;
        try {
            // we need to keep the origin file until all pagination is covered (screenshot(s) can still be in progress as well)
            File tmpFolder = DSSTempUtils.getTempFolderWithSpecificName("docextraction", "screenshots-extraction");
            docFile = File.createTempFile("doc" + FilenameUtils.getBaseName(document.multipartFile.getOriginalFilename()), "." + ext, tmpFolder);
            FileUtils.copyInputStreamToFile(document.multipartFile.getInputStream(), docFile);
        } catch (IOException e) {
            // Only errors while writing the copy are rewrapped here; extraction errors propagate
            // unchanged from the tmp-ref call.
            throw new IOException("Cannot write the file to tmp folder", e);
        }
        InputRefs.TmpDocumentRef tmpDocumentRef = new InputRefs.TmpDocumentRef();
        tmpDocumentRef.tmpFileName = docFile.getName();
        tmpDocumentRef.originalFileName = document.multipartFile.getOriginalFilename();
        return extractScreenshotsFromTmpDocumentRef(authCtx, projectKey, tmpDocumentRef, settings);
    }

    /**
     * Copies the managed-folder document to a temp file, extracts from it, and deletes the copy
     * whether or not extraction succeeds. A PDF converted by LibreOffice is kept while more pages
     * remain, so later batches find it by digest instead of converting again.
     */
    public ScreenshotterResponseOrError extractScreenshotsFromManagedFolderDocumentRef(
        AuthCtx authCtx,
        String projectKey,
        InputRefs.ManagedFolderDocumentRef documentRef,
        ScreenshotterSettings settings
    ) throws Exception {
        ManagedFolder mf = getManagedFolder(projectKey,  documentRef.managedFolderRef);
        File tmpFile;
        try (ManagedFolderHandler handler = mf.buildHandler(authCtx)) {
            handler.getProvider();
            EnrichedInputStream docStream = handler.getInputStream(documentRef.filePath);

            try (InputStream inputStream = docStream.rawStream()) {
                File tmpFolder = DSSTempUtils.getTempFolderWithSpecificName("docextraction", "screenshots-extraction");
                // The temp name keeps the original extension, which
                // extractScreenshotsFromInputStream dispatches on.
                tmpFile = File.createTempFile("doc" + FilenameUtils.getBaseName(docStream.getFilename()), "." + FilenameUtils.getExtension(docStream.getFilename()), tmpFolder);
                FileUtils.copyInputStreamToFile(inputStream, tmpFile);
            }
        }
        EnrichedScreenshotterResponseOrError enrichedScreenshotterResponseOrError;

        try (InputStream fileStream = DKUFileUtils.readWithAutoDecompress(tmpFile)) {
            enrichedScreenshotterResponseOrError = extractScreenshotsFromInputStream(authCtx, projectKey, tmpFile, fileStream, documentRef.filePath, settings);
        } finally {
            // we remove the tmp file used to create the screenshots: the file used in cache will be in the settings.outputManagedFolderRef
            cleanTmpFile(tmpFile);
        }
        // Same condition as the tmp-ref path: the converted PDF is dropped only after a successful
        // final batch.
        if (enrichedScreenshotterResponseOrError.responseOrError.ok && !enrichedScreenshotterResponseOrError.responseOrError.hasMoreResults) {
            enrichedScreenshotterResponseOrError.convertedFile.ifPresent(this::cleanTmpFile);
        }
        enrichedScreenshotterResponseOrError.responseOrError.documentRef = documentRef;
        return enrichedScreenshotterResponseOrError.responseOrError;
    }

    /**
     * Reuses the transaction attached to the calling thread if there is one; otherwise it opens a
     * read transaction just for this lookup. Both callers pass a managed folder ref as the second
     * argument, resolved against projectKey.
     */
    private ManagedFolder getManagedFolder(String projectKey,  String documentRef) throws IOException {
        ManagedFolder mf;
        AnyLoc managedFolderLoc = AnyLoc.resolveSmart(projectKey,  documentRef);
        if (TransactionContext.hasAttachedTransaction()) {
            mf = managedFolderDAO.getMandatoryUnsafe(managedFolderLoc);
        } else {
            try (Transaction t = transactionService.beginRead()) {
                mf = managedFolderDAO.getMandatoryUnsafe(managedFolderLoc);
            }
        }
        return mf;
    }

    /**
     * An IOException during deletion is logged and swallowed, so cleanup cannot replace the result
     * or the error that is already on its way.
     */
    private void cleanTmpFile(File tmp) {
        try {
            DKUFileUtils.delete(tmp);
        } catch (IOException e) {
            logger.info("Failed to clean doc extraction file from tmp directory");
        }
    }

    /**
     * Looks for a done.json written by an earlier complete run whose digest of content and
     * storage-impacting settings matches. If it finds one it returns ok=true with the cached
     * pages. If no output folder is set it returns ok=false, and a missing or unreadable marker
     * gives an error response. Callers only check ok, so any of these counts as a cache miss.
     */
    private EnrichedScreenshotterResponseOrError cachedScreenshotterEnrichedResponse(
        AuthCtx authCtx,
        String projectKey,
        File inputFile,
        String originalFilePath,
        ScreenshotterSettings settings,
        ScreenshotterEngine engine
    ) {
        // The engine is part of the digest input, so the same file rendered by different engines
        // is stored under different prefixes.
        StorageImpactingSettings scSettings = new StorageImpactingSettings(engine, settings);
        ScreenshotterResponseOrError response = new ScreenshotterResponseOrError();
        response.ok = false;
        if (settings.outputManagedFolderRef != null) {
            try {
                ManagedFolder mf = DocExtractionUtils.getOutputManagedFolder(managedFolderDAO, transactionService, projectKey, settings.outputManagedFolderRef);
                String outputFolderPrefix = settings.outputManagedFolderPathPrefix;
                String digest = getHashFromFileContentAndStorageImpactingSettings(inputFile, scSettings, originalFilePath);
                String commonPrefixPath = getOutputScreenshotCommonPrefixPath(outputFolderPrefix, originalFilePath, digest);
                try (ManagedFolderHandler handler = mf.buildHandler(authCtx)) {
                    String donePath = getOutputScreenshotFullPath(outputFolderPrefix, originalFilePath, digest, DONE_FILE_NAME);
                    // A null from getFile means there is no marker; it is turned into an
                    // exception, so every miss ends up in the error branch below.
                    if (handler.getFile(donePath) != null) {
                        EnrichedInputStream doneFile =  handler.getInputStream(donePath);
                        CachedScreenshotterResponse cachedResponse = (CachedScreenshotterResponse) JSON.parse(doneFile.rawStream(), CachedScreenshotterResponse.class);
                        response = ScreenshotterResponseOrError.fromCached(cachedResponse, settings.outputManagedFolderRef, commonPrefixPath);
                    } else {
                        throw new FileNotFoundException("Could not find done file.");
                    }
                }
            } catch (Exception e) {
                response = ScreenshotterResponseOrError.fromError(e);
            }
        }
        EnrichedScreenshotterResponseOrError enriched = new EnrichedScreenshotterResponseOrError();
        enriched.responseOrError = response;
        return enriched;
    }

    /**
     * Fills in defaults for null settings, validates them, then dispatches on the lowercased
     * extension of the temp file. The caller's settings object is changed in place, so later steps
     * and the caller see the defaults. pdf renders directly; pptx uses LibreOffice when installed
     * and POI otherwise; png, jpg and jpeg give a single image; the other convertible office
     * formats require LibreOffice; anything else fails with UnsupportedMediaTypeStatusException.
     */
    private EnrichedScreenshotterResponseOrError extractScreenshotsFromInputStream(
        AuthCtx authCtx,
        String projectKey,
        File tmpFile,
        InputStream fileStream,
        String originalFilePath,
        ScreenshotterSettings settings
    ) throws IOException, UnsupportedOperationException, UnsupportedMediaTypeStatusException, IllegalStateException {
        String ext = FilenameUtils.getExtension(tmpFile.getName()).toLowerCase();
        // An upload without an extension gets a temp name ending in ".", whose extension is empty,
        // and is stopped here.
        ErrorContext.check(StringUtils.isNotBlank(ext), "File extension cannot be blank");
        settings.pageDPI = Objects.requireNonNullElse(settings.pageDPI, IDocumentScreenshotsDrawer.DEFAULT_SCREENSHOT_DPI);
        settings.maxMemoryPerDocMB = Objects.requireNonNullElse(settings.maxMemoryPerDocMB, IDocumentScreenshotsDrawer.DEFAULT_MAX_MEMORY_PER_DOC);
        settings.pngCompression = Objects.requireNonNullElse(settings.pngCompression, DEFAULT_PDFIUM_PNG_COMPRESSION);
        settings.paginationOffset = Objects.requireNonNullElse(settings.paginationOffset, Screenshotter.DEFAULT_PAGINATION_OFFSET);
        settings.paginationSize = Objects.requireNonNullElse(settings.paginationSize, Screenshotter.DEFAULT_PAGINATION_SIZE);
        // These checks run after the defaults are applied, so they only reject values that were
        // set explicitly, such as pageDPI 0 or a negative paginationOffset.
        ErrorContext.check(settings.pageDPI > 0, "Page DPI cannot be lower or equal to 0");
        ErrorContext.check(settings.maxMemoryPerDocMB > 0, "Memory limit per document cannot be lower or equal to 0");
        ErrorContext.check(settings.paginationOffset >= 0, "Pagination offset cannot be lower than 0");
        ErrorContext.check(settings.paginationSize > 0, "Pagination size cannot be lower or equal to 0");
        logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Starting screenshot extraction"));
        switch (ext) {
            case "pdf":
                return generateScreenshotsFromPdfInputStream(authCtx, projectKey, tmpFile, fileStream, ScreenshotterEngine.BACKEND, originalFilePath, settings);
            case "pptx":
                if (!pdfConverterService.isLibreOfficeInstalled()) {
                    logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "LibreOffice is not installed, default method will be used for file: " + tmpFile.getPath()));
                    return generateScreenshotsFromPptxInputStream(authCtx, projectKey, tmpFile, fileStream, originalFilePath, settings);
                } else {
                    return fileToScreenshotsWithLibreOffice(authCtx, projectKey, fileStream, tmpFile, originalFilePath, settings);
                }
            case "png":
            case "jpeg":
            case "jpg":
            {
                // Wrapped without a convertedFile, because no intermediate PDF is made for images.
                EnrichedScreenshotterResponseOrError res = new EnrichedScreenshotterResponseOrError();
                res.responseOrError = generateScreenshotsFromImage(authCtx, projectKey, tmpFile, fileStream, originalFilePath, settings);
                return res;
            }
            default:
                // Office formats here have no fallback renderer, so a missing LibreOffice is a
                // hard error that names the install script.
                if (requiresLibreOfficeScreenshots(ext)) {
                    if (!pdfConverterService.isLibreOfficeInstalled()) {
                        throw new UnsupportedOperationException(
                            "LibreOffice must be installed in order to convert " + ext
                                + " files to images. A Daltetra administrator needs to run the following command to install it: "
                                + DKUApp.getInstallFile("scripts", "install", "install-deps.sh").getAbsolutePath() + " -with-libreoffice"
                        );
                    }
                    return fileToScreenshotsWithLibreOffice(authCtx, projectKey, fileStream, tmpFile, originalFilePath, settings);
                }
                // Reached for extensions in neither list, for example "txt".
                throw new UnsupportedMediaTypeStatusException(
                    "Cannot convert file:" + originalFilePath + " to screenshots because conversion for ." + ext + " files is not supported"
                );
        }
    }

    /**
     * Turns a single image into one screenshot. With an output folder it writes the image under
     * the digest prefix using the original file name, so the extension (png, jpg or jpeg) picks
     * the encoder; otherwise it returns the image inline as Base64 PNG. The digest is given no
     * storage-impacting settings. Pagination is fixed at no more results, end index 0 and one
     * page.
     */
    private ScreenshotterResponseOrError generateScreenshotsFromImage(
        AuthCtx authCtx,
        String projectKey,
        File tmpFile,
        InputStream fileStream,
        String originalFilePath,
        ScreenshotterSettings settings
    ) throws IOException {
        BufferedImage img = ImageIO.read(fileStream);
        if (settings.outputManagedFolderRef != null) {
            ManagedFolder outputMf = DocExtractionUtils.getOutputManagedFolder(managedFolderDAO, transactionService, projectKey, settings.outputManagedFolderRef);
            String outputFolderPrefix = settings.outputManagedFolderPathPrefix;
            ManagedFolderImagesRef imagesRef = new ManagedFolderImagesRef();
            imagesRef.managedFolderRef = settings.outputManagedFolderRef;
            String digest = getHashFromFileContentAndStorageImpactingSettings(tmpFile, null, originalFilePath);
            imagesRef.commonPrefixPath = getOutputScreenshotCommonPrefixPath(outputFolderPrefix, originalFilePath, digest);
            try (ManagedFolderHandler handler = outputMf.buildHandler(authCtx)) {
                String outputImagePath = getOutputScreenshotFullPath(outputFolderPrefix, originalFilePath, digest, FilenameUtils.getName(originalFilePath));
                // Goes through the overload that passes dpi -1, so no resolution metadata is
                // written.
                imagesRef.imagesPaths.add(writeImageToManagedFolder(handler, img, outputImagePath, originalFilePath));
            }
            return ScreenshotterResponseOrError.fromSuccess(imagesRef, false, 0, 1);
        }
        String content = imageToPngBase64(img);
        InlineImagesRef imagesRef = new InlineImagesRef();
        imagesRef.inlineImages.add(new InputRefs.SingleInlineImage(content, "image/png"));
        return ScreenshotterResponseOrError.fromSuccess(imagesRef, false, 0, 1);
    }

    /**
     * Full path is the common prefix followed by the given file name.
     */
    private String getOutputScreenshotFullPath(String outputFolderPrefix, String originalFilePath, String fileAndStorageImpactingSettingsDigest, String screenshotName) {
        return PathUtils.concatLNT(getOutputScreenshotCommonPrefixPath(outputFolderPrefix, originalFilePath, fileAndStorageImpactingSettingsDigest), screenshotName);
    }

    /**
     * Joins prefix, original path and "pages-" + digest, so each combination of content and
     * storage-impacting settings for the same document gets its own subfolder.
     */
    private String getOutputScreenshotCommonPrefixPath(String outputFolderPrefix, String originalFilePath, String fileAndStorageImpactingSettingsDigest) {
        return PathUtils.concatLNT(outputFolderPrefix, originalFilePath, "pages-" + fileAndStorageImpactingSettingsDigest);
    }

    /**
     * Feeds the file content and then the JSON form of the settings into one digest and
     * hex-encodes it, two characters per digest byte. A change in any storage-impacting setting
     * therefore gives a different output folder.
     */
    private String getHashFromFileContentAndStorageImpactingSettings(File file, StorageImpactingSettings settings, String originalFilePath) throws IOException {
        MessageDigest messageDigest = DocExtractionUtils.computeDigestFromFile(file);
        JSON.updateDigest(messageDigest, settings);
        logger.info(
            DocExtractionUtils.buildMessageLogForDocument(
                originalFilePath,
                settings == null ? "No storage impacting settings used to generate digest"
                : "settingsStorage impacting settings used to generate digest: " + settings
            )
        );
        return Hex.encodeHexString(messageDigest.digest());
    }

    /**
     * Builds a key usable as a file name from the folder ref, a short hash, a path slug, mtime and
     * size. The hash over the ref and the full path tells apart paths whose slugs collide:
     * "a/b.doc" and "a_b.doc" both slug to "a_b.doc" but hash differently. Characters outside
     * [A-Za-z0-9._-] become "_", and keys longer than 220 characters are cut from the end.
     */
    private String buildPreviewPdfCacheKey(String managedFolderRef, String originalFilePath, long lastModified, long size) {
        String hashInput = managedFolderRef + "\n" + originalFilePath;
        String shortHash = shortStableHash(hashInput, 8);
        String pathSlug = sanitizePathSlug(originalFilePath, 96);
        String key = String.format(
            "%s_%s_%s_%d_%d",
            managedFolderRef,
            shortHash,
            pathSlug,
            lastModified,
            size
        );
        String sanitizedKey = key.replaceAll("[^A-Za-z0-9._-]", "_");
        return sanitizedKey.length() > 220 ? sanitizedKey.substring(0, 220) : sanitizedKey;
    }

    /**
     * The hash only shortens a name: length 8 keeps the first 8 of the 40 hex characters of SHA-1.
     * Java platforms are required to provide SHA-1, and the catch covers the checked exception.
     */
    private String shortStableHash(String input, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(input.getBytes(StandardCharsets.UTF_8));
            String hex = Hex.encodeHexString(digest.digest());
            return hex.substring(0, Math.min(length, hex.length()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 digest algorithm is unavailable", e);
        }
    }

    /**
     * Replaces unsafe characters, collapses runs of "_" and, if the slug is too long, keeps its
     * end, where the file name is. Example: a 150-character slug with maxLength 96 keeps
     * characters 54 to 149. A null path gives an empty slug.
     */
    private String sanitizePathSlug(String rawPath, int maxLength) {
        String slug = rawPath == null ? "" : rawPath
            .replaceAll("[^A-Za-z0-9._-]", "_")
            .replaceAll("_+", "_");
        if (slug.length() <= maxLength) {
            return slug;
        }
        return slug.substring(slug.length() - maxLength);
    }

    /**
     * POI-based pptx renderer, used when LibreOffice is missing or its conversion fails. It checks
     * the cache first; on a miss it draws the current batch of pages through PagesIterator and
     * writes them to the output folder or returns them as Base64. Any drawing or writing failure
     * is rethrown as an IOException that suggests installing LibreOffice. The drawer is closed
     * once the batch is done.
     */
    private EnrichedScreenshotterResponseOrError generateScreenshotsFromPptxInputStream(
        AuthCtx authCtx,
        String projectKey,
        File tmpFile,
        InputStream fileStream,
        String originalFilePath,
        ScreenshotterSettings settings
    ) throws IOException {
        // On a cache hit the input stream is never read.
        var pptxRes = this.cachedScreenshotterEnrichedResponse(authCtx, projectKey, tmpFile, originalFilePath, settings, ScreenshotterEngine.BACKEND);
        if (pptxRes.responseOrError.ok) {
            logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Found previously generated screenshots: Not regenerating all screenshots"));
        } else {
            try (PoiPPTXDocumentScreenshotsDrawer pptxDrawer = new PoiPPTXDocumentScreenshotsDrawer(fileStream, settings)) {
                pptxRes = new EnrichedScreenshotterResponseOrError();
                var pptxPagesIterator = new PagesIterator(pptxDrawer, settings);
                boolean writeOutputToManagedFolder = settings.outputManagedFolderRef != null;
                try {
                    if (writeOutputToManagedFolder) {
                        pptxRes.responseOrError = writeDocumentScreenshotsToManagedFolder(authCtx, pptxPagesIterator, projectKey, originalFilePath, tmpFile, new StorageImpactingSettings(ScreenshotterEngine.BACKEND, settings), settings);
                    } else {
                        pptxRes.responseOrError = generateDocumentScreenshotsAsBase64PngImages(originalFilePath, pptxPagesIterator);
                    }
                } catch (Exception e) {
                    logger.error(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Failed to generate screenshots with Apache POI for pptx document"), e);
                    throw new IOException("Failed to generate screenshots with Apache POI for pptx document " + originalFilePath + " . Please consider installing Libreoffice to process it", e);
                }
            }
        }
        return pptxRes;
    }

    /**
     * Draws each page of the current pagination window and keeps every PNG in memory as Base64, so
     * response size grows with page count and DPI. The pagination fields are read after the loop,
     * once the iterator has reached the end of the window.
     */
    private ScreenshotterResponseOrError generateDocumentScreenshotsAsBase64PngImages(String originalFilePath, PagesIterator pagesIterator) throws IOException {
        InlineImagesRef imagesRef = new InlineImagesRef();
        while (pagesIterator.hasNext()) {
            Page page = pagesIterator.next();
            logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Drawing page " + page.pageNumber));
            // The page's rendered DPI is stored as PNG physical-size metadata.
            String base64Image = ScreenshotterService.imageToPngBase64(page.draw(), page.getRenderedDpi());
            imagesRef.inlineImages.add(new InputRefs.SingleInlineImage(base64Image, "image/png"));
        }
        return ScreenshotterResponseOrError.fromSuccess(imagesRef, pagesIterator.hasNextPaginationResults, pagesIterator.endIndex, pagesIterator.pageCount);
    }

    /**
     * Page file name is "page_" + DocExtractionUtils.padPageNumber(pageNumber) + ".png" under the
     * digest prefix.
     */
    private String getPageScreenshotFullPath(String outputFolderPrefix, String originalFilePath, String digest, int pageNumber) {
        return getOutputScreenshotFullPath(outputFolderPrefix, originalFilePath, digest, "page_" + DocExtractionUtils.padPageNumber(pageNumber) + ".png");
    }

    /**
     * Writes each page of the batch as a PNG that carries its rendered DPI, under the digest
     * prefix. commonPrefixPath is set only when the batch has at least one page. After the last
     * batch, and only in a process of type JEK, it writes done.json so later requests take the
     * cache path; other process types do not write the marker.
     */
    private ScreenshotterResponseOrError writeDocumentScreenshotsToManagedFolder(
        AuthCtx authCtx,
        PagesIterator pagesIterator,
        String projectKey,
        String originalFilePath,
        File tmpFile,
        StorageImpactingSettings storageImpactingSettings,
        ScreenshotterSettings settings
    ) throws IOException {
        ManagedFolder mf = DocExtractionUtils.getOutputManagedFolder(managedFolderDAO, transactionService, projectKey, settings.outputManagedFolderRef);
        String outputFolderPrefix = settings.outputManagedFolderPathPrefix;
        ManagedFolderImagesRef imagesRef = new ManagedFolderImagesRef();
        imagesRef.managedFolderRef = settings.outputManagedFolderRef;
        String digest = getHashFromFileContentAndStorageImpactingSettings(tmpFile, storageImpactingSettings, originalFilePath);
        ScreenshotterResponseOrError result;
        try (ManagedFolderHandler handler = mf.buildHandler(authCtx)) {
            if (pagesIterator.hasNext()) {
                imagesRef.commonPrefixPath = getOutputScreenshotCommonPrefixPath(outputFolderPrefix, originalFilePath, digest);
                while (pagesIterator.hasNext()) {
                    Page page = pagesIterator.next();
                    String outputImagePath = getPageScreenshotFullPath(outputFolderPrefix, originalFilePath, digest, page.pageNumber);
                    logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Drawing page " + page.pageNumber));
                    writeImageToManagedFolder(handler, page.draw(), outputImagePath, originalFilePath, page.getRenderedDpi());
                    imagesRef.imagesPaths.add(outputImagePath);
                }
            }
            result = ScreenshotterResponseOrError.fromSuccess(imagesRef, pagesIterator.hasNextPaginationResults, pagesIterator.endIndex, pagesIterator.pageCount);
            if(!pagesIterator.hasNextPaginationResults && DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.JEK) {
                writeDoneFile(handler, result, outputFolderPrefix, originalFilePath, digest);
            }
        }
        return result;
    }

    /**
     * Write errors are logged, not thrown: the pages are already stored and only the cache marker
     * is lost.
     */
    private void writeDoneFile(ManagedFolderHandler handler, ScreenshotterResponseOrError result, String outputFolderPrefix, String originalFilePath, String digest) {
        String donePath = getOutputScreenshotFullPath(outputFolderPrefix, originalFilePath, digest, DONE_FILE_NAME);
        logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Done with screenshot generation: dumping done.json in output folder for caching purposes"));
        try (OutputStream ostream = handler.getOutputStream(donePath)) {
            JSON.prettyToStreamAsFile(new CachedScreenshotterResponse(result), ostream);
        } catch (Exception e) {
            logger.warn(DocExtractionUtils.buildMessageLogForDocument(originalFilePath,
                "Cannot write done.json to output managed folder, screenshotter cache won't work"), e);
        }
    }

    /**
     * Renders a PDF stream after a cache check. With the pdfium_screenshotter feature flag on, the
     * stream is copied into a temp folder, PdfiumBasedRenderer renders the current window to image
     * files there, and these are uploaded or Base64-encoded. Otherwise
     * PdfBoxPdfDocumentScreenshotsDrawer draws the pages through PagesIterator. The engine
     * argument is used only for the digest of written output, so PDFs converted by LibreOffice are
     * stored apart from native ones.
     */
    private EnrichedScreenshotterResponseOrError generateScreenshotsFromPdfInputStream(
        AuthCtx authCtx,
        String projectKey,
        File tmpFile,
        InputStream fileStream,
        ScreenshotterEngine engine,
        String originalFilePath,
        ScreenshotterSettings settings
    ) throws IOException {
        var res = this.cachedScreenshotterEnrichedResponse(authCtx, projectKey, tmpFile, originalFilePath, settings, ScreenshotterEngine.BACKEND);
        if (res.responseOrError.ok) {
            logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Found previously generated screenshots: Not regenerating all screenshots"));
        } else {
            res = new EnrichedScreenshotterResponseOrError();
            boolean writeOutputToManagedFolder = settings.outputManagedFolderRef != null;
            if (FeatureFlags.isEnabled("pdfium_screenshotter")) {
                // Temp working folder for this block, holding the copied input and the rendered
                // output.
                try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("pdfium-conversion")) {
                    File inputPdfFile = File.createTempFile("document-", ".pdf", tmpDir);
                    FileUtils.copyInputStreamToFile(fileStream, inputPdfFile);

                    File outputDir = new File(tmpDir, "output");
                    DKUFileUtils.mkdirs(outputDir);

                    // Renders only the current pagination window; the result carries the image
                    // files, start and end indices, the total page count and whether more pages
                    // remain.
                    var pdfiumRenderResult = PdfiumBasedRenderer.renderPdfToImagesWithPdfium(inputPdfFile, outputDir, settings, tmpDir, authCtx, projectKey, originalFilePath);
                    if (writeOutputToManagedFolder) {
                        res.responseOrError = writePdfiumScreenshotsToManagedFolder(authCtx, projectKey, tmpFile, originalFilePath, pdfiumRenderResult, engine, settings);
                    } else {
                        res.responseOrError = generatePdfiumScreenshotsAsBase64PngImages(originalFilePath, pdfiumRenderResult);
                    }
                }
            } else {
                try (PdfBoxPdfDocumentScreenshotsDrawer pdfDrawer = new PdfBoxPdfDocumentScreenshotsDrawer(fileStream, settings)) {
                    var pdfPagesIterator = new PagesIterator(pdfDrawer, settings);
                    if (writeOutputToManagedFolder) {
                        res.responseOrError = writeDocumentScreenshotsToManagedFolder(authCtx, pdfPagesIterator, projectKey, originalFilePath, tmpFile, new StorageImpactingSettings(engine, settings), settings);
                    } else {
                        res.responseOrError = generateDocumentScreenshotsAsBase64PngImages(originalFilePath, pdfPagesIterator);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Converts an office document to PDF with LibreOffice and renders that PDF. The PDF is named
     * after the content-and-settings digest in the to-pdf-conversion folder and reused when
     * present, so paging through a document converts it once; as it sits in the preview cache
     * folder, the periodic cleaner may also evict it. If conversion fails, pptx falls back to POI;
     * other formats fail with UnsupportedOperationException when LibreOffice is missing, or
     * IllegalStateException otherwise. The PDF is returned in convertedFile so that callers can
     * delete it after the last batch.
     */
    private EnrichedScreenshotterResponseOrError fileToScreenshotsWithLibreOffice(
        AuthCtx authCtx,
        String projectKey,
        InputStream inputStreamForFallback,
        File inputFile,
        String originalFilePath,
        ScreenshotterSettings settings
    ) throws IllegalStateException, IOException, UnsupportedOperationException {
        EnrichedScreenshotterResponseOrError res = this.cachedScreenshotterEnrichedResponse(authCtx, projectKey, inputFile, originalFilePath, settings, ScreenshotterEngine.LIBRE_OFFICE);
        if (res.responseOrError.ok) {
            logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Found previously generated screenshots: Not regenerating all screenshots"));
        } else {
            // Fails with a readable message if the temp input has already been removed.
            ErrorContext.check(inputFile.exists(), "The document is not accessible anymore, please try again");
            String conversionTmpFolderPath = DSSTempUtils.getTempFolderWithSpecificName("docextraction", "to-pdf-conversion").getAbsolutePath();
            String digest = getHashFromFileContentAndStorageImpactingSettings(inputFile, new StorageImpactingSettings(ScreenshotterEngine.LIBRE_OFFICE, settings), originalFilePath);
            File relatedPdfFile = new File(conversionTmpFolderPath, digest + ".pdf");
            if (!relatedPdfFile.exists()) {
                logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Using LibreOffice engine to extract content from document"));
                var libreOfficeExecutionResults = pdfConverterService.convertFileToPDFWithLibreOffice(inputFile.getPath(), conversionTmpFolderPath, originalFilePath, authCtx, projectKey);
                if (libreOfficeExecutionResults.ok) {
                    // If the rename fails, the output is used under its LibreOffice name, so the
                    // next batch will not find it by digest and converts again.
                    if (libreOfficeExecutionResults.outputFile.renameTo(relatedPdfFile)) {
                        logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Renamed converted pdf file to: " + relatedPdfFile.getPath()));
                    } else {
                        logger.warn(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Cannot rename file: " + libreOfficeExecutionResults.outputFile.getPath()));
                        relatedPdfFile = libreOfficeExecutionResults.outputFile;
                    }
                } else {
                    String ext = FilenameUtils.getExtension(originalFilePath).toLowerCase();
                    if (Objects.equals(ext, "pptx")) {
                        logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Falling back on default extraction method for pptx file."));
                        // The fallback reads inputStreamForFallback, which nothing on this path
                        // has consumed.
                        return generateScreenshotsFromPptxInputStream(authCtx, projectKey, inputFile, inputStreamForFallback, originalFilePath, settings);
                    }
                    if (!pdfConverterService.isLibreOfficeInstalled()) {
                        throw new UnsupportedOperationException("LibreOffice must be installed to convert " + ext + " files to images, administrators can use install-deps.sh with the -with-libreoffice toggle");
                    } else {
                        throw new IllegalStateException("Failed to convert file to PDF using LibreOffice", libreOfficeExecutionResults.error);
                    }
                }
            }
            logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Extracting screenshots from pdf converted using LibreOffice"));
            // Passes inputFile, not the PDF, so the digest of the output prefix matches the one
            // computed above for the converted file's name.
            try (InputStream pdfFileStream = new FileInputStream((relatedPdfFile))) {
                res = generateScreenshotsFromPdfInputStream(authCtx, projectKey, inputFile, pdfFileStream, ScreenshotterEngine.LIBRE_OFFICE, originalFilePath, settings);
                res.convertedFile = Optional.of(relatedPdfFile);
            }
        }
        return res;
    }

    /**
     * Copies each rendered file byte for byte into Base64 without decoding it, labelled image/png.
     * Page numbers are 1-based from the window start: startIndex 10 and image index 0 give page
     * 11.
     */
    private ScreenshotterResponseOrError generatePdfiumScreenshotsAsBase64PngImages(String originalFilePath, PdfiumRenderResult pdfiumRenderResult) throws IOException {
        InlineImagesRef imagesRef = new InlineImagesRef();
        File[] generatedImages = pdfiumRenderResult.generatedImages();
        for (int imageIndex = 0; imageIndex < generatedImages.length; imageIndex++) {
            int pageNumber = pdfiumRenderResult.startIndex() + imageIndex + 1;
            File imageFile = generatedImages[imageIndex];
            logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Base64-encoding page " + pageNumber + " from " + imageFile.getName()));
            String base64Image = Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(imageFile));
            logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Got page of size " + base64Image.length() + " characters after base64 encoding"));
            imagesRef.inlineImages.add(new InputRefs.SingleInlineImage(base64Image, "image/png"));
        }
        return ScreenshotterResponseOrError.fromSuccess(
            imagesRef,
            pdfiumRenderResult.hasNextPaginationResults(),
            pdfiumRenderResult.endIndex(),
            pdfiumRenderResult.totalPages()
        );
    }

    /**
     * Uploads rendered pages to the output folder with up to 8 parallel tasks sharing one handler.
     * Each task writes its path into its own slot of uploadedPaths, so paths stay in page order
     * whatever order the uploads finish in. A failed task is unwrapped from the executor's
     * RuntimeException or ExecutionException and rethrown as an IOException, and a slot left null
     * also fails the call. done.json follows the same last-batch, JEK-only rule as the other
     * writer.
     */
    private ScreenshotterResponseOrError writePdfiumScreenshotsToManagedFolder(
        AuthCtx authCtx,
        String projectKey,
        File tmpFile,
        String originalFilePath,
        PdfiumRenderResult pdfiumRenderResult,
        ScreenshotterEngine engine,
        ScreenshotterSettings settings
    ) throws IOException {
        ManagedFolder mf = DocExtractionUtils.getOutputManagedFolder(managedFolderDAO, transactionService, projectKey, settings.outputManagedFolderRef);
        String outputFolderPrefix = settings.outputManagedFolderPathPrefix;
        File[] generatedImages = pdfiumRenderResult.generatedImages();
        ManagedFolderImagesRef imagesRef = new ManagedFolderImagesRef();
        imagesRef.managedFolderRef = settings.outputManagedFolderRef;
        String digest = getHashFromFileContentAndStorageImpactingSettings(
            tmpFile,
            new StorageImpactingSettings(engine, settings),
            originalFilePath
        );
        imagesRef.commonPrefixPath = getOutputScreenshotCommonPrefixPath(outputFolderPrefix, originalFilePath, digest);
        try (ManagedFolderHandler handler = mf.buildHandler(authCtx)) {
            int maxUploadParallelism = 8;
            try (DKUExecutors.DKUExecutor executor = new DKUExecutors.DKUExecutor(maxUploadParallelism, "pdfiumScreenshotUploads", "pdfium-screenshot-upload-%d", 60000)) {
                String[] uploadedPaths = new String[generatedImages.length];
                for (int imageIndex = 0; imageIndex < generatedImages.length; imageIndex++) {
                    // Copied into an effectively final local so the lambda can capture it.
                    final int currentImageIndex = imageIndex;
                    executor.submit(() -> {
                        int pageNumber = pdfiumRenderResult.startIndex() + currentImageIndex + 1;
                        String outputImagePath = getPageScreenshotFullPath(outputFolderPrefix, originalFilePath, digest, pageNumber);
                        logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Writing page " + pageNumber + " from " + generatedImages[currentImageIndex].getName()));
                        try {
                            uploadedPaths[currentImageIndex] = writeImageFileToManagedFolder(handler, generatedImages[currentImageIndex], outputImagePath, originalFilePath);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
                }
                // The unwrapped cause gives the IOException the original upload error; if that
                // cause is an interrupt, the interrupt flag is set again on this thread.
                try {
                    executor.waitFutures();
                } catch (RuntimeException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof ExecutionException && cause.getCause() != null) {
                        cause = cause.getCause();
                    }
                    if (cause instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    throw new IOException("Failed to upload generated PDF screenshots", cause != null ? cause : e);
                }
                imagesRef.imagesPaths.addAll(Arrays.asList(uploadedPaths));
            }
            // Catches a slot that no task filled even though waiting raised no error.
            if (imagesRef.imagesPaths.contains(null)) {
                throw new IOException("Failed to upload all generated PDF screenshots");
            }
            ScreenshotterResponseOrError result = ScreenshotterResponseOrError.fromSuccess(
                imagesRef,
                pdfiumRenderResult.hasNextPaginationResults(),
                pdfiumRenderResult.endIndex(),
                pdfiumRenderResult.totalPages()
            );
            if (!pdfiumRenderResult.hasNextPaginationResults()
                && DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.JEK) {
                writeDoneFile(handler, result, outputFolderPrefix, originalFilePath, digest);
            }
            return result;
        }
    }

    /**
     * Streams a rendered file to the folder without re-encoding it; any failure, including opening
     * either stream, becomes an IOException saying the screenshot could not be written.
     */
    private String writeImageFileToManagedFolder(
        ManagedFolderHandler managedFolderHandler,
        File imageFile,
        String outputImagePath,
        String originalFilePath
    ) throws IOException {
        try (
            InputStream in = new FileInputStream(imageFile);
            OutputStream out = managedFolderHandler.getOutputStream(outputImagePath)
        ) {
            logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Writing " + outputImagePath));
            ByteStreams.copy(in, out);
            return outputImagePath;
        } catch (Exception e) {
            throw new IOException("Cannot write generated screenshot to managed folder", e);
        }
    }

    /**
     * dpi -1 means no resolution metadata is written.
     */
    private String writeImageToManagedFolder(ManagedFolderHandler managedFolderHandler, BufferedImage img, String outputImagePath, String originalFilePath) throws IOException {
        return writeImageToManagedFolder(managedFolderHandler, img, outputImagePath, originalFilePath, -1);
    }

    /**
     * Encodes the image in memory first, choosing PNG or JPEG from the extension of the output
     * path, then copies the bytes to the folder stream. An unsupported extension throws
     * IllegalArgumentException before any output stream is opened in the folder.
     */
    private String writeImageToManagedFolder(
        ManagedFolderHandler managedFolderHandler,
        BufferedImage img,
        String outputImagePath,
        String originalFilePath,
        int dpi
    ) throws IOException {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            writeImageWithDpi(img, FilenameUtils.getExtension(outputImagePath), outputStream, dpi);
            byte[] imageBytes = outputStream.toByteArray();
            try (
                InputStream in = new ByteArrayInputStream(imageBytes);
                OutputStream out = managedFolderHandler.getOutputStream(outputImagePath)
            ) {
                logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Writing " + outputImagePath));
                ByteStreams.copy(in, out);
                return outputImagePath;
            } catch (Exception e) {
                throw new IOException("Cannot write generated screenshot to managed folder", e);
            }
        }
    }

    /**
     * dpi -1 skips the physical-size metadata.
     */
    private static String imageToPngBase64(BufferedImage img) throws IOException {
        return imageToPngBase64(img, -1);
    }

    /**
     * Always encodes as PNG, whatever the source format, and wraps encoder errors with a message
     * about the Base64 conversion.
     */
    private static String imageToPngBase64(BufferedImage img, int dpi) throws IOException {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            ScreenshotterService.writePngWithDpi(img, outputStream, dpi);
            byte[] imageBytes = outputStream.toByteArray();
            return Base64.getEncoder().encodeToString(imageBytes);
        } catch (IOException e) {
            throw new IOException("Error converting image to Base64", e);
        }
    }

    /**
     * Dispatches on format ignoring case, so "JPG" is accepted; a dpi of 0 or less writes the
     * writer's default metadata. Any format other than png, jpg or jpeg throws
     * IllegalArgumentException.
     */
    @VisibleForTesting
    public static void writeImageWithDpi(BufferedImage img, String format, OutputStream outputStream, int dpi) throws IOException {
        if ("png".equalsIgnoreCase(format)) {
            writePngWithDpi(img, outputStream, dpi);
        } else if ("jpg".equalsIgnoreCase(format) || "jpeg".equalsIgnoreCase(format)) {
            writeJpegWithDpi(img, outputStream, dpi);
        } else {
            throw new IllegalArgumentException("Unsupported screenshot format: " + format);
        }
    }

    /**
     * Uses the first registered PNG writer and merges physical-size nodes into its default
     * metadata when dpi is positive; dispose releases the writer even if writing fails.
     */
    private static void writePngWithDpi(BufferedImage img, OutputStream outputStream, int dpi) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        try (ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(outputStream)) {
            writer.setOutput(imageOutputStream);
            IIOMetadata metadata = writer.getDefaultImageMetadata(
                ImageTypeSpecifier.createFromRenderedImage(img),
                writer.getDefaultWriteParam()
            );
            if (dpi > 0) {
                setPngDpiMetadata(metadata, dpi);
            }
            writer.write(null, new IIOImage(img, null, metadata), writer.getDefaultWriteParam());
        } finally {
            writer.dispose();
        }
    }

    /**
     * MODE_COPY_FROM_METADATA makes the writer follow the compression described by the default
     * metadata built below instead of an explicit quality setting.
     */
    private static void writeJpegWithDpi(BufferedImage img, OutputStream outputStream, int dpi) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        JPEGImageWriteParam writeParam = new JPEGImageWriteParam(null);
        writeParam.setCompressionMode(JPEGImageWriteParam.MODE_COPY_FROM_METADATA);
        try (ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(outputStream)) {
            writer.setOutput(imageOutputStream);
            IIOMetadata metadata = writer.getDefaultImageMetadata(
                ImageTypeSpecifier.createFromRenderedImage(img),
                writeParam
            );
            if (dpi > 0) {
                setJpegDpiMetadata(metadata, dpi);
            }
            writer.write(null, new IIOImage(img, null, metadata), writeParam);
        } finally {
            writer.dispose();
        }
    }

    private static void setPngDpiMetadata(IIOMetadata metadata, int dpi) throws IOException {
        // Both axes get dpi divided by millimeters per inch. For example, 300 dpi gives about
        // 11.81: the JDK's PNG writer stores this value times 1000 as pixels per meter.
        double pixelsPerMillimeter = dpi / MILLIMETERS_PER_INCH;
        // Standard-format tree holding only a Dimension node; mergeTree leaves the rest of the
        // default PNG metadata as it was.
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
        IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
        IIOMetadataNode horizontalPixelSize = new IIOMetadataNode("HorizontalPixelSize");
        horizontalPixelSize.setAttribute("value", Double.toString(pixelsPerMillimeter));
        IIOMetadataNode verticalPixelSize = new IIOMetadataNode("VerticalPixelSize");
        verticalPixelSize.setAttribute("value", Double.toString(pixelsPerMillimeter));
        dimension.appendChild(horizontalPixelSize);
        dimension.appendChild(verticalPixelSize);
        root.appendChild(dimension);
        metadata.mergeTree("javax_imageio_1.0", root);
    }

    /**
     * Sets the JFIF density in dots per inch (resUnits 1) on both axes. Example: 300 stays 300 and
     * 100000 is clamped to 65535; callers only get here with dpi > 0, so the lower bound of 1 is
     * not reached through them.
     */
    private static void setJpegDpiMetadata(IIOMetadata metadata, int dpi) throws IOException {
        int density = Math.max(1, Math.min(MAX_JFIF_DENSITY, dpi));
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_jpeg_image_1.0");
        IIOMetadataNode jfif = (IIOMetadataNode) root.getElementsByTagName("app0JFIF").item(0);
        jfif.setAttribute("resUnits", "1");
        jfif.setAttribute("Xdensity", Integer.toString(density));
        jfif.setAttribute("Ydensity", Integer.toString(density));
        // setFromTree replaces the native JPEG metadata with the edited tree, which still holds
        // every other default node.
        metadata.setFromTree("javax_imageio_jpeg_image_1.0", root);
    }

    /**
     * Static because the static image helpers and the instance methods all log through the same
     * "dku.screenshotter" logger.
     */
    public static final DKULogger logger = DKULogger.getLogger("dku.screenshotter");
}
