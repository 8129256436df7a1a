/*
 * Detects column types once per cache and checks that the request's axes are compatible with them.
 * call reuses the mapper held in ctx.cache, or computes it with ColumnMappingSQLExecutor and
 * stores it there. It then runs checkTypes on every call, so a cached mapper is still validated
 * against the axes of the current request. A mismatch surfaces as an exception from the task.
 */
package com.daltetra.dip.pivot.backend.sql.executors;

import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisDefPair;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterMultiplePairsRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterRequest;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class ColumnMappingHybridExecutor implements Callable<ColumnMapper> {
	private static DKULogger logger = DKULogger.getLogger("dku.charts.sql.column_mapping");
	
	private ExecutionContext ctx;
	
	public ColumnMappingHybridExecutor(ExecutionContext ctx) {
		this.ctx = ctx;
	}
	
	private void checkTypes(ColumnMapper mapper) throws Exception {
		// Without a request there are no axes to validate, so any mapper is accepted.
		if (ctx.req == null) {
			return;
		}
		
		for (AxisDef axis : getAxesToCheck()) {
			// The collected list can hold nulls, such as an unset x or y axis on a scatter
			// request; these are skipped.
			if (axis != null) {
				checkAxis(mapper, axis);
			}
		}
		
	}
	
	/**
	 * Collects the axes to validate according to the kind of request. A tensor request gives its
	 * axes array, or an empty list when the array is null. A scatter request gives its x and y
	 * axes. A multiple-pairs request gives every pair's x and y axis flattened in order, so two
	 * pairs give four entries. Any other kind of request yields no axes.
	 */
	private List<AxisDef> getAxesToCheck() {
		if (ctx.req instanceof PivotTableTensorRequest) {
			PivotTableTensorRequest treq = (PivotTableTensorRequest) ctx.req;
			return treq.axes == null ? Collections.emptyList() : Arrays.asList(treq.axes);
		} else if (ctx.req instanceof PTScatterRequest) {
			PTScatterRequest req = (PTScatterRequest) ctx.req;
			return Arrays.asList(req.xAxis, req.yAxis);
		} else if (ctx.req instanceof PTScatterMultiplePairsRequest) {
			PTScatterMultiplePairsRequest req = (PTScatterMultiplePairsRequest) ctx.req;
			List<AxisDef> axes = new ArrayList<>(req.axisPairs.size()*2);
			for (AxisDefPair pair : req.axisPairs) {
				axes.add(pair.xAxis);
				axes.add(pair.yAxis);
			}
			return axes;
		} else {
			return Collections.emptyList();
		}
	}

	private void checkAxis(ColumnMapper mapper, AxisDef axis) throws Exception {
		ColumnMapper.TypedExpr t = mapper.get(axis.column);
		// DATE and NUMERICAL axes must map to the matching base type, GEOMETRY and GEOPOINT axes
		// are always rejected, and every other axis type passes unchecked.
		switch (axis.type) {
		case DATE: {
			if (t.type.type != ColumnMapper.BaseType.DATE) {
				throw new Exception("Type of column " + axis.column + " is not a DATE, but " + t.type.name());
			}
			break;
		}
		case NUMERICAL: {
			if (t.type.type != ColumnMapper.BaseType.NUMBER) {
				throw new Exception("Type of column " + axis.column + " is not NUMBER, but " + t.type.name());
			}
			break;
		}
		case GEOMETRY: {
			throw new IllegalArgumentException("Geometry column not supported here");
		}
		case GEOPOINT: {
			throw new IllegalArgumentException("Geometry column not supported here");
		}
		}
	}
	
	@Override
	public ColumnMapper call() throws Exception {
		logger.debug("Starting task: Column mapping");
		try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Detecting data types...")) {
			if (ctx.cache.columnMapper == null) {
				ColumnMappingSQLExecutor executor = new ColumnMappingSQLExecutor(ctx);
				ctx.cache.columnMapper = executor.call();
			} else {
				logger.info("Reuse cached column type mapping");
			}
			checkTypes(ctx.cache.columnMapper);
			return ctx.cache.columnMapper;
		} finally {
			logger.debug("Done task: Column mapping");
		}
	}

}
