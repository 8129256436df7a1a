/*
 * Routes each row to an output chosen from a hash of the values of the columns registered with
 * addColumn, so rows with equal values in those columns always reach the same output, whatever the
 * order in which rows arrive. The values are concatenated in column order and hashed with MD5. The
 * last four hex digits of the hash are then placed into consecutive intervals, one per output,
 * whose bounds come from the cumulated shares. setDefaultOutput appends an output for the share
 * not yet assigned.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.server.recipes.SplitRecipeService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

public class RandomColumnBasedSplitProcessorOutput extends AbstractSplitProcessorOutput {

	private static class RandomizedColumnOutput {
		public float share;
		public ProcessorOutput output;

		RandomizedColumnOutput(float share, ProcessorOutput output) {
			this.share = share;
			this.output = output;
		}
	}

	private List<RandomizedColumnOutput> outputs = new ArrayList<RandomizedColumnOutput>();
	private List<Column> columns = new ArrayList<Column>();

	public RandomColumnBasedSplitProcessorOutput(SplitRecipePayloadParams params) {
		this.params = params;
	}

	public void addOutput(float share, ProcessorOutput output) {
		outputs.add(new RandomizedColumnOutput(share, output));
	}

	public void addColumn(Column col) {
		columns.add(col);
	}

	@Override
	public void setDefaultOutput(ProcessorOutput output) {
		float totalShare = 0;
		for(RandomizedColumnOutput ro : outputs) {
			totalShare += ro.share;
		}
		if(totalShare < 100.0) {
			float complementaryShare = 100F - totalShare;
			addOutput(complementaryShare, output);
		}
	}

	private RandomizedColumnOutput findOutputFromHashRow(Row row) {

		StringBuilder toHash = new StringBuilder();
		for(Column col : columns) {
			String v = row.get(col);
			if (v == null) {
				// Null values are replaced with a fixed marker, so rows with nulls still get a
				// stable hash.
				v = "__dku_null__";
			}
			toHash.append(v);
		}

		String rowHash = DigestUtils.md5Hex(toHash.toString());
		// Four hex digits give 65536 possible suffixes, which are spread over the share intervals.
		String rowHashLastNDigits = rowHash.substring(rowHash.length() - 4);

		RandomizedColumnOutput resultOutput = null;
		float cumulatedShare = 0.0f;
		for(RandomizedColumnOutput output : outputs) {
			// For the comparison, the share (ie a percentage) is converted to a hexadecimal string of 4 characters
			// so that string comparison with the hash suffix applies as expected
			String cumulatedShareInfHex = SplitRecipeService.shareToHexString(cumulatedShare);
			String cumulatedShareSupHex = SplitRecipeService.shareToHexString(cumulatedShare + output.share);

			// The interval is half-open, [lower, upper), so a suffix on a boundary falls into the
			// later output. If no interval contains the suffix, null is returned and emitRow drops
			// the row.
			if(rowHashLastNDigits.compareTo(cumulatedShareInfHex) >= 0 && rowHashLastNDigits.compareTo(cumulatedShareSupHex) < 0) {
				resultOutput = output;
				break;
			}
			cumulatedShare += output.share;
		}
		return resultOutput;
	}

	@Override
	public void emitRow(Row row) throws Exception {
		enrichRowWithComputedColumns(row);
		// The hash is taken from rowCopy, so computed columns can act as split columns, while the
		// original row is what gets emitted.
		RandomizedColumnOutput rco = findOutputFromHashRow(rowCopy);
		if(rco != null && rco.output != null) {
			rco.output.emitRow(row);
		}
	}

	@Override
	public void cancel() throws Exception {
		// The default output, when added, is part of outputs, so cancelling here reaches it too.
		for (RandomizedColumnOutput fo : outputs) {
			if (fo.output != null) {
				fo.output.cancel();
			}
		}
	}

	@Override
	public void setMaxMemoryUsed(long size) {
		for (RandomizedColumnOutput fo : outputs) {
			if (fo.output != null) {
				fo.output.setMaxMemoryUsed(size);
			}
		}
	}

	static Logger logger = Logger.getLogger("dku.recipes.split.randomcolumnbased");
}
