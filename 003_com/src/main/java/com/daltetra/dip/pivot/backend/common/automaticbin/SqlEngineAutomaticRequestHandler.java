/*
 * Handles automatic binning for the SQL engine without reading rows. Each axis time range comes
 * from precomputed column statistics. The binning mode computer is the SQL variant, built with
 * this handler's dialect. The computed modes go through the same `PostPruneSafetyChecks` call as
 * the tensor handler.
 */
package com.daltetra.dip.pivot.backend.common.automaticbin;

import com.daltetra.dip.pivot.backend.common.highcardinality.PostPruneSafetyChecks;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.SecurityAbortedException;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.sql.SQLDialect;

public class SqlEngineAutomaticRequestHandler extends AbstractAutomaticRequestHandler<PivotTableTensorRequest> {

	private final BasicStatsBuilder.BasicStats stats;
	private final SQLDialect dialect;

	public SqlEngineAutomaticRequestHandler(PivotTableTensorRequest request, BasicStatsBuilder.BasicStats stats, SQLDialect dialect) {
		super(request);
		this.stats = stats;
		this.dialect = dialect;
	}

	@Override
	TimeInterval buildTimeInterval(AxisDef axisDef) {
		logTimeInterval(axisDef);
		// Looks up the statistics for the axis column. The next lines dereference the result
		// without a null check.
		BasicStatsBuilder.ColStats colStats = stats.columnStats.get(axisDef.column);
		final TimeInterval result = new TimeInterval();
		// The column min and max stats are scaled by 1000 to get the interval timestamps
		result.addTimestamp((long) (colStats.minValue * 1000.0));
		// Only the minimum and maximum are added, so the interval spans exactly the column range.
		// For example, a minValue of 1.5 becomes 1500 after scaling and truncation.
		result.addTimestamp((long) (colStats.maxValue * 1000.0));

		return result;
	}

	@Override
	BinningModeComputer buildBinningModeComputer(int maxBinNumberForAutomaticMode) {
		// Passes the dialect on to `SqlBinningModeComputer` along with the bin limit.
		return new SqlBinningModeComputer(maxBinNumberForAutomaticMode, dialect);
	}

	@Override
	protected void checkComputedBinningModes(PivotTableTensorRequest request, ComputedBinningModes result)
			throws SecurityAbortedException {
		// Same check as the tensor handler. A `SecurityAbortedException` propagates to the caller.
		PostPruneSafetyChecks.checkComputedBinningModes(request, result);
	}

	@Override
	protected AxisDef[] getAxesDef() {
		// Returns the request's axis array itself.
		return request.axes;
	}
}
