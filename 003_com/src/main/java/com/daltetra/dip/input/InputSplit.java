package com.daltetra.dip.input;

/**
 * A single split of an input dataset
 *
 */
public interface InputSplit {
	/**
	 * Describes this split; the interface fixes no format.
	 */
	String getDesc();
}
