/*
 * Loads an additional input by resolving its id within the configured project, fetching the
 * dataset definition, and pushing all of its rows into a new in-memory table under the stored auth
 * context. The returned input serves both its columns and its rows from that same table. Each call
 * reads the dataset again into a fresh table, and nothing is cached between calls.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.DatasetLocUtils;

import org.apache.log4j.Logger;

public class MemAdditionalInputAccessor implements AdditionalInputAccessor {
    private final AuthCtx authCtx;
    private final String projectKey;
    private final DatasetsDAO dao;
    MemTable table;
    
    public MemAdditionalInputAccessor(AuthCtx authCtx, DatasetsDAO dao, String projectKey) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.dao = dao;
    }
    
    public static class MemAdditionalInput implements AdditionalInput {
        MemTable table;

        @Override
        public ColumnFactory getColumnFactory() {
            return table;
        }

        @Override
        public RowInputStream getInput() throws Exception {
            // Each call opens a new stream over the already fully loaded table.
            return table.stream();
        }
    }
    
    @Override
    public MemAdditionalInput getAdditionalInput(String id) throws Exception {
        
        SerializedDataset sd = dao.getMandatory(DatasetLocUtils.resolveSmart(projectKey, id));
        Dataset dataset = Dataset.fromSerialized(sd);
        MemAdditionalInput ret = new MemAdditionalInput();
        ret.table = new MemTable();
        
        logger.info("Ready to read additional input");
        
        // The same table is passed as the appending output's target and as both further arguments.
        // The push finishes before the row count is logged.
        UniversalSingleThreadPusher.push(authCtx, dataset, new MemTableAppendingOutput(ret.table),
                ret.table, ret.table);
        
        logger.info("Read additional " + ret.table.nrows() + " rows");
        
        return ret;
    }
    
    private static Logger logger  = Logger.getLogger("dku.shaker.additional");
    
}
