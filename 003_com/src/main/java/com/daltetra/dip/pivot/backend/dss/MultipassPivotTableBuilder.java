/*
 * Declares a contract for building an aggregated pivot table from column blocks in two passes: the
 * first pass receives only axis columns, the second also receives aggregate columns, and end
 * returns the response.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.pivot.backend.model.AggregatedPivotTableResponse;

import java.io.IOException;
import java.util.List;

public interface MultipassPivotTableBuilder {
	void linoInit(LinoReader lino);

	void addPass1(ColumnBlock[] axisBlocks, LinoReader lino, int block) throws IOException;

	/**
	 * The only method here that declares the memory-limit exception from the safety checks.
	 */
	void endPass1() throws BinsAndTensorsSafetyChecks.MemoryLimitExceededException;

	void addPass2(
			ColumnBlock[] axisBlocks, List<ColumnBlock> aggrBlocks,
			LinoReader lino, int block) throws IOException;

	AggregatedPivotTableResponse end() throws IOException;

	void cleanup();
}
