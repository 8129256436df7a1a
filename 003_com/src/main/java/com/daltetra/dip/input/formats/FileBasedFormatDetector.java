package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.fs.FSDatasetUtils.PathsBasedSplit;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.formats.InputFormatsDetector.FormatWithMetadata;
import com.daltetra.dip.security.AuthCtx;

import java.util.List;
import java.util.Map;

/**
 * A detector that proposes formats by examining one file of a path-based split.
 */
public interface FileBasedFormatDetector {
    /**
     * Detects formats at each underlying file
     * 
     * @param filename
     * @return A list of fully formed formats proposed by this detector
     */
    public List<FormatWithMetadata> detect(Dataset dataset, PathsBasedSplit split,
            FSPath file, String filename) throws Exception;
    
    /**
     * Recomputes metadata for a format that was detected earlier under autoDetectedFormatId.
     */
    public Map<String, String> recomputeMetadata(AuthCtx authCtx, String autoDetectedFormatId, Dataset dataset,
            PathsBasedSplit split,
            FSPath file, String filename) throws Exception ;
}
