/*
 * Detects Excel files in filesystem datasets by opening them through ExcelFilesAnalyzer. It lists
 * the sheets, chooses which sheets to import from the dataset's sheet setting, and guesses the
 * header row on the first chosen sheet, returning an extractor config plus sheet-name metadata. An
 * encrypted file or an over-limit XLS file yields a placeholder config that asks for a password or
 * for the record-limit property, instead of failing. recomputeMetadata reuses a dataset's stored
 * password and custom properties only to refresh the sheet-name metadata.
 */
package com.daltetra.dip.formats.excel;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.KeyValueList;
import com.daltetra.dip.datasets.fs.FSDatasetUtils;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.formats.excel.model.ExcelWorkbook;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.formats.FileBasedFormatDetector;
import com.daltetra.dip.input.formats.InputFormatsDetector;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.PoiUtils;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ExcelFormatDetector implements FileBasedFormatDetector {
    /**
     * Used both to recognise this detector's format id and as the type of every result.
     */
    private static final String EXCEL = "excel";
    /**
     * Sheet setting meaning every sheet in the workbook.
     */
    private static final String SHEET_NAME_IMPORT_ALL = "__DKU_ALL__";

    /**
     * Refuses construction when POI has not been set up, so no later read runs against an
     * uninitialised library.
     */
    public ExcelFormatDetector() {
        Preconditions.checkState(PoiUtils.isInitialized(), "POI not initialized");
    }

    @Override
    public Map<String, String> recomputeMetadata(AuthCtx authCtx, String autoDetectedFormatId, Dataset dataset,
            FSDatasetUtils.PathsBasedSplit split, FSPath path, String filename) throws Exception {
        // Returns null rather than an empty map when the format is not Excel or the extension is
        // not an Excel one.
        if (!EXCEL.equals(autoDetectedFormatId) || !ExcelFilesAnalyzer.isExcelFileType(filename)) {
            return null;
        }
        String password = null;
        ExcelFormatExtractor.CustomProperties customProperties;
        // Only an Excel extractor config carries a password and custom properties; any other
        // format params give no password and default properties.
        if (dataset.getFormatParams() instanceof ExcelFormatExtractor.Config) {
            PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
            ExcelFormatExtractor.Config config = dataset.getFormatParamsAs(ExcelFormatExtractor.Config.class);
            // The stored password may be encrypted, so it is decrypted in the caller's auth
            // context with hidden visibility before use.
            password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN)
                    .authCtx(authCtx).fileFormat("excel").field("Password").build(), config.password);
            customProperties = new ExcelFormatExtractor.CustomProperties(config.customProperties);
        } else {
            // The cast selects the KeyValueList constructor, giving empty custom properties.
            customProperties = new ExcelFormatExtractor.CustomProperties((KeyValueList) null);
        }
        try (ExcelWorkbook wb = ExcelFilesAnalyzer.readWorkbook(split.getStreamForPath(path), password, customProperties)) {
            return buildMetadata(wb.listSheetNames());
        }
    }

    @Override
    public List<InputFormatsDetector.FormatWithMetadata> detect(Dataset dataset, FSDatasetUtils.PathsBasedSplit split, FSPath path, String filename) throws Exception {
        EnrichedInputStream eis = split.getStreamForPath(path);
        // The sheet setting is a newline-separated list of names or the all-sheets marker; it is
        // null for other dataset configs.
        String preferredSheetNames = dataset.getParams() instanceof FilesystemDatasetConfig ? ((FilesystemDatasetConfig) dataset.getParams()).sheetName : null;
        InputFormatsDetector.FormatWithMetadata fwm = detect(eis, filename, preferredSheetNames);
        if (fwm != null) {
            return Lists.newArrayList(fwm);
        } else {
            return new ArrayList<>();
        }
    }

    @VisibleForTesting
    public static InputFormatsDetector.FormatWithMetadata detect(EnrichedInputStream eis, String filename, String preferredSheetNames) {
        if (!ExcelFilesAnalyzer.isExcelFileType(filename)) {
            logger.error(
                    "Detected as an Excel file but the filename extension is not .xlsx, .xls, .xlsb, .xltx, .xlsm, .xlt or .xltm");
            return null;
        }

        // No password and default properties are used, so encrypted or over-limit files end in the
        // placeholder branches below.
        try (ExcelWorkbook wb = ExcelFilesAnalyzer.readWorkbook(eis.decompressedStream(), null, new ExcelFormatExtractor.CustomProperties())) {
            List<String> sheetNames = wb.listSheetNames();
            List<String> sheetNamesToImport = getSheetNamesToImport(sheetNames, preferredSheetNames);
            // A workbook with no sheets makes get(0) throw IndexOutOfBoundsException, which the
            // last catch turns into null.
            int detectOnSheetIndex = sheetNames.indexOf(sheetNamesToImport.get(0));

            InputFormatsDetector.FormatWithMetadata fwm = new InputFormatsDetector.FormatWithMetadata();
            fwm.type = EXCEL;
            fwm.params = buildConfig(wb, detectOnSheetIndex, sheetNamesToImport);
            // Metadata lists every sheet, not only the ones selected for import.
            fwm.metadata = buildMetadata(sheetNames);
            return fwm;
        } catch (ExcelFilesAnalyzer.EncryptedFileException e) {
            logger.warn("Detected as an encrypted Excel file so we can't read the list of sheets: " + filename);
            InputFormatsDetector.FormatWithMetadata fwm = new InputFormatsDetector.FormatWithMetadata();
            fwm.type = EXCEL;
            fwm.params = buildConfigWithPasswordRequired();
            return fwm;
        } catch (ExcelFilesAnalyzer.LargeXlsFileException e) {
            logger.warn(
                    "Detected as a large Excel file that we cannot read without removing the memory limits: " + filename);
            InputFormatsDetector.FormatWithMetadata fwm = new InputFormatsDetector.FormatWithMetadata();
            fwm.type = EXCEL;
            fwm.params = buildWithIgnoreRecordLimitRequired();
            return fwm;
        } catch (Exception e) {
            // Any other failure, including bad content behind an Excel extension, gives no
            // detection result.
            logger.error("Extension is xlsx/xlsm/xls but could not open as an Excel file: " + filename, e);
            return null;
        }
    }

    /**
     * Unknown names are dropped, and the first sheet is used when nothing remains; with sheets
     * [Summary, Data], "Data\nOld" gives [Data], while "Old" alone gives [Summary].
     */
    private static List<String> getSheetNamesToImport(List<String> allSheetNames, String sheetName) {
        if (sheetName == null) {
            return Arrays.asList(allSheetNames.get(0));
        } else if (SHEET_NAME_IMPORT_ALL.equals(sheetName)) {
            return allSheetNames;
        } else {
            List<String> sheetNamesToImport = Arrays.stream(sheetName.split("\n"))
                    .filter(allSheetNames::contains)
                    .collect(Collectors.toList());
            if (sheetNamesToImport.isEmpty()) {
                sheetNamesToImport = Arrays.asList(allSheetNames.get(0));
            }
            return sheetNamesToImport;
        }
    }

    /**
     * For sheets [A, B] this yields nbSheets=2, sheet.0.name=A and sheet.1.name=B.
     */
    private static Map<String, String> buildMetadata(List<String> sheetNames) {
        Map<String, String> meta = new HashMap<>();
        int nbSheets = sheetNames.size();
        meta.put("nbSheets", String.valueOf(nbSheets));
        for (int i = 0; i < nbSheets; i++) {
            meta.put("sheet." + i + ".name", sheetNames.get(i));
        }
        return meta;
    }

    private static ExcelFormatExtractor.Config buildConfigWithPasswordRequired() {
        ExcelFormatExtractor.Config config = new ExcelFormatExtractor.Config();
        config.parseHeaderRow = true;
        config.skipRowsBeforeHeader = 0;
        config.preserveNumberFormatting = false;
        config.sheetSelectionMode = ExcelFormatExtractor.SheetSelectionMode.ALL;
        config.sheetsToColumn = false;
        // Other settings match the defaults used for a readable file, and every sheet is selected,
        // since sheet names cannot be read without the password.
        config.passwordRequired = true;
        return config;
    }

    private static ExcelFormatExtractor.Config buildWithIgnoreRecordLimitRequired() {
        ExcelFormatExtractor.Config config = new ExcelFormatExtractor.Config();
        config.parseHeaderRow = true;
        config.skipRowsBeforeHeader = 0;
        config.preserveNumberFormatting = false;
        config.sheetSelectionMode = ExcelFormatExtractor.SheetSelectionMode.ALL;
        config.sheetsToColumn = false;
        // Adds the key with an empty value so that the property appears for the user to set.
        config.customProperties = KeyValueList.of("xls.ignoreRecordLimit", "");
        return config;
    }

    private static ExcelFormatExtractor.Config buildConfig(ExcelWorkbook wb, int detectOnSheetIndex,
            List<String> sheetNamesToImport) {
        ExcelWorkbook.Sheet s = wb.getSheetAt(detectOnSheetIndex);
        // Stays -1 when no row within the first 30 has a non-empty cell.
        int firstValidRowId = -1;

        /*
         The header is the first row, among the first 30, with at least n
         non empty cells. We first look for a row with at least 3 non empty
         cells, then retry with fewer cells down to 1.
         */
        for (int minValidCells = 3; minValidCells >= 1; --minValidCells) {
            for (ExcelWorkbook.Row r : s) {
                // Rows are compared by their zero-based row number, so rows 0 to 29 are scanned.
                if (r.getRowNum() >= 30) {
                    break;
                }
                if (getNbValidCells(r) >= minValidCells) {
                    firstValidRowId = r.getRowNum();
                    break;
                }
            }

            // Stops at the strictest threshold that matched: a title row 0 with 1 cell and a row 2
            // with 5 cells gives header row 2 on the first pass.
            if (firstValidRowId >= 0) {
                break;
            }
        }

        ExcelFormatExtractor.Config config = new ExcelFormatExtractor.Config();
        config.parseHeaderRow = (firstValidRowId >= 0);
        // A header on row 0 leaves skipRowsBeforeHeader at the config default.
        if (firstValidRowId >= 1) {
            config.skipRowsBeforeHeader = firstValidRowId;
        }
        config.preserveNumberFormatting = false;
        // A "*" prefix followed by the newline-joined names: [Data, Q1] becomes "*Data\nQ1".
        config.sheets = "*" + String.join("\n", sheetNamesToImport);
        // With more than one sheet imported, the sheet name is added as a column.
        config.sheetsToColumn = sheetNamesToImport.size() > 1;
        return config;
    }

    /**
     * A null row counts 0, and null or empty cells are not counted.
     */
    private static int getNbValidCells(ExcelWorkbook.Row row) {
        if (row == null) {
            return 0;
        }
        int valid = 0;
        for (ExcelWorkbook.Cell cell : row) {
            if (cell != null && !cell.isEmpty()) {
                ++valid;
            }
        }
        return valid;
    }

    private static final Logger logger = Logger.getLogger("dku.formats.excel");
}
