/*
 * Describes how training and test data are obtained. ttPolicy selects between splitting one
 * dataset (ssd fields), filtering one dataset into train and test parts (efsd fields), or
 * filtering two datasets (eftd fields). Field defaults give a random split with ratio 0.8, seeds
 * 1337 and 5 folds. The two factories fill in the single-dataset split case.
 */
package com.daltetra.dip.analysis.model;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.datasets.StreamableDatasetSelection;

public class SplitParams {

	public static enum TrainTestPolicy {
		SPLIT_SINGLE_DATASET,
		EXPLICIT_FILTERING_SINGLE_DATASET,
		EXPLICIT_FILTERING_TWO_DATASETS,
	}
	public TrainTestPolicy ttPolicy;


	// Randomly split a single dataset
	public static enum SplitMode {
	    RANDOM, SORTED
	}
	
	public SplitMode ssdSplitMode = SplitMode.RANDOM;
	public boolean splitBeforePrepare = true;
	public String ssdDatasetSmartName;
	public StreamableDatasetSelection ssdSelection;
	public double ssdTrainingRatio = 0.8;
	public boolean ssdStratified = false;
	public boolean ssdGrouped = false;
	public String ssdGroupColumnName;
	public long ssdSeed = 1337;
	public String ssdColumn;
	public boolean testOnLargerValues = true;

	// Filter a single dataset
	public boolean streamAll;
	
	public String efsdDatasetSmartName;
	public EFSDSplit efsdTrain;
	public EFSDSplit efsdTest;

	public EFTDSplit eftdTrain;
	public EFTDSplit eftdTest;
	
	public boolean kfold;
	
	/**
	 * Shared selection and filter for both explicit-filtering policies. EFTDSplit adds its own
	 * dataset name, while EFSDSplit relies on efsdDatasetSmartName.
	 */
	public static class EFDSplit {
		public StreamableDatasetSelection selection;
		public FilterDesc filter;
	}
	public static class EFSDSplit extends EFDSplit {
		
	}
	public static class EFTDSplit extends EFDSplit {
		public String datasetSmartName;
	}
	
	public int nFolds = 5;
	public int instanceIdRefresher;
	public long subSamplingSeed = 1337;
	
	/**
	 * The seed and ratio set here equal the field defaults, so the effective change is the policy
	 * and the head100K selection.
	 */
	public static SplitParams buildStd() {
		SplitParams sp = new SplitParams();
		sp.ttPolicy = TrainTestPolicy.SPLIT_SINGLE_DATASET; 
		sp.ssdSelection = StreamableDatasetSelection.head100K();
		sp.ssdSeed = 1337L;
		sp.ssdTrainingRatio = 0.8;
		return sp;
	}
	
	/**
	 * The selection is ordered by the time column with columnOrdered100k(timeVariable, false), and
	 * the same column is kept in ssdColumn. ssdSplitMode, the ratio and the seed are left at their
	 * defaults of RANDOM, 0.8 and 1337.
	 */
	public static SplitParams buildForTimeseries(String timeVariable) {
		SplitParams sp = new SplitParams();
        sp.ttPolicy = TrainTestPolicy.SPLIT_SINGLE_DATASET;
        sp.ssdSelection = StreamableDatasetSelection.columnOrdered100k(timeVariable, false);
        sp.ssdColumn = timeVariable;
        sp.streamAll = true;
        return sp;
    }
}
