/*
 * Declares a contract for row-oriented datasets that supply a whole-dataset split and a sample
 * split. It also provides a readiness helper that pushes a split's rows into a counter and reports
 * ready only if at least one row arrived.
 */
package com.daltetra.dip.input.row;

import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.utils.CountingProcessorOutput;

public interface RowOrientedDatasetHandler extends DatasetHandler {
	
	public static class Utils {
		/**
		 * Same check with no hash, so a ready result carries null.
		 */
		public static DatasetReadiness getReadinessNotEmpty(RowsInputSplit split) throws Exception {
			return getReadinessNotEmpty(split, null);	
		}
		
		public static DatasetReadiness getReadinessNotEmpty(RowsInputSplit split, String hash) throws Exception {
			StreamColumnFactory scf = new StreamColumnFactory();
			StreamRowFactory srf = new StreamRowFactory();
			CountingProcessorOutput cpo = new CountingProcessorOutput();
			
			// Only whether any row exists matters, so a small extraction limit is passed instead
			// of reading the full split.
			ExtractionLimit pl = new ExtractionLimit(2);
			split.push(cpo, scf, srf, pl, null, null);
			// Zero counted rows yields notReady with ERR_DATASET_PARTITION_EMPTY naming the
			// split's description; otherwise the given hash is passed through.
			if (cpo.getCount() > 0) {
				return DatasetReadiness.ready(hash);
			} else {
				return DatasetReadiness.notReady(new CodedIOException(DatasetCodes.ERR_DATASET_PARTITION_EMPTY, "Input partition for split " + split.getDesc() + " is empty"));
			}
		}
	}

	public RowsInputSplit getSingleSplit() throws Exception;
	
	public RowsInputSplit getSampleSplit() throws Exception;
}
