/*
 * Both public methods load the same table through the protected getter and then serialize it in
 * one of two ways. getDesignImagesDataChunk returns a row window over every column.
 * refreshDesignImagesDataSample returns a sample limited by the caller's row count.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.filter.FilteringExecutor;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.shaker.server.SerializedTableChunk;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DesignImagesDataService {
    @Autowired private AnalysisDataService analysisDataService;
    
    /**
     * Every public method reads its table through this protected method, so a subclass that
     * overrides it changes the source for both. The filters may be null here.
     */
    protected MemScriptRunner.TableWithReport getDesignImagesDataTableWithReport(AuthCtx user, AnalysisCoreParams acp, @Nullable FilteringExecutor filters) throws Exception {
        return analysisDataService.getCachedUnfiltered_NOTRANSACTION(acp, user, filters);
    }

    public SerializedTableChunk getDesignImagesDataChunk(AuthCtx user, AnalysisCoreParams acp, int firstRow, int nbRows, FilteringExecutor filters) throws Exception {
        final MemScriptRunner.TableWithReport dataTable = getDesignImagesDataTableWithReport(user, acp, filters);
        // The last two arguments are 0 and the table's column count, so the chunk covers every
        // column. Only the row window comes from the caller.
        SerializedTableChunk stc = new SerializedTableChunk(firstRow, nbRows, 0, dataTable.table.columnsList.size());
        // Rows are filtered with the filters carried on the returned table, not with the filters
        // argument. Coloring and column selection come from the script.
        stc.fill(dataTable.table, dataTable.filters, acp.script.coloring, acp.script.columnsSelection);
        return stc;
    }
    
    public SerializedMemTableV2 refreshDesignImagesDataSample(AuthCtx user, AnalysisCoreParams acp, final int nbRows, FilteringExecutor filters) throws Exception {
        final MemScriptRunner.TableWithReport dataTable = getDesignImagesDataTableWithReport(user, acp, filters);
        SerializedMemTableV2 result = new SerializedMemTableV2();
        // nbRows is the caller's limit. Integer.MAX_VALUE is passed as the following argument,
        // which makes that second bound effectively unlimited.
        result.fill(dataTable, acp.script, nbRows, Integer.MAX_VALUE);
        return result;
    }

}
