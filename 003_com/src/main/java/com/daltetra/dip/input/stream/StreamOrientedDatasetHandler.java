/*
 * Declares a stream-oriented handler that hands out a whole-dataset split and a sample split as
 * generic InputSplit objects.
 */
package com.daltetra.dip.input.stream;

import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.InputSplit;

public interface StreamOrientedDatasetHandler extends DatasetHandler {
	
	public InputSplit getSingleSplit() throws Exception;
	
	public InputSplit getSampleSplit() throws Exception;
}
