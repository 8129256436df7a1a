/*
 * Offers Parquet as a candidate format in two ways: from the first bytes of a file, or from the
 * file names of a dataset split. Either match returns a single candidate with the same score, a
 * default config and empty metadata; no match returns an empty list.
 */
package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.FSDatasetUtils;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.formats.BinaryHeader;
import com.daltetra.dip.input.formats.InputFormatsDetector.FormatWithMetadata;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Proposes the Parquet format for files that start with the Parquet magic bytes "PAR1", or for
 * splits of a dataset that can read Parquet whose files are named *.parquet.
 */
public class ParquetFormatDetector {
    private static final byte[] PARQUET_MAGIC = {'P', 'A', 'R', '1'};

    public List<FormatWithMetadata> detect(BinaryHeader header) {
        // With fewer than four bytes the magic cannot be present.
        if (header.bytes.length < PARQUET_MAGIC.length) {
            return Collections.emptyList();
        }
        // Only the first four bytes are compared; "PAR1XYZ" matches, while "PAR2" or "XPAR1" does
        // not.
        if (Arrays.equals(PARQUET_MAGIC, Arrays.copyOfRange(header.bytes, 0, PARQUET_MAGIC.length))) {
            return Arrays.asList(newCandidate());
        }
        return Collections.emptyList();
    }

    public List<FormatWithMetadata> detect(Dataset dataset, FSDatasetUtils.PathsBasedSplit split) {
        // Names are checked only for datasets that can read Parquet.
        if (!DatasetInspector.supportsParquet(dataset)) {
            return Collections.emptyList();
        }
        for (FSPath path : split.getPaths()) {
            // Case-insensitive, so "part-0.PARQUET" matches, and one matching path is enough for
            // the whole split.
            if (path.path().toLowerCase().endsWith(".parquet")) {
                return Arrays.asList(newCandidate());
            }
        }
        return Collections.emptyList();
    }

    private static FormatWithMetadata newCandidate() {
        FormatWithMetadata fwm = new FormatWithMetadata();
        // The same fixed score is used whether the match came from the bytes or from a name.
        fwm.detectionScore = 600;
        fwm.params = new ParquetFormatConfig();
        fwm.type = ParquetFormatMeta.META.getType();
        fwm.metadata = new HashMap<>();
        return fwm;
    }
}
