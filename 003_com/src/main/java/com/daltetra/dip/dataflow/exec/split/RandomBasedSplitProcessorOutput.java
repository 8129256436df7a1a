/*
 * Assigns rows to outputs at random so that each output ends with an exact row count taken from
 * its percentage share of a known total. Outputs are registered with addOutput, setDefaultOutput
 * appends one more output for the remaining share, and setTargetRecords has to run after every
 * output is added and before rows arrive, since the draw reads targetRecords. For each row the
 * chance of an output is its remaining target divided by the number of remaining rows, so the
 * counts converge to the targets exactly. The seeded Random gives the same split for the same seed
 * and row order.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

//
// t_1 	: target number of records for output 1
// o_1 	: current number of written records for output 1
// p_1 	: local probability to output 1
//
// p_1(n) = ( t_1 - o_1(n) ) / ( total_rows - n )
//
// t_i 	: target number of records for output i
// o_i 	: current number of written records for output i
// s_i 	: share of output i
//
public class RandomBasedSplitProcessorOutput extends AbstractSplitProcessorOutput {

	private static class RandomizedOutput {
		public float share;
		long targetRecords;
		long currentRecords = 0;
		public ProcessorOutput output;

		RandomizedOutput(float share, ProcessorOutput output) {
			this.share = share;
			this.output = output;
		}
	}

	void setTargetRecords() {
		if(outputs.isEmpty()) {
			return;
		}
		long cumulatedRecords = 0;
		for(int i = 0; i <= outputs.size() - 2; i++) {
			RandomizedOutput output = outputs.get(i);
			long targetRecords;
			// condition to avoid negative number
			if(output.share > 0) {
				// Rounds up, e.g. 10 rows with shares 33/33/34: 33*10/100 = 3.3 gives 4 for the
				// first and 4 for the second output.
				targetRecords = (long) Math.ceil(output.share * totalRecords / 100);
			} else {
				targetRecords = 0;
			}
			output.targetRecords = targetRecords;
			cumulatedRecords += targetRecords;
		}

		// keep it for last iteration because of unrounded value
		RandomizedOutput output = outputs.get(outputs.size() - 1);
		// The last output takes the remainder, 10 - 8 = 2 in the example above, so the targets add
		// up to totalRecords exactly.
		output.targetRecords = totalRecords - cumulatedRecords;
	}

	private RandomizedOutput drawAndUpdateOutputs() {

		float draw = random.nextFloat();
		RandomizedOutput resultOutput = null;
		float cumulatedShare = 0f;

		for(RandomizedOutput output : outputs) {
			if (totalRecords > currentRecords) {
				// The interval widths add up to 1 while the targets sum to totalRecords; with
				// targets 4/4/2 and no rows written yet, the widths are 0.4, 0.4 and 0.2, so a
				// draw of 0.85 selects the third output. An output that has reached its target
				// gets width 0.
				float currentShare = (float)(output.targetRecords - output.currentRecords) / (totalRecords - currentRecords);
				if (draw >= cumulatedShare && draw < cumulatedShare + currentShare) {
					resultOutput = output;
				}
				cumulatedShare += currentShare;
			} else {
				// Past the announced total, each row goes to the first output still below its
				// target; if there is none, null is returned.
				if(output.currentRecords < output.targetRecords) {
					resultOutput = output;
				}
			}

			if(resultOutput != null) {
				break;
			}
		}

		if(resultOutput != null) {
			resultOutput.currentRecords++;
		}
		// Counts every row, selected or not, since it is the denominator of the next draw.
		currentRecords++;
		return resultOutput;
	}

	private List<RandomizedOutput> outputs = new ArrayList<RandomizedOutput>();
	private long totalRecords;
	private long currentRecords;
	private Random random;

	public RandomBasedSplitProcessorOutput(long totalRecords, SplitRecipePayloadParams params) {
		this.totalRecords = totalRecords;
		random = new Random(params.seed.longValue());
		this.params = params;
	}

	public void addOutput(float share, ProcessorOutput output) {
		outputs.add(new RandomizedOutput(share, output));
	}

	@Override
	public void setDefaultOutput(ProcessorOutput output) {
		// Does not set defaultOutput; if the shares add up to less than 100, the output is
		// appended with the rest (shares of 70 give it 30); otherwise it is not registered at all.
		float totalShare = 0;
		for(RandomizedOutput ro : outputs) {
			totalShare += ro.share;
		}
		if(totalShare < 100.0) {
			float complementaryShare = 100 - totalShare;
			addOutput(complementaryShare, output);
		}
	}

	@Override
	public void emitRow(Row row) throws Exception {
		enrichRowWithComputedColumns(row);
		RandomizedOutput ro = drawAndUpdateOutputs();
		if(ro != null && ro.output != null) {
			ro.output.emitRow(row);
		}
	}

	@Override
	public void cancel() throws Exception {
		// The default output is one of the list entries, so this loop covers it as well.
		for (RandomizedOutput fo : outputs) {
			if (fo.output != null) {
				fo.output.cancel();
			}
		}
	}

	@Override
	public void setMaxMemoryUsed(long size) {
		for (RandomizedOutput fo : outputs) {
			if (fo.output != null) {
				fo.output.setMaxMemoryUsed(size);
			}
		}
	}

	static Logger logger = Logger.getLogger("dku.recipes.split.randombased");
}
