/*
 * Opens Excel workbooks from a stream. It first sniffs the leading bytes to choose between the
 * OLE2 (XLS) path and the ZIP-based (OOXML) path, then copies the whole stream to a temporary
 * file, because every reader here works on files. An OLE2 container holds either a classic XLS
 * workbook or an encrypted OOXML package; the package is decrypted to a second temporary file and
 * read through the OOXML path. OOXML is read by a streaming reader by default, falling back to a
 * full reader that also recognises XLSB. On success the temporary file is passed to the returned
 * workbook; on failure this code deletes it.
 */
package com.daltetra.dip.formats.excel;

import com.daltetra.dip.formats.excel.model.ExcelWorkbook;
import com.daltetra.dip.formats.excel.model.ExcelWorkbookBinary;
import com.daltetra.dip.formats.excel.model.ExcelWorkbookClassic;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dss.shadelibpoi.com.github.pjfanning.xlsx.SharedStringsImplementationType;
import com.daltetra.dss.shadelibpoi.com.github.pjfanning.xlsx.StreamingReader;
import com.daltetra.dss.shadelibpoi.org.apache.poi.EncryptedDocumentException;
import com.daltetra.dss.shadelibpoi.org.apache.poi.hssf.record.RecordFactory;
import com.daltetra.dss.shadelibpoi.org.apache.poi.openxml4j.opc.OPCPackage;
import com.daltetra.dss.shadelibpoi.org.apache.poi.openxml4j.opc.PackageAccess;
import com.daltetra.dss.shadelibpoi.org.apache.poi.openxml4j.opc.PackagePart;
import com.daltetra.dss.shadelibpoi.org.apache.poi.openxml4j.opc.PackageRelationship;
import com.daltetra.dss.shadelibpoi.org.apache.poi.poifs.crypt.Decryptor;
import com.daltetra.dss.shadelibpoi.org.apache.poi.poifs.crypt.EncryptionInfo;
import com.daltetra.dss.shadelibpoi.org.apache.poi.poifs.filesystem.DirectoryNode;
import com.daltetra.dss.shadelibpoi.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Workbook;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.WorkbookFactory;
import com.daltetra.dss.shadelibpoi.org.apache.poi.util.RecordFormatException;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFRelation;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbookFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ExcelFilesAnalyzer {
    /**
     * Read buffer size in bytes (64 KiB) given to the streaming XLSX reader.
     */
    private static final int XLSX_READER_BUFFER_SIZE = 1024 * 64;

    /**
     * Only two outcomes of signature sniffing; XLSX stands for any ZIP-based package, XLSB
     * included.
     */
    public enum ExcelFileType {
        XLSX, XLS
    }

    /**
     * Raised when the workbook is encrypted and the password is missing or rejected; the format
     * detector turns it into a password-required configuration.
     */
    public static class EncryptedFileException extends Exception {
        public EncryptedFileException(String message) {
            super(message);
        }
    }

    /**
     * Raised when POI rejects an XLS file under its record limit; callers can retry with the
     * xls.ignoreRecordLimit custom property.
     */
    public static class LargeXlsFileException extends Exception {
        public LargeXlsFileException(String message) {
            super(message);
        }
    }

    /**
     * Matches on suffix only, case-insensitively: "Report.XLSM" becomes "report.xlsm" and returns
     * true, while "report.xlsx.bak" returns false.
     */
    public static boolean isExcelFileType(String filename) {
        String lowerCaseFilename = filename.toLowerCase(Locale.ROOT);
        for (String validExtension : new String[] { ".xlsx", ".xls", ".xltx", ".xlsm", ".xlt", ".xltm", ".xlsb" }) {
            if (lowerCaseFilename.endsWith(validExtension)) {
                return true;
            }
        }
        return false;
    }

    public static List<String> listSheetNames(InputStream is, @Nullable String password) throws Exception {
        // Uses default custom properties, so streaming stays on and the XLS record limit is kept;
        // the workbook is closed before the list is returned.
        try (ExcelWorkbook wb = readWorkbook(is, password, new ExcelFormatExtractor.CustomProperties())) {
            return wb.listSheetNames();
        }
    }

    public static ExcelWorkbook readWorkbook(EnrichedInputStream eis, @Nullable String password, ExcelFormatExtractor.CustomProperties customProperties) throws Exception {
        // The decompressed stream can be closed on return because the other overload has already
        // copied all of it to a temporary file.
        try (InputStream inputStream = eis.decompressedStream()) {
            return readWorkbook(inputStream, password, customProperties);
        }
    }

    public static ExcelWorkbook readWorkbook(InputStream inputStream, @Nullable String password, ExcelFormatExtractor.@NonNull CustomProperties customProperties)
            throws IOException, EncryptedFileException, LargeXlsFileException {
        // Buffering is required so that detectExcelFileType can mark and reset; the 8 KiB buffer
        // is larger than the 8 bytes it reads.
        BufferedInputStream is = new BufferedInputStream(inputStream, 8 * 1024);
        // Detection must come before the copy, and it rewinds the stream so that the temporary
        // file still begins with the signature bytes.
        ExcelFileType excelFileType = detectExcelFileType(is);

        File tmpFile = createTemporaryFile(is);
        try {
            if (excelFileType == ExcelFileType.XLS) {
                return readOLE2Workbook(tmpFile, password, customProperties);
            } else {
                return readOOXMLWorkbook(tmpFile, customProperties);
            }
        } catch (IOException | EncryptedFileException | LargeXlsFileException | RuntimeException e) {
            deleteTemporaryFile(tmpFile);
            throw e;
        }
    }

    private static ExcelWorkbook readOLE2Workbook(File tmpFile, @Nullable String password, ExcelFormatExtractor.CustomProperties customProperties)
            throws IOException, EncryptedFileException, LargeXlsFileException {
        // Set only once an encrypted package has been read successfully; the plain XLS path leaves
        // the file to the returned workbook.
        boolean shouldDeleteTmpFile = false;
        // The file system is opened read-only, so the temporary copy is never modified.
        try (POIFSFileSystem fs = new POIFSFileSystem(tmpFile, true)) {
            // Absence of the encrypted-package entry means a plain XLS workbook; a
            // password-protected XLS of that kind is still handled by WorkbookFactory through the
            // password argument.
            if (!fs.getRoot().hasEntry(Decryptor.DEFAULT_POIFS_ENTRY)) {
                try {
                    Workbook poiWorkbook = createOLE2Workbook(fs.getRoot(), password, customProperties);
                    return new ExcelWorkbookClassic(poiWorkbook, tmpFile);
                } catch (EncryptedDocumentException e) {
                    throw new EncryptedFileException(e.getMessage());
                } catch (RecordFormatException e) {
                    logger.warn("Unable to read large or corrupted XLS file", e);
                    throw new LargeXlsFileException(
                            "This Excel file is corrupted or too large. If you trust it, set custom property "
                                    + "xls.ignoreRecordLimit"
                                    + " to true or contact support to remove this protection.");
                } catch (Exception e) {
                    // Any other failure is wrapped so that callers only see the declared exception
                    // types.
                    throw new IOException("Failed to open OLE2 Excel file", e);
                }
            }

            // OLE2 container holding an encrypted OOXML package
            File decryptedTmpFile = decryptPackage(fs, password);
            try {
                // The decrypted copy becomes the file owned by the returned workbook.
                ExcelWorkbook workbook = readOOXMLWorkbook(decryptedTmpFile, customProperties);
                // The flag makes finally delete the copy of the encrypted container; on failure it
                // stays false and readWorkbook deletes that file instead.
                shouldDeleteTmpFile = true;
                return workbook;
            } catch (IOException | EncryptedFileException | RuntimeException e) {
                // Only the decrypted copy is removed here; the outer temporary file is removed by
                // readWorkbook's catch.
                deleteTemporaryFile(decryptedTmpFile);
                throw e;
            }
        } finally {
            if (shouldDeleteTmpFile) {
                deleteTemporaryFile(tmpFile);
            }
        }
    }

    private static Workbook createOLE2Workbook(DirectoryNode root, @Nullable String password, ExcelFormatExtractor.CustomProperties customProperties) throws IOException {
        // The property is absent by default, which keeps POI's normal record limit.
        boolean ignoreRecordLimit = customProperties.getXlsIgnoreRecordLimit().orElse(false);
        if (ignoreRecordLimit) {
            logger.info("Reading XLS file ignoring the maxNumberOfRecords limit");
            // The record limit is global, so restore it once the workbook is read
            synchronized (RecordFactory.class) {
                // Saved inside the lock so that the value restored afterwards is the one in force
                // before this read.
                int defaultMaxNumberOfRecords = RecordFactory.getMaxNumberOfRecords();
                try {
                    RecordFactory.setMaxNumberOfRecords(Integer.MAX_VALUE);
                    return WorkbookFactory.create(root, password);
                } finally {
                    RecordFactory.setMaxNumberOfRecords(defaultMaxNumberOfRecords);
                }
            }
        } else {
            // Holds the same lock so this read never sees a limit raised by another read
            synchronized (RecordFactory.class) {
                return WorkbookFactory.create(root, password);
            }
        }
    }

    private static ExcelWorkbook readOOXMLWorkbook(File tmpFile, ExcelFormatExtractor.CustomProperties customProperties) throws IOException, EncryptedFileException {
        // Streaming is used unless the custom property explicitly disables it.
        boolean useStreamingReader = (boolean) customProperties.getXlsxReadStreaming().orElse(true);
        if (useStreamingReader) {
            try {
                StreamingReader.Builder builder = StreamingReader.builder();

                // The name must match a SharedStringsImplementationType constant exactly; an
                // unknown name makes valueOf throw IllegalArgumentException, which the catch below
                // turns into a fallback to the classic reader.
                String sstName = customProperties.getXlsxStreamingSharedStringTable().orElse(null);
                if (StringUtils.isNotBlank(sstName)) {
                    logger.info("Using shared string table " + sstName);
                    builder.setSharedStringsImplementationType(SharedStringsImplementationType.valueOf(sstName));
                }

                Workbook workbook = builder.bufferSize(XLSX_READER_BUFFER_SIZE).open(tmpFile);
                return new ExcelWorkbookClassic(workbook, tmpFile);
            } catch (RuntimeException streamingException) {
                logger.debug("Unable to read XLSX file using streaming reader. Falling back to classic reader");
                return readOOXMLWorkbookNoStreaming(tmpFile);
            }
        } else {
            logger.debug("XLSX streaming is disabled via custom properties. Using classic reader");
            return readOOXMLWorkbookNoStreaming(tmpFile);
        }
    }

    private static ExcelWorkbook readOOXMLWorkbookNoStreaming(File tmpFile) throws EncryptedFileException, IOException {
        // Declared outside the try so that both catch blocks can revert a package that did open.
        OPCPackage pkg = null;
        try {
            pkg = OPCPackage.open(tmpFile, PackageAccess.READ);
            // XLSB packages need ExcelWorkbookBinary; everything else goes to the XSSF factory.
            if (isContentTypeXLSB(pkg)) {
                logger.debug("Detected XLSB file. Using dedicated reader");
                return new ExcelWorkbookBinary(pkg, tmpFile);
            } else {
                return new ExcelWorkbookClassic(XSSFWorkbookFactory.createWorkbook(pkg), tmpFile);
            }
        } catch (EncryptedDocumentException e) {
            if (pkg != null) {
                // Revert closes the package without saving, releasing the file handle before the
                // exception propagates.
                pkg.revert();
            }
            logger.error("Failed to open encrypted OOXML Excel file", e);
            throw new EncryptedFileException(e.getMessage());
        } catch (Exception e) {
            if (pkg != null) {
                pkg.revert();
            }
            logger.error("Failed to open OOXML Excel file", e);
            throw new IOException("Failed to open Excel file", e);
        }
    }

    private static File decryptPackage(POIFSFileSystem fs, String password) throws IOException, EncryptedFileException {
        Decryptor decryptor = Decryptor.getInstance(new EncryptionInfo(fs));
        InputStream dataStream;
        try {
            // A rejected password becomes EncryptedFileException, so callers prompt for a password
            // rather than reporting a read error.
            if (decryptor.verifyPassword(password)) {
                dataStream = decryptor.getDataStream(fs);
            } else {
                throw new EncryptedFileException("Invalid password");
            }
        } catch (GeneralSecurityException ex) {
            throw new IOException("Unable to decrypt encrypted OLE2 encrypted XLSX file", ex);
        }

        // Copies the decrypted package to a new temporary file, which the caller is responsible
        // for.
        return createTemporaryFile(dataStream);
    }

    /**
     * Follows the package's officeDocument relationship to its main part and compares that part's
     * content type with the XLSB binary workbook type; a missing relationship, a missing part or
     * any runtime failure yields false, so the package is read as XLSX.
     */
    private static boolean isContentTypeXLSB(OPCPackage pkg) {
        try {
            PackageRelationship coreRel = pkg.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument").getRelationship(0);
            if (coreRel == null) {
                return false;
            }

            PackagePart pp = pkg.getPart(coreRel);
            return pp != null && pp.getContentType().equals(XSSFRelation.XLSB_BINARY_WORKBOOK.getContentType());
        } catch (RuntimeException e) {
            logger.trace("Unable to determine content type", e);
            return false;
        }
    }

    private static File createTemporaryFile(InputStream is) throws IOException {
        // Copy stream to a temporary file, readers work on files
        Path tempFilePath = Files.createTempFile("xls-reader", "tmp");
        try {
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // target file.
            Files.copy(is, tempFilePath, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // A partly written file is removed before the copy error is rethrown.
            deleteTemporaryFile(tempFilePath.toFile());
            throw e;
        }
        return tempFilePath.toFile();
    }

    /**
     * Failures are only logged, so cleanup never replaces the exception that triggered it.
     */
    private static void deleteTemporaryFile(File tmpFile) {
        try {
            DKUFileUtils.forceDelete(tmpFile);
        } catch (IOException e) {
            logger.error("Unable to delete temporary file: " + tmpFile.getAbsolutePath(), e);
        }
    }

    private static ExcelFileType detectExcelFileType(InputStream bis) throws IOException {
        // The two signatures are 4 and 8 bytes long, so 8 bytes are read.
        int signatureLength = Math.max(XLSX_SIGNATURE.length, XLS_SIGNATURE.length);
        // The mark limit equals the bytes read before reset, which keeps the mark valid.
        bis.mark(signatureLength);
        try {
            byte[] signature = new byte[signatureLength];
            int bytesRead = bis.read(signature);
            // A stream shorter than 8 bytes fails here; an empty stream reports -1 bytes read.
            if (bytesRead < signatureLength) {
                throw new IOException(String.format("Unable to read Excel file signature. Could only read %d bytes from stream", bytesRead));
            }
            // Compares only the first 4 bytes with the XLSX signature.
            if (Arrays.equals(Arrays.copyOfRange(signature, 0, XLSX_SIGNATURE.length), XLSX_SIGNATURE)) {
                return ExcelFileType.XLSX;
            } else if (Arrays.equals(Arrays.copyOfRange(signature, 0, XLS_SIGNATURE.length), XLS_SIGNATURE)) {
                return ExcelFileType.XLS;
            } else {
                logger.warn("Unable to detect Excel file type");
                // An unrecognised signature still takes the OOXML path, whose readers then report
                // the failure.
                return ExcelFileType.XLSX;
            }
        } finally {
            // Rewinds even when detection throws, so the stream is left at its start.
            bis.reset();
        }
    }

    /**
     * The longer of the two signatures; its length sets how many bytes detection reads.
     */
    private static final byte[] XLS_SIGNATURE = new byte[] { (byte) 0xd0, (byte) 0xcf, (byte) 0x11, (byte) 0xe0,
            (byte) 0xa1, (byte) 0xb1, (byte) 0x1a, (byte) 0xe1 };
    private static final byte[] XLSX_SIGNATURE = new byte[] { 0x50, 0x4b, 0x03, 0x04 };

    private static final Logger logger = Logger.getLogger("dku.format.excel");
}
