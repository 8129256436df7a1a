/*
 * Defines the request, settings and response types for producing PNG page screenshots of a
 * document, plus a size estimate for base64 image strings. A ScreenshotterRequest pairs the input
 * document with ScreenshotterSettings. Results come back as ScreenshotterResponseOrError, built
 * from a fresh set of images, from a failure, or from a CachedScreenshotterResponse. That cached
 * form keeps only the document reference and page count, and fromCached expands it back into a
 * full managed-folder response. StorageImpactingSettings condenses an engine and the settings into
 * an integer scale factor and a memory limit, and records DPI and compression only when they
 * differ from the values 144 and "2".
 */
package com.daltetra.dip.docextraction;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.PathUtils;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Optional;

public class Screenshotter {

    public final static String TMP_DOC_EXTRACTION = "docextraction";
    public final static String SCREENSHOTS_EXTRACTION = "screenshots-extraction";
    public final static String TO_PDF_CONVERSION = "to-pdf-conversion";

    /**
     * Private so the class is never instantiated; it only groups nested types, constants and a
     * static helper.
     */
    private Screenshotter() {}

    static final Integer DEFAULT_PAGINATION_OFFSET = 0;
    static final Integer DEFAULT_PAGINATION_SIZE = 10;

    public static class ScreenshotterRequest {

        public ScreenshotterInputs inputs = new ScreenshotterInputs();
        public ScreenshotterSettings settings = new ScreenshotterSettings();
    }

    public static class CachedScreenshotterResponse {
        public InputRefs.DocumentRef documentRef;
        public Integer totalResults;

        /**
         * Copies only totalResults and documentRef; the image list, flags and errors are dropped,
         * and fromCached rebuilds them from the page count.
         */
        public CachedScreenshotterResponse(ScreenshotterResponseOrError result) {
            this.totalResults = result.totalResults;
            this.documentRef = result.documentRef;
        }
    }

    /**
     * ok tells which side is filled: on success imagesRefs and the pagination fields are set, on
     * error errorMessage and throwable are.
     */
    public static class ScreenshotterResponseOrError {
        public boolean ok;

        public InputRefs.DocumentRef documentRef;
        public InputRefs.ImagesRef imagesRefs;

        public String type;

        public String errorMessage;
        public Throwable throwable;

        public boolean hasMoreResults = false;
        public Integer lastResultIndex;
        public Integer totalResults;

        /**
         * Leaves documentRef null. The type tag is "managed_folder" only for a
         * ManagedFolderImagesRef; any other ref, or null, gives "inline".
         */
        public static ScreenshotterResponseOrError fromSuccess(InputRefs.ImagesRef imagesRef, boolean hasMoreResults, Integer lastResultIndex, Integer totalResults) {
            ScreenshotterResponseOrError resp = new ScreenshotterResponseOrError();
            resp.ok = true;
            resp.imagesRefs = imagesRef;
            resp.hasMoreResults = hasMoreResults;
            resp.lastResultIndex = lastResultIndex;
            resp.type = imagesRef instanceof InputRefs.ManagedFolderImagesRef ? "managed_folder" : "inline";
            resp.totalResults = totalResults;
            return resp;
        }

        public static ScreenshotterResponseOrError fromError(Throwable e) {
            ScreenshotterResponseOrError resp = new ScreenshotterResponseOrError();
            resp.ok = false;
            resp.throwable = e;
            // Keeps the throwable itself alongside the flattened message, so callers can read
            // either one.
            resp.errorMessage = ExceptionUtils.getMessageWithCauses(e);
            return resp;
        }

        /**
         * A cached response is always treated as complete: it is ok, of type "managed_folder", and
         * has no more results.
         */
        public static ScreenshotterResponseOrError fromCached(CachedScreenshotterResponse cached, String managedFolderRef, String commonPrefixPath) {
            ScreenshotterResponseOrError resp = new ScreenshotterResponseOrError();
            resp.type = "managed_folder";
            resp.ok = true;
            resp.hasMoreResults = false;
            // cached.totalResults is unboxed here, so it must be non-null. For example, 3 pages
            // give a last index of 2, and 0 pages give -1 with an empty path list.
            resp.lastResultIndex = cached.totalResults - 1;
            resp.totalResults = cached.totalResults;
            resp.documentRef = cached.documentRef;
            InputRefs.ManagedFolderImagesRef imagesRefs = new InputRefs.ManagedFolderImagesRef();
            imagesRefs.commonPrefixPath = commonPrefixPath;
            imagesRefs.managedFolderRef = managedFolderRef;
            // Pages are numbered from 1, so 3 pages give three paths "page_" plus the padded
            // numbers 1 to 3 plus ".png" under commonPrefixPath. The images must have been stored
            // under exactly these names for the rebuilt refs to resolve.
            for (int pageNumber = 1; pageNumber <= cached.totalResults; pageNumber++) {
                imagesRefs.imagesPaths.add(PathUtils.concatLNT(new String[]{commonPrefixPath, "page_" + DocExtractionUtils.padPageNumber(pageNumber) + ".png"}));
            }
            resp.imagesRefs = imagesRefs;
            return resp;
        }
    }

    public static class EnrichedScreenshotterResponseOrError {
        public ScreenshotterResponseOrError responseOrError;
        /**
         * Starts empty so callers can test isPresent without a null check.
         */
        public Optional<File> convertedFile = Optional.empty();
    }

    public static class ScreenshotterInputs {
        public InputRefs.DocumentRef document;
    }

    @PartOfPublicAPI
    public static class ScreenshotterSettings {

        /**
         * Gson reads the value from either "outputManagedFolderRef" or "outputManagedFolderId" and
         * writes it under the first name.
         */
        @SerializedName(value = "outputManagedFolderRef", alternate = "outputManagedFolderId")
        public String outputManagedFolderRef;
        public String outputManagedFolderPathPrefix = "";

        /**
         * Both pagination fields stay null unless set; neither constructor fills paginationOffset.
         */
        public Integer paginationSize;
        public Integer paginationOffset;

        public Integer pageDPI = IDocumentScreenshotsDrawer.DEFAULT_SCREENSHOT_DPI;
        public Integer maxMemoryPerDocMB = IDocumentScreenshotsDrawer.DEFAULT_MAX_MEMORY_PER_DOC;

        /**
         * Kept as a string; StorageImpactingSettings treats the value "2" as no custom
         * compression.
         */
        public String pngCompression = "2";

        public ScreenshotterSettings() {
        }

        public ScreenshotterSettings(String outputManagedFolderRef, int paginationSize) {
            this.outputManagedFolderRef = outputManagedFolderRef;
            this.paginationSize = paginationSize;
        }

        @Override
        public String toString() {
            return "paginationSize=" + paginationSize + ", " +
                    "paginationOffset=" + paginationOffset + ", " +
                    "outputManagedFolderRef=" + outputManagedFolderRef + ", " +
                    "outputManagedFolderPathPrefix=" + outputManagedFolderPathPrefix + ", " +
                    "pageDPI=" + pageDPI + ", " +
                    "maxMemoryPerDocMB=" + maxMemoryPerDocMB + ", " +
                    "pngCompression=" + pngCompression;
        }

        public static class StorageImpactingSettings {
            public ScreenshotterEngine engine;
            public int scaleFactor;
            public int memoryLimitPerDocumentInMB;
            public Integer customDPI;
            public String customPngCompression;

            /**
             * pageDPI and maxMemoryPerDocMB may be null after deserialisation, so each falls back
             * to the drawer default before use.
             */
            public StorageImpactingSettings(ScreenshotterEngine engine, ScreenshotterSettings screenshotterSettings) {
                this.engine = engine;
                final int effectivePageDPI = screenshotterSettings.pageDPI == null ? IDocumentScreenshotsDrawer.DEFAULT_SCREENSHOT_DPI : screenshotterSettings.pageDPI;
                final int effectiveMemoryLimitPerDoc = screenshotterSettings.maxMemoryPerDocMB == null ? IDocumentScreenshotsDrawer.DEFAULT_MAX_MEMORY_PER_DOC : screenshotterSettings.maxMemoryPerDocMB;
                // Integer division: 144 DPI gives 2, 150 gives 2, 100 gives 1, and anything below
                // 72 gives 0.
                this.scaleFactor = effectivePageDPI / 72;
                this.memoryLimitPerDocumentInMB = effectiveMemoryLimitPerDoc;
                // Only a DPI other than 144 is recorded. For example, 300 is stored as 300, while
                // 144 is stored as null.
                this.customDPI = effectivePageDPI != 144 ? Integer.valueOf(effectivePageDPI) : null;
                // "2" maps to null, and so does a null pngCompression, because "2".equals(null) is
                // false and the null is copied as is.
                this.customPngCompression = "2".equals(screenshotterSettings.pngCompression) ? null : screenshotterSettings.pngCompression;
            }

            @Override
            public String toString() {
                return "engine=" + engine + ", " +
                        "scaleFactor=" + scaleFactor + ", " +
                        "maxMemoryPerDocMB=" + memoryLimitPerDocumentInMB + ", " +
                        "customDPI=" + customDPI + ", " +
                        "customPngCompression=" + customPngCompression;
            }
        }

        public enum ScreenshotterEngine {
            LIBRE_OFFICE, BACKEND
        }
    }

    /**
     * Estimates the decoded byte count from the string length and trailing '=' padding without
     * decoding; null gives 0.
     */
    public static long estimateDecodedBase64SizeInBytes(String base64Screenshot) {
        if (base64Screenshot == null) {
            return 0;
        }
        int length = base64Screenshot.length();
        int padding = 0;
        // The two-character check runs first so that "==" counts as 2 rather than 1. The length
        // guards keep charAt in range for strings shorter than two characters.
        if (length >= 2 && base64Screenshot.charAt(length - 1) == '=' && base64Screenshot.charAt(length - 2) == '=') {
            padding = 2;
        } else if (length >= 1 && base64Screenshot.charAt(length - 1) == '=') {
            padding = 1;
        }
        // length * 3L makes the product a long, so very long strings cannot overflow int. An
        // 8-character string with no padding gives 6, and one ending in "==" gives 6 - 2 = 4.
        return length * 3L / 4 - padding;
    }

}
