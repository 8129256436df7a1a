/*
 * Samples rows by the value of one column. Each non-empty value is hashed with MurmurHash3 under a
 * fixed seed, and the row goes downstream only when the hash falls below a threshold set from the
 * probability, so rows sharing a value are kept or dropped together. The column is looked up
 * through the ColumnFactory on the first row and cached. An optional warnings context reports a
 * missing column.
 */
package com.daltetra.dip.datalayer.utils;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.FilteringProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.util.MurmurHash3;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dip.warnings.WarningsContext.WarningType;
import com.daltetra.dip.warnings.WithWarningsContext;

public class ColumnSamplingProcessorOutput extends FilteringProcessorOutput implements WithWarningsContext{
	private Column cd;
	private WarningsContext wc;
	private final int seed;
	private final String column;
	private final ColumnFactory cf;
	private final long threshold;

	public ColumnSamplingProcessorOutput(ProcessorOutput downstream, ColumnFactory cf, String column, double proba, int seed) {
		super(downstream);
		// Scales the probability to the hash range [0, 2^31): proba 0.25 gives threshold
		// 536870912, proba 1 passes every hash and proba 0 passes none.
		this.threshold = (long)(proba * (Integer.MAX_VALUE + 1L));
		this.column = column;
		this.cf = cf;
		this.seed = seed;
	}

	@Override
	public void emitRow(Row row) throws Exception {
		if (cd == null) {
			cd = cf.getColumn(this.column);
			// When the column is missing, cd stays null, so every later row repeats the lookup,
			// warns again and is dropped.
			if (cd == null) {
				if (wc != null) {
					wc.addWarning(WarningType.SAMPLING_BAD_COLUMN, "Column does not exist: " + this.column, logger);
				}
				return;
			}
		}
		String v = row.get(cd);
		
		if (v == null || v.isEmpty()) {
			// do not allow null values in this mode
			return;
		}

		// The same value and seed always give the same hash, so the decision is repeatable across
		// runs.
		long h = Math.abs(MurmurHash3.murmurhash3_x86_32(v, 0, v.length(), seed));

		if (h < threshold) {
			downstream.emitRow(row);
		}
	}
	

	public void setWarningsContext(WarningsContext wc) {this.wc = wc;}

	private static final DKULogger logger = DKULogger.getLogger("dku.sampling.column");
}
