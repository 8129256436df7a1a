/*
 * Pairs numeric values from two table columns and measures how they relate, as a Pearson
 * coefficient and a sparse two-dimensional histogram of joint bin counts. Pairs enter through
 * analyse, which parses each row, or directly through append, and each pair is stored in two
 * parallel arrays and fed to one analyzer per variable. Run compute only after all pairs are
 * added, because it finalises both analyzers and reads their bins. Results go into the output
 * object that getOut returns.
 */
package com.daltetra.dip.shaker.analysis;

import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;

import java.util.Arrays;

public class NumericalCorrelator {
	public NumericalCorrelator(int nbRecords, int nbBins) {
		analyzer1 = new NumericalVariableAnalyzer(nbBins);
		analyzer2 = new NumericalVariableAnalyzer(nbBins);
		// Callers must append at most nbRecords + 2 pairs, because append writes at index added
		// and never grows these arrays.
		values1 = new double[nbRecords + 2];
		values2 = new double[nbRecords + 2];
		Arrays.fill(values1, 424242);
		Arrays.fill(values2, 424242);
	}

	public void analyse(MemTable mt, String c1, String c2) {
		com.daltetra.dip.shaker.types.DoubleMeaning dt = new com.daltetra.dip.shaker.types.DoubleMeaning();
		MemColumn cd1 = mt.column(c1);
		MemColumn cd2 = mt.column(c2);
		for (MemRow mr : mt.rows) {
			double dv1 = Double.NaN;
			double dv2 = Double.NaN;
			String val1 = mr.get(cd1);
			// A value that neither the column's numeric type nor Number parses stays NaN, and the
			// row is then skipped.
			if (cd1.selectedType != null && cd1.selectedType.type.isDouble()) {
				dv1 = cd1.selectedType.type.doubleValue(val1);
			} else if (dt.validates(val1)) {
				dv1 = dt.doubleValue(val1);
			}

			String val2 = mr.get(cd2);
			if (cd2.selectedType != null && cd2.selectedType.type.isDouble()) {
				dv2 = cd2.selectedType.type.doubleValue(val2);
			} else if (dt.validates(val2)) {
				dv2 = dt.doubleValue(val2);
			}
			if (!Double.isNaN(dv1) && !Double.isNaN(dv2)) {
				append(dv1, dv2);
			}
		}
	}

	public void append(double d1, double d2) {
		values1[added] = d1;
		values2[added] = d2;

		added ++;
		analyzer1.append(d1);
		analyzer2.append(d2);
	}

	public void compute() {
		analyzer1.compute();
		analyzer2.compute();
		out.a1 = analyzer1.getOut();
		out.a2 = analyzer2.getOut();

		out.matrix = new double[out.a1.histogram.length * out.a2.histogram.length][];

		int reallyCreated = 0;

		double sum1 = 0;
		double sum2 = 0;
		double sum1SQ = 0;
		double sum2SQ = 0;
		double psum = 0;

		for (int i = 0; i < added; i++) {
			double d1 = values1[i];
			double d2 = values2[i];

			sum1 += d1;
			sum2 += d2;

			sum1SQ += Math.pow(d1, 2);
			sum2SQ += Math.pow(d2, 2);
			psum += d1 * d2;
		}

		// Pearson correlation coefficient
		double n = psum - ((sum1 * sum2) / added);
		// This is zero when either variable has no spread: the values 5, 5, 5 give 75 - 15 * 15 /
		// 3 = 0, so the coefficient is reported as 0 rather than dividing.
		double d = Math.sqrt((sum1SQ - (sum1 * sum1) / added) * (sum2SQ - (sum2 * sum2) / added));
		if (d == 0) {
			out.pearsonCoefficient = 0;
		} else {
			out.pearsonCoefficient = n / d;
		}

		// Each non-empty cell holds: lower1, upper1, lower2, upper2, count
		for (int i = 0; i < added; i++) {
			double d1 = values1[i];
			double d2 = values2[i];

			// This takes the last bin whose lower bound does not exceed the value, relying on
			// ascending bounds: with bounds 0, 10, 20 the value 15 lands in bin 1, and -3 falls
			// back to bin 0.
			int bucketV1 = 0;
			for (int j = 0; j < out.a1.histogramLowerBounds.length; j++) {
				if (out.a1.histogramLowerBounds[j] > d1) {
					break;
				}
				bucketV1 = j;
			}
			int bucketV2 = 0;
			for (int j = 0; j < out.a2.histogramLowerBounds.length; j++) {
				if (out.a2.histogramLowerBounds[j] > d2) {
					break;
				}
				bucketV2 = j;
			}
			// The cell index is row-major: with 3 bins for the second variable, bins (1, 2) give 1
			// * 3 + 2 = 5.
			int outBucket = bucketV1 * out.a2.histogram.length + bucketV2;

			// The first pair in a cell allocates it and records both bins' bounds, and index 4
			// then counts the pairs.
			if (out.matrix[outBucket] == null) {
				out.matrix[outBucket] = new double[5];
				out.matrix[outBucket][0] = out.a1.histogramLowerBounds[bucketV1];
				out.matrix[outBucket][1] = out.a1.histogramUpperBounds[bucketV1];
				out.matrix[outBucket][2] = out.a2.histogramLowerBounds[bucketV2];
				out.matrix[outBucket][3] = out.a2.histogramUpperBounds[bucketV2];
				reallyCreated ++;
			}

			out.matrix[outBucket][4] += 1;
			out.biggestCount = Math.max(out.biggestCount, (int) out.matrix[outBucket][4]);
		}

		// This keeps only the non-empty cells, in row-major order; reallyCreated equals their
		// number, so each slot is filled.
		double[][] fullMatrix = out.matrix;
		out.matrix = new double[reallyCreated][];
		int newCur = 0;
		for (double row[] : fullMatrix) {
			if (row != null) {
				out.matrix[newCur] = row;
				newCur++;
			}
		}
	}

	NumericalVariableAnalyzer analyzer1;
	NumericalVariableAnalyzer analyzer2;
	/**
	 * This is the number of pairs stored and the next write index in values1 and values2.
	 */
	int added;
	double[] values1;
	double[] values2;

	private NumericalVariablesCorrelation out = new NumericalVariablesCorrelation();

	public NumericalVariablesCorrelation getOut() {
		return out;
	}

	public void setOut(NumericalVariablesCorrelation out) {
		this.out = out;
	}
}
