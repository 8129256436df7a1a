/*
 * Recognizes YXDB files by trying to open them. A stream that YxdbReader accepts yields one
 * detected format with default AlteryxDBFormatConfig settings and empty metadata, and any failure
 * yields no format. recomputeMetadata has nothing to compute for this format: it returns an empty
 * map for its type and null for any other type.
 */
package com.daltetra.dip.formats.yxdb;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.fs.FSDatasetUtils;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.formats.FileBasedFormatDetector;
import com.daltetra.dip.input.formats.InputFormatsDetector;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.security.AuthCtx;
import com.ralvilix.yxdb.YxdbReader;

import java.io.BufferedInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AlteryxDBFormatDetector implements FileBasedFormatDetector {

    @Override
    public List<InputFormatsDetector.FormatWithMetadata> detect(Dataset camsDataset, FSDatasetUtils.PathsBasedSplit fslikePathsBasedSplit,
            FSPath fsPath, String filename) throws Exception {
        // A null result from the stream check becomes an empty list, so this detector reports
        // nothing for a file that cannot be read as YXDB.
        InputFormatsDetector.FormatWithMetadata fwm = detect(fslikePathsBasedSplit.getStreamForPath(fsPath), filename);
        return fwm != null ? Collections.singletonList(fwm) : Collections.emptyList();
    }

    @Override
    public Map<String, String> recomputeMetadata(AuthCtx authCtx, String autoDetectedFormatType, Dataset camsDataset, FSDatasetUtils.PathsBasedSplit fslikePathsBasedSplit,
            FSPath fsPath, String filename) throws Exception {
        if (AlteryxDBFormatExtractor.META.getType().equals(autoDetectedFormatType)) {
            return new HashMap<>();
        }
        return null;
    }

    private static InputFormatsDetector.FormatWithMetadata detect(EnrichedInputStream eis, String filename) {
        // Reading goes through the decompressed stream, so a compressed file is checked on its
        // content. try-with-resources closes the stream on both the success and the failure path.
        try (BufferedInputStream inputStream = new BufferedInputStream(eis.decompressedStream())) {
            YxdbReader yxdbReader = new YxdbReader(inputStream);
            // The record count is only logged and is not part of the result.
            logger.info("Successfully read " + filename + " header. File contains " + yxdbReader.numRecords + " records");
            InputFormatsDetector.FormatWithMetadata fwm = new InputFormatsDetector.FormatWithMetadata();
            fwm.type = AlteryxDBFormatExtractor.META.getType();
            fwm.params = new AlteryxDBFormatConfig();
            fwm.metadata = new HashMap<>();
            return fwm;
        } catch (Exception e) {
            logger.error("Extension is yxdb but could not open as an YXDB file: " + filename, e);
            return null;
        }
    }

    private static final Logger logger = Logger.getLogger("dku.formats.yxdb");

}
