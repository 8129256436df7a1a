/*
 * Serves dataset lookups. Request items become an in-memory table, the enrich (SQL left join)
 * steps of a pooled pipeline run over it, and each resulting row is turned back into a JSON
 * object. init must run before any lookup, because it creates the pool that run takes a pipeline
 * from. The handler supplies that pool with pipelines through instantiatePipeline, each set up
 * with the configured lookup mappings. lookupSimple and lookupMulti differ only in how many items
 * they put in the table. Results come back in table row order, one per row.
 */
package com.daltetra.lambda.endpoints.datasetlookup;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.EndpointUtils;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.endpoints.pool.PoolCallbacks;
import com.daltetra.lambda.endpoints.predict.SQLLeftJoinEnrichStep;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.LookupModel.Item;
import com.daltetra.lambda.model.api.LookupModel.LookupResult;
import com.daltetra.lambda.model.api.LookupModel.MultipleLookupQuery;
import com.daltetra.lambda.model.api.LookupModel.LookupResponseItem;
import com.daltetra.lambda.model.api.LookupModel.SingleLookupQuery;
import com.daltetra.lambda.model.serverconfig.DatasetsLookupEndpointConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DatasetsLookupEndpointHandler extends LambdaEndpointHandler<DatasetsLookupEndpointConfig> implements PoolCallbacks<DatasetsLookupPipeline> {

    public DatasetsLookupEndpointHandler(DatasetsLookupEndpointConfig config) throws IOException {
        super(config);
    }

    /**
     * Set only by init, so run and destroy depend on init having completed first.
     */
    private PipelinePool<DatasetsLookupPipeline> pool;

    @Override
    public final void init(ServiceGenContext context) throws Exception {
        super.init(context);

        // The pool is keyed by service id and endpoint id, sized from the pool section of the
        // server endpoint config, and gets this handler as its callbacks.
        pool = new PipelinePool<>(this, context.getServiceId(), config.id, serverEndpointConfig.pool);
        pool.init();
    }

    @Override
    public synchronized void destroy() {
        logger.info("Destroy endpoint");
        pool.destroy();
    }

    @Override
    public DatasetsLookupPipeline instantiatePipeline() throws Exception {
        DatasetsLookupPipeline pipe = new DatasetsLookupPipeline();
        // Each pipeline gets its own enrich steps built from config.lookups; run executes exactly
        // these steps.
        pipe.initEnrichMappings(config.lookups, context);
        return pipe;
    }

    /**
     * Builds one row per item and one column per distinct key across all items, with columns
     * created on first use by table.column. JSON nulls are skipped, so that cell stays unset, and
     * other values are stored through getAsString. Example: items {a:1, b:null} and {b:"x"} give
     * columns a and b, with row one holding a="1" and row two holding b="x".
     */
    private MemTable tableFromItems(List<Item> items) {
        MemTable table = new MemTable();
        for (Item item : items) {
            Row row = table.row();
            for (Map.Entry<String, JsonElement> feat : item.data.entrySet()) {
                if (!feat.getValue().isJsonNull()) {
                    row.with(table.column(feat.getKey()), feat.getValue().getAsString());
                }
            }
            table.appendRow(row);
        }
        // ensure one column
        if (table.columns.size() == 0) {
            // make format happy by inserting 1 virtual column
            MemColumn mc = table.column("__dku_no_data_col__");
            // Reached when no item had any non-null field: every row gets the placeholder value,
            // so the table has exactly one populated column.
            for (MemRow row : table.rows) {
                row.put(mc, "__no_data__");
            }
        }
        return table;
    }

    /**
     * Perform a single-item lookup using the configured lookup datasets.
     * 
     * @param query item whose attributes (name/value) identify the row to look up.
     * @return the corresponding row if it was found.
     */
    public LookupResult lookupSimple(SingleLookupQuery query) throws Exception {
        // The single query is itself an Item, so it goes through the same table building as a
        // one-element list.
        List<Item> items = new ArrayList<>();
        items.add(query);
        MemTable table = tableFromItems(items);

        PipelineMessage message = new PipelineMessage();
        message.itemsToPredict.add(null);
        message.table = table;
        // One null ignore reason per row keeps run's per-row get(i) in range. run checks these
        // entries after enrichment, and a non-null entry turns that row into an ignored result.
        for (int i = 0; i < table.rows.size(); i++) {
            message.prePredictIgnoreReasons.add(null);
        }

        return run(message);
    }

    /**
     * Perform a multiple-item lookup using the configured lookup datasets.
     * 
     * @param query object containing the list of items to look for
     * @return the corresponding rows for those that were found
     */
    public LookupResult lookupMulti(MultipleLookupQuery query) throws Exception {
        // Same message setup as lookupSimple, but with one row per query item in list order.
        MemTable table = tableFromItems(query.items);

        PipelineMessage message = new PipelineMessage();
        message.itemsToPredict.add(null);
        message.table = table;
        for (int i = 0; i < table.rows.size(); i++) {
            message.prePredictIgnoreReasons.add(null);
        }

        return run(message);
    }

    /**
     * Marks the request meter, takes a pipeline from the pool and times the processing section. It
     * applies every enrich step in order to the shared message, then builds one response item per
     * table row. The finally block returns the pipeline to the pool whether processing succeeds or
     * throws.
     */
    public LookupResult run(PipelineMessage message) throws Exception {
        APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests").mark();

        DatasetsLookupPipeline pipeline = pool.acquire();
        try {
            try (DSSMetrics.TimeCtx tctx = APINodeMetrics.endpointTimeCtx(context.getServiceId(), config.id, "process")) {
                for (SQLLeftJoinEnrichStep step : pipeline.sqlEnrich) {
                    step.process(message);
                }

                LookupResult lookupResult = new LookupResult();
                for (int i = 0; i < message.table.rows.size(); i++) {
                    LookupResponseItem responseItem = new LookupResponseItem();
                    if (message.prePredictIgnoreReasons.get(i) != null) {
                        responseItem.ignored = true;
                        responseItem.ignoreReason = message.prePredictIgnoreReasons.get(i);
                    } else {
                        responseItem.data = new JsonObject();

                        MemRow row = (MemRow) message.table.rows.get(i);
                        // Iterates every column the message table has after enrichment, so input
                        // columns (including any placeholder column) appear in the output along
                        // with whatever the steps left.
                        for (Column mc : message.table.columns()) {
                            // Each cell is converted using the SQL type recorded for its column
                            // name. Numbers and Booleans keep their JSON type, and everything else
                            // is added as a String, where null becomes JSON null.
                            Object v = EndpointUtils.getSQLValue(row.get(mc), message.columnsSQLTypes.get(mc.getName()));
                            if (v instanceof Number) {
                                responseItem.data.addProperty(mc.getName(), (Number) v);
                            } else if (v instanceof Boolean) {
                                responseItem.data.addProperty(mc.getName(), (Boolean) v);
                            } else {
                                responseItem.data.addProperty(mc.getName(), (String) v);
                            }
                        }
                    }

                    lookupResult.results.add(responseItem);
                }
                return lookupResult;
            }
        } finally {
            pool.release(pipeline);
        }
    }

    private static Logger logger = Logger.getLogger("dku.lambda.custPredEPH");
}
