/*
 * Contract for objects that produce a SplitDesc with one no-argument call.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

public interface ForcedSplitGenerator {

	/**
	 * Callers must handle any Exception, since the signature declares the broadest type.
	 */
	public SplitDesc compute() throws Exception;

}
