/*
 * Base class for file detectors that work from a line-based text sample. Both
 * FileBasedFormatDetector entry points fetch a sample for the split and path through
 * InputFormatsDetector.getLineBasedSample. They then delegate to the abstract sample-based
 * overloads that subclasses implement. A fresh sample is fetched on each call and is not kept
 * between detect and recomputeMetadata.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.fs.FSDatasetUtils;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.security.AuthCtx;

import java.util.List;
import java.util.Map;

public abstract class LineOrientedFormatDetector implements FileBasedFormatDetector {
	@Override
	public List<InputFormatsDetector.FormatWithMetadata> detect(Dataset dataset, FSDatasetUtils.PathsBasedSplit split, FSPath path, String filename) throws Exception {
		LineOrientedInputSample sample = InputFormatsDetector.getLineBasedSample(split, path);
		return this.detect(sample, filename);
	}

	/**
	 * Subclasses see only the sample and the file name; the dataset and path are not passed down.
	 */
	public abstract List<InputFormatsDetector.FormatWithMetadata> detect(LineOrientedInputSample sample, String filename) throws Exception;

	@Override
	public Map<String, String> recomputeMetadata(AuthCtx authCtx, String autoDetectedFormatId, Dataset dataset, FSDatasetUtils.PathsBasedSplit split, FSPath path, String filename) throws Exception {
		LineOrientedInputSample sample = InputFormatsDetector.getLineBasedSample(split, path);
		return this.recomputeMetadata(autoDetectedFormatId, sample, filename);
	}

	/** When a component of this format detector (ex: charset) is overriden by the user, recompute the other components that depend on it */
	public abstract Map<String, String> recomputeMetadata(String autoDetectedFormatId, LineOrientedInputSample sample, String filename) throws Exception;
}
