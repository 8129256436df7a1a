/*
 * Contract for turning meaning ids into MeaningDetector instances, listing the detectors used for
 * automatic detection, exposing user-defined meanings by id, and an invalidateCache operation.
 */
package com.daltetra.dip.meanings;

import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.shaker.types.MeaningDetector;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface IBasicMeaningsService {

	/** Get a detector based on the meaning id */
	MeaningDetector buildSingleDetector(String id) throws IOException;

	List<MeaningDetector> buildDetectableDetectors() throws Exception;

	public Map<String, UserDefinedMeaning> getUDMs() throws IOException;

	public void invalidateCache();
}
