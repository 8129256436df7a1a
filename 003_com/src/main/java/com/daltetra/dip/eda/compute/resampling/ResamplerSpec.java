/*
 * Immutable-value holder describing a resampling job: the series columns, the series identifiers,
 * the time column and the resampling settings.
 */
package com.daltetra.dip.eda.compute.resampling;

import com.daltetra.dip.utils.ImmutableValueObject;

import java.util.List;

public class ResamplerSpec extends ImmutableValueObject {
	public List<String> seriesColumns;
	
	public List<String> seriesIdentifiers;

	/**
	 * Input column containing the times of the samples.
	 * */
	public String timeColumn;
	
	/**
	 * Settings related to resampling
	 * */
	public ResamplerSettings settings;
	
	/**
	 * Stores each argument reference as given, with no null or size checks.
	 */
	public ResamplerSpec(List<String> seriesColumns, List<String> seriesIdentifiers, String timeColumn,
			ResamplerSettings settings) {
		this.seriesColumns = seriesColumns;
		this.seriesIdentifiers = seriesIdentifiers;
		this.timeColumn = timeColumn;
		this.settings = settings;
	}
}
