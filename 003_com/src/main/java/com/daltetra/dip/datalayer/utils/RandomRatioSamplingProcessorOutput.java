/*
 * Keeps each row independently with probability proba by comparing it against a uniform draw,
 * optionally seeded for repeatable results. Received and emitted counts are logged every 100000
 * received rows and again when input ends. A proba of 1 or more keeps every row, and 0 or less
 * keeps none.
 */
package com.daltetra.dip.datalayer.utils;

import com.daltetra.dip.datalayer.FilteringProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.utils.DKULogger;

import java.util.Random;

public class RandomRatioSamplingProcessorOutput extends FilteringProcessorOutput {

	private double proba;
	private long received;
	private long emitted;
	private Random rnd = new Random();

	public RandomRatioSamplingProcessorOutput(ProcessorOutput downstream, double proba, Long seed) {
		super(downstream);
		this.proba = proba;
		if (seed != null) {
			rnd = new Random(seed);
		}
	}

	@Override
	public void emitRow(Row row) throws Exception {
		received++;
		double v = rnd.nextDouble();
		if (v < proba) {
			emitted++;
			downstream.emitRow(row);
		}
		if (received % 100000 == 0) {
			logger.infoV("Random sampling received=%s emitted=%s", received, emitted);
		}
	}
	
	@Override
	public void lastRowEmitted() throws Exception {
		logger.infoV("Done random sampling received=%s emitted=%s", received, emitted);
		super.lastRowEmitted();
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.sampling.random");
}
