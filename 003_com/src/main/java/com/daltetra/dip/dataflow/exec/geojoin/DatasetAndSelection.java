package com.daltetra.dip.dataflow.exec.geojoin;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.StreamableDatasetSelection;

/**
 * Holds a dataset together with a selection on it
 */
class DatasetAndSelection {
	/**
	 * Package-visible, mutable holder, filled only by the constructor.
	 */
	Dataset dataset;
	StreamableDatasetSelection selection;

	public DatasetAndSelection(Dataset dataset, StreamableDatasetSelection streamableDatasetSelection) {
		this.dataset = dataset;
		this.selection = streamableDatasetSelection;
	}
}
