package com.daltetra.dip.pivot.backend.model.scatter;

import com.daltetra.dip.pivot.backend.dss.DoubleDataList;
import com.daltetra.dip.pivot.backend.dss.IndexedDataList;
import com.daltetra.dip.pivot.backend.dss.LongDataList;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;

/**
 * Common DTO for both Scatter and MultiScatter charts
 */
public abstract class PTCommonScatterResponse extends PivotTableResponse {
	public long rawAfterFilterRecords;
	/**
	 * Reports which of OVERVIEW or DETAIL the response was actually built in.
	 */
	public ScatterEffectiveMode scatterEffectiveMode;
	/**
	 * A payload in packed form: data is a string, and encoding says how it is to be read.
	 */
	public static class PackedAxisData {
		public String encoding;
		public int length;
		public String data;
	}

	public enum ScatterEffectiveMode {
		OVERVIEW,
		DETAIL
	}

	/**
	 * Holds one axis either in the textual lists below or in the packed fields, per the note on
	 * the packed fields.
	 */
	public static class ScatterAxis {
		public AxisDef.Type type;
		public IndexedDataList str;
		public DoubleDataList num;
		public LongDataList ts;

		/*
		 * Packed representation, used when textual str[] / num[] / ts[] should
		 * NOT be populated.
		 *
		 * encoding describes the transport used for the payload.
		 */
		public PackedAxisData strPacked;
		public PackedAxisData numPacked;
		public PackedAxisData tsPacked;
	}

}
