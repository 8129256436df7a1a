/*
 * Finds an expression type for each column of an input table. It opens an ExecutionContext over
 * the cache and table, runs ColumnMappingHybridExecutor to build a ColumnMapper, and returns that
 * mapper's dump as name and type pairs.
 */
package com.daltetra.dip.pivot.backend.sql;

import com.daltetra.dip.pivot.backend.sql.cache.CacheContext;
import com.daltetra.dip.pivot.backend.sql.executors.ColumnMappingHybridExecutor;
import com.daltetra.dip.pivot.backend.sql.executors.ExecutionContext;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper.ExprType;
import com.daltetra.dip.pivot.backend.sql.queries.InputTable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.Pair;

import java.util.List;

public class SQLPivotTypeDetector {
    private CacheContext cache;

    public SQLPivotTypeDetector(CacheContext cache) {
        this.cache = cache;
    }
	
	public List<Pair<String, ExprType>> detectTypes(InputTable input, AuthCtx authCtx) throws Exception {
        // The context is closed by try-with-resources before the list is returned, and also when
        // mapping throws.
        try (ExecutionContext ctx = new ExecutionContext(cache, input, null, null, authCtx)) {
    		ColumnMappingHybridExecutor mappingBuilder = new ColumnMappingHybridExecutor(ctx);
    	    ColumnMapper map = mappingBuilder.call();
    		return map.dump();
        }
	}

}
