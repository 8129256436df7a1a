/*
 * Sets up the shaded Apache POI library for the process. It sends POI's temporary files to an
 * application directory, then replaces a series of POI's static size and count limits with values
 * from application properties. initializePoi is meant to run before any POI use, because every
 * setting it changes is global static state that POI reads while parsing documents. Each property
 * step has its own try block, so a malformed value only logs a warning and leaves that one limit
 * as it was, while the later steps still run. isInitialized reports only whether the
 * temporary-file strategy could be installed.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibpoi.org.apache.poi.hpsf.Blob;
import com.daltetra.dss.shadelibpoi.org.apache.poi.hssf.record.RecordFactory;
import com.daltetra.dss.shadelibpoi.org.apache.poi.hssf.record.SubRecord;
import com.daltetra.dss.shadelibpoi.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import com.daltetra.dss.shadelibpoi.org.apache.poi.openxml4j.util.ZipSecureFile;
import com.daltetra.dss.shadelibpoi.org.apache.poi.util.IOUtils;
import com.daltetra.dss.shadelibpoi.org.apache.poi.util.LZWDecompresser;
import com.daltetra.dss.shadelibpoi.org.apache.poi.util.StringUtil;
import com.daltetra.dss.shadelibpoi.org.apache.poi.util.TempFile;
import com.daltetra.dss.shadelibpoi.org.apache.poi.util.TempFileCreationStrategy;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.binary.XSSFBParser;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

public class PoiUtils {
    
    private static final DKULogger logger = DKULogger.getLogger(PoiUtils.class);
    
    /**
     * Written only by initializePoi and tied to the temporary-file step alone; it says nothing
     * about whether the limits below were applied.
     */
    private static boolean initialized = false;
    
    // Must be called at the beginning of the backend code that might use Apache POI
    public static void initializePoi() {
        // Fine-tune overflow and other protections for POI
        try {
            // This is the method's first use of a POI class, so a JVM that cannot load the library
            // fails here with UnsupportedClassVersionError. The directory comes from
            // ApplicationConfigurator for the "tmp" and "poi-files" arguments.
            TempFile.setTempFileCreationStrategy(new CustomTempFileCreationStrategy(
                    ApplicationConfigurator.getFile("tmp", "poi-files")));
            initialized = true;
        } catch (UnsupportedClassVersionError e) {
            logger.warn("Failed to load Apache POI. It is no longer available on Java 7, so if you need it you must upgrade to Java 8 or above.", e);
            initialized = false;
        }
        // Points the shaded log4j2 packages at their simple logger context factory through a
        // JVM-wide system property.
        System.setProperty(
            "com.daltetra.dss.shadelibpoi.log4j2.loggerContextFactory",
            "com.daltetra.dss.shadelibpoi.org.apache.logging.log4j.simple.SimpleLoggerContextFactory"
        );
        try {
            // The ratio is read as text and parsed, so a non-numeric value throws
            // NumberFormatException and lands in the catch below. The default of 0.001 lets an
            // entry inflate to up to 1000 times its compressed size before POI rejects it.
            ZipSecureFile.setMinInflateRatio(Double.parseDouble(
                    ApplicationConfigurator.getProperty("dku.poi.secureZipFile.minInflateRatio", "0.001")));
        } catch (Exception e) {
            logger.warn("Invalid value found in dip.properties for dku.poi.secureZipFile.minInflateRatio", e);
        }
        try {
            // Entries below the grace size skip the inflate-ratio check; the default of 1048576
            // bytes is 1 MiB.
            ZipSecureFile.setGraceEntrySize(ApplicationConfigurator.getProperty(
                    "dku.poi.secureZipFile.graceEntrySize", 1048576));
        } catch (Exception e) {
            logger.warn("Invalid value found in dip.properties for dku.poi.secureZipFile.graceEntrySize", e);
        }
        try {
            // From here on, the fallback given to getProperty is POI's own current value, so a
            // missing property writes back the existing limit unchanged.
            ZipSecureFile.setMaxFileCount(ApplicationConfigurator.getProperty(
                "dku.poi.secureZipFile.maxFileCount", ZipSecureFile.getMaxFileCount()));
        } catch (Exception e) {
            logger.warn("Invalid value found in dip.properties for dku.poi.secureZipFile.maxFileCount", e);
        }
        try {
            ZipSecureFile.setMaxEntrySize(ApplicationConfigurator.getProperty(
                "dku.poi.secureZipFile.maxEntrySize", ZipSecureFile.getMaxEntrySize()));
        } catch (Exception e) {
            logger.warn("Invalid value found in dip.properties for dku.poi.secureZipFile.maxEntrySize", e);
        }
        try {
            // Caps the size of byte arrays that POI's IOUtils will allocate when it reads streams.
            IOUtils.setByteArrayMaxOverride(ApplicationConfigurator.getProperty(
                "dku.poi.byteArrayMaxOverride", IOUtils.getByteArrayMaxOverride()));
        } catch (Exception e) {
            logger.warn("Failed to set POI's IOUtils setByteArrayMaxOverride. " +
                "Enter a valid value in dip.properties for dku.poi.byteArrayMaxOverride", e);
        }
        try {
            // The next four steps tune the limits POI applies to binary XLS records, images and
            // sub-records.
            RecordFactory.setMaxNumberOfRecords(ApplicationConfigurator.getProperty(
                "dku.poi.xls.maxNumberOfRecords", RecordFactory.getMaxNumberOfRecords()));
        } catch (Exception e) {
            logger.warn("Invalid value found in dip.properties for dku.poi.xls.maxNumberOfRecords", e);
        }
        try {
            HSSFWorkbook.setMaxRecordLength(ApplicationConfigurator.getProperty(
                "dku.poi.xls.maxRecordLength", HSSFWorkbook.getMaxRecordLength()));
        } catch (Exception e) {
            logger.warn("Invalid value found in dip.properties for dku.poi.xls.maxRecordLength", e);
        }
        try {
            HSSFWorkbook.setMaxImageLength(ApplicationConfigurator.getProperty(
                "dku.poi.xls.maxImageLength", HSSFWorkbook.getMaxImageLength()));
        } catch (Exception e) {
            logger.warn("Invalid value found in dip.properties for dku.poi.xls.maxImageLength", e);
        }
        try {
            SubRecord.setMaxRecordLength(ApplicationConfigurator.getProperty(
                    "dku.poi.xls.subRecord.maxRecordLength", SubRecord.getMaxRecordLength()));
        } catch (Exception e) {
            logger.warn("Invalid value found in dip.properties for dku.poi.xls.subRecord.maxRecordLength", e);
        }
        try {
            Blob.setMaxRecordLength(ApplicationConfigurator.getProperty(
                    "dku.poi.xls.blob.maxMaxRecordLength", Blob.getMaxRecordLength()));
        } catch (Exception e) {
            logger.warn("Failed to set POI's Blob maxMaxRecordLength." +
                " Enter a valid value in dip.properties for dku.poi.xls.blob.maxMaxRecordLength", e);
        }
        try {
            StringUtil.setMaxRecordLength(ApplicationConfigurator.getProperty(
                    "dku.poi.stringUtil.maxMaxRecordLength", StringUtil.getMaxRecordLength()));
        } catch (Exception e) {
            logger.warn("Failed to set POI's StringUtil maxMaxRecordLength." +
                    " Enter a valid value in dip.properties for dku.poi.stringUtil.maxMaxRecordLength", e);
        }
        try {
            LZWDecompresser.setMaxRecordLength(ApplicationConfigurator.getProperty(
                    "dku.poi.lzwDecompresser.maxMaxRecordLength", LZWDecompresser.getMaxRecordLength()));
        } catch (Exception e) {
            logger.warn("Failed to set POI's LZWDecompresser maxMaxRecordLength." +
                " Enter a valid value in dip.properties for dku.poi.lzwDecompresser.maxMaxRecordLength", e);
        }
        try {
            XSSFBParser.setMaxRecordLength(ApplicationConfigurator.getProperty(
                    "dku.poi.xlsb.maxMaxRecordLength", XSSFBParser.getMaxRecordLength()));
        } catch (Exception e) {
            logger.warn("Failed to set POI's XSSFBParser maxMaxRecordLength." +
                " Enter a valid value in dip.properties for dku.poi.xlsb.maxMaxRecordLength", e);
        }
    }
    
    public static boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Creates POI's temporary files and directories under one configured directory. When that
     * fails it falls back to the JVM's default temporary location, and it makes this choice again
     * on every call rather than remembering a past failure.
     */
    private static class CustomTempFileCreationStrategy implements TempFileCreationStrategy {
        
        private final File tmpDirectory;
        /**
         * Supplies the random parts of directory names; one instance per strategy, shared by all
         * calls.
         */
        private final SecureRandom random = new SecureRandom();
        
        private CustomTempFileCreationStrategy(File tmpDirectory) {
            // Checking here makes a null directory fail when initializePoi builds the strategy,
            // not at the first temporary file.
            Preconditions.checkNotNull(tmpDirectory, "tmpDirectory");
            
            this.tmpDirectory = tmpDirectory;
        }
        
        @Override
        public File createTempFile(String prefix, String suffix) throws IOException {
            File newFile;
            
            try {
                // The directory is ensured on every call, which covers it being removed after
                // startup; a failure here or in the creation below both go to the catch.
                DKUFileUtils.mkdirs(tmpDirectory);
                newFile = File.createTempFile(prefix, suffix, tmpDirectory);
            } catch (IOException e) {
                // Unable to create a temporary file in tmpDirectory. Failover by using system-wide temp directory
                logger.warn("Unable to create temporary file in " + tmpDirectory + ". Will use system-wide temporary directory", e);
                // This fallback has no catch of its own, so if the system directory also fails,
                // the IOException reaches POI.
                newFile = File.createTempFile(prefix, suffix);
            }
            
            return newFile;
        }
        
        @Override
        public File createTempDirectory(String prefix) throws IOException {
            File newDirectory;
            
            try {
                DKUFileUtils.mkdirs(tmpDirectory);
                newDirectory = createTmpDirectory(tmpDirectory, prefix);
            } catch (IOException e) {
                // Unable to create a temporary directory in tmpDirectory. Failover by using system-wide temp directory
                logger.warn("Unable to create temporary directory in " + tmpDirectory + ". Will use system-wide temporary directory", e);
                // Uses java.io.tmpdir, the same location File.createTempFile uses when no
                // directory is given.
                File systemTmpDirectory = new File(System.getProperty("java.io.tmpdir"));
                newDirectory = createTmpDirectory(systemTmpDirectory, prefix);
            }
            
            return newDirectory;
        }
        
        private File createTmpDirectory(File directory, String prefix) throws IOException {
            File newDirectory;
            
            // The name is the prefix followed directly by a random long, which may be negative:
            // prefix "poi" and -42 give "poi-42". The loop draws again while any file or directory
            // of that name exists.
            do {
                newDirectory = new File(directory, prefix + random.nextLong());
            } while (newDirectory.exists());
            
            // mkdir reports failure only by returning false, so it is turned into an IOException.
            // On the first attempt in createTempDirectory that triggers the fallback to the system
            // directory; on the fallback attempt it reaches POI.
            if (!newDirectory.mkdir()) {
                throw new IOException("Unable to create directory: " + newDirectory.getAbsolutePath());
            }
            
            return newDirectory;
        }
        
    }
    
}
