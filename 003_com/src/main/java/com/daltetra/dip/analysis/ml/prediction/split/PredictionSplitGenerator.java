/*
 * Keeps the split parameters for prediction split generators and, once a split is refreshed,
 * builds the assertion mask files that sit beside each non-empty split file. initSplitDesc seeds a
 * descriptor from a deep copy of the parameters plus the given schema.
 * updateSplitAndMLAssertionsMasksIfNeeded_NT first runs the inherited update and then rereads the
 * up-to-date descriptor. For each split path it streams the tab-separated split file back through
 * a CSV extractor into a mask-building output.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.List;

public abstract class PredictionSplitGenerator extends SplitGenerator {

	protected SplitParams params;
	protected MLAssertionsParams assertionsParams;
	
	public PredictionSplitGenerator(MLTaskLoc taskLoc,
			AnalysisCoreParams coreParams, SplitParams params,
			AuthCtx authCtx) {
		super(taskLoc, coreParams, authCtx);
		this.params = params;
	}

	@Override
	public SplitDesc initSplitDesc(String expectedPolicyId, String expectedInstanceId, Schema schema) {
		// The descriptor gets its own copy, so later edits to its params leave this generator's
		// params unchanged.
		return new SplitDesc(expectedPolicyId, expectedInstanceId,
				JSON.<SplitParams>deepCopy(params), schema);
	}

	/**
	 * Updates the split as updateSplitIfNeeded_NT does, then builds beside each split file the
	 * mask of every assertion that has none yet, reading the split file back.
	 */
	public void updateSplitAndMLAssertionsMasksIfNeeded_NT() throws Exception {
		updateSplitIfNeeded_NT();
		// Read after the update so the split paths match the files just written.
		SplitDesc splitDesc = getUpToDateSplitDesc();
		for (String path : splitDesc.getNonEmptySplitPaths()) {
			File splitFile = new File(taskLoc.getSplitsFolder(), path);
			List<MLAssertionsMasksUtils.MLAssertionMaskInfo> toBuild = MLAssertionsMasksUtils.listMLAssertionsMasksToBuild(splitFile, assertionsParams);
			// A null or empty list means no mask is missing for this file, so the file is not
			// reopened.
			if (toBuild == null || toBuild.isEmpty()) {
				continue;
			}
			// One column factory is shared by the masks output and the extractor, so both resolve
			// columns from the same factory.
			ColumnFactory cf = new StreamColumnFactory();
			ProcessorOutput masksOutput = MLAssertionsMasksUtils.buildMasksFileProcessorOutput(toBuild, splitDesc.schema, cf, taskLoc.analysisProjectKey);
			// Read back with the format SplitUtils.getWriterToSingleFile wrote it in
			CSVFormatExtractor extractor = new CSVFormatExtractor(CSVFormatConfig.getStandardTabExcelFormat());
			extractor.setSchema(splitDesc.schema, false);
			extractor.run(new MLAssertionsMasksUtils.LocalFSSplit(splitFile), masksOutput, cf, new StreamRowFactory());
			// Ends the stream on this file's masks output after the extractor has pushed all rows.
			masksOutput.lastRowEmitted();
		}
	}
}
